/*
 * Drives a DigestServer and DigestClient through challenge, answer and check, the way a caller
 * joins them. Each test builds its own server, turns the challenge from createNewAuthentication
 * into a client through answer, and hands the client's Authorization header to authorizationCheck
 * along with a PasswordRetriever. The field and md5 helpers let a test pull parameters out of a
 * header and recompute the Digest response independently. Tests share only the constant USERS
 * retriever, so they can run in any order.
 */
package com.caldavio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * One test a job, through the client and server as a caller joins them.
 */

public class DigestTest
{
    /**
     * Only alice maps to a password. Any other owner gets null, which is how an unknown user
     * reaches the server.
     */
    static final PasswordRetriever USERS = owner -> owner.equals("alice") ? "s3cret" : null;

    /**
     * The user name is always alice, so every answer built here is checked against the single
     * entry in USERS.
     */
    static DigestClient answer(String challenge, String password)
        throws Exception
    {
        DigestClient client = new DigestClient(challenge);
        client.setUsername("alice");
        client.setPassword(password);
        return client;
    }

    static String field(String header, String name)
    {
        // The leading space or comma stops "nonce" from matching inside "cnonce". The optional
        // quote lets unquoted values such as nc be read, and the value ends at the next quote or
        // comma, so a header holding nc=00000001 gives "00000001".
        Matcher m = Pattern.compile("[ ,]" + name + "=\"?([^\",]*)").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static String md5(String s)
        throws Exception
    {
        // Each byte is formatted with %02x, giving lowercase two-digit hex, the form the response
        // field is compared against.
        StringBuffer hex = new StringBuffer();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void issuesChallenge()
        throws Exception
    {
        DigestServer server = new DigestServer();
        String challenge = server.createNewAuthentication("test", false);
        assertTrue(challenge, challenge.startsWith("Digest realm=\"test\", nonce=\""));
        assertTrue(challenge, challenge.matches(".*, opaque=\"[0-9a-f]+\", algorithm=MD5, qop=\"auth\""));
        // Passing true as the second argument adds stale=true, telling a client to retry with the
        // new nonce.
        assertTrue(server.createNewAuthentication("test", true).contains(", stale=true, "));
        server.setBasicAuth(true);
        assertTrue(server.createNewAuthentication("test", false).startsWith("Basic realm=\"test\", Digest realm=\"test\""));
    }

    @Test
    public void digestAnswerIsAccepted()
        throws Exception
    {
        DigestServer server = new DigestServer();
        String challenge = server.createNewAuthentication("test", false);
        // The "WWW-Authenticate: " prefix shows the client accepts a whole header line as well as
        // the bare value.
        DigestClient client = answer("WWW-Authenticate: " + challenge, "s3cret");
        String auth = client.getAuthorization("GET", "/a/b.html");

        // Recomputes the response with qop as HA1 = MD5(user:realm:password), HA2 =
        // MD5(method:uri), response = MD5(HA1:nonce:nc:cnonce:qop:HA2), using the values the
        // client actually sent.
        String ha1 = md5("alice:" + field(auth, "realm") + ":s3cret");
        String ha2 = md5("GET:" + field(auth, "uri"));
        assertEquals(md5(ha1 + ":" + field(auth, "nonce") + ":" + field(auth, "nc") + ":"
            + field(auth, "cnonce") + ":" + field(auth, "qop") + ":" + ha2), field(auth, "response"));
        assertEquals("alice", field(auth, "username"));
        assertEquals(DigestServer.AUTH_GOOD, server.authorizationCheck(auth, "GET", "/a/b.html", USERS));

        auth = answer(challenge, "s3cret").getAuthorization("GET", "/a/b.html");
        assertEquals(DigestServer.AUTH_GOOD, server.authorizationCheck("Authorization: " + auth, "GET", "/a/b.html", USERS));
        // A second request from the same client on the same nonce must carry nonce count 00000002.
        auth = client.getAuthorization("PUT", "/c");
        assertEquals("00000002", field(auth, "nc"));
        assertEquals(DigestServer.AUTH_GOOD, server.authorizationCheck(auth, "PUT", "/c", USERS));

        // When offered both auth and auth-int, the client must choose auth.
        auth = answer(challenge.replace("qop=\"auth\"", "qop=\"auth, auth-int\""), "s3cret").getAuthorization("GET", "/");
        assertEquals("auth", field(auth, "qop"));
        assertEquals(DigestServer.AUTH_GOOD, server.authorizationCheck(auth, "GET", "/", USERS));
    }

    @Test
    public void wrongAnswerIsRefused()
        throws Exception
    {
        DigestServer server = new DigestServer();
        String challenge = server.createNewAuthentication("test", false);
        String wrong = answer(challenge, "guess").getAuthorization("GET", "/");
        assertEquals(DigestServer.AUTH_FAILED, server.authorizationCheck(wrong, "GET", "/", USERS));
        // An unknown user, whose password is null, counts as a failed check rather than an error.
        assertEquals(DigestServer.AUTH_FAILED, server.authorizationCheck(wrong, "GET", "/", owner -> null));

        String auth = answer(challenge, "s3cret").getAuthorization("GET", "/");
        // A URI that differs from the request is treated as malformed and throws, rather than
        // returning AUTH_FAILED.
        assertThrows(BadAuthorizationException.class, () -> server.authorizationCheck(auth, "GET", "/other", USERS));
        String noResponse = auth.replaceAll(", response=\"[0-9a-f]*\"", "");
        assertThrows(BadAuthorizationException.class, () -> server.authorizationCheck(noResponse, "GET", "/", USERS));
        assertThrows(BadAuthorizationException.class, () -> server.authorizationCheck(null, "GET", "/", USERS));
        assertThrows(PasswordRetrievalException.class, () -> server.authorizationCheck(auth, "GET", "/", null));
    }

    @Test
    public void oldOrForeignNonceIsStale()
        throws Exception
    {
        DigestServer server = new DigestServer();
        String auth = answer(server.createNewAuthentication("test", false), "s3cret").getAuthorization("GET", "/");
        // The 5 ms sleep makes the nonce older than the 1 ms threshold. Raising the threshold
        // afterwards makes the same answer good again, so age is judged when the check runs.
        Thread.sleep(5);
        server.setThreshold(1);
        assertEquals(DigestServer.AUTH_STALE, server.authorizationCheck(auth, "GET", "/", USERS));
        server.setThreshold(60000);
        assertEquals(DigestServer.AUTH_GOOD, server.authorizationCheck(auth, "GET", "/", USERS));
        // After the reset, nonces issued earlier no longer verify and are reported as stale.
        server.resetEphemeral();
        assertEquals(DigestServer.AUTH_STALE, server.authorizationCheck(auth, "GET", "/", USERS));
    }

    @Test
    public void basicOnlyWhenSwitchedOn()
        throws Exception
    {
        String challenge = "WWW-Authenticate: Basic realm=\"test\"";
        assertThrows(BadAuthorizationException.class, () -> new DigestClient(challenge));
        // A challenge that offers only Basic is refused unless true is passed. The Basic header is
        // the Base64 form of user:password.
        DigestClient client = new DigestClient(challenge, true);
        client.setUsername("Aladdin");
        client.setPassword("open sesame");
        String basic = client.getAuthorization("GET", "/");
        assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", basic);

        DigestServer server = new DigestServer();
        PasswordRetriever pr = owner -> owner.equals("Aladdin") ? "open sesame" : null;
        // The server rejects Basic answers until setBasicAuth(true) is called.
        assertThrows(BadAuthorizationException.class, () -> server.authorizationCheck(basic, "GET", "/", pr));
        server.setBasicAuth(true);
        assertEquals(DigestServer.AUTH_GOOD, server.authorizationCheck("Authorization: " + basic, "GET", "/", pr));
        client.setPassword("open barley");
        assertEquals(DigestServer.AUTH_FAILED, server.authorizationCheck(client.getAuthorization("GET", "/"), "GET", "/", pr));
    }

    @Test
    public void unanswerableChallengeIsRefused()
    {
        // A challenge that offers only auth-int, or a non-MD5 algorithm, cannot be answered. Empty
        // text is malformed.
        assertThrows(UnsupportedQOPException.class, () -> new DigestClient("Digest realm=\"r\", nonce=\"n\", qop=\"auth-int\""));
        assertThrows(UnsupportedAlgorithmException.class, () -> new DigestClient("Digest realm=\"r\", nonce=\"n\", algorithm=SHA-256"));
        assertThrows(BadAuthorizationException.class, () -> new DigestClient(""));
    }
}
