// Replacement for the MD5 class of the agent's own library (not available here). It hands on to
// java.security.MessageDigest with the members that NMCRegistrationAgent calls.
package com.apcc.m11.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5
{
    // This is the digest that the text given to Update is added to.
    private MessageDigest theDigest = null;

    // This method starts a new digest.
    public void Init()
    {
        try
        {
            theDigest = MessageDigest.getInstance("MD5");
        }
        catch (Exception aMissingAlgorithm) { throw new IllegalStateException(aMissingAlgorithm); }
    }

    // This method adds the specified text to the digest.
    public void Update(String aText)
    {
        theDigest.update(aText.getBytes(StandardCharsets.ISO_8859_1));
    }

    // This method returns the digest of all the text added, as 32 lower case hex digits.
    public String asHex()
    {
        StringBuilder result = new StringBuilder();
        for (byte aByte : theDigest.digest())
            result.append(String.format("%02x", aByte & 0xff));

        return result.toString();
    }
}
