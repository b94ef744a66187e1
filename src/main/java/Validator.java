/**
 * This class contains a set of methods that will perform some level of
 * validation.
 *
 */
public class Validator
{

    // The isIPValid method that will be called from the outside.
    public boolean isIPValid(String aValue)
    {
        // A new IPUtils is created per call; Validator keeps no state.
        IPUtils anIPUtils = new IPUtils();
        return (anIPUtils.isIPValid(aValue));
    }

    // The isIPReserved method that will be called from the outside.
    public boolean isIPReserved(String aValue)
    {
        IPUtils anIPUtils = new IPUtils();
        return (anIPUtils.isIPReserved(aValue));
    }

    // The isLocalHostAddress method that will be called from the outside.
    public boolean isLocalHostAddress(String aValue)
    {
        IPUtils anIPUtils = new IPUtils();
        return (anIPUtils.isLocalHostAddress(aValue));
    }

    // The isSubnetMaskValid method that will be called from the outside.
    public boolean isSubnetMaskValid(String aValue)
    {
        IPUtils anIPUtils = new IPUtils();
        return (anIPUtils.isSubnetMaskValid(aValue));
    }

    /**
     * Null and non-numeric text give false instead of throwing.
     */
    public boolean isNMCPortValid(String aValue)
    {
        boolean result = false;

        if(aValue != null)
        {
            try
            {
                int port = Integer.parseInt(aValue);
                result = isNMCPortValid(port);
            }
            catch(Exception ex)
            {
                result = false;
            }
        }

        return result;
    }

    public boolean isNMCPortValid(int port)
    {
        boolean result = false;

        // valid range 5000-65535, or the default port 80
        if ((port >= 5000 && port <= 65535)|| port == 80)
        {
            result = true;
        }

        return result;
    }

    public boolean isPowerChutePortValid(String aValue)
    {
        boolean result = false;

        if(aValue != null)
        {
            try
            {
                int port = Integer.parseInt(aValue);
                result = isPowerChutePortValid(port);
            }
            catch(Exception ex)
            {
                result = false;
            }
        }

        return result;
    }

    public boolean isPowerChutePortValid(int port)
    {
        boolean result = false;

        // valid range 5000-65535, or port 3052
        if ((port >= 5000 && port <= 65535)|| port == 3052)
        {
            result = true;
        }

        return result;
    }

    public boolean isNullOrEmpty(String aValue)
    {
        boolean result = true;

        // Only null and "" count as empty; "   " does not.
        if(aValue != null)
        {
            if(aValue.length() > 0)
            {
                result = false;
            }
        }

        return result;
    }

    public boolean isAuthenticationPhraseValid(String aValue)
    {
        boolean result = false;

        // Inclusive bounds: 14 characters fail, 15 and 32 pass, 33 fail.
        if(aValue != null &&
          (aValue.length() >= 15 && aValue.length() <= 32))
            result = true;

        return result;
    }

    public boolean isPasswordValid(String aValue)
    {
        boolean result = false;

        // Length 1 to 10: "" fails, 10 characters pass, 11 fail.
        if(aValue != null && 0 < aValue.length() && aValue.length() < 11)
            result = true;

        return result;
    }
}
