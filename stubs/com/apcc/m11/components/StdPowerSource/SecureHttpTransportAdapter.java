// Replacement for the SecureHttpTransportAdapter class of the agent's own library (not available
// here). It asks the management card for its control set over HTTP, proving the user name and the
// authentication phrase with an MD5 digest of the name, a fresh nonce and the phrase: the phrase
// itself is never sent.
package com.apcc.m11.components.StdPowerSource;

import com.apcc.m11.util.MD5;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.UUID;

public class SecureHttpTransportAdapter
{
    private static final int kTimeoutMillis = 10000;

    private InetAddress theAddress = null;
    private Integer thePort = null;
    private String theUserName = null;
    private String theAuthenticationPhrase = null;

    // The constructor sets the card's address and port and the credentials proved to it.
    public SecureHttpTransportAdapter(InetAddress anAddress, Integer aPort, String aUserName, String anAuthenticationPhrase)
    {
        theAddress = anAddress;
        thePort = aPort;
        theUserName = aUserName;
        theAuthenticationPhrase = anAuthenticationPhrase;
    }

    // This method returns the key=value lines of the card's control set, "CS" among them.
    // Refused credentials throw SecurityException; any other failure throws TransportCommException.
    public Hashtable getControlSet() throws TransportCommException
    {
        Hashtable result = new Hashtable();
        int theStatus = -1;
        try
        {
            String theNonce = UUID.randomUUID().toString();
            MD5 aDigest = new MD5();
            aDigest.Init();
            aDigest.Update(theUserName + theNonce + theAuthenticationPhrase);
            String theQuery = "user=" + URLEncoder.encode(theUserName, "UTF-8") + "&nonce=" + theNonce + "&digest=" + aDigest.asHex();
            URL aURL = new URL("http", theAddress.getHostAddress(), thePort.intValue(), "/controlset?" + theQuery);

            HttpURLConnection aConnection = (HttpURLConnection)aURL.openConnection();
            aConnection.setConnectTimeout(kTimeoutMillis);
            aConnection.setReadTimeout(kTimeoutMillis);
            theStatus = aConnection.getResponseCode();
            if (theStatus == HttpURLConnection.HTTP_OK)
            {
                BufferedReader anInput = new BufferedReader(new InputStreamReader(aConnection.getInputStream(), StandardCharsets.US_ASCII));
                String aLine = null;
                while ((aLine = anInput.readLine()) != null)
                {
                    int theSeparator = aLine.indexOf('=');
                    if (theSeparator > 0)
                        result.put(aLine.substring(0, theSeparator), aLine.substring(theSeparator + 1));
                }
                anInput.close();
            }
            aConnection.disconnect();
        }
        catch (Exception aTransportFailure) { throw new TransportCommException(aTransportFailure.toString()); }

        if ((theStatus == HttpURLConnection.HTTP_UNAUTHORIZED) || (theStatus == HttpURLConnection.HTTP_FORBIDDEN))
            throw new SecurityException("The management card refused the credentials.");
        if ((theStatus != HttpURLConnection.HTTP_OK) || (result.get("CS") == null))
            throw new TransportCommException("The management card answered with status " + theStatus + ".");

        return result;
    }
}
