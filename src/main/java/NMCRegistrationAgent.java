/*
 * Registers this host as a client of a network management card and reports what kind of unit
 * answered. The constructor validates the card address, both ports, the user name and the
 * authentication phrase. registerLocalHostWithAdapter then reads the card's "CS" control value
 * over the secure transport and posts a client-entry form signed with an MD5 digest of that entry,
 * the control value and the credentials. It then waits on a UDP port for a status datagram from
 * the card. verifyResponse and the line parsers turn that datagram into one of the result codes
 * below.
 */
import com.apcc.m11.arch.datasource.SetResult;
import com.apcc.m11.components.StdPowerSource.HttpFormPoster;
import com.apcc.m11.components.StdPowerSource.SecureHttpTransportAdapter;
import com.apcc.m11.components.StdPowerSource.TransportCommException;
import com.apcc.m11.util.MD5;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;

////////////////////////////////////////////////////////////////////////
// CLASS: NMCRegistrationAgent
////////////////////////////////////////////////////////////////////////
public class NMCRegistrationAgent
{

   /**
    * Result codes returned by registerLocalHostWithAdapter: negative values are failures, zero
    * means the stored or supplied settings failed validation, and 1 through 8 are successes that
    * name the kind of unit that answered.
    */
   public static final int kInvalidRegistrationResponse      = -6;
   public static final int kNoRegistrationResponse           = -5;
   public static final int kRegistrationError                = -4;
   public static final int kBadHostname                      = -3;
   public static final int kCantConnect                      = -2;
   public static final int kBadSecurity                      = -1;
   public static final int kSettingsInvalid                  =  0;
   public static final int kSuccess                          =  1;
   public static final int kSuccess_ParallelSilcon           =  2;
   public static final int kSuccess_Symmetra                 =  3;
   public static final int kSuccess_SmartUPS                 =  4;
   public static final int kSuccess_SmartUPS_RT              =  5;
   public static final int kSuccess_SmartUPS_DP              =  6;
   public static final int kSuccess_Stallion                 =  7;
   public static final int kSuccess_Silcon                   =  8;
   public static final int kForceSetting                     = 101;
   
   /**
    * The fields below keep their defaults (null or -1) from the first failed check onward, so they
    * are only meaningful when theSettingsValidFlag is true.
    */
   private Validator       theValidator               = null;
   private boolean         theSettingsValidFlag       = false;
   private String          theCardAddress             = null;
   private String          theUserName                = null;
   private String          theAuthenticationPhrase    = null;
   private int             theCardRequestPort         = -1;
   private int             thePowerChuteHttpPort      = -1;
   
   private static final String HTTP_PROTOCOL_ID = "http";
   private static final int    MAX_PACKET_SIZE = 1200;

