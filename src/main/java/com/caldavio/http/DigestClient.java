package com.caldavio.http;

import com.caldavio.util.Base64;
import com.caldavio.util.HexCode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

/**
 * This class contains helper methods for HTTP clients that use digest-
 * and/or basic-authorization.  If the server sends a WWW-Authenticate
 * header, then create an instance of this class.  Be prepared to re-create
 * if the server changes the WWW-Authenticate header.
 * <p>
 * By default, only digest-authorization is supported; set it to true in the
 * constructor to also support basic-authorization.  <b>Use basic-
 * authorization with caution; passwords do not travel encrypted across the
 * Internet and could be easily compromised.</b>
 * <p>
 * After constructing an instance of this class, use the
 * <code>getAuthorization</code> method to produce the Authorization header
 * to send to the HTTP server.
 *
 * @see         DigestServer
 */

public class DigestClient extends Digest
{
    String          m_username,
                    m_password,
                    m_realm;
    Map             m_authData;
    String          m_count;
    MessageDigest   m_md5;

    /*
     * m_authData holds the parsed WWW-Authenticate fields (scheme, realm,
     * nonce, opaque, algorithm, qop, ...); username, uri, nc and cnonce are
     * added here before the request-digest is calculated.
     */

    int m_authMethod;

    /**
     * Constructor.  Parses the WWW-Authenticate header.  Basic authorization
     * is not supported.
     *
     * @param  s    WWW-Authenticate header
     * @throws BadAuthorizationException
     *              the header did not conform to the RFC HTTP spec
     * @throws UnsupportedAlgorithmException
     *              other than <code>MD5</code>
     * @throws UnsupportedQOPException
     *              other than <code>auth</code>
     * @throws NoSuchAlgorithmException
     *              MD5 not available
     */
    public DigestClient(String s)
        throws BadAuthorizationException,
               UnsupportedAlgorithmException,
               UnsupportedQOPException,
               NoSuchAlgorithmException
    {
        this(s, false);
    }

    /**
     * Constructor.  Parses the WWW-Authenticate header.
     *
     * @param  s        WWW-Authenticate header
     * @param  enable   whether to enable basic authorization (security)
     * @throws BadAuthorizationException
     *              the header did not conform to the RFC HTTP spec
     * @throws UnsupportedQOPException
     *              <code>auth</code> not among the offered options
     * @throws UnsupportedAlgorithmException
     *              other than <code>MD5</code>
     * @throws NoSuchAlgorithmException
     *              MD5 not available
     */
    public DigestClient(String s, boolean enable)
        throws BadAuthorizationException,
               UnsupportedAlgorithmException,
               UnsupportedQOPException,
               NoSuchAlgorithmException
    {
        setBasicAuth(enable);

        m_authData = parseAuthHeader(s, AUTH_SERVER);
        if (m_authData == null)
            throw new BadAuthorizationException();

        m_authMethod = AUTHMETHOD_BASIC;
        if (((String)m_authData.get("scheme")).equals("digest"))
        {
            m_authMethod = AUTHMETHOD_DIGEST;
            String qop = (String)m_authData.get("qop");
            if (qop != null && !Arrays.asList(qop.trim().split("\\s*,\\s*")).contains("auth"))
                throw new UnsupportedQOPException(new StringBuffer().append("Don't know qop of ").append(qop).toString());
            if (qop != null)
                m_authData.put("qop", "auth");
            String algorithm = (String)m_authData.get("algorithm");
            if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
                throw new UnsupportedAlgorithmException(new StringBuffer().append("Don't know algorithm of ").append(algorithm).toString());
            m_count = "00000001";
            m_md5 = MessageDigest.getInstance("MD5");
        }
        m_realm = (String)m_authData.get("realm");
    }

    /**
     * Generates an authorization header for sending back to the HTTP server.
     *
     * @param method    the method (GET, etc.) that was sent
     * @param uri       the URI that was sent (without the host and port)
     * @return          complete authorization header
     * @throws BadAuthorizationException
     *                  the authorization method is not supported or the
     *                  digest data is incomplete
     */
    public String getAuthorization(String method, String uri)
        throws BadAuthorizationException
    {
        if (m_authMethod == AUTHMETHOD_DIGEST)
            return getDigestAuthorization(method, uri);
        if (m_authMethod == AUTHMETHOD_BASIC && m_enableBasic)
        {
            String credentials = new StringBuffer().append(m_username).append(':').append(m_password).toString();
            return new StringBuffer().append("Basic ").append(Base64.encode(credentials.getBytes(), false)).toString();
        }
        else
            throw new BadAuthorizationException("Unsupported authorization method");
    }

    String getDigestAuthorization(String method, String uri)
        throws BadAuthorizationException
    {
        StringBuffer stringbuffer = new StringBuffer("Digest ");
        stringbuffer.append("username=\"");
        stringbuffer.append(m_username);
        stringbuffer.append("\", realm=\"");
        stringbuffer.append(m_realm);
        stringbuffer.append("\", nonce=\"");
        stringbuffer.append(m_authData.get("nonce"));
        stringbuffer.append("\", uri=\"");
        stringbuffer.append(uri);
        stringbuffer.append("\", algorithm=MD5");
        if (m_authData.get("opaque") != null)
        {
            stringbuffer.append(", opaque=\"");
            stringbuffer.append(m_authData.get("opaque"));
            stringbuffer.append("\"");
        }
        String qop = (String)m_authData.get("qop");
        if (qop != null)
        {
            byte random[] = new byte[8];
            (new SecureRandom()).nextBytes(random);
            String cnonce = HexCode.encode(random, true);
            m_authData.put("qop", qop);
            m_authData.put("cnonce", cnonce);
            m_authData.put("nc", m_count);
            stringbuffer.append(", cnonce=\"");
            stringbuffer.append(cnonce);
            stringbuffer.append("\", qop=");
            stringbuffer.append(qop);
            stringbuffer.append(", nc=");
            stringbuffer.append(m_count);
        }
        stringbuffer.append(", response=\"");
        m_authData.put("uri", uri);
        stringbuffer.append(calculateRequestDigest(new AuthInformation(m_authData, m_password, method), m_md5));
        stringbuffer.append("\"");
        incrementNonceCount();
        return stringbuffer.toString();
    }

    void incrementNonceCount()
    {
        StringBuffer stringbuffer = new StringBuffer(Long.toHexString(Long.parseLong(m_count, 16) + 1L));
        int i = stringbuffer.length();
        for (int j = 0; j < 8 - i; j++)
            stringbuffer.insert(0, '0');

        m_count = stringbuffer.toString();
    }

    /**
     * Retrieves the realm of this HTTP connection.
     *
     * @return  realm
     */
    public String getRealm()
    {
        return m_realm;
    }

    /**
     * Retrieves the password for this HTTP connection.
     *
     * @return  password
     */
    public String getPassword()
    {
        return m_password;
    }

    /**
     * Sets the password for this HTTP connection.  It may be easier to
     * reconstruct this object instead.
     *
     * @param password  new password
     * @return          old password
     */
    public String setPassword(String password)
    {
        String old = m_password;
        m_password = password;
        return old;
    }

    /**
     * Retrieves the user name for this HTTP connection.
     *
     * @return  user name
     */
    public String getUsername()
    {
        return m_username;
    }

    /**
     * Sets the user name for this HTTP connection.  It may be easier to
     * reconstruct this object instead.
     *
     * @param username  new user name
     * @return          old user name
     */
    public String setUsername(String username)
    {
        String old = m_username;
        m_username = username;
        m_authData.put("username", m_username);
        return old;
    }
}
