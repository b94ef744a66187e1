import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.util.Hashtable;

/**
 * This class is a container for data used during registration.
 *
 */
public class RegistrationData
{

    /**
     * Sentinel meaning no port has been set. areAllKeysSet treats it as missing, and
     * setSilentConfigurationData replaces it with 80 only while it still holds this value.
     */
    private final int kInvalidPort = -1;

    private Validator theValidator = null;

    private String theNMCAddress = null;
    private String theLocalHostAddress = null;
    private String theLocalSubnetMask = null;
    private String theUserName = null;
    private String thePassword = null;
    private String theAuthenticationPhrase = null;
    private int theNMCPort = kInvalidPort;

    /**
     * Registration stays on unless the silent configuration file says "no"; nothing in this class
     * sets it back to true.
     */
    private boolean theRegisterWithAdapter = true;
    /**
     * Becomes true only when m11.cfg holds a host address for a second power source.
     */
    private boolean theAlreadyConfiguredMultipleUps;

    /////////////////////////////////////////////////////////

    /**
     * The Constructor.
     */
    public RegistrationData()
    {
        theValidator = new Validator();
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theNMCAddress.
     */
    public String getTheNMCAddress()
    {
        return theNMCAddress;
    }

    /**
     * Set theNMCAddress
     * @param theNMCAddress - The NMC IP address.
     * @return true if a valid, non-reserved IP and assigned to theNMCAddress. Otherwise false.
     */
    public boolean setTheNMCAddress(String theNMCAddress)
    {
        boolean result = false;

        // A rejected address leaves the previous value in place, so callers must check the return
        // value.
        if ((theValidator.isIPValid(theNMCAddress)) && (!theValidator.isIPReserved(theNMCAddress)))
        {
            this.theNMCAddress = theNMCAddress;

            // Everything is good.
            result = true;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theNMCPort.
     */
    public int getTheNMCPort()
    {
        return theNMCPort;
    }

    /**
     * Set theNMCPort.
     *
     * @param theNMCPort - The port #.
     * @return true if a valid Port and assigned to theNMCPort. Otherwise false.
     */
    public boolean setTheNMCPort(String theNMCPort)
    {
        boolean result = false;

        int port;
        try
        {
            // Null or non-numeric input throws here and is reported as false; the stored port is
            // unchanged on any failure.
            port = Integer.parseInt(theNMCPort);
            if (theValidator.isNMCPortValid(port))
            {
                this.theNMCPort = port;
                result = true;
            }
            else
            {
                result = false;
            }
        }
        catch (Exception anException)
        {
            result = false;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theUserName.
     */
    public String getTheUserName()
    {
        return theUserName;
    }

    /**
     * Set theUserName.
     *
     * @param theUserName - The user name to set.
     * @return true on success. Otherwise false.
     */
    public boolean setTheUserName(String theUserName)
    {
        boolean result = false;

        // Only null and "" are rejected; a name made of spaces passes.
        if (!theValidator.isNullOrEmpty(theUserName))
        {
            this.theUserName = theUserName;
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get thePassword.
     */
    public String getThePassword()
    {
        return thePassword;
    }

    /**
     * Set thePassword.
     *
     * @param thePassword - The password.
     *
     * @return true on success. Otherwise false.
     */
    public boolean setThePassword(String thePassword)
    {
        boolean result = false;

        // Accepts 1 to 10 characters, as Validator.isPasswordValid decides.
        if (theValidator.isPasswordValid(thePassword))
        {
            this.thePassword = thePassword;
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theAuthenticationPhrase.
     */
    public String getTheAuthenticationPhrase()
    {
        return theAuthenticationPhrase;
    }

    /**
     * Set theAuthenticationPhrase.
     *
     * @param theAuthenticationPhrase - The Auth phrase to set.
     *
     * @return true on success. Otherwise false.
     */
    public boolean setTheAuthenticationPhrase(String theAuthenticationPhrase)
    {
        boolean result = false;

        // Accepts 15 to 32 characters.
        if (theValidator.isAuthenticationPhraseValid(theAuthenticationPhrase))
        {
            this.theAuthenticationPhrase = theAuthenticationPhrase;
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theLocalHostAddress.
     */
    public String getTheLocalHostAddress()
    {
        return theLocalHostAddress;
    }

    /**
     * Set theLocalHostAddress
     * @param theLocalHostAddress
     * @return true if a valid IP and assigned to theLocalHostAddress. Otherwise false.
     */
    public boolean setTheLocalHostAddress(String theLocalHostAddress)
    {
        boolean result = false;

        if (theValidator.isIPValid(theLocalHostAddress))
        {
            this.theLocalHostAddress = theLocalHostAddress;
            result = true;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theLocalSubnetMask.
     */
    public String getTheLocalSubnetMask()
    {
        return theLocalSubnetMask;
    }

    /**
     * Set theLocalSubnetMask.
     * @param theLocalSubnetMask - Must be a valid IP to set
     * @return true on successful set. Otherwise false.
     */
    public boolean setTheLocalSubnetMask(String theLocalSubnetMask)
    {
        boolean result = false;

        // Only the IP format is checked here; verifySilentConfigurationData additionally applies
        // isSubnetMaskValid.
        if (theValidator.isIPValid(theLocalSubnetMask))
        {
            this.theLocalSubnetMask = theLocalSubnetMask;
            result = true;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Get theRegisterWithAdapter.
     */
    public boolean isRegisterWithAdapter()
    {
        return theRegisterWithAdapter;
    }

    /**
     * Return true if multiple ups data found. Otherwise false.
     * @return boolean. 
     */
    public boolean isAlreadyConfiguredMultipleUps()
    {
        return theAlreadyConfiguredMultipleUps;
    }
    
    /////////////////////////////////////////////////////////

    /**
     * Returns true if all of the following data members are set:
     *  - theNMCAddress
     *  - theLocalHostAddress
     *  - theUserName
     *  - thePassword
     *  - theAuthenticationPhrase
     *  - theNMCPort
     *
     * @return true if all are set. Otherwise false.
     */
    public boolean areAllKeysSet()
    {
        boolean result = true;

        // The subnet mask is not part of this check.
        if ((theNMCAddress == null) || (theLocalHostAddress == null) || (theUserName == null) ||
            (thePassword == null) || (theAuthenticationPhrase == null) || (theNMCPort == kInvalidPort))
        {
            result = false;
        }

        return result;
    }

    /////////////////////////////////////////////////////////

    /**
     * Attempt to load the settings from the silent configuration file.
     */
    public boolean readSilentConfiguration(File theSilentConfigFile)
    {
        // Returns false on a read failure, a duplicate key or any failed check. Once parsing
        // succeeds, the fields already hold the m11.cfg and file values even if verification then
        // fails.
        boolean result = true;
        ConsoleIO theUtils = new ConsoleIO();

        String[] aLineArray;
        String aLine = null;
        BufferedReader aBufferedReader = null;
        Hashtable hitab = new Hashtable();
        try
        {
            // Open the file.
            aBufferedReader = new BufferedReader(new FileReader(theSilentConfigFile));

            
            while ((aLine = aBufferedReader.readLine()) != null)
            {
                // Comment lines and lines that start with a space are skipped, so an indented key
                // is ignored. An empty line splits into one empty key and is dropped below.
                if(!aLine.startsWith("#") && !aLine.startsWith(" "))
                {
                    // Split each line on the first "=", so a value may hold "=" itself.
                    aLineArray = aLine.split("=", 2);

                    // Keys are looked up and stored trimmed, so "username =a" after "username=b"
                    // is reported. A reported duplicate fails the whole load, but the loop keeps
                    // going so every duplicate gets printed.
                    if(aLineArray[0] != null &&
                        hitab.containsKey(aLineArray[0].trim()))
                    {
                        // duplicate definition. Let's not initialize
                        theUtils.printLine(PCNSConfig.getResourceString(
                                    "silent_config_multiple_parameter_1") + " " +
                                aLineArray[0] + " " +
                                PCNSConfig.getResourceString(
                                    "silent_config_multiple_parameter_2"));

                        result = false;
                    }
                    // Initialize the hashtable using first item as key
                    if(aLineArray.length == 2)
                    {
                        // "key=" is stored as "", "a=b=c" stores "b=c" under a, and "=value" is
                        // stored under an empty key.
                        hitab.put(aLineArray[0].trim(),aLineArray[1].trim());
                    }

                    // Initialize the hashtable using first item as key
                    // policy to take is initialize with empty string.
                    else if(aLineArray.length == 1 && aLineArray[0].trim().length() > 0)
                    {
                        hitab.put(aLineArray[0].trim(),"");
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // A missing or unreadable file fails the load and nothing is applied.
            ex.printStackTrace();
            result = false;
        }
        finally
        {
            // The file is closed whether or not it was read to the end.
            if(aBufferedReader != null)
            {
                try { aBufferedReader.close(); } catch(Exception closeException) { }
            }
        }

        // Values are applied and verified only when the whole file was read without duplicates.
        if(result)
        {
            setSilentConfigurationData(hitab);

            // now validate settings
            result = verifySilentConfigurationData();
        }

        return result;
    }

    /**
     * Attempt to set the silent configuration data.
     * Existing values are first loaded from m11.cfg, then overridden by
     * the parameters found in the silent configuration file:
     *      user name
     *      password
     *      authentication phrase
     *      nmc port #
     *      nmc and localhost ip data
     *      localhost subnet mask data
     *      whether to register with the adapter
     */
    private void setSilentConfigurationData(Hashtable hitab)
    {
        ConsoleIO theUtils = new ConsoleIO();

         // if not updated thorough file from other parameters,
        //      let us try updating localhost and adapter data firsthand
        try
        {
            // m11.cfg supplies starting values that the file entries below override. Any failure
            // in this block is ignored, keeping whatever was read before it, and the file values
            // are still applied.
            M11Edit aM11Edit = new M11Edit("m11.cfg");

            if (aM11Edit.isStorageLoaded())
            {
                Integer portNo = (Integer) aM11Edit.readData("StdPowerSource.PowerSourcePortNumber");
                if (portNo != null)
                {
                    // Stored without a range check; verifySilentConfigurationData checks it later.
                    theNMCPort = portNo.intValue();
                }

                Inet4Address tempLocalHostAddress =
                        (Inet4Address) aM11Edit.readData("StdPowerSource.PowerSourceLocalAddress");
                Inet4Address tempLocalSubnetMask =
                        (Inet4Address) aM11Edit.readData("StdPowerSource.PowerSourceLocalSubnetMask");

                // Address and mask are taken from m11.cfg only as a pair.
                if (tempLocalHostAddress != null && tempLocalSubnetMask != null)
                {
                    theLocalHostAddress = tempLocalHostAddress.getHostAddress();
                    theLocalSubnetMask = tempLocalSubnetMask.getHostAddress();
                }
                
                Inet4Address secondHostAddress =
                        (Inet4Address) aM11Edit.readData("StdPowerSource.2.PowerSourceHostAddress");
                if(secondHostAddress != null)
                {
                   theAlreadyConfiguredMultipleUps = true;
                }
            }
        }
        catch(Exception ex)
        {

        }

        // Adapter IP
        if(hitab.containsKey("adapterIPAddress"))
        {
            // File values are stored without the setter checks; verifySilentConfigurationData
            // validates them afterwards.
            theNMCAddress = (String) hitab.get("adapterIPAddress");
        }
        else
        {
            // Reported only when neither the file nor an earlier setter call supplied an address.
            if (theNMCAddress == null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_no_adapter_address"));
            }
        }

        // Administrator username
        if(hitab.containsKey("username"))
        {
            theUserName = (String) hitab.get("username");
        }
        else
        {
            if (theUserName == null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_no_username"));
            }
        }

        // Administrator password
        if(hitab.containsKey("password"))
        {
            thePassword = (String) hitab.get("password");
        }
        else
        {
            if (thePassword == null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_no_password"));
            }
        }

        // Authentication Phrase
        if(hitab.containsKey("AuthenticationPhrase"))
        {
            theAuthenticationPhrase = (String) hitab.get("AuthenticationPhrase");
        }
        else
        {
            if (theAuthenticationPhrase == null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_no_auth_phrase"));
            }
        }

        // Port #
        if(hitab.containsKey("adapterPort"))
        {
            String tempPort = (String) hitab.get("adapterPort");

            try
            {
                theNMCPort = Integer.parseInt(tempPort);
            }
            catch (Exception anException)
            {
                // An unparseable value fails the port check later during verification.
                theNMCPort = kInvalidPort;
            }
        }
        else
        {
            if (theNMCPort == kInvalidPort)
            {
                // The default applies only when neither m11.cfg nor an earlier setter supplied a
                // port.
                theNMCPort = 80;
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_use_default_nmc_port"));
            }
        }
        
        // Localhost IP address.
        if (hitab.containsKey("LocalHostIPAddress"))
        {
            // Address and mask are overridden independently, so one can come from the file and the
            // other from m11.cfg.
            theLocalHostAddress = (String) hitab.get("LocalHostIPAddress");
        }

        // localhost subnet mask
        if (hitab.containsKey("LocalHostSubnetMask"))
        {
            theLocalSubnetMask = (String) hitab.get("LocalHostSubnetMask");
        }
        // register with adapter?
        // optional parameter
        // default is yes

        if (hitab.containsKey("RegisterWithAdapter"))
        {
            String tempRegisterWithAdapter = (String) hitab.get("RegisterWithAdapter");
            // only "no" turns registration off.
            if (tempRegisterWithAdapter.equalsIgnoreCase("no"))
            {
                theRegisterWithAdapter = false;
            }
        }
    }

    /**
     * Verifies all aspects of the silent configuration file.
     * @return true if all valid. and false if any invalid value.
     */
    private boolean verifySilentConfigurationData()
    {
        boolean result = true;
        ConsoleIO theUtils = new ConsoleIO();

         // IP
        if ((!theValidator.isIPValid(theNMCAddress)) ||
           (theValidator.isIPReserved(theNMCAddress)))
        {
            result = false;
            // A null address was already reported by setSilentConfigurationData, so it fails here
            // without a second message.
            if(theNMCAddress != null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("nmc_address_invalid"));
            }
        }

        // Username
        if (theValidator.isNullOrEmpty(theUserName))
        {
            result = false;
            if(theUserName == null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("user_name_invalid_null"));
            }
            else
            {
                theUtils.printLine(PCNSConfig.getResourceString("user_name_invalid"));
            }
        }

        // Password
        if (!theValidator.isPasswordValid(thePassword))
        {
            result = false;
            if(thePassword == null)
            {
                theUtils.printLine(PCNSConfig.getResourceString("password_invalid_null"));
            }
            else
            {
                theUtils.printLine(PCNSConfig.getResourceString("password_invalid"));
            }
        }

        // Auth phrase.
        if (!theValidator.isAuthenticationPhraseValid(theAuthenticationPhrase))
        {
            result = false;
            theUtils.printLine(PCNSConfig.getResourceString("silent_config_invalid_authentic"));
        }

        // Port Number.
        if(!(theValidator.isNMCPortValid(theNMCPort)))
        {
            result = false;
            theUtils.printLine(PCNSConfig.getResourceString("silent_config_invalid_adapterPort"));
        }

        // local address and subnet mask are required only when the host
        // does not have exactly one IP address

        if(PCNSConfig.getHostIPs().size() != 1)
        {
            if (theLocalHostAddress == null)
                {
                result = false;
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_no_localhost"));
            }
            else if (!(theValidator.isLocalHostAddress(theLocalHostAddress)))
            {
                result = false;
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_invalid_localhost"));
            }

            if (theLocalSubnetMask == null)
            {
                result = false;
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_no_subnet"));
            }
            else if (!(theValidator.isSubnetMaskValid(theLocalSubnetMask)))
            {
                result = false;
                theUtils.printLine(PCNSConfig.getResourceString("silent_config_invalid_subnet"));
            }
        }

        // print all data
        printAllData();

        return result;
    }

    /**
     * Outputs the set of members associated to this class.
     */
    private void printAllData()
        {
        ConsoleIO anOutputDevice = new ConsoleIO();

        anOutputDevice.newLine();
        anOutputDevice.printLine(PCNSConfig.getResourceString("setting_summary"));
        anOutputDevice.newLine();
        anOutputDevice.printLine("Management Card IP: " + theNMCAddress);
        anOutputDevice.printLine("Administrator User Name: " + theUserName);
        // The password and phrase are never echoed.
        anOutputDevice.printLine("Administrator Password: " + "[ MASKED ]");
        anOutputDevice.printLine("Authentication Phrase: " + "[ MASKED ]");
        anOutputDevice.printLine("Management Card Port #: " + theNMCPort);
        // Same condition as verification, so the local address and mask are shown only when they
        // were required.
        if ( PCNSConfig.getHostIPs().size() != 1)
        {
            if (theLocalHostAddress != null)
                {
                anOutputDevice.printLine("Localhost Address: " + theLocalHostAddress);
            }

            if (theLocalSubnetMask != null)
            {
                anOutputDevice.printLine("Local Subnet Mask: " + theLocalSubnetMask);
            }
}
        anOutputDevice.printLine( "RegisterWithAdapter: " + theRegisterWithAdapter);

        anOutputDevice.newLine();
    }
}
