import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

/**
 * Locates the PowerChute installation and the configuration files of its groups.
 */
public class PCNSEnvironment
{
   // for use with Linux environments.
   public static final String kPCNSLinuxStartupScript   = "/etc/rc.d/init.d/PowerChute";
   // for use with Solaris environments.
   public static final String kPCNSSolarisStartupScript = "/etc/rc2.d/S99PowerChute";
   // for use with HP-UX environments.
   public static final String kPCNSHpUxStartupScript    = "/sbin/init.d/pcns";
   // for use with Aix environments.
   public static final String kPCNSAixStartupScript     = "/etc/rc.APCpcns";
   
   private static final String kPCNSWinInstallPathFile = "pcnsconfig_install_path.txt";
   
   private String  thePCNSImagePath = null;       // path to the PowerChute image install folder.
   private int     thePCNSNodeLevel = 0;          // number of configured groups (0 = no group folders).
   private boolean theWindowsOS;                  // true --> this PCNS is running on Windows OS.

   // constants.
   private final String kM11Filename         = "m11.cfg";
   private final String kCompsM11Filename    = "comps.m11";
   private final String kPCNSGroupOneFolder  = "group1";
   private final String kPCNSGroupTwoFolder  = "group2";
   private final String kPCNSGroupThreeFolder = "group3";
   private final String kPCNSPathToken       = "INSTALL_PATH=";
   
   /*****************************************************************************
   Constructor
   *****************************************************************************/
   public PCNSEnvironment()
   {
      // checkWindows must run first, because getStartupScript depends on the OS flag. The image
      // path must be loaded before the node level, which is derived from it.
      checkWindows();
      loadPCNSImagePath();
      loadPCNSNodeLevel();
   }


   /*****************************************************************************
   Return path to the PowerChute installation image, not the configuration path.
   *****************************************************************************/
   public String getImagePath()
   {
      return( thePCNSImagePath );
   }


   /*****************************************************************************
   Return the PCNS's node level.
   *****************************************************************************/
   public int getPCNSNodeLevel()
   {
      return( thePCNSNodeLevel );
   }


