import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.StringTokenizer;

// This class provides IP utility methods.
public class IPUtils
{
    // This method returns a boolean indicating whether or not two IP address are functionally equivalent.
    public boolean areIPsEqual(String anIP1, String anIP2)
    {
        boolean result = false;
        String theIP1ZerosRemoved = removeLeadingZerosFromIP(anIP1);
        String theIP2ZerosRemoved = removeLeadingZerosFromIP(anIP2);

        if( (theIP1ZerosRemoved != null) && (theIP2ZerosRemoved != null) )
        {
            if(theIP1ZerosRemoved.equals(theIP2ZerosRemoved))
                result = true;
        }
        else if( (theIP1ZerosRemoved == null) && (theIP2ZerosRemoved == null) )
            result = true;

        return result;
    }

    // This method removes the leading zeros from the specified IP address.
    // This is because blank leading zeros should not be considered a part of an IP address.
    // This method returns the same IP passed in if the IP address is invalid.
    public String removeLeadingZerosFromIP(String anIP)
    {
        String theIPNoLeadingZeros = anIP;
        
        // Remove the leading zeros from this IP. If this IP is valid.
        if( (anIP != null) && ((isIPValid(anIP) == true)) )
        {
            int theZeroCount = 0;
            int theValidValueCount = 0;
            theIPNoLeadingZeros = "";

            for(int i = 0; i < anIP.length(); i++)
            {
                // A period marks the end of a value.
                if(anIP.charAt(i) == '.')
                {
                    theZeroCount = 0;
                    theValidValueCount = 0;
                }
                // A nonzero digit, or the last digit of a value, starts the part that is kept.
                else if( (anIP.charAt(i) != '0') || (theZeroCount == 2) || (i + 1 == anIP.length()) || (anIP.charAt(i + 1) == '.') )
                {
                    theZeroCount = 0;
                    theValidValueCount = 1;
                }

                // Count the leading zeros of the current value.
                if( (anIP.charAt(i) == '0') && (theValidValueCount == 0) )
                    theZeroCount++;

                // Only copy valid characters (anything but a leading zero) over to the new IP.
                if( (anIP.charAt(i) != '0') || (theValidValueCount != 0) )
                    theIPNoLeadingZeros += anIP.charAt(i);
            }
        }

        return theIPNoLeadingZeros;
    }

