package com.caldavio.http;

import com.caldavio.util.Base64;
import com.caldavio.util.HexCode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * This class contains helper methods for HTTP servers that use digest- or
 * basic-authentication.  Construct an instance of this class then call
 * <code>createNewAuthentication</code> to send a WWW-Authenticate header
 * to the client.  After the client responds, call
 * <code>authorizationCheck</code> to verify the client response.
 * <p>
 * By default, only digest-authentication is supported; call
 * <code>setBasicAuth</code> to also support basic-authentication.  <b>Use
 * basic-authorization with caution; passwords do not travel encrypted across
 * the Internet and could be easily compromised.</b>
 * <p>
 * The effort it takes to replay old messages on the digest-authentication
 * process depends on how often the <code>resetEphemeral</code> method is
 * called.  The object generates a one-time key used for mixing with other
 * digests, but this key is the same for all usernames, realms, passwords,
 * etc.  Hence, reset it regularly.
 *
 * @see         DigestClient
 */

public class DigestServer extends Digest
{
    /**
     * Authentication was successful.
     */
    public static final int AUTH_GOOD           = 0;

    /**
     * The response matched, but the nonce is too old or was not issued with
     * the current ephemeral key.
     */
    public static final int AUTH_STALE          = 1;

    /**
     * Authentication failed.
     */
    public static final int AUTH_FAILED         = 2;

    Random          m_random;
    byte[]          m_ephemeral;
    long            m_timeThreshold;
    MessageDigest   m_md5;

    int m_authMethod;

    /**
     * Constructor using the default RNG and time threshold (30 minutes).
     *
     * @throws NoSuchAlgorithmException
     *              MD5 not available
     */
    public DigestServer()
        throws NoSuchAlgorithmException
    {
        this(new SecureRandom(), 1800000L);
    }

    /**
     * Constructor with custom RNG and default time threshold (30 minutes).
     *
     * @param  source   RNG
     * @throws NoSuchAlgorithmException
     *              MD5 not available
     */
    public DigestServer(Random source)
        throws NoSuchAlgorithmException
    {
        this(source, 1800000L);
    }

    /**
     * Constructor with custom RNG and time threshold.  Note that the nonce
     * age is measured against the server clock.
     *
     * @param  source   RNG
     * @param  threshold
     *      maximum nonce age in milliseconds before authentication is
     *      reported as stale
     * @throws NoSuchAlgorithmException
     *              MD5 not available
     */
    public DigestServer(Random source, long threshold)
        throws NoSuchAlgorithmException
    {
        m_random        = source;
        m_ephemeral     = new byte[16];
        m_random.nextBytes(m_ephemeral);
        m_timeThreshold = threshold;
        m_md5           = MessageDigest.getInstance("MD5");
    }

