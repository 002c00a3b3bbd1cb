// Stand-in for Jira's XsrfTokenGenerator: a random token per HTTP session, checked against the atl_token parameter.
package standin.platform;

import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

/** The token is kept in the session (made when the session has none); outside a request a fresh token is given. */
public final class XsrfTokenGeneratorStandIn implements XsrfTokenGenerator {

    /** The request parameter that carries the token. */
    public static final String TOKEN_PARAMETER = "atl_token";

    private static final String SESSION_ATTRIBUTE = "atlassian.xsrf.token";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String generateToken(HttpServletRequest request) {
        if (request == null) {
            return newToken();
        }
        HttpSession session = request.getSession(true);
        synchronized (session) {
            Object token = session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                token = newToken();
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return (String) token;
        }
    }

    /**
     * For the host's check of {@code @RequiresXsrfCheck} commands.
     *
     * @return whether the token is the one of the request's session
     */
    public boolean validateToken(HttpServletRequest request, String token) {
        HttpSession session = request.getSession(false);
        Object expected = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
        return expected != null && token != null && MessageDigest.isEqual(
                expected.toString().getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    private static String newToken() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