    // This method returns true if the IP passed in is a valid IP value.
    public boolean isIPValid(String anIPAddr)
    {
        boolean result = true;

        if( (anIPAddr != null) && (anIPAddr.length() > 0) )
        {
            // An IP cannot start or end in a dot.
            if( (anIPAddr.charAt(0) == '.') || (anIPAddr.charAt(anIPAddr.length() - 1) == '.') )
                result = false;

            // Loop over the IP string characters breaking down the IP string into it's separate parts.
            boolean theLastCharWasADot = false;
            for(int i = 0; (i < anIPAddr.length()) && (result == true); i++)
            {
                // If this is a dot.
                if(anIPAddr.charAt(i) == '.')
                {
                    // Two dots cannot be in a row.
                    if(theLastCharWasADot == true)
                        result = false;

                    theLastCharWasADot = true;
                }
                else
                {
                    // Reset.
                    theLastCharWasADot = false;
                }
            }

            StringTokenizer st = new StringTokenizer(anIPAddr, ".");
            // There must be four values exactly.
            if(st.countTokens() == 4)
            {
                // There cannot be four zeros exactly.
                int theNumberOfZeros = 0;
                // Test each value.
                while(st.hasMoreTokens() && (result == true))
                {
                    // Test the current value.
                    String theValue = st.nextToken();

                    // Make sure the value has a length less than four.
                    if(theValue.length() > 3)
                        result = false;

                    // Make sure all characters are 0-9.
                    for(int i = 0; i < theValue.length(); i++)
                    {
                        if(Character.isDigit(theValue.charAt(i)) == false)
                            result = false;
                    }

                    // Make sure the value is in the range of 0-255.
                    int theDigitValue = -1;
                    try { theDigitValue = Integer.parseInt(theValue); }
                    catch(Exception e) { result = false; }

                    if( (theDigitValue < 0) || (theDigitValue > 255) )
                        result = false;

                    if(theDigitValue == 0)
                    {
                        theNumberOfZeros++;
                        // There can't be four zeros exactly.
                        if(theNumberOfZeros >= 4)
                            result = false;
                    }
                }
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    // This method determines if the IP is a local host address.
    public boolean isLocalHostAddress(String anIP)
    {
        boolean result = false;

        if(isIPValid(anIP) == false)
            return result;

        try
        {
            NetworkInterface nwInterface = null;
            InetAddress nwAddress = null;
            String theIP = null;

            Enumeration nwInterfaces = NetworkInterface.getNetworkInterfaces();
            while(nwInterfaces.hasMoreElements())
            {
                nwInterface = (NetworkInterface)nwInterfaces.nextElement();
                Enumeration nwAddresses = nwInterface.getInetAddresses();

                while(nwAddresses.hasMoreElements())
                {
                    nwAddress = (InetAddress)nwAddresses.nextElement();
                    // Get the IP address.
                    theIP = nwAddress.getHostAddress();

                    // If the given IP is the network interface IP, then it's a local host address.
                    if( (isIPValid(theIP) == true) && (theIP.equalsIgnoreCase(anIP) == true) )
                    {
                        // The localhost will pass as a possible interface address.
                        // but, it must not be included in the result.
                        if(theIP.equals("127.0.0.1") == false)
                            result = true;
                    }
                }
            }
        }
        // Possible security error.
        catch(Exception e2) { }

        return result;
    }

    // This method returns whether or not the given dotted decimal subnet mask is valid.
    public boolean isSubnetMaskValid(String anIP)
    {
        boolean result = true;
        int theEndOfOnesBit = 0;
        int theBit = 0;
        int theBitCnt = 1;
	
        // Parse the IP to a single int so it may be parsed with bit math.
        try
        {
            String theStrIP[] = anIP.split("\\.", 4);
      
            for(int i = 0; i < 4; i++)
                theBit += Integer.parseInt(theStrIP[i]) << (8*(3-i));
        }
        catch (Exception E) { result = false; }   
    
        // Loop through the 32 bits, starting with the lowest one.
        while(theBitCnt <= 32)
        {
            // A bit is TRUE.
            if( (theBit & 0x01) == 0x01 )
            {
                theEndOfOnesBit = 1;

                // The lowest bit of a subnet mask cannot be TRUE.
                if(theBitCnt == 1)
                {
                    result = false;
                    break;
                }
            }
            // A bit is a FALSE.
            else
            {
                // Subnet masks cannot have a 0 in them after an end of 1's has been encountered.
                if(theEndOfOnesBit != 0)
                {
                    result = false;
                    break;
                }
            }
            theBitCnt++;
	        // Shift the bits to the right by one.
            theBit >>>= 1;
        }
	
        // Disallow IP entries with no end of 1's.
        if(theEndOfOnesBit == 0)
            result = false;
	
        return result;                                         
    }
    
    
    
    // This method returns a boolean indicating whether or not the specified IP address is within the reserved range of addresses.
    public boolean isIPReserved(String aReservedRangeIP)
    {
        boolean result = false;
        
        if( (aReservedRangeIP != null) && (aReservedRangeIP.length() > 0) )
        {
            String octet1 = null;
            String octet2 = null;
            String octet3 = null;
            String octet4 = null;
            StringTokenizer st = new StringTokenizer(aReservedRangeIP, ".");

            // There must be four values exactly.
            if(st.countTokens() == 4)
            {
                octet1 = st.nextToken();
                octet2 = st.nextToken();
                octet3 = st.nextToken();
                octet4 = st.nextToken();
            }

            if( (octet1 != null) && (octet2 != null) && (octet3 != null) && (octet4 != null) )
            {
                int theOctetInt1 = 0;
                int theOctetInt2 = 0;
                int theOctetInt3 = 0;
                int theOctetInt4 = 0;

                try
                {
                    theOctetInt1 = Integer.parseInt(octet1);
                    theOctetInt2 = Integer.parseInt(octet2);
                    theOctetInt3 = Integer.parseInt(octet3);
                    theOctetInt4 = Integer.parseInt(octet4);

                    // For now, only 0.0.0.0, 127.0.0.1, and 255.255.255.255 will be considered reserved addresses.
                    if( (theOctetInt1 >= 0) && (theOctetInt2 >= 0) && (theOctetInt3 >= 0) && (theOctetInt4 >= 0) )
                    {
                        // 255.255.255.255 is a reserved IP address.
                        if( (theOctetInt1 == 255) && (theOctetInt2 == 255) && (theOctetInt3 == 255) && (theOctetInt4 == 255) )
                            result = true;
                        // 127.0.0.1 is a loopback reserved IP address.
                        else if( (theOctetInt1 == 127) && (theOctetInt2 == 0) && (theOctetInt3 == 0) && (theOctetInt4 == 1) )
                            result = true;
                        // 0.0.0.0
                        else if( (theOctetInt1 == 0) && (theOctetInt2 == 0) && (theOctetInt3 == 0) && (theOctetInt4 == 0) )
                            result = true;
                    }

                } catch (Exception nfe) { }
            }
        }
        
        return result;
    }
}
