import com.caldavio.http.DigestClient;
import com.caldavio.http.DigestServer;
import com.caldavio.http.PasswordRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays both sides of a Digest authorization: the server issues a challenge,
 * the client answers it with the user name and password from the command
 * line, and the server checks the answer against a small table of users.
 */

public class DigestExample
{
    @SuppressWarnings("unchecked")
    public static void main(String[] args)
        throws Exception
    {
        if (args.length != 2)
        {
            System.out.println("usage: java -cp target/classes examples/DigestExample.java <user> <password>");
            return;
        }

        final Map users = new HashMap();
        users.put("alice", "s3cret");
        users.put("bob", "hunter2");
        PasswordRetriever pr = owner -> (String)users.get(owner);

        DigestServer server = new DigestServer();
        String challenge = server.createNewAuthentication("example", false);
        System.out.println("WWW-Authenticate: " + challenge);

        DigestClient client = new DigestClient(challenge);
        client.setUsername(args[0]);
        client.setPassword(args[1]);
        String authorization = client.getAuthorization("GET", "/index.html");
        System.out.println("Authorization: " + authorization);

        String[] words = { "good", "stale", "failed" };
        System.out.println(words[server.authorizationCheck(authorization, "GET", "/index.html", pr)]);
    }
}
