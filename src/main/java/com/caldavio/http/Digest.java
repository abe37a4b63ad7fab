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

        StringReader  monorail    = new StringReader(header.substring(header_len));
        StreamTokenizer dewey       = new StreamTokenizer(monorail);

        dewey.resetSyntax();
        dewey.wordChars(0, 255);
        dewey.quoteChar('"');
        dewey.whitespaceChars(' ', ' ');
        dewey.whitespaceChars(',', ',');
        dewey.whitespaceChars('\r', '\r');
        dewey.whitespaceChars('\n', '\n');

        Map     table     = new HashMap();
        Map     section   = null;
        String  scheme    = null;
        String  name;
        try
        {
            while (dewey.nextToken() != StreamTokenizer.TT_EOF)
            {
                if (dewey.sval.endsWith("="))
                {
                    // Normal name/value mapping.
                    name = dewey.sval.substring(0, dewey.sval.length() - 1);
                    if (dewey.nextToken() == StreamTokenizer.TT_EOF || section == null)
                        return null;
                    section.put(name, dewey.sval);
                    continue;
                }

                // Name/value mapping within a single token.
                int idx;
                if ((idx = dewey.sval.indexOf('=')) > 0)
                {
                    if (section == null)
                        return null;
                    section.put(dewey.sval.substring(0, idx), dewey.sval.substring(idx + 1));
                }
                else
                {
                    // Start of a new scheme.
                    if (section != null)
                        table.put(scheme, section);

                    section = new HashMap();
                    scheme  = dewey.sval.toLowerCase();
                    section.put("scheme", scheme);

                    if (scheme.equals("basic") && side == AUTH_CLIENT)
                    {
                        dewey.nextToken();
                        String string = new String(Base64.decode(dewey.sval, false));
                        int colon = string.indexOf(':');
                        if (colon < 0)
                            return null;
                        section.put("username", string.substring(0, colon));
                        section.put("password", string.substring(colon + 1));
                    }
                }
            }
            table.put(scheme, section);
        }
        catch (IOException _exc)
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
        byte ai[] = md5.digest(new StringBuffer()
            .append(auth.m_username)
            .append(":")
            .append(auth.m_realm)
            .append(":")
            .append(auth.m_passwd)
            .toString()
            .getBytes());
        StringBuffer stringbuffer;
        md5.reset();
        byte abyte1[] = md5.digest((stringbuffer = new StringBuffer())
            .append(auth.m_method)
            .append(":")
            .append(auth.m_uri)
            .toString()
            .getBytes());
        stringbuffer = new StringBuffer();
        stringbuffer.append(HexCode.encode(ai, true));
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
        stringbuffer.append(HexCode.encode(abyte1, true));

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
