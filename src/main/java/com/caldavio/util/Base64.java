package com.caldavio.util;

/**
 * The <code>Base64</code> class encodes and decodes Base64 text with the
 * standard alphabet and <code>=</code> padding.  The MIME flag breaks the
 * encoded text into lines of 76 characters, and makes the decoder skip line
 * breaks and other characters outside the alphabet.
 */

public class Base64
{
    /**
     * Encodes bytes as Base64 text.
     *
     * @param data  bytes to encode
     * @param mime  whether to break the text into lines of 76 characters
     * @return      encoded text
     */
    public static String encode(byte[] data, boolean mime)
    {
        if (mime)
            return java.util.Base64.getMimeEncoder().encodeToString(data);
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text back into bytes.
     *
     * @param s     encoded text
     * @param mime  whether to skip characters outside the alphabet
     * @return      decoded bytes
     */
    public static byte[] decode(String s, boolean mime)
    {
        if (mime)
            return java.util.Base64.getMimeDecoder().decode(s);
        return java.util.Base64.getDecoder().decode(s);
    }
}
