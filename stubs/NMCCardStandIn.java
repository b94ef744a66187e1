// Stand-in for a UPS network management card (a device, not rebuilt). It answers the control-set
// request of SecureHttpTransportAdapter with a fresh "CS" value, takes the registration form that
// NMCRegistrationAgent posts to /Forms/macontrol1, checks its MD5 digest, and on a match sends
// status datagrams from its own address to UDP port 3052 of the registered client.
//
// Usage: java -cp PCNSConfig.jar NMCCardStandIn ADDRESS PORT USERNAME PHRASE MODEL PARALLEL(yes|no)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class NMCCardStandIn
{
    private static final int kClientStatusPort = 3052;
    private static final int kStatusRepeats = 6;
    private static final int kStatusIntervalMillis = 500;
    private static final String kFormField = "macontrol1_config_client_1=";

    private String theAddress = null;
    private String theUserName = null;
    private String thePhrase = null;
    private String theModel = null;
    private boolean theParallelFlag = false;
    // This is the last control-set value issued; a registration digest is checked against it.
    private String theLastCS = null;

    // The constructor sets what the card reports and the credentials it accepts.
    public NMCCardStandIn(String anAddress, String aUserName, String aPhrase, String aModel, boolean aParallelFlag)
    {
        theAddress = anAddress;
        theUserName = aUserName;
        thePhrase = aPhrase;
        theModel = aModel;
        theParallelFlag = aParallelFlag;
    }

    // This method starts the card on the address and port given and runs until it is stopped.
    public static void main(String[] args) throws Exception
    {
        NMCCardStandIn aCard = new NMCCardStandIn(args[0], args[2], args[3], args[4], args[5].equalsIgnoreCase("yes"));
        HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1])), 0);
        aServer.createContext("/", anExchange -> aCard.handle(anExchange));
        aServer.start();
        System.out.println("card " + args[0] + ":" + args[1] + " listening, model " + args[4]);
    }

    // This method answers one HTTP request.
    private synchronized void handle(HttpExchange anExchange)
    {
        String theAnswer = "";
        int theStatus = 404;
        try
        {
            String thePath = anExchange.getRequestURI().getPath();
            if (thePath.equals("/controlset"))
            {
                String theQuery = anExchange.getRequestURI().getRawQuery();
                String theUser = URLDecoder.decode(queryValue(theQuery, "user"), "UTF-8");
                String theExpected = md5Hex(theUser + queryValue(theQuery, "nonce") + thePhrase);
                theStatus = 403;
                if (theUser.equals(theUserName) && theExpected.equals(queryValue(theQuery, "digest")))
                {
                    theLastCS = UUID.randomUUID().toString().replace("-", "");
                    theAnswer = "CS=" + theLastCS + "\n";
                    theStatus = 200;
                }
                System.out.println("control set for " + theUser + ": " + theStatus);
            }
            else if (thePath.equals("/Forms/macontrol1") && anExchange.getRequestMethod().equals("POST"))
            {
                String theBody = new String(anExchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
                String theValue = URLDecoder.decode(theBody.substring(theBody.indexOf('=') + 1), "UTF-8");
                String theEntry = theValue.substring(0, Math.max(0, theValue.length() - 32));
                String theDigest = theValue.substring(theEntry.length());
                theStatus = 403;
                if ((theLastCS != null) && theDigest.equals(md5Hex(kFormField + theEntry + theLastCS + theUserName + thePhrase)))
                {
                    String theClient = theEntry.substring(0, theEntry.indexOf(','));
                    sendStatus(theClient);
                    theStatus = 200;
                    System.out.println("registered client " + theClient);
                }
                else
                    System.out.println("registration refused: digest mismatch");
            }

            byte[] theBytes = theAnswer.getBytes(StandardCharsets.US_ASCII);
            anExchange.sendResponseHeaders(theStatus, theBytes.length == 0 ? -1 : theBytes.length);
            OutputStream anOutput = anExchange.getResponseBody();
            anOutput.write(theBytes);
            anOutput.close();
        }
        catch (Exception aFailure) { System.out.println("request failed: " + aFailure); anExchange.close(); }
    }

    // This method sends the status datagram to the client a bounded number of times, on its own thread.
    private void sendStatus(String aClient)
    {
        String theStatusText = "MASTATUS\nPC=" + theAddress + "\n01=" + theModel + "\n08=" + (theParallelFlag ? "1:2" : "1") + "\n";
        byte[] theBytes = theStatusText.getBytes(StandardCharsets.US_ASCII);
        new Thread(() ->
        {
            try (DatagramSocket aSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(theAddress), 0)))
            {
                for (int i = 0; i < kStatusRepeats; i++)
                {
                    aSocket.send(new DatagramPacket(theBytes, theBytes.length, InetAddress.getByName(aClient), kClientStatusPort));
                    Thread.sleep(kStatusIntervalMillis);
                }
            }
            catch (Exception aSendFailure) { System.out.println("status not sent: " + aSendFailure); }
        }).start();
    }

    // This method returns the raw value of the named query parameter, or "" when it is missing.
    private static String queryValue(String aQuery, String aName)
    {
        String result = "";
        for (String aPair : (aQuery == null ? "" : aQuery).split("&"))
        {
            if (aPair.startsWith(aName + "="))
                result = aPair.substring(aName.length() + 1);
        }

        return result;
    }

    // This method returns the MD5 digest of the text as 32 lower case hex digits.
    private static String md5Hex(String aText) throws Exception
    {
        StringBuilder result = new StringBuilder();
        for (byte aByte : MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.ISO_8859_1)))
            result.append(String.format("%02x", aByte & 0xff));

        return result.toString();
    }
}
