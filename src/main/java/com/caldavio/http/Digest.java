package com.caldavio.http;

import com.caldavio.util.Base64;
import com.caldavio.util.HexCode;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains helper methods for digesting a password.  It is
 * extended by the client-side and server-side classes.
 */

public abstract class Digest
{
    /**
     * This is linked to an overall authorization method.
     */
    public final static int AUTHMETHOD_BASIC    = 1;

    /**
     * This is linked to an overall authorization method.
     */
    public final static int AUTHMETHOD_DIGEST   = 2;

    /**
     * HTTP client.
     */
    final static int AUTH_CLIENT                     = 1;

    /**
     * HTTP server.
     */
    final static int AUTH_SERVER                     = 2;

    /**
     * Whether basic authorization is allowed.
     */
    boolean          m_enableBasic;

    /**
     * Parses an authorization header to find out if it is for digest- or
     * basic-authorization.
     *
     * @param header  authorization header (server or client)
     * @param side    which side is issuing the request
     * @return        the field name/value map of the digest section, or of
     *                the basic section if basic authorization is enabled,
     *                otherwise null
     */
    Map parseAuthHeader(String header, int side)
    {
        int header_len = 0;
        if (header.startsWith("Authorization: "))
            header_len = 15;
        else if (header.startsWith("WWW-Authenticate: "))
            header_len = 18;

        StringReader    reader      = new StringReader(header.substring(header_len));
        StreamTokenizer tokenizer   = new StreamTokenizer(reader);

        tokenizer.resetSyntax();
        tokenizer.wordChars(0, 255);
        tokenizer.quoteChar('"');
        tokenizer.whitespaceChars(' ', ' ');
        tokenizer.whitespaceChars(',', ',');
        tokenizer.whitespaceChars('\r', '\r');
        tokenizer.whitespaceChars('\n', '\n');

        Map     table     = new HashMap();
        Map     section   = null;
        String  scheme    = null;
        String  name;
        try
        {
            while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
            {
                if (tokenizer.sval.endsWith("="))
                {
                    // Normal name/value mapping.
                    name = tokenizer.sval.substring(0, tokenizer.sval.length() - 1);
                    if (tokenizer.nextToken() == StreamTokenizer.TT_EOF || section == null)
                        return null;
                    section.put(name, tokenizer.sval);
                    continue;
                }

                // Name/value mapping within a single token.
                int idx;
                if ((idx = tokenizer.sval.indexOf('=')) > 0)
                {
                    if (section == null)
                        return null;
                    section.put(tokenizer.sval.substring(0, idx), tokenizer.sval.substring(idx + 1));
                }
                else
                {
                    // Start of a new scheme.
                    if (section != null)
                        table.put(scheme, section);

                    section = new HashMap();
                    scheme  = tokenizer.sval.toLowerCase();
                    section.put("scheme", scheme);

                    if (scheme.equals("basic") && side == AUTH_CLIENT)
                    {
                        tokenizer.nextToken();
                        String credentials = new String(Base64.decode(tokenizer.sval, false));
                        int colon = credentials.indexOf(':');
                        if (colon < 0)
                            return null;
                        section.put("username", credentials.substring(0, colon));
                        section.put("password", credentials.substring(colon + 1));
                    }
                }
            }
            table.put(scheme, section);
        }
        catch (IOException e)
        {
        }

        if (table.get("digest") != null)
            return (Map)table.get("digest");
        else if (table.get("basic") != null && m_enableBasic)
            return (Map)table.get("basic");
        else
            return null;
    }

    /**
     * Calculates the MD5 request-digest for the authorization header.
     *
     * @param auth  authorization information
     * @param md5   message digest (MD5)
     * @return      hex-encoded request-digest
     */
    String calculateRequestDigest(AuthInformation auth, MessageDigest md5)
    {
        md5.reset();
        byte ha1[] = md5.digest(new StringBuffer()
            .append(auth.m_username)
            .append(":")
            .append(auth.m_realm)
            .append(":")
            .append(auth.m_passwd)
            .toString()
            .getBytes());
        md5.reset();
        byte ha2[] = md5.digest(new StringBuffer()
            .append(auth.m_method)
            .append(":")
            .append(auth.m_uri)
            .toString()
            .getBytes());
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(HexCode.encode(ha1, true));
        stringbuffer.append(":");
        stringbuffer.append(auth.m_nonce);
        stringbuffer.append(":");
        if (auth.m_qop != null)
        {
            stringbuffer.append(auth.m_nc);
            stringbuffer.append(":");
            stringbuffer.append(auth.m_cnonce);
            stringbuffer.append(":");
            stringbuffer.append(auth.m_qop);
            stringbuffer.append(":");
        }
        stringbuffer.append(HexCode.encode(ha2, true));

        md5.reset();
        return HexCode.encode(md5.digest(stringbuffer.toString().getBytes()), true);
    }

    /**
     * Small inner class to hold the basic information for the authorization
     * header.
     */
    class AuthInformation
    {
        String  m_username,
                m_passwd,
                m_realm,
                m_method,
                m_uri,
                m_nonce,
                m_nc,
                m_cnonce,
                m_qop;

        AuthInformation(Map parsed, String password, String method)
            throws BadAuthorizationException
        {
            m_passwd  = password;
            m_method  = method;

            m_username  = getStringData(parsed, "username", true);
            m_realm     = getStringData(parsed, "realm", true);
            m_uri       = getStringData(parsed, "uri", true);
            m_nonce     = getStringData(parsed, "nonce", true);
            m_qop       = getStringData(parsed, "qop", false);

            boolean auth = m_qop != null;
            m_nc        = getStringData(parsed, "nc", auth);
            m_cnonce    = getStringData(parsed, "cnonce", auth);
        }

        String getStringData(Map parsed, String key, boolean required)
            throws BadAuthorizationException
        {
            String s;
            if ((s = (String)parsed.get(key)) == null && required)
                throw new BadAuthorizationException(new StringBuffer()
                    .append("No ")
                    .append(key)
                    .append(" specified")
                    .toString());
            else
                return s;
        }
    }

    /**
     * Sets the flag to allow basic authentication.
     *
     * @param flag  the value of the flag
     * @return      the old value of the flag
     */
    public boolean setBasicAuth(boolean flag)
    {
        boolean old    = m_enableBasic;
        m_enableBasic  = flag;
        return old;
    }
}
