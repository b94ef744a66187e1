// Replacement for the Base64 class of the agent's own library (not available here). It hands on to
// java.util.Base64 with the members that M11Edit calls.
package com.apcc.m11.util;

public class Base64
{
    // This method returns the Base64 encoding of the specified bytes.
    public static char[] encode(byte[] aData)
    {
        char[] result = java.util.Base64.getEncoder().encodeToString(aData).toCharArray();
        return result;
    }

    // This method returns the bytes that the specified Base64 text encodes.
    public static byte[] decode(char[] anEncodedData)
    {
        byte[] result = java.util.Base64.getDecoder().decode(new String(anEncodedData));
        return result;
    }
}