    /**
     * Generates a new authentication header for this server.
     *
     * @param   realm
     *      realm of Authentication header (same as client's realm)
     * @param  stale
     *      set to true if the only problem of the old Authentication header
     *      was the time threshold was exceeded
     * @return  new Authentication header
     */
    public String createNewAuthentication(String realm, boolean stale)
    {
        String opaque = Long.toHexString(m_random.nextLong());
        String encoding = HexCode.encode(calculateEncoding(opaque), true);
        String timestamp = Long.toString(new Date().getTime());
        String host = null;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            host = "unknown";
        }
        String nonce = Base64.encode((new StringBuffer())
            .append("<")
            .append(timestamp)
            .append(".")
            .append(encoding)
            .append("@")
            .append(host)
            .append(">")
            .toString()
            .getBytes(),
            false);
        String staleField = "";
        if (stale)
            staleField = "stale=true, ";
        String basicChallenge = "";
        if (m_enableBasic)
            basicChallenge = new StringBuffer().append("Basic realm=\"").append(realm).append("\", ").toString();
        return (new StringBuffer())
            .append(basicChallenge)
            .append("Digest ")
            .append("realm=\"")
            .append(realm)
            .append("\", ")
            .append("nonce=\"")
            .append(nonce)
            .append("\", ")
            .append("opaque=\"")
            .append(opaque)
            .append("\", ")
            .append(staleField)
            .append("algorithm=MD5, ")
            .append("qop=\"auth\"")
            .toString();
    }

    /**
     * Retrieves the password for the user, then checks the client's
     * authorization header against it.
     *
     * @param  correspondence
     *              authorization (client) header (complete)
     * @param  method
     *              method (from client) (e.g. <code>GET</code>)
     * @param  uri
     *              URI (from client) (e.g. <code>/index.html</code>)
     * @param  pr
     *              password retriever; when passed the user name, will
     *              return password (usually from a database)
     * @return      <code>AUTH_GOOD</code>, <code>AUTH_STALE</code> or
     *              <code>AUTH_FAILED</code>
     * @exception
     *              BadAuthorizationException
     *              the authorization header did not conform to the spec
     * @exception
     *              PasswordRetrievalException
     *              the <code>PasswordRetriever</code> reference was null or
     *              could not retrieve a password
     */
    public int authorizationCheck(String correspondence, String method, String uri, PasswordRetriever pr)
        throws BadAuthorizationException, PasswordRetrievalException
    {
        if (correspondence == null || method == null || uri == null)
            throw new BadAuthorizationException("Header, method, or URI missing");
        if (pr == null)
            throw new PasswordRetrievalException("No retriever found");
        Map authInfo = parseAuthHeader(correspondence, AUTH_CLIENT);
        if (authInfo == null)
            throw new BadAuthorizationException();
        m_authMethod = AUTHMETHOD_BASIC;
        if (((String)authInfo.get("scheme")).equals("digest"))
            m_authMethod = AUTHMETHOD_DIGEST;
        if (m_authMethod == AUTHMETHOD_BASIC)
        {
            String password = pr.getPassword((String)authInfo.get("username"));
            if (password == null)
                return AUTH_FAILED;
            return password.equals(authInfo.get("password")) ? AUTH_GOOD : AUTH_FAILED;
        }
        if (m_authMethod == AUTHMETHOD_DIGEST)
            return authorizationCheckDigest(authInfo, method, uri, pr);
        else
            throw new BadAuthorizationException();
    }

    int authorizationCheckDigest(Map authInfo, String method, String uri, PasswordRetriever pr)
        throws BadAuthorizationException, PasswordRetrievalException
    {
        if (
            authInfo.get("username") == null
            || authInfo.get("realm") == null
            || authInfo.get("nonce") == null
            || authInfo.get("uri") == null
            || authInfo.get("response") == null
        )
            throw new BadAuthorizationException("Bad Authorization header");

        String algorithm = (String)authInfo.get("algorithm");
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
            throw new BadAuthorizationException("Only MD5 algorithm supported");
        String qop = (String)authInfo.get("qop");
        if (qop != null && !qop.equals("auth"))
            throw new BadAuthorizationException("Only auth QOP supported");
        if (!uri.equals(authInfo.get("uri")))
            throw new BadAuthorizationException("URIs do not match");

        String password = pr.getPassword((String)authInfo.get("username"));
        if (password == null)
            return AUTH_FAILED;
        String response = calculateRequestDigest(new AuthInformation(authInfo, password, method), m_md5);
        if (!response.equals(authInfo.get("response")))
            return AUTH_FAILED;

        // Nonce layout: "<timestamp.encoding@host>"
        String nonce = new String(Base64.decode((String)authInfo.get("nonce"), true));
        int dot;
        if ((dot = nonce.indexOf('.')) == -1)
            return AUTH_FAILED;
        long issued = Long.parseLong(nonce.substring(1, dot));
        long now = new Date().getTime();
        if (now - issued > m_timeThreshold)
            return AUTH_STALE;
        int at = nonce.indexOf('@');
        if (at == -1)
            return AUTH_FAILED;
        String encoding = nonce.substring(dot + 1, at);
        if (!Arrays.equals(HexCode.decode(encoding), calculateEncoding((String)authInfo.get("opaque"))))
            return AUTH_STALE;
        else
            return AUTH_GOOD;
    }

    byte[] calculateEncoding(String opaque)
    {
        m_md5.reset();
        m_md5.update((new StringBuffer()).append(opaque).append(".").toString().getBytes());
        return m_md5.digest(m_ephemeral);
    }

    /**
     * Regenerates the ephemeral key; should be called regularly.
     */
    public void resetEphemeral()
    {
        m_random.nextBytes(m_ephemeral);
    }

    /**
     * Retrieves the pseudo-random number generator for this object.
     *
     * @return  RNG
     */
    public Random getRandSource()
    {
        return m_random;
    }

    /**
     * Sets the pseudo-random number generator to a new one.
     *
     * @param  source   new RNG
     * @return          old RNG
     */
    public Random setRandSource(Random source)
    {
        Random old = m_random;
        m_random = source;
        return old;
    }

    /**
     * Retrieves the time threshold of this object.
     *
     * @return  maximum nonce age in milliseconds
     */
    public long getThreshold()
    {
        return m_timeThreshold;
    }

    /**
     * Sets the time threshold to a new value.
     *
     * @param  threshold    maximum nonce age in milliseconds
     * @return              old threshold
     */
    public long setThreshold(long threshold)
    {
        long old = m_timeThreshold;
        m_timeThreshold = threshold;
        return old;
    }
}