   /*****************************************************************************
   Return a <code>Vector</code> of <code>String</code> objects representing the
   pathnames to the M11 folder(s).  The installed node level dictates the 
   number of paths returned.
   *****************************************************************************/
   public Vector getM11GroupPaths()
   {
      Vector results = new Vector();
      
      if ( thePCNSImagePath != null )
      {
         // Level 0 returns the image folder itself. Level n returns group1 up to groupn. A null
         // image path gives an empty Vector. These three path methods must stay in line with
         // loadPCNSNodeLevel.
         if ( thePCNSNodeLevel == 0 )
         {
            results.add( thePCNSImagePath );
         }
         else
         {
            if ( thePCNSNodeLevel > 0 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupOneFolder );
            }
   
            if ( thePCNSNodeLevel > 1 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupTwoFolder );
            }
   
            if ( thePCNSNodeLevel > 2 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupThreeFolder );
            }
         }
      }
      
      return( results );
   }


   /*****************************************************************************
   Return a <code>Vector</code> of <code>String</code> objects representing the
   pathnames to the m11.cfg files.  The installed node level dictates the 
   number of paths returned.
   *****************************************************************************/
   public Vector getM11CfgPaths()
   {
      Vector results = new Vector();
      
      if ( thePCNSImagePath != null )
      {
         if ( thePCNSNodeLevel == 0 )
         {
            results.add( thePCNSImagePath + File.separator + kM11Filename );
         }
         else
         {
            if ( thePCNSNodeLevel > 0 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupOneFolder + File.separator + kM11Filename );
            }
   
            if ( thePCNSNodeLevel > 1 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupTwoFolder + File.separator + kM11Filename );
            }
   
            if ( thePCNSNodeLevel > 2 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupThreeFolder + File.separator + kM11Filename );
            }
         }
      }
      
      return( results );
   }


   /*****************************************************************************
   Return a <code>Vector</code> of <code>String</code> objects representing the
   pathnames to the comps.m11 files.  The installed node level dictates the 
   number of paths returned.
   *****************************************************************************/
   public Vector getCompsM11Paths()
   {
      Vector results = new Vector();
      
      if ( thePCNSImagePath != null )
      {
         if ( thePCNSNodeLevel == 0 )
         {
            results.add( thePCNSImagePath + File.separator + kCompsM11Filename );
         }
         else
         {
            if ( thePCNSNodeLevel > 0 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupOneFolder + File.separator + kCompsM11Filename );
            }
   
            if ( thePCNSNodeLevel > 1 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupTwoFolder + File.separator + kCompsM11Filename );
            }
   
            if ( thePCNSNodeLevel > 2 )
            {
               results.add( thePCNSImagePath + File.separator + kPCNSGroupThreeFolder + File.separator + kCompsM11Filename );
            }
         }
      }
      
      return( results );
   }


   /*****************************************************************************
  Return the pathname of the startup script associated with the current OS.  This
  method returns null if no known startup script exists.
   *****************************************************************************/
   public String getStartupScript()
   {
      String results = null;
      
      if ( isWindowsOS() )
      {
         // On Windows the returned "script" is a bare file name, resolved against the current
         // working directory.
         File wtest = new File( kPCNSWinInstallPathFile );
         if ( wtest.exists() ) { results = kPCNSWinInstallPathFile; }
      }
      else
      {
         File lnx = new File( kPCNSLinuxStartupScript  );
         File sol = new File( kPCNSSolarisStartupScript );
         File hpu = new File( kPCNSHpUxStartupScript    );
         File aix = new File( kPCNSAixStartupScript     );
         
         // Scripts are checked in a fixed order, and the first one that exists is returned.
         if      ( lnx.exists() ) { results = kPCNSLinuxStartupScript;  }
         else if ( sol.exists() ) { results = kPCNSSolarisStartupScript; }
         else if ( hpu.exists() ) { results = kPCNSHpUxStartupScript; }
         else if ( aix.exists() ) { results = kPCNSAixStartupScript; }
      }
      
      return( results );
   }


   /*****************************************************************************
   Return true if the OS that the PowerChute application is running on is the 
   Windows OS.
   *****************************************************************************/
   public boolean isWindowsOS()
   {
      return( theWindowsOS );
   }


   /*****************************************************************************
   Attempt to determine the node level of this PCNS.  It is presumed that this 
   method is only called after the PCNS image path has been loaded successfully.
   *****************************************************************************/
   private void loadPCNSNodeLevel()
   {
      // With no image path, or no config file found, the level stays 0.
      if ( thePCNSImagePath != null )
      {
         File mFile = new File(thePCNSImagePath + File.separator + kM11Filename);
         
         // A top-level m11.cfg means a single install at level 0. Otherwise groups are counted
         // consecutively, so group2 counts only if group1 exists. Level 3 is the maximum.
         if ( !(mFile.exists()) )
         {
            File gOneFile   = new File( thePCNSImagePath + File.separator + kPCNSGroupOneFolder   + File.separator + kM11Filename );
            File gTwoFile   = new File( thePCNSImagePath + File.separator + kPCNSGroupTwoFolder   + File.separator + kM11Filename );
            File gThreeFile = new File( thePCNSImagePath + File.separator + kPCNSGroupThreeFolder + File.separator + kM11Filename );
            
            if ( gOneFile.exists() )
            {
               thePCNSNodeLevel = 1;
               if ( gTwoFile.exists() )
               {
                  thePCNSNodeLevel = 2;
                  if ( gThreeFile.exists() )
                  {
                     thePCNSNodeLevel = 3;
                  }
               }
            }
         }
      }
   }


   /*****************************************************************************
   Attempt to retrieve the image path installation folder from the PowerChute
   startup script(s).
   *****************************************************************************/
   private void loadPCNSImagePath()
   {
      BufferedReader startupRdr = null;
      try
      {
         String pathToStartupScript = getStartupScript();
         // When no startup script is found, the null name makes FileReader throw. The catch below
         // then leaves the image path null.
         startupRdr = new BufferedReader( new FileReader(pathToStartupScript) );
         
         String startupRecord = startupRdr.readLine();
         while ( startupRecord != null )
         {
            if ( startupRecord.indexOf(kPCNSPathToken) > -1 )
            {
               // Every matching line overwrites the path, so the last INSTALL_PATH= line in the
               // script wins. One leading and one trailing double quote are removed, so
               // INSTALL_PATH="/opt/pcns" gives /opt/pcns.
               int pathStart = (startupRecord.indexOf(kPCNSPathToken)) + kPCNSPathToken.length();
               String tempPath = startupRecord.substring(pathStart);
               
               if ( tempPath.length() > 0 )
               {
                  if ( (tempPath.charAt(0) == '\"') )
                  {
                     tempPath = tempPath.substring(1);
                  }

                  if ( (tempPath.charAt(tempPath.length()-1) == '\"') )
                  {
                     tempPath = tempPath.substring(0, tempPath.length()-1);
                  }
                  
                  thePCNSImagePath = tempPath;
               }
            }
            startupRecord = startupRdr.readLine();
         }
      }
      catch ( Exception catchAll )
      {
      }
      finally
      {
         // The script is closed whether or not it was read to the end.
         if ( startupRdr != null )
         {
            try { startupRdr.close(); } catch ( Exception closeException ) { }
         }
      }
   }


   /*****************************************************************************
   Checks the system property for the "os.name" and determines whether or not this
   PCNS is running on a Windows OS.  Sets flag "theWindowsOS" to true if it is.
   *****************************************************************************/
   private void checkWindows()
   {
      String osName = System.getProperty("os.name");
      if ( osName != null )
      {
         // os.name is matched without regard to case. A missing property leaves the flag false.
         if ( osName.toUpperCase().indexOf("WINDOWS") >= 0 )
         {
            theWindowsOS = true;
         }
      }
   }
}
