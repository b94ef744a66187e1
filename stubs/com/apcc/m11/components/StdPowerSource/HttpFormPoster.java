// Replacement for the HttpFormPoster class of the agent's own library (not available here): a thread
// that posts a form body to a URL and records the outcome in a SetResult.
package com.apcc.m11.components.StdPowerSource;

import com.apcc.m11.arch.datasource.SetResult;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpFormPoster extends Thread
{
    private static final int kTimeoutMillis = 10000;

    private URL theURL = null;
    private String theFormBody = null;
    private SetResult theSetResult = null;

    // The constructor sets the target, the URL-encoded form body and where the outcome goes.
    public HttpFormPoster(URL aURL, String aFormBody, SetResult aSetResult)
    {
        theURL = aURL;
        theFormBody = aFormBody;
        theSetResult = aSetResult;
    }

    // This method posts the form and records the HTTP status, or -1 when the post failed.
    public void run()
    {
        int result = -1;
        try
        {
            HttpURLConnection aConnection = (HttpURLConnection)theURL.openConnection();
            aConnection.setConnectTimeout(kTimeoutMillis);
            aConnection.setReadTimeout(kTimeoutMillis);
            aConnection.setRequestMethod("POST");
            aConnection.setDoOutput(true);
            aConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream anOutput = aConnection.getOutputStream();
            anOutput.write(theFormBody.getBytes(StandardCharsets.US_ASCII));
            anOutput.close();
            result = aConnection.getResponseCode();
            aConnection.disconnect();
        }
        catch (Exception aPostFailure) { result = -1; }

        theSetResult.setStatus(result);
    }
}
