/*
 * Configures an installed power-management agent from the console. It loads a localized resource
 * bundle, refuses Japanese locales and hosts that have /usr/bin/vmware, and gets the agent's
 * config paths from PCNSEnvironment. It then runs a fixed sequence: detect an update install,
 * parse silent-configuration arguments, choose the host IP, configure each agent group by
 * registering with one or more network management cards and writing m11 settings, and optionally
 * start the service. State is shared through static fields, so order matters: theUpdateInstall and
 * theRegistrationData must be set before checkSilentConfiguration and configureHostIP read them.
 * Most failures end the process with System.exit(0).
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class PCNSConfig
{
	/**
	 * Set once by loadLocaleAndResourceBundle; getResourceString exits the process if this is
	 * still null or a key is missing, so the bundle must load before any text is printed.
	 */
	private static ResourceBundle theResourceBundle = null;
    /**
     * Single holder for every answer in the run: NMC address, port, credentials, local address and
     * subnet mask. It is shared by all groups, which is why later groups can show earlier values
     * as defaults.
     */
    private static RegistrationData theRegistrationData;
    /**
     * Chosen again for each group by configureInstallationType. It then drives the loop limit, the
     * model check, the m11 keys written and the component entry registered for that group.
     */
    private static int theInstallationType;
    /**
     * Agent node level from the environment; 0 means an ungrouped install, and configurePCNS then
     * numbers the only group 0 instead of 1.
     */
    private static int theTotalGroupNumber;
    private static boolean theSilentConfig;
    private static boolean theUpdateInstall;
    /**
     * Editor over ./update/m11.cfg, always assigned by checkUpdateInstall; it is only read when
     * theUpdateInstall is true, for the install type and stored credentials.
     */
    private static M11Edit theUpdateM11;
    /**
     * NMC addresses already registered in this run, in the form returned by
     * IPUtils.removeLeadingZerosFromIP; shared across groups so the same card cannot be entered
     * twice.
     */
    private static Vector theIpCache;

    /**
     * Installation type codes. They equal the 1-based option numbers shown by
     * configureInstallationType, whose option array lists the types in this order, so the prompt
     * result is used directly as the code.
     */
    private final static int kSingleUPS = 1;
    private final static int kParallelSilconUPS = 2;
    private final static int kMultipleSmartUPS = 3;
    private final static int kMultipleSymmetraUPS = 4;
    /**
     * updateM11 writes settings only when the installation type is below this value.
     */
    private final static int kInstallationTypeValidityCap = 5;

	/**
	 * configurePCNS configures nothing when the node level is above this count.
	 */
	private final static int kAgentGroupLimit = 3;
	/**
	 * Most NMCs per group for the two multiple-UPS types; parallel Silcon groups allow up to
	 * kParallelSilconLimit.
	 */
	private final static int kMultipleUPSLimit = 3;
	private final static int kParallelSilconLimit = 9;
	/**
	 * Once this many NMCs are registered in a group, the user is asked whether to register
	 * another; below it the loop keeps asking for more.
	 */
	private final static int kMultipleNMCBottomLimit = 2;
    /**
     * Local web port passed to each NMC during registration, and the fallback port for group
     * numbers outside 1 to 3.
     */
    private final static int kPowerChuteHttpPort = 3052;
	private final static String kNMCDefaultPortString = "80";
    /**
     * Per-group event and HTTPS ports; group n uses the nth constant through getGroupEventPort and
     * getGroupHttpsPort.
     */
    private final static int kEventPortGroup1 = 2160;
    private final static int kEventPortGroup2 = 2161;
    private final static int kEventPortGroup3 = 2260;
    private final static int kPowerChuteHttpsPortGroup1 = 6547;
    private final static int kPowerChuteHttpsPortGroup2 = 6548;
    private final static int kPowerChuteHttpsPortGroup3 = 6549;


    private final static String kStart = "start";

	private final static String kBundleName = "PCNSConfig";
	private final static String kBundleLoadFailureMsg = "ERROR: Application resources could not be loaded.";

    public static void main( String[] args )
    {
        ConsoleIO io_line = new ConsoleIO();

		// Must run first: every message after this comes from getResourceString, which exits when
		// the bundle is missing.
		if ( !loadLocaleAndResourceBundle() )
		{
			io_line.printLine(kBundleLoadFailureMsg);
			System.exit(0);
		}

		// Checks both the default locale and the raw user.language property, so a JVM whose
		// default locale was changed still fails when the OS language is Japanese.
		if ( Locale.getDefault().equals( Locale.JAPAN ) ||
			 Locale.getDefault().equals( Locale.JAPANESE ) ||
			 System.getProperty("user.language").compareToIgnoreCase("ja")==0
			 )
		{
			io_line.printLine( getResourceString( "japanese_os_not_supported" ) );
			System.exit( 0 );
		}

		File vmware_exe = new File( "/usr/bin/vmware" );

		if ( vmware_exe.exists() )
		{
			io_line.printLine( getResourceString( "vmware_not_supported" ) );
			System.exit( 0 );
		}

        PCNSEnvironment environment = new PCNSEnvironment();

        // The three vectors are parallel, one entry per group, and configurePCNS consumes them
        // from the head in step.
        Vector m11CfgPaths = environment.getM11CfgPaths();
        Vector compsM11Paths = environment.getCompsM11Paths();
        Vector m11GroupPaths = environment.getM11GroupPaths();
        theTotalGroupNumber = environment.getPCNSNodeLevel();

        // Created before configuration so NMC duplicates are caught across every group in this
        // run.
        theIpCache = new Vector();

        // Empty path lists mean the agent files were not found, so there is nothing to configure.
        if ( m11CfgPaths.isEmpty() || compsM11Paths.isEmpty() )
        {
            io_line.printLine( getResourceString( "pcns_not_installed" ) );

            System.exit( 0 );
        }
        else
        {
            outputHeaderTitle();

            // Runs before checkSilentConfiguration, which reads theUpdateInstall to reject silent
            // runs on update installs.
            theUpdateInstall = checkUpdateInstall();

			// Must exist before checkSilentConfiguration, which returns false without looking at
			// args when this is null, and before configureHostIP, which stores the chosen address
			// here.
			theRegistrationData = new RegistrationData();

			theSilentConfig = checkSilentConfiguration(args, m11GroupPaths);

            configureHostIP();

            if ( configurePCNS( m11CfgPaths, compsM11Paths, m11GroupPaths ) )
            {
                // Short-circuit order means silent and update runs start the service without
                // asking; interactive runs ask first.
                if ( theSilentConfig || theUpdateInstall || startPCNSServiceConfirmation() )
                {
                    startPCNSService( environment );
                }

                io_line.printLine( getResourceString( "configuration_completed" ) );
                io_line.newLine();
            }
        }
    }


    /**
     * Detects an update install by loading ./update/m11.cfg relative to the working directory.
     * When it loads, the file and ./update/EventLog are copied into the working directory and true
     * is returned. When it does not load, false is returned and nothing is copied. The process
     * exits if the host has more than one IP, since an update run cannot prompt for an address, or
     * if either copy fails.
     */
    private static boolean checkUpdateInstall()
    {
        boolean found = false;

        String updateM11 = ".".concat( File.separator );
        updateM11 = updateM11.concat( "update" );
        updateM11 = updateM11.concat( File.separator );
        updateM11 = updateM11.concat( "m11.cfg" );

        String updateEventLogger = ".".concat( File.separator );
        updateEventLogger = updateEventLogger.concat( "update" );
        updateEventLogger = updateEventLogger.concat( File.separator );
        updateEventLogger = updateEventLogger.concat( "EventLog" );

		ConsoleIO console_io = new ConsoleIO();

        theUpdateM11 = new M11Edit( updateM11 );

		if ( theUpdateM11.isStorageLoaded() )
		{
			if ( getHostIPs().size() > 1 )
			{
				console_io.printLine( getResourceString( "update_install_not_supported_1" ) );
				console_io.printLine( getResourceString( "update_install_not_supported_2" ) );
				console_io.printDoubleSpacedLine( getResourceString( "configuration_canceled" ) );

				System.exit(0);
			}

			// The EventLog copy runs only after the m11.cfg copy succeeds, because &&
			// short-circuits.
			if ( copyFile( updateM11, "m11.cfg" ) && copyFile( updateEventLogger, "EventLog" ) )
			{
				found = true;
			}

			if ( !found )
			{
				console_io.printLine( getResourceString( "update_install_failed" ) );
				console_io.printDoubleSpacedLine( getResourceString( "configuration_canceled" ) );

				System.exit(0);
			}
			else
			{
				console_io.printDoubleSpacedLine( getResourceString( "update_install_start" ) );
			}
		}

        return found;
    }


    /**
     * Copies one byte per read call and replaces the destination, since FileOutputStream truncates
     * an existing file. Any exception is printed and reported as false; true means both streams
     * were opened, read to end and closed.
     */
    private static boolean copyFile( String from, String to )
    {
		boolean copied = false;

		try
		{
			File inputFile = new File( from );
			File outputFile = new File( to );

			FileInputStream in = new FileInputStream( inputFile );
			FileOutputStream out = new FileOutputStream( outputFile );

			int c;
			while (( c = in.read() ) != -1)
			{
				out.write(c);
			}

			in.close();
			out.close();

			copied = true;
		}
		catch ( Exception err )
		{
			err.printStackTrace();
		}

        return copied;
    }


	private static boolean checkSilentConfiguration(String args[], Vector groupM11Paths)
	{
		boolean silentConfig = false;

		ConsoleIO console_io = new ConsoleIO();

		if (theRegistrationData == null)
		{
			return silentConfig;
		}

		if (args.length == 1)
		{
			console_io.printDoubleSpacedLine(getResourceString("silent_config_invalid_option"));
			System.exit(0);
		}

		if (args.length == 2)
		{
			// Silent configuration option and file name

			if (args[0].equalsIgnoreCase("-f") && args[1] != null)
			{
				// Silent configuration is not supported for update install
				if (theUpdateInstall)
				{
					console_io.printDoubleSpacedLine(getResourceString("silent_config_not_support_update"));
					System.exit(0);
				}

				File silentConfFile = new File(args[1]);

				if (silentConfFile.canRead())
				{
					if ( theRegistrationData.readSilentConfiguration(silentConfFile) )
					{
						// Check multiple agent instance case

						if (groupM11Paths.size() <= 1)
						{
							// The flag is set before the multiple-UPS check, but that check exits
							// the process, so a true result is only returned after both checks
							// pass.
							silentConfig = true;
						}
						else
						{
							console_io.printLine(getResourceString("silent_config_not_support_multiple_instance"));

							System.exit(0);
						}

						// Check multiple UPS case

						if ( theRegistrationData.isAlreadyConfiguredMultipleUps() )
						{
							console_io.printLine(getResourceString("silent_config_not_support_multiple_ups"));
							System.exit(0);
						}
					}
					else
					{
						// not complete set of values

						console_io.newLine();
						console_io.printLine(getResourceString("silent_config_read_failed"));

						System.exit(0);
					}
				}
				else
				{
					// can't read file

					console_io.printLine(getResourceString("silent_config_invalid_file"));
					System.exit(0);
				}
			}
			else
			{
				console_io.printLine(getResourceString("silent_config_invalid_option"));
				System.exit(0);
			}
		}

		return silentConfig;
	}


    /**
     * On Windows the numbered services start in order, each only if the previous launch succeeded
     * and the node level reaches it: level 3 runs net start for PCNS1, PCNS2 and PCNS3. Other
     * systems run the environment's startup script with "start".
     */
    private static void startPCNSService( PCNSEnvironment environment )
    {
        if ( environment.isWindowsOS() )
        {
			String[] cmdArray = {"net", kStart, "PCNS1" };
            boolean serviceStarted = startService( cmdArray );

			int agentNodeLevel = environment.getPCNSNodeLevel();

			if ( serviceStarted && agentNodeLevel >= 2 )
			{
				cmdArray[2] = "PCNS2";
				serviceStarted = startService( cmdArray );

				if ( serviceStarted && agentNodeLevel >= 3 )
				{
					cmdArray[2] = "PCNS3";
					startService( cmdArray );
				}
			}

			// Interactive Windows runs wait for a keypress-style prompt so the console window
			// stays open to show the result.
			if ( !theSilentConfig )
			{
				ConsoleIO console_io = new ConsoleIO();

				console_io.newLine();
				console_io.promptForText( getResourceString( "exit_application" ) );
			}
        }
        else
        {
            String[] cmdArray = { environment.getStartupScript(), kStart };
            startService( cmdArray );
        }
    }


    /**
     * Runs the command and waits for it to end. The result counts as success once exec returns a
     * process; the exit code is not read, and an exception from waitFor after launch still reports
     * success.
     */
    private static boolean startService( String[] cmdArray )
    {
	    boolean serviceStarted = false;

		try
		{
			Process serviceProcess = Runtime.getRuntime().exec( cmdArray );

			if ( serviceProcess != null )
			{
				serviceStarted = true;
				serviceProcess.waitFor();
			}
		}
		catch ( Exception err )
		{
		}

		ConsoleIO console_io = new ConsoleIO();

		if ( serviceStarted )
		{
			console_io.printLine( getResourceString( "service_start_succeeded" ) );
		}
		else
		{
			console_io.printLine( getResourceString( "service_start_failed" ) );
		}

		console_io.newLine();

		return serviceStarted;
    }


    /**
     * A null reply means input that was neither yes nor no, so the question repeats. The result is
     * false only for kNo, compared by identity, which relies on promptForYesNo returning that
     * constant itself.
     */
    private static boolean startPCNSServiceConfirmation()
    {
		boolean confirmation = true;

		ConsoleIO console_io = new ConsoleIO();

		String yesNoOption = console_io.promptForYesNo( getResourceString( "start_pcns_service" ) );

		while ( yesNoOption == null )
		{
			console_io.printDoubleSpacedLine( getResourceString( "invalid_option" ) );
			yesNoOption = console_io.promptForYesNo( getResourceString( "start_pcns_service" ) );
		}

		if ( yesNoOption == ConsoleIO.kNo )
		{
			console_io.newLine();
			confirmation = false;
		}

		return confirmation;
	}


	/**
	 * Builds the locale from the user.language and user.country properties and falls back to en_US
	 * when either is null. ResourceBundle.getBundle applies its usual fallback to less specific
	 * bundles, so false means no PCNSConfig bundle could be found at all.
	 */
	private static boolean loadLocaleAndResourceBundle()
	{
		boolean success = true;

		String country = null;
		String language = null;

		try
		{
			// Load the given locale and properties file
			country = System.getProperty("user.country");
			language = System.getProperty("user.language");
		}
		catch ( Exception exc )
		{
		}

		try
		{
			if ( country != null && language != null )
			{
				theResourceBundle = ResourceBundle.getBundle( kBundleName, new Locale( language, country ) );
			}
			else
			{
				theResourceBundle = ResourceBundle.getBundle( kBundleName, new Locale( "en", "US" ) );
			}
		}
		catch ( Exception exc )
		{
			success = false;
		}

		return success;
	}


	/**
	 * Any lookup failure, whether a missing key or a bundle that never loaded, prints the fixed
	 * English message and exits, so callers get a real string or the process ends.
	 */
	public static String  getResourceString( String key )
	{
		String ret = "";

		try
		{
			ret = theResourceBundle.getString( key );
		}
		catch ( Exception exc )
		{
			System.err.println( kBundleLoadFailureMsg );
			System.exit(0);
		}

		return ret;
	}

    private static void outputHeaderTitle()
    {
        ConsoleIO io_line = new ConsoleIO();

        io_line.newLine();
        io_line.printLine( getResourceString( "title_bar" ) );
        io_line.printLine( getResourceString( "title" ) );
        io_line.printLine( getResourceString( "title_bar" ) );
        io_line.newLine();
        io_line.printLine( getResourceString( "abort_instructions" ) );
        io_line.newLine();
    }


    /**
     * Silent runs always configure a single UPS. Update installs map the Omaha.InstallType text
     * from the update file to a code, with unknown text treated as a single UPS. Interactive runs
     * prompt until a valid option is chosen; option 1 is the default.
     */
    private static int configureInstallationType()
    {
        int installType = 0;

        ConsoleIO console_io = new ConsoleIO();

		if ( theSilentConfig )
		{
			installType = kSingleUPS;
		}
		else
		{
			if ( theUpdateInstall )
			{
				String installTypeStr = (String) theUpdateM11.readData( "Omaha.InstallType" );

				if ( installTypeStr.equalsIgnoreCase( "SingleUps" ) )
				{
					installType = kSingleUPS;
				}
				else if ( installTypeStr.equalsIgnoreCase( "MultiSmartUps" ) )
				{
					installType = kMultipleSmartUPS;
				}
				else if ( installTypeStr.equalsIgnoreCase( "MultiSymmetra" ) )
				{
					installType = kMultipleSymmetraUPS;
				}
				else if ( installTypeStr.equalsIgnoreCase( "MultiSilcon" ) )
				{
					installType = kParallelSilconUPS;
				}
				else
				{
					installType = kSingleUPS;
				}
			}
			else
			{
				String singleUPSOption = getResourceString( "single_ups_install_option" );
				String parallelSilconOption = getResourceString( "parallel_silcon_install_option" );
				String multiUPSOption = getResourceString( "multiple_smartups_install_option" );
				String multiSymmetraOption = getResourceString( "multiple_symmetra_install_option" );

				String[] optionArray = { singleUPSOption, parallelSilconOption, multiUPSOption, multiSymmetraOption };

				int defaultOption = 1;
				// Shows the default in the prompt, e.g. "<installation_type text> (1)".
				String optionDisplay = getResourceString( "installation_type" ).concat(" (").concat( Integer
						.toString( defaultOption ) ).concat( ")" );

				installType = console_io.promptForOption( optionArray, optionDisplay, defaultOption );

				while ( installType == ConsoleIO.kInvalidOption )
				{
					console_io.printDoubleSpacedLine( getResourceString( "invalid_option" ) );
					installType = console_io.promptForOption( optionArray, optionDisplay, defaultOption );
				}

				console_io.newLine();
			}
		}

        return installType;
    }


    private static void configureHostIP()
    {
		String hostIP = null;

        Vector hostIPs = getHostIPs();

        if ( hostIPs.size() == 1 )
        {
            hostIP = (String) ( hostIPs.get(0) );
            theRegistrationData.setTheLocalHostAddress( hostIP );
        }
		else
		{
			// There are multiple IPs, need manual selection

			if ( !theSilentConfig )
			{
				ConsoleIO console_io = new ConsoleIO();

				String[] optionArray = new String[hostIPs.size()];
				int userInput = 0;

				// populate option

				for ( int i = 0; i < hostIPs.size(); i++ )
				{
					optionArray[i] = (String) ( hostIPs.get(i) );
				}

				// show option

				userInput = console_io.promptForOption( optionArray, getResourceString( "host_ip" ) );

				while ( userInput == ConsoleIO.kInvalidOption )
				{
					console_io.printDoubleSpacedLine( getResourceString( "invalid_option" ) );
					userInput = console_io.promptForOption( optionArray, getResourceString( "host_ip" ) );
				}

				console_io.newLine();

				// promptForOption results are 1-based, so option 1 maps to index 0.
				hostIP = (String) ( hostIPs.get(userInput-1) );

				String localSubnetMask = calcSubnetMask( hostIP );

				boolean isValueValid = true;

				// The loop repeats until a mask is accepted; each accepting branch sets the flag
				// false to leave it.
				while ( isValueValid )
				{
					String userInValue = console_io.promptForText( getResourceString( "subnet_mask" ) + " [" + localSubnetMask + "]" );

					// Empty input accepts the bracketed default; any other input must pass
					// RegistrationData's validation or the prompt repeats.
					if ( userInValue != null && userInValue.length() == 0 )
					{
						// use default value

						theRegistrationData.setTheLocalSubnetMask( localSubnetMask );

						isValueValid = false;
					}
					else
					{
						// try value

						if ( theRegistrationData.setTheLocalSubnetMask( userInValue ) )
						{
							// value passed validation
							localSubnetMask = userInValue;

							isValueValid = false;
						}
						else
						{
							// value failed validation
							console_io.printDoubleSpacedLine( getResourceString( "subnet_mask_invalid" ) );
						}
					}
				}

				console_io.newLine();

				theRegistrationData.setTheLocalHostAddress( hostIP );
			}
		}

        // debugOut does nothing, so this only builds a string.
        debugOut("host_ip :" + hostIP + ", Subnet mask:" + theRegistrationData.getTheLocalSubnetMask() );
    }


    public static Vector getHostIPs()
    {
        Vector hostIPs = new Vector();

		Validator validator = new Validator();

		try
		{
			Enumeration nics = NetworkInterface.getNetworkInterfaces();

			while ( nics.hasMoreElements() )
			{
				NetworkInterface nic = (NetworkInterface) nics.nextElement();

				Enumeration enumIP = nic.getInetAddresses();

				while ( enumIP.hasMoreElements() )
				{
					InetAddress ip = (InetAddress) enumIP.nextElement();

					String hostIP = ip.getHostAddress();

					if ( validator.isIPValid( hostIP ) && !hostIPs.contains( hostIP ) && !hostIP.equalsIgnoreCase( "127.0.0.1" ) )
					{
						hostIPs.add( hostIP );
					}
				}
			}
		}
		catch ( Exception exc )
		{
		}

        // If there are no IPs found for this server
        // then default to 127.0.0.1

        if ( hostIPs.size() < 1 )
        {
            // Default host IP to 127.0.0.1

            hostIPs.add( "127.0.0.1" );
        }

        return hostIPs;
    }


    /**
     * Configures one agent group per loop pass, pairing the head entries of the three path
     * vectors. Each pass asks for the installation type, opens that group's m11 and component
     * files, registers NMCs, then rewrites the component list. Returns true once any group
     * completes both steps. If the node level is above kAgentGroupLimit, the loop condition is
     * false from the start and the result is false.
     */
    private static boolean configurePCNS( Vector m11FilePaths, Vector compsM11Paths, Vector m11GroupPaths )
    {
		boolean installSuccessful = false;

		if ( m11FilePaths != null && m11FilePaths.size() > 0 && compsM11Paths != null && compsM11Paths.size() > 0 && m11GroupPaths.size() > 0)
		{
			int groupNum = 1;

			// Level 0 gives group number 0. The group port helpers then fall back to 3052 (HTTP
			// and event) and 6547 (HTTPS), and updateM11General skips PacketRepeater.EventPort,
			// which it writes only for group 1.
			if ( theTotalGroupNumber == 0 )
			{
				groupNum = 0;
			}

			while ( !m11GroupPaths.isEmpty() && !m11FilePaths.isEmpty() && !compsM11Paths.isEmpty() && theTotalGroupNumber <= kAgentGroupLimit )
			{
				ConsoleIO console_io = new ConsoleIO();
				console_io.print( getResourceString( "configuring_pcns" ) );

				// Group installs add the group number to the heading.
				if ( groupNum > 0 )
				{
					console_io.print( " " + getResourceString( "group" ) + groupNum );
				}

				console_io.printLine( " " + getResourceString( "triple_dot" ) );
				console_io.newLine();

				// Asked before the paths are taken, so each group can use a different installation
				// type.
				theInstallationType = configureInstallationType();

				// Removing the heads keeps the three lists aligned; an entry with an empty path is
				// consumed without configuring anything or advancing groupNum.
				String m11GroupPath = (String) m11GroupPaths.remove(0);
				String m11FilePath = (String) m11FilePaths.remove(0);
				String compsM11Path = (String) compsM11Paths.remove(0);

				debugOut( m11GroupPath + ", " + m11FilePath + ", " + compsM11Path );
				
				if ( m11FilePath != null && m11FilePath.length() > 0 && compsM11Path != null && compsM11Path.length() > 0 )
				{
					M11Edit m11Edit = new M11Edit( m11FilePath );
					CompsM11Edit compsM11Edit = new CompsM11Edit( compsM11Path );

					if ( m11Edit.isStorageLoaded() && compsM11Edit.doesCompsM11Exist() )
					{
						// An m11 already marked as executed stops interactive runs; silent runs
						// configure it again.
						if ( !theSilentConfig && m11Edit.isOnceExecuted() )
						{
							console_io.printLine( getResourceString( "cannot_run_twice" ) );
							System.exit(0);
						}
						else if ( configurePCNSAgent( m11GroupPath, m11Edit, groupNum ) )
						{
							if (configurePCNSAgentComponents( compsM11Edit ))
							{
								installSuccessful = true;
							}
							else
							{
								console_io.printLine( getResourceString( "comps_write_failed" ) );
								System.exit(0);
							}
						}

			            // Advances only after the files opened, so the next group's ports and
			            // prompts follow the count of groups actually handled.
			            groupNum++;
					}
					else
					{
						console_io.printLine( getResourceString( "m11_open_failed" ) );
						System.exit(0);
					}
				}
			}
		}

        return installSuccessful;
    }


    /**
     * Registers NMCs for one group until its limit is met or the user stops, writing m11 entries
     * after each accepted registration. Input comes from the silent file, from the update file, or
     * from prompts; port and credentials are asked only before the first NMC of the group. Always
     * returns true; failures that stop configuration exit the process instead.
     */
    private static boolean configurePCNSAgent( String m11GroupPath, M11Edit m11, int groupNumber )
    {
		// initialise vars

        boolean continueLoop = true;

        int configCount = 0;
        int nmcIDCode;

        // An unrecognized installation type keeps a limit of one NMC.
        int loopLimit = kSingleUPS;
		// For multiple Smart-UPS groups this holds the first registered model code so every later
		// NMC in the group must match it.
		int validModel = NMCRegistrationAgent.kInvalidRegistrationResponse;

		debugOut( m11GroupPath + ", " + groupNumber + ", " + theInstallationType );

        switch (theInstallationType)
        {
            case kSingleUPS:
                loopLimit = kSingleUPS;
                break;

            case kParallelSilconUPS:
                loopLimit = kParallelSilconLimit;
                break;

            case kMultipleSmartUPS:
            case kMultipleSymmetraUPS:
                loopLimit = kMultipleUPSLimit;
                break;

            default:
                break;
        }

        ConsoleIO console_io = new ConsoleIO();
        IPUtils ipUtils = new IPUtils();

        while ( continueLoop )
        {
            boolean isUPSRegistered = false;

			String registrationAnswer = null;

			if ( theSilentConfig )
			{
				registrationAnswer = ConsoleIO.kYes;
			}
			else if ( theUpdateInstall )
			{
				// Update installs copy the stored credentials and skip NMC registration by
				// answering No; the update branch below then writes m11 once and ends the loop.
				AuthData ad = theUpdateM11.readPCNSAuthData();

				theRegistrationData.setTheUserName( ad.getTheUsername() );
				theRegistrationData.setThePassword( ad.getThePassword() );
				theRegistrationData.setTheAuthenticationPhrase( ad.getTheSecurityPhrase() );

				registrationAnswer = ConsoleIO.kNo;
			}
			else
			{
				// Prompt for the NMC address until a new, valid one is entered

				boolean nmcLoop = true;

				while ( nmcLoop )
				{
					// Repeats until the address both validates and is not yet registered in this
					// run.
					String nmcAddress = console_io.promptForText( getResourceString( "nmc_address" ) );
					if ( theRegistrationData.setTheNMCAddress( nmcAddress ) )
					{
						// Compares in the same normalized form that is later added to theIpCache.
						if ( theIpCache.contains( ipUtils.removeLeadingZerosFromIP( theRegistrationData.getTheNMCAddress() ) ) )
						{
							console_io.printDoubleSpacedLine( getResourceString( "nmc_address_already_registered" ) );
						}
						else
						{
							nmcLoop = false;
						}
					}
					else
					{
						console_io.printDoubleSpacedLine( getResourceString( "nmc_address_invalid" ) );
					}
				}

				// Only the first NMC of a group asks for port and credentials; later NMCs in the
				// same group reuse them, matching updateM11ByInstallType, which writes the port
				// only when configCount is 0.
				if ( configCount == 0 )
				{
					// The first group, or the single ungrouped one at 0, must enter a value. Later
					// groups see the previous value and can keep it with an empty answer.
					if ( groupNumber <= 1 )
					{
						boolean isPortIdentified = false;

						while ( !isPortIdentified )
						{
							// Passes "80" as the default value, so pressing Enter should accept
							// port 80.
							String nmcPort = console_io.promptForText( getResourceString( "nmc_port" ).concat( " (" )
							.concat( kNMCDefaultPortString ).concat( ")" ), kNMCDefaultPortString );

							isPortIdentified = theRegistrationData.setTheNMCPort( nmcPort );

							if ( !isPortIdentified )
							{
								console_io.printDoubleSpacedLine( getResourceString( "nmc_port_invalid" ) );
							}
						}
					}
					else
					{
						int port = theRegistrationData.getTheNMCPort();

						String carriedOverPrompt = getResourceString( "nmc_port" ).concat( "[ " ).concat( String
								.valueOf( port ) ).concat( " ]" );

						boolean isPortIdentified = false;

						while ( !isPortIdentified )
						{
							String nmcPort = console_io.promptForText( carriedOverPrompt );

							// An empty answer keeps the port carried over from the earlier group.
							if ( nmcPort != null && nmcPort.length() == 0 )
							{
								isPortIdentified = true;
							}
							else
							{
								isPortIdentified = theRegistrationData.setTheNMCPort( nmcPort );

								if ( !isPortIdentified )
								{
									console_io.printDoubleSpacedLine( getResourceString( "nmc_port_invalid" ) );
								}
							}
						}
					}
				}

				if ( configCount == 0 )
				{
					if ( groupNumber <= 1 )
					{
						boolean isUserNameIdentified = false;

						while ( !isUserNameIdentified )
						{
							String userName = console_io.promptForText( getResourceString( "user_name" ) );

							isUserNameIdentified = theRegistrationData.setTheUserName( userName );

							if ( !isUserNameIdentified )
							{
								console_io.printDoubleSpacedLine( getResourceString( "user_name_invalid" ) );
							}
						}
					}
					else
					{
						String userName = theRegistrationData.getTheUserName();
						String carriedOverPrompt = getResourceString( "user_name" ).concat( "[ " )
								.concat( userName ).concat( " ]" );

						boolean isUserNameIdentified = false;

						while ( !isUserNameIdentified )
						{
							userName = console_io.promptForText( carriedOverPrompt );

							if ( userName != null && userName.length() == 0 )
							{
								isUserNameIdentified = true;
							}
							else
							{
								isUserNameIdentified = theRegistrationData.setTheUserName( userName );

								if ( !isUserNameIdentified )
								{
									console_io.printDoubleSpacedLine( getResourceString( "user_name_invalid" ) );
								}
							}
						}
					}
				}

				if ( configCount == 0 )
				{
					if ( groupNumber <= 1 )
					{
						boolean isPasswordIdentified = false;

						while ( !isPasswordIdentified )
						{
							String passwdString = console_io.promptForMaskedText( getResourceString( "password" ) );

							isPasswordIdentified = theRegistrationData.setThePassword( passwdString );

							if ( !isPasswordIdentified )
							{
								console_io.printDoubleSpacedLine( getResourceString( "password_invalid" ) );
							}
						}
					}
					else
					{
						boolean isPasswordIdentified = false;

						while ( !isPasswordIdentified )
						{
							// For masked prompts a null reply, not an empty string, keeps the
							// value carried over from the earlier group.
							String passwdString = console_io.promptForMaskedText( getResourceString( "password" ) + getResourceString( "masked" ) );

							if ( passwdString == null )
							{
								isPasswordIdentified = true;
							}
							else
							{
								isPasswordIdentified = theRegistrationData.setThePassword( passwdString );

								if ( !isPasswordIdentified )
								{
									console_io.printDoubleSpacedLine( getResourceString( "password_invalid" ) );
								}
							}
						}
					}
				}

				if ( configCount == 0 )
				{
					if ( groupNumber <= 1 )
					{
						boolean isSecurityPhraseIdentified = false;

						while ( !isSecurityPhraseIdentified )
						{
							String securityPhrase = console_io.promptForMaskedText( getResourceString( "authentication_phrase" ) );

							isSecurityPhraseIdentified = theRegistrationData.setTheAuthenticationPhrase( securityPhrase );

							if ( !isSecurityPhraseIdentified )
							{
								console_io.printDoubleSpacedLine( getResourceString( "authentication_phrase_invalid" ) );
							}
						}
					}
					else
					{
						boolean isSecurityPhraseIdentified = false;

						while ( !isSecurityPhraseIdentified )
						{
							String securityPhrase = console_io.promptForMaskedText( getResourceString( "authentication_phrase" ) + getResourceString( "masked" ) );

							if ( securityPhrase == null )
							{
								isSecurityPhraseIdentified = true;
							}
							else
							{
								isSecurityPhraseIdentified = theRegistrationData.setTheAuthenticationPhrase( securityPhrase );

								if ( !isSecurityPhraseIdentified )
								{
									console_io.printDoubleSpacedLine( getResourceString( "authentication_phrase_invalid" ) );
								}
							}
						}
					}
				}

                // Returns null when some value is unset, so neither branch below registers
                // anything and this NMC is asked for again.
                registrationAnswer = registrationSummaryAndConfirmation();
			}

            if ( registrationAnswer == ConsoleIO.kYes )
            {
                boolean fileUpdateOK = true;

				// Silent runs that opt out of adapter registration make no network call.
				if ( theSilentConfig && !theRegistrationData.isRegisterWithAdapter() )
				{
					// Silent runs with adapter registration switched off make no network call and
					// go straight to the kForceSetting sentinel.
					nmcIDCode = NMCRegistrationAgent.kForceSetting;
				}
				else
				{
					nmcIDCode = registerHostWithNMC();
				}

                // Codes of 0 or below are failures the user declined to continue past. kForceSetting is
                // the sentinel that skips the model check but still writes the m11 settings.
                if ( nmcIDCode >= NMCRegistrationAgent.kSuccess )
                {
					// kForceSetting means configuration continues without a verified UPS model
					if ( nmcIDCode != NMCRegistrationAgent.kForceSetting )
					{
	                    // Only a real model code reaches this check; a mismatch with the
	                    // installation type prints invalid_ups_model and nothing is written.
	                    if ( isModelSupported(nmcIDCode) )
	                    {
	                        // E.g. a first NMC reporting kSuccess_SmartUPS sets validModel, and a
	                        // second reporting kSuccess_SmartUPS_RT is then rejected even though
	                        // that model alone is supported.
	                        if ( theInstallationType == kMultipleSmartUPS )
	                        {
	                            // kInvalidRegistrationResponse marks that no model has been seen yet.
	                            // It is the initial failure code of registerHostWithNMC, so it never
	                            // collides with a positive model code.
	                            if ( validModel == NMCRegistrationAgent.kInvalidRegistrationResponse )
	                            {
	                                validModel = nmcIDCode;
	                            }
	                            else if ( validModel != nmcIDCode )
								{
									fileUpdateOK = false;
								}
	                        }
	                    }
	                    else
	                    {
							fileUpdateOK = false;
	                    }
					}

                    if ( fileUpdateOK )
                    {
                        // configCount is the 0-based index of this NMC in the group and selects
                        // the numbered m11 keys it is written to.
                        if ( updateM11( m11, m11GroupPath, configCount, groupNumber ) )
                        {
							String validIp = ipUtils.removeLeadingZerosFromIP( theRegistrationData.getTheNMCAddress() );

							if (validIp != null)
							{
								theIpCache.add( validIp );
							}

                            configCount++;
                            isUPSRegistered = true;

                            console_io.printLine( getResourceString( "registration_completed" ) );
                        }
                        else
                        {
                            console_io.printLine( getResourceString( "m11_update_failed" ) );
                        }
                    }
                    else
                    {
                        console_io.printLine( getResourceString( "invalid_ups_model" ) );
                    }
                }
            }

			// Update installs write m11 once and finish the group; a write failure exits.
			if ( theUpdateInstall )
			{
				if ( updateM11( m11, m11GroupPath, configCount, groupNumber ) )
				{
					console_io.printLine("Updating ...");
					console_io.printLine( getResourceString( "registration_completed" ) );
					continueLoop = false;
				}
				else
				{
					console_io.printLine( getResourceString( "m11_update_failed" ) );
					console_io.newLine();
					System.exit(0);
				}
			}
			else if ( theSilentConfig && !isUPSRegistered )
			{
				// Silent configuration with invalid setting is encountered, abort

				console_io.newLine();
				console_io.printLine( getResourceString( "configuration_canceled" ) );
				console_io.newLine();
				System.exit(0);
			}
            else if ( configCount == loopLimit )
            {
                continueLoop = false;
            }
            else if ( configCount >= kMultipleNMCBottomLimit && isUPSRegistered )
            {
                boolean registerAgain = false;

                console_io.newLine();

                registerAgain = registerAgainConfirmation();

                if ( !registerAgain )
                {
                    continueLoop = false;
                }
            }

            console_io.newLine();
		}

        return true;
    }


    /**
     * Repeats on null, i.e. invalid input, and returns false only for the kNo constant, compared
     * by identity.
     */
    private static boolean registerAgainConfirmation()
    {
		boolean registerAgainConfirmation = true;

		ConsoleIO console_io = new ConsoleIO();
		String yesNoOption = console_io.promptForYesNo( getResourceString( "register_another_nmc" ) );

		while ( yesNoOption == null )
		{
			console_io.printDoubleSpacedLine( getResourceString( "invalid_option" ) );
			yesNoOption = console_io.promptForYesNo( getResourceString( "register_another_nmc" ) );
		}

		if ( yesNoOption == ConsoleIO.kNo )
		{
			registerAgainConfirmation = false;
		}

    	return registerAgainConfirmation;
    }


    /**
     * Returns null without prompting when RegistrationData reports unset keys. Otherwise it shows
     * the values with the password and phrase masked and returns kYes or kNo; Abort prints a
     * cancel message and exits.
     */
    private static String registrationSummaryAndConfirmation()
    {
        String summaryAndConfirmation = null;

        if ( theRegistrationData != null && theRegistrationData.areAllKeysSet() )
        {
            ConsoleIO console_io = new ConsoleIO();

            console_io.printDoubleSpacedLine( getResourceString( "setting_summary" ) );
            console_io.printLine( getResourceString( "nmc_address" ) + ": " + theRegistrationData.getTheNMCAddress() );
            console_io.printLine( getResourceString( "nmc_port" ) + ": " + theRegistrationData.getTheNMCPort() );
            console_io.printLine( getResourceString( "user_name" ) + ": " + theRegistrationData.getTheUserName() );
            console_io.printLine( getResourceString( "password" ) + ": " + getResourceString( "masked" ) );
            console_io.printLine( getResourceString( "authentication_phrase" ) + ": " + getResourceString( "masked" ) );

            console_io.newLine();

            String yesNoAbortOption = console_io.promptForYesNoAbort( getResourceString( "confirm_settings" ) );

            while ( yesNoAbortOption == null )
            {
                console_io.printDoubleSpacedLine( getResourceString( "invalid_option" ) );
                yesNoAbortOption = console_io.promptForYesNoAbort( getResourceString( "confirm_settings" ) );
            }

			if ( yesNoAbortOption == ConsoleIO.kAbort )
            {
                console_io.newLine();
				console_io.printLine( getResourceString( "registration_canceled" ) );

				System.exit( 0 );
			}

			summaryAndConfirmation = yesNoAbortOption;
        }

        return summaryAndConfirmation;
    }


    /**
     * Registers this host's chosen address with the NMC and returns the card's response code.
     * Codes at or below kSettingsInvalid are failures: a matching message is printed, then silent
     * runs and users who choose to continue get kForceSetting so settings are still written.
     * Declining keeps the failure code, so the caller writes nothing for this NMC.
     */
    private static int registerHostWithNMC()
    {
		int nmcIDCode = NMCRegistrationAgent.kInvalidRegistrationResponse;

		if ( theRegistrationData != null )
		{
			ConsoleIO console_io = new ConsoleIO();

			console_io.newLine();
			console_io.printLine( getResourceString( "registering_agent" ) );

			// The agent receives the NMC address and port, the local web port, the user name and
			// the authentication phrase; the password is not passed.
			NMCRegistrationAgent regAgent = new NMCRegistrationAgent( theRegistrationData.getTheNMCAddress(),
					theRegistrationData.getTheNMCPort(),kPowerChuteHttpPort, theRegistrationData.getTheUserName(),
					theRegistrationData.getTheAuthenticationPhrase() );

			nmcIDCode = regAgent.registerLocalHostWithAdapter( theRegistrationData.getTheLocalHostAddress() );

			if ( nmcIDCode <= NMCRegistrationAgent.kSettingsInvalid )
			{
				if ( nmcIDCode == NMCRegistrationAgent.kBadSecurity )
				{
					console_io.printLine( getResourceString( "bad_security_info" ) );
				}
				else if ( nmcIDCode == NMCRegistrationAgent.kRegistrationError )
				{
					console_io.printLine( getResourceString( "registration_error" ) );
				}
				else if ( nmcIDCode == NMCRegistrationAgent.kNoRegistrationResponse )
				{
					console_io.printLine( getResourceString( "no_nmc_response" ) );
				}
				else if ( nmcIDCode == NMCRegistrationAgent.kSettingsInvalid )
				{
					console_io.printLine( getResourceString( "nmc_connection_failed" ) );
				}
				else if ( nmcIDCode == NMCRegistrationAgent.kCantConnect || nmcIDCode == NMCRegistrationAgent.kBadHostname )
				{
					console_io.printDoubleSpacedLine( getResourceString( "nmc_connection_failed" ) );
				}

				if ( theSilentConfig )
				{
					console_io.printDoubleSpacedLine( getResourceString( "silent_config_force_setting" ) );

					nmcIDCode = NMCRegistrationAgent.kForceSetting;	// Valid set of values, hence, assign invalid NMC ID code
										// and allow configuration
				}
				else
				{
					String yesNoOption = console_io.promptForYesNo( getResourceString( "wish_to_continue_config" ) );

					while ( yesNoOption == null )
					{
						console_io.printDoubleSpacedLine( getResourceString( "invalid_option" ) );
						yesNoOption = console_io.promptForYesNo( getResourceString( "wish_to_continue_config" ) );
					}

					if ( yesNoOption == ConsoleIO.kYes )
					{
						nmcIDCode = NMCRegistrationAgent.kForceSetting;
					}
				}
			}
		}

		return nmcIDCode;
    }


    /**
     * Any success code is accepted for a single UPS. Parallel Silcon needs the parallel Silcon
     * code, multiple Symmetra needs the Symmetra code, and multiple Smart-UPS accepts four
     * specific codes. Codes below kSuccess and unknown installation types return false.
     */
    private static boolean isModelSupported( int nmcID )
    {
        boolean supported = false;

        if ( nmcID >= NMCRegistrationAgent.kSuccess )
        {
            if ( theInstallationType == kSingleUPS )
            {
                supported = true;
            }
            else if ( theInstallationType == kParallelSilconUPS )
            {
                if ( nmcID == NMCRegistrationAgent.kSuccess_ParallelSilcon )
                {
                    supported = true;
                }
            }
            else if ( theInstallationType == kMultipleSymmetraUPS )
            {
                if ( nmcID == NMCRegistrationAgent.kSuccess_Symmetra )
                {
                    supported = true;
                }
            }
            else if ( theInstallationType == kMultipleSmartUPS )
            {
				if ( nmcID == NMCRegistrationAgent.kSuccess_SmartUPS || nmcID == NMCRegistrationAgent.kSuccess_SmartUPS_DP || nmcID == NMCRegistrationAgent.kSuccess_SmartUPS_RT || nmcID == NMCRegistrationAgent.kSuccess_Stallion )
				{
					supported = true;
				}
            }
        }

        return supported;
    }


    /**
     * Writes one NMC's settings. The group-wide settings are written only for the first NMC
     * (configCount 0), then either the update-install ports or the per-type keys. Returns false
     * without writing when the file is not loaded or, outside update installs, when a registration
     * value is missing. The returned flag comes only from the second step.
     */
    private static boolean updateM11( M11Edit m11File, String groupPath, int configCount, int groupNumber )
    {
        boolean m11Updated = false;

		// check all values and successful M11File open
        if ( m11File != null && theRegistrationData != null && groupPath != null )
		{
			if ( !m11File.isStorageLoaded() )
			{
				return m11Updated;
			}

			// Update installs never enter an NMC address, so the all-keys check would fail for
			// them and is skipped.
			if ( !theUpdateInstall && !theRegistrationData.areAllKeysSet() )
			{
				return m11Updated;
			}

			if ( configCount >= 0 && theInstallationType < kInstallationTypeValidityCap )
			{
				m11Updated = true;

				if ( configCount == 0 )
				{
					updateM11General( m11File, groupPath, groupNumber );
				}

				if ( theUpdateInstall )
				{
					m11Updated = updateM11ForUpdateInstall( m11File, groupNumber );
				}
				else
				{
					m11Updated = updateM11ByInstallType( m11File, configCount, groupNumber );
				}
			}
		}

        return m11Updated;
    }


	/**
	 * Writes settings shared by the whole group: stored credentials, paths under the group
	 * directory, web ports, local address and subnet mask. The plain-text credential keys are then
	 * removed from m11. Returns false if any write reports failure, though later writes still run.
	 */
	private static boolean updateM11General( M11Edit m11File, String groupPath, int groupNumber )
	{
		boolean m11Updated = false;

		m11Updated = m11File.writePCNSAuthData(
			new AuthData( theRegistrationData.getTheUserName(), theRegistrationData.getThePassword(), theRegistrationData.getTheAuthenticationPhrase() ) );

		// Paths use the platform separator; e.g. on Unix a group path /opt/pcns/group1 gives
		// /opt/pcns/group1/bin/syslogger and /opt/pcns/group1/comp/systemlogger/EventMappings.ini.
		String groupBinPath = groupPath.concat( File.separator ).concat( "bin" );
		String groupCompPath = groupPath.concat( File.separator ).concat( "comp" );
		String groupSysLoggerPath = groupCompPath.concat( File.separator ).concat( "systemlogger" );
		String eventLogPath = groupPath.concat( File.separator ).concat( "EventLog.txt" );

		String sysLogExe = groupBinPath.concat( File.separator ).concat( "syslogger" );
		String shutDownExe = groupBinPath.concat( File.separator ).concat( "shutdown" );
		String notifierExe = groupBinPath.concat( File.separator ).concat( "notifier" );

		String evtMapFile = groupSysLoggerPath.concat( File.separator ).concat( "EventMappings.ini" );

		if ( !m11File.writeData( "host.ApplicationDirectory", groupPath) ) { m11Updated = false; }
		if ( !m11File.writeData( "SystemLogger.SystemLoggerExe", sysLogExe) ) { m11Updated = false; }
		if ( !m11File.writeData( "OSshutdownerlet.ShutdownExe", shutDownExe) ) { m11Updated = false; }
		if ( !m11File.writeData( "EventLogger.LocationOfEventLog", eventLogPath) ) { m11Updated = false; }
		if ( !m11File.writeData( "host.ComponentDirectory", groupCompPath) ) { m11Updated = false; }
		if ( !m11File.writeData( "SystemLogger.EventMappingsFile", evtMapFile) ) { m11Updated = false; }
		if ( !m11File.writeData( "Notifier.NotifierExe", notifierExe) ) { m11Updated = false; }
		if ( !m11File.writeData( "EventLogger.SizeOfEventLog", new Integer( 1000 ) ) ) { m11Updated = false; }

		// Only group 1 sets the packet repeater port, to getGroupHttpPort(1), which is 3052.
		if ( groupNumber == 1 )
		{
			if ( !m11File.writeData( "PacketRepeater.EventPort", new Integer( getGroupHttpPort( groupNumber ) ) ) )
			{
				m11Updated = false;
			}
		}

		if ( !m11File.writeData( "PacketRepeater.InstallGroup", new Integer( groupNumber ) ) ) { m11Updated = false; }
		// E.g. group 2 gets HTTP port 2161 and HTTPS port 6548; group 0 gets 3052 and 6547.
		if ( !m11File.writeData( "WebServer.HTTPPortNumber", new Integer( getGroupHttpPort( groupNumber ) ) ) )
		{
			m11Updated = false;
		}
		if ( !m11File.writeData( "WebServer.HTTPSPortNumber", new Integer( getGroupHttpsPort( groupNumber ) ) ) )
		{
			m11Updated = false;
		}

		if ( !m11File.writeData( "WebServer.ProtocolChangePending", new Boolean( false ) ) ) { m11Updated = false; }
		if ( !m11File.writeData( "WebServer.WebProtocol", new Boolean( true ) ) ) { m11Updated = false; }

		try
		{
			// Written only when a subnet mask is set; a single-address host never gets one from
			// configureHostIP. getByName on these values throws on unparsable text, which is
			// reported as a failed write.
			if ( theRegistrationData.getTheLocalSubnetMask() != null )
			{
				if ( !m11File.writeData( "StdPowerSource.PowerSourceLocalAddress", InetAddress.getByName( theRegistrationData.getTheLocalHostAddress() ) ) ) { m11Updated = false; }
				if ( !m11File.writeData( "StdPowerSource.PowerSourceLocalSubnetMask", InetAddress.getByName( theRegistrationData.getTheLocalSubnetMask() ) ) ) { m11Updated = false; }

				debugOut( "Localhost address and Subnet mask are written to m11.cfg" );
			}
		}
		catch ( Exception exc )
		{
		    m11Updated = false;
		}

		// Clears the update flag so the copied configuration is not treated as pending again.
		if ( theUpdateInstall )
		{
			if ( !m11File.writeData( "Omaha.UpdateInstallSetFlag", new Boolean(false) ) )
			{
				m11Updated = false;
			}
		}

		// Remove Security Phrase, Password and UN from M11.CFG

		m11File.removeKey( "StdPowerSource.PowerSourcePasswordPhrase" );
		m11File.removeKey( "StdPowerSource.PowerSourcePassword" );
		m11File.removeKey( "StdPowerSource.PowerSourceUsername" );

		// All Done

		return m11Updated;
	}


	/**
	 * Sets the event port key that belongs to the installation type, e.g. group 1 with a single
	 * UPS writes StdPowerSource.EventReceiverPort = 2160. An unknown type writes no port and still
	 * returns true.
	 */
	private static boolean updateM11ForUpdateInstall( M11Edit m11File, int groupNumber )
	{
		boolean m11Updated = true;

		if ( theInstallationType == kParallelSilconUPS )
        {
			m11Updated = m11File.writeData( "PSAggregator.AggregateEventPort", new Integer( getGroupEventPort( groupNumber ) ) );
		}
		else if ( theInstallationType == kMultipleSymmetraUPS || theInstallationType == kMultipleSmartUPS )
		{
			m11Updated = m11File.writeData( "PowerSourceAggregator.AggregateEventPort", new Integer( getGroupEventPort( groupNumber ) ) );
		}
		else if ( theInstallationType == kSingleUPS )
		{
			m11Updated = m11File.writeData( "StdPowerSource.EventReceiverPort", new Integer( getGroupEventPort( groupNumber ) ) );
		}

		m11File.removeKey( "httpcomp.PortNumber" );

		return m11Updated;
	}


	/**
	 * Writes the NMC-specific keys. Aggregated types keep numbered entries where n = configCount +
	 * 1: e.g. the third NMC writes StdPowerSource.3.PowerSourceHostAddress and sets the instance
	 * count to 3. The first NMC of an aggregated group also removes keys of the other layouts and
	 * writes the shared type, event port and NMC port. A single UPS writes unnumbered keys.
	 */
	private static boolean updateM11ByInstallType( M11Edit m11File, int configCount, int groupNumber )
	{
		boolean m11Updated = true;

		if ( theInstallationType == kParallelSilconUPS )
        {
            if ( configCount == 0 )
            {
				m11File.removeKey( "StdPowerSource.PowerSourceHostAddress" );
				m11File.removeKey( "PowerSourceAggregator.NumberOfPowerSourceInstances" );

                if ( !m11File.writeData( "Omaha.InstallType", "MultiSilcon" ) ) { m11Updated = false; }
                if ( !m11File.writeData( "PSAggregator.AggregateEventPort", new Integer( getGroupEventPort( groupNumber ) ) ) ) { m11Updated = false; }
                if ( !m11File.writeData( "StdPowerSource.PowerSourcePortNumber", new Integer( theRegistrationData.getTheNMCPort() ) ) ) { m11Updated = false; }
            }

			try
			{
				InetAddress addr = InetAddress.getByName( theRegistrationData.getTheNMCAddress() );

				if ( !m11File.writeData( "StdPowerSource." + ( configCount + 1 )
						+ ".PowerSourceHostAddress", addr ) )
				{
					m11Updated = false;
				}
			}
			catch ( Exception exc )
			{
				m11Updated = false;
			}

            // Numbered instances get an event receiver port of -1.
            if ( !m11File.writeData( "StdPowerSource." + ( configCount + 1 )
					+ ".EventReceiverPort", new Integer( -1 ) ) )
            {
				m11Updated = false;
            }

            if ( !m11File.writeData( "PSAggregator.NumberOfPowerSourceInstances", new Integer( configCount + 1 ) ) ) { m11Updated = false; }
        }
        else if ( theInstallationType == kMultipleSymmetraUPS || theInstallationType == kMultipleSmartUPS )
        {
            if ( configCount == 0 )
            {
				m11File.removeKey( "StdPowerSource.PowerSourceHostAddress" );
				m11File.removeKey( "PSAggregator.NumberOfPowerSourceInstances" );

                if ( !m11File.writeData( "PowerSourceAggregator.AggregateEventPort", new Integer( getGroupEventPort( groupNumber ) ) ) ) { m11Updated = false; }
                if ( !m11File.writeData( "StdPowerSource.PowerSourcePortNumber", new Integer( theRegistrationData.getTheNMCPort() ) ) ) { m11Updated = false; }

				String installType = "MultiSmartUps";

				if ( theInstallationType == kMultipleSymmetraUPS )
				{
					installType = "MultiSymmetra";
				}

				if ( !m11File.writeData( "Omaha.InstallType", installType ) ) { m11Updated = false; }
            }

            try
			{
				InetAddress addr = InetAddress.getByName( theRegistrationData.getTheNMCAddress() );

				if ( !m11File.writeData( "StdPowerSource." + ( configCount + 1 )
						+ ".PowerSourceHostAddress", addr ) )
				{
					m11Updated = false;
				}
			}
			catch ( Exception exc )
			{
				m11Updated = false;
			}

            if ( !m11File.writeData( "StdPowerSource." + ( configCount + 1 )
					+ ".EventReceiverPort", new Integer( -1 ) ) )
            {
				m11Updated = false;
            }

            if ( !m11File.writeData( "PowerSourceAggregator.NumberOfPowerSourceInstances",
				new Integer( configCount + 1 ) ) )
            {
				m11Updated = false;
            }
        }
        else if ( theInstallationType == kSingleUPS )
        {
			// Both aggregator instance counts are removed so a group switched back to a single UPS
			// carries no leftover aggregator count.
			m11File.removeKey( "PSAggregator.NumberOfPowerSourceInstances" );
			m11File.removeKey( "PowerSourceAggregator.NumberOfPowerSourceInstances" );

            try
			{
				InetAddress addr = InetAddress.getByName( theRegistrationData.getTheNMCAddress() );

	            if ( !m11File.writeData( "StdPowerSource.PowerSourceHostAddress", addr ) )
	            {
					m11Updated = false;
	            }
			}
			catch ( Exception exc )
			{
				m11Updated = false;
			}

            if ( !m11File.writeData( "Omaha.InstallType", "SingleUps" ) ) { m11Updated = false; }
            if ( !m11File.writeData( "StdPowerSource.EventReceiverPort", new Integer( getGroupEventPort(groupNumber) ) ) ) { m11Updated = false; }
            if ( !m11File.writeData( "StdPowerSource.PowerSourcePortNumber", new Integer( theRegistrationData.getTheNMCPort() ) ) ) { m11Updated = false; }
        }

		return m11Updated;
	}


    /**
     * Deletes all three power-source component entries, then adds the one matching the
     * installation type. Returns true only when every delete and the add succeed; an unknown
     * installation type returns false.
     */
    private static boolean configurePCNSAgentComponents( CompsM11Edit compsM11File )
    {
        boolean isComponentsSet = false;

        if ( compsM11File.doesCompsM11Exist() )
        {
            boolean deleteComponentCheck = compsM11File.deleteEntry("com.apcc.m11.components.StdPowerSource.PowerSourceComponent");

            if ( !compsM11File.deleteEntry("com.apcc.m11.components.PSAggregator.PSAggregator") )
                deleteComponentCheck = false;

            if ( !compsM11File.deleteEntry("com.apcc.m11.components.PowerSourceAggregator.PowerSourceAggregator") )
                deleteComponentCheck = false;

            if ( theInstallationType == kSingleUPS )
            {
                if ( compsM11File.addEntry("com.apcc.m11.components.StdPowerSource.PowerSourceComponent") && deleteComponentCheck )
                {
                    isComponentsSet = true;
                }
            }
            else if ( theInstallationType == kParallelSilconUPS )
            {
                if ( compsM11File.addEntry("com.apcc.m11.components.PSAggregator.PSAggregator") && deleteComponentCheck )
                {
                    isComponentsSet = true;
                }
            }
            else if ( theInstallationType == kMultipleSymmetraUPS || theInstallationType == kMultipleSmartUPS )
            {
                if ( compsM11File.addEntry("com.apcc.m11.components.PowerSourceAggregator.PowerSourceAggregator") && deleteComponentCheck )
                {
                    isComponentsSet = true;
                }
            }
        }

        return isComponentsSet;
    }


	/**
	 * Group 1 gives 2160, 2 gives 2161, 3 gives 2260; any other number, including 0 for ungrouped
	 * installs, gives 3052.
	 */
	private static int getGroupEventPort( int groupNumber )
	{
		int port = kPowerChuteHttpPort;

		switch ( groupNumber )
		{
			case 1:
				port = kEventPortGroup1;
				break;
			case 2:
				port = kEventPortGroup2;
				break;
			case 3:
				port = kEventPortGroup3;
				break;
			default:
				break;
		}

		return port;
	}


	/**
	 * Group 1 and any number outside 1 to 3 give 3052; group 2 gives 2161 and group 3 gives 2260.
	 */
	private static int getGroupHttpPort( int groupNumber )
	{
		int port = kPowerChuteHttpPort;

		switch ( groupNumber )
		{
			case 1:
				port = kPowerChuteHttpPort;
				break;
			case 2:
				port = kEventPortGroup2;
				break;
			case 3:
				port = kEventPortGroup3;
				break;
			default:
				break;
		}

		return port;
	}


    /**
     * Group 2 gives 6548 and group 3 gives 6549; group 1 and any other number give 6547.
     */
    private static int getGroupHttpsPort( int groupNumber )
    {
        int port = kPowerChuteHttpsPortGroup1;

        switch ( groupNumber )
        {
            case 1:
                port = kPowerChuteHttpsPortGroup1;
                break;
            case 2:
                port = kPowerChuteHttpsPortGroup2;
                break;
            case 3:
                port = kPowerChuteHttpsPortGroup3;
                break;
            default:
                break;
        }

        return port;
    }


	private static String calcSubnetMask( String hostIP )
	{
		String subnetMask = "255.255.255.0";

		// Derive a default mask from the address class of the first octet

		StringTokenizer ipToken = new StringTokenizer( hostIP, "." );

		if ( ipToken.countTokens() == 4)
		{
			String firstOctetText = ipToken.nextToken();

			int firstOctet = -1;

			try
			{
				firstOctet = Integer.parseInt( firstOctetText );
			}
			catch ( Exception exc )
			{
				// Nothing
			}

			if ( 0 <= firstOctet && firstOctet < 127 )	// Class A
			{
				subnetMask = "255.0.0.0";
			}
			else if ( 128 <= firstOctet && firstOctet < 192 )	// Class B
			{
				subnetMask = "255.255.0.0";
			}
			else	// Class C or invalid IP
			{
				subnetMask = "255.255.255.0";
			}
		}

		return subnetMask;
	}


	/**
	 * Intentionally empty, so callers' messages go nowhere; the string arguments are still built
	 * at each call.
	 */
	private static void debugOut( String message )
	{
	    // debug output is disabled
	}
}