   private static final String SMART_UPS    = "SMART-UPS";
   private static final String SMART_UPS_RT = "SMART-UPS RT";
   private static final String SMART_UPS_DP = "SMART-UPS DP";
   private static final String STALLION     = "IBM UPS";
   private static final String SYMMETRA     = "SYMMETRA";
   private static final String SILCON       = "SILCON";


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   public NMCRegistrationAgent( String userCardAddress, 
                                int    userCardRequestPort, 
                                int    userPowerChuteHttpPort,
                                String userSuppliedUserName,
                                String userSuppliedAuthPass
                              )
   {
      theValidator = new Validator();

      // Checks run in a fixed order: address, request port, PowerChute port, user name, phrase.
      // Each later check runs only while the flag is still true, so the first failure ends
      // validation.
      theSettingsValidFlag = theValidator.isIPValid(userCardAddress);
      if ( theSettingsValidFlag )
      {
         theCardAddress = userCardAddress;
      }

      if ( theSettingsValidFlag )
      {
         theSettingsValidFlag = theValidator.isNMCPortValid(userCardRequestPort);
         if ( theSettingsValidFlag )
         {
            theCardRequestPort = userCardRequestPort;
         }
      }

      if ( theSettingsValidFlag )
      {
         theSettingsValidFlag = theValidator.isPowerChutePortValid(userPowerChuteHttpPort);
         if ( theSettingsValidFlag )
         {
            thePowerChuteHttpPort = userPowerChuteHttpPort;
         }
      }

      if ( theSettingsValidFlag )
      {
         // An empty user name is rejected here, even though the other checks are delegated to
         // dedicated Validator methods.
         theSettingsValidFlag = !(theValidator.isNullOrEmpty(userSuppliedUserName));
         if ( theSettingsValidFlag )
         {
            theUserName = userSuppliedUserName;
         }
      }

      if ( theSettingsValidFlag )
      {
         theSettingsValidFlag = theValidator.isAuthenticationPhraseValid(userSuppliedAuthPass);
         if ( theSettingsValidFlag )
         {
            theAuthenticationPhrase = userSuppliedAuthPass;
         }
      }
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   public boolean areSettingsValid()
   {
      // Reflects only the constructor's checks. The host address passed to
      // registerLocalHostWithAdapter is validated separately on each call.
      return( theSettingsValidFlag );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   public int registerLocalHostWithAdapter( String userAddressOfThisHost )
   {
      int results = kSettingsInvalid;
      // Fails fast with kSettingsInvalid without touching the network when either the
      // constructor's checks or this host's address check failed.
      if ( theSettingsValidFlag && theValidator.isIPValid(userAddressOfThisHost) )
      {
         results = kSuccess;
         
         String controlSettings = null;
         try
         {
            InetAddress cardAddress = InetAddress.getByName(theCardAddress);
            SecureHttpTransportAdapter shta = 
               new SecureHttpTransportAdapter( cardAddress, new Integer(theCardRequestPort), 
                                               theUserName, theAuthenticationPhrase );
            // The "CS" entry of the card's control set is mixed into the hash below. If this step
            // throws, its exception chooses the result and nothing is posted.
            controlSettings = (String)(shta.getControlSet().get("CS"));
         }
         catch ( UnknownHostException uhe )
         {
            results = kBadHostname;
         }
         catch ( TransportCommException tce )
         {
            results = kCantConnect;
         }
         catch ( SecurityException se )
         {
            results = kBadSecurity;
         }

         if ( results == kSuccess )
         {
            try
            {
               URL commandURL = new URL( HTTP_PROTOCOL_ID, theCardAddress, theCardRequestPort, "/Forms/macontrol1" );
               String clientEntry  = userAddressOfThisHost + "," + "FFFF";
               String postBodyPart = "macontrol1_config_client_1=" + clientEntry + ",";
               // Hash the string
               MD5 md5 = new MD5();
               md5.Init();
               // The digest covers the unencoded body part followed by the control value, user
               // name and phrase. The digest is therefore computed over a different text than the
               // URL-encoded form actually sent.
               String unHashedString = postBodyPart + controlSettings + theUserName + theAuthenticationPhrase;
               md5.Update(unHashedString);
               
               // URLEncode the string
               String formBodyPart = "macontrol1%5fconfig%5fclient%5f1=" + URLEncoder.encode(clientEntry+",", "UTF-8");
               String formBody = formBodyPart + (md5.asHex());
               
               SetResult setRslt = new SetResult();
               HttpFormPoster formPoster = new HttpFormPoster( commandURL, formBody, setRslt );
               // The post runs on its own thread, so kSuccess here only means the request was
               // started. Whether the card accepted it is judged solely by the datagram awaited
               // below.
               formPoster.start();
               results = kSuccess;
            }
            catch ( Exception catchAll )
            {
               results = kRegistrationError;
            }
         }
         
         if ( results == kSuccess )
         {
            // now utilize IP address to listen for successful delivery of 
            // regisration message.
            results = listenForResponses();
         }
      }
      
      return( results );
   }

   
   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private int listenForResponses()
   {
      int  results = kNoRegistrationResponse;
      
      try
      {
         // A single 90-second budget is shared by all receives. Rejected packets do not restart
         // it.
         int remainingMillis = 90 * 1000;
         byte[] buffer = new byte[MAX_PACKET_SIZE];
         boolean readyForPackets = true;
         
         // The socket is bound to the PowerChute port, so the card's status datagram must arrive
         // there. If binding fails, the outer catch returns kNoRegistrationResponse.
         DatagramSocket responseSocket = new DatagramSocket(thePowerChuteHttpPort);

         while ( readyForPackets && (remainingMillis > 0) )
         {
            try
            {
               Date socketRecFrom = new Date();
               if ( remainingMillis > 0 )
               {
                  // Each receive may block only for what is left of the budget. When that time
                  // passes, receive throws a timeout, which the inner catch turns into
                  // kNoRegistrationResponse.
                  responseSocket.setSoTimeout( remainingMillis );
                  DatagramPacket inPacket = new DatagramPacket(buffer, MAX_PACKET_SIZE);
                  responseSocket.receive(inPacket);
                  Date socketRecTo = new Date();
                  // Elapsed wall-clock time is subtracted after every packet. For example, a
                  // rejected packet arriving after 30 s leaves 60000 ms for the next receive.
                  remainingMillis = remainingMillis - (int)(socketRecTo.getTime() - socketRecFrom.getTime());
                  int verified = verifyResponse(inPacket);
                  // kInvalidRegistrationResponse is the only value that keeps the loop running.
                  // Any other verdict, including plain kSuccess for an unrecognised model, ends
                  // listening and becomes the result.
                  readyForPackets = (verified == kInvalidRegistrationResponse);
                  // invalid packets are skipped; only an accepted response is reported
                  if ( !readyForPackets )
                  {
                     results = verified;
                  }
               }
               else
               {
                  results = kNoRegistrationResponse;
                  readyForPackets = false;
               }
            }
            catch ( Exception e )
            {
               results = kNoRegistrationResponse;
               readyForPackets = false;
            }
         }
         try
         {
            responseSocket.setSoTimeout(0);
         }
         catch ( Exception e )
         {}
         // The socket is released on every normal exit from the loop, including timeouts, because
         // the inner catch ends the loop instead of propagating.
         responseSocket.disconnect();
         responseSocket.close();
      }
      catch ( Exception e )
      {
         // just default to "kNoRegistrationResponse;" as set above.
      }
         
      return( results );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private int verifyResponse( DatagramPacket p )
   {
      int results = kInvalidRegistrationResponse;

      if ( p.getLength() > 0 )
      {
         try
         {
            // Only the received length is decoded. This matters because the shared buffer can
            // still hold bytes from a longer earlier packet. Datagrams longer than MAX_PACKET_SIZE
            // arrive truncated to 1200 bytes.
            String responseStr = new String( p.getData(), 0, p.getLength(), "US-ASCII" );
            if ( responseStr.length() > 0 )
            {
               char[] respTarget = responseStr.toCharArray();
               // A packet is considered only if some line contains "MASTATUS" in any letter case.
               // Anything else is rejected so the listener keeps waiting.
               if ( isStatusPacket(respTarget) )
               {
                  // now verify that it comes from the expected host.
                  String packetAddress =  getPacketSource(respTarget);
                  InetAddress senderAddress = p.getAddress();
                  // Both the UDP sender and the address written inside the body must compare equal
                  // to the configured card address. A packet lacking a source line, or relayed
                  // from another host, is rejected.
                  if ( (packetAddress != null) && (senderAddress != null) &&
                       new IPUtils().areIPsEqual( senderAddress.getHostAddress(), theCardAddress ) &&
                       new IPUtils().areIPsEqual( packetAddress, theCardAddress ) )
                  {
                     // now decide what type of registration occurred
                     if ( isParallelSilcon(getCtrlH(respTarget)) )
                     {
                        results = kSuccess_ParallelSilcon;
                     }
                     else
                     {
                        String model = getModel(respTarget);
                        // A missing or empty model line maps back to kInvalidRegistrationResponse,
                        // so such a packet is skipped like any other rejected one.
                        results = getModelResponse(model);
                     }
                  }
                  else
                  {
                     results = kInvalidRegistrationResponse;
                  }
               }
               else
               {
                  results = kInvalidRegistrationResponse;
               }
            }
            else
            {
               results = kInvalidRegistrationResponse;
            }
         }
         catch ( Exception e )
         {
            results = kInvalidRegistrationResponse;
         }
      }
      else
      {
         results = kInvalidRegistrationResponse;
      }
      
      return( results );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private boolean isStatusPacket( char[] packetBody )
   {
      boolean results = false;
      BufferedReader rdr = null;
      
      try
      {
         rdr = new BufferedReader( new CharArrayReader(packetBody) );
         String tempBuff = null;
         // Lines are scanned until the first match or the end of the body, and the match is
         // case-insensitive.
         while ( ((tempBuff = rdr.readLine()) != null) && !(results) )
         {
            if ( tempBuff.toUpperCase().indexOf("MASTATUS") != -1 )
            {
               results = true;
            }
         }
      }
      catch ( Exception catchAll )
      {
         results = false;
      }
      
      return( results );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private String getPacketSource( char[] packetBody )
   {
      String results = null;
      BufferedReader rdr = null;
      
      try
      {
         rdr = new BufferedReader( new CharArrayReader(packetBody) );
         String tempBuff = null;
         while ( ((tempBuff = rdr.readLine()) != null) && (results == null) )
         {
            if ( tempBuff.toUpperCase().indexOf("PC") != -1 )
            {
               int pcIdx     = tempBuff.toUpperCase().indexOf("PC");
               int pcOffset  = pcIdx + 3;
               results = tempBuff.substring(pcOffset);
            }
         }
      }
      catch ( Exception catchAll )
      {
         results = null;
      }
      
      return( results );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private boolean isParallelSilcon( String ctrlH )
   {
      boolean results = false;
      
      // Only the presence of a colon in the 08= value is tested. For example, "1:2" qualifies,
      // while null or "12" does not.
      if ( (ctrlH != null) && (ctrlH.indexOf(":") != -1) )
      {
         results = true;
      }
      
      return( results );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private String getCtrlH( char[] packetBody )
   {
      String results = null;
      BufferedReader rdr = null;
      
      try
      {
         rdr = new BufferedReader( new CharArrayReader(packetBody) );
         String tempBuff = null;
         while ( ((tempBuff = rdr.readLine()) != null) && (results == null) )
         {
            if ( tempBuff.toUpperCase().indexOf("08=") != -1 )
            {
               // The index comes from the original line, while the test used the uppercased copy.
               // The two agree here because "08=" contains no letters.
               int h08Idx    = tempBuff.indexOf("08=");
               int h08Offset = h08Idx + 3;
               results = tempBuff.substring(h08Offset);
            }
         }
      }
      catch ( Exception catchAll )
      {
         results = null;
      }
      
      return( results );
   }


   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private String getModel( char[] packetBody )
   {
      String results = null;
      BufferedReader rdr = null;
      
      try
      {
         rdr = new BufferedReader( new CharArrayReader(packetBody) );
         String tempBuff = null;
         while ( ((tempBuff = rdr.readLine()) != null) && (results == null) )
         {
            if ( tempBuff.toUpperCase().indexOf("01=") != -1 )
            {
               int h01Idx    = tempBuff.indexOf("01=");
               int h01Offset = h01Idx + 3;
               // The value is uppercased so it can match the uppercase model constants. For
               // example, "01=Smart-UPS RT 1000" yields "SMART-UPS RT 1000".
               results = ((tempBuff.toUpperCase()).substring(h01Offset));
            }
         }
      }
      catch ( Exception catchAll )
      {
         results = null;
      }
      
      return( results );
   }
   
   
   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   private int getModelResponse( String model )
   {
      int results = kInvalidRegistrationResponse;
      
      if ( (model != null) && (model.length() > 0) )
      {
              // Order matters because each test is a substring search. SMART-UPS RT and DP must be
              // tried before plain SMART-UPS, which is contained in both. For example, "SMART-UPS
              // RT 1000" gives kSuccess_SmartUPS_RT, while any other non-empty text falls through
              // to kSuccess.
              if ( model.indexOf(SYMMETRA) != -1 )     { results = kSuccess_Symmetra;    }
         else if ( model.indexOf(STALLION) != -1 )     { results = kSuccess_Stallion;    }
         else if ( model.indexOf(SMART_UPS_RT) != -1 ) { results = kSuccess_SmartUPS_RT; }
         else if ( model.indexOf(SMART_UPS_DP) != -1 ) { results = kSuccess_SmartUPS_DP; }
         else if ( model.indexOf(SMART_UPS) != -1 )    { results = kSuccess_SmartUPS;    }
         else if ( model.indexOf(SILCON) != -1 )       { results = kSuccess_Silcon;      }
         else                                          { results = kSuccess;             }
      }
      
      return( results );
   }
}
