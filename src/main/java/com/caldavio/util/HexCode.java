package com.caldavio.util;

import java.util.HexFormat;

/**
 * The <code>HexCode</code> class encodes bytes as hexadecimal text and
 * decodes such text, in either case, back into bytes.
 */

public class HexCode
{
    /**
     * Encodes bytes as hexadecimal text.
     *
     * @param data   bytes to encode
     * @param lower  lowercase digits if true, uppercase otherwise
     * @return       hexadecimal text
     */
    public static String encode(byte[] data, boolean lower)
    {
        if (lower)
            return HexFormat.of().formatHex(data);
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    /**
     * Decodes hexadecimal text, in either case, back into bytes.
     *
     * @param s  hexadecimal text
     * @return   decoded bytes
     */
    public static byte[] decode(String s)
    {
        return HexFormat.of().parseHex(s);
    }
}
