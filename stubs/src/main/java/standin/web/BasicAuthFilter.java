// Stand-in for Jira's login (seraph): HTTP Basic authentication against the host's users; sets the request's user for the thread.
package standin.web;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BiPredicate;

/**
 * As in Jira: a request with right credentials logs the user in, also for the HTTP session (later requests of the
 * session, e.g. a page's own REST calls, need no credentials); a request without credentials runs as the session's
 * user or as anonymous (the called resource or action decides); wrong credentials, or those of an inactive user,
 * are answered 401. Every 401 carries the Basic challenge, so that a browser asks for the login.
 */
public final class BasicAuthFilter implements Filter {

    static final String CHALLENGE = "Basic realm=\"Jira stand-in\", charset=\"UTF-8\"";
    /** The session attribute holding the logged-in user's name (as Jira's seraph). */
    private static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final BiPredicate<String, String> passwordCheck;
    private final UserManager userManager;
    private final JiraAuthenticationContext authenticationContext;
    private final RequestVariables requestVariables;

    public BasicAuthFilter(BiPredicate<String, String> passwordCheck, UserManager userManager,
            JiraAuthenticationContext authenticationContext, RequestVariables requestVariables) {
        this.passwordCheck = passwordCheck;
        this.userManager = userManager;
        this.authenticationContext = authenticationContext;
        this.requestVariables = requestVariables;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        ApplicationUser user = null;
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            user = authenticate(authorization.substring(6).trim());
            if (user == null) {
                response.setHeader("WWW-Authenticate", CHALLENGE);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                return;
            }
            request.getSession(true).setAttribute(SESSION_USER, user.getName());
        } else {
            HttpSession session = request.getSession(false);
            if (session != null && session.getAttribute(SESSION_USER) instanceof String name) {
                user = active(userManager.getUserByName(name));
            }
        }
        authenticationContext.setLoggedInUser(user);
        requestVariables.setHttpRequest(request);
        try {
            chain.doFilter(request, new ChallengingResponse(response));
        } finally {
            authenticationContext.setLoggedInUser(null);
            requestVariables.setHttpRequest(null);
        }
    }

    private ApplicationUser authenticate(String credentials) {
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = decoded.substring(0, colon);
        if (!passwordCheck.test(name, decoded.substring(colon + 1))) {
            return null;
        }
        return active(userManager.getUserByName(name));
    }

    private static ApplicationUser active(ApplicationUser user) {
        return user != null && user.isActive() ? user : null;
    }

    /** Adds the Basic challenge to a 401 answer (e.g. the plug-in's own "not logged in" answer). */
    private static final class ChallengingResponse extends HttpServletResponseWrapper {

        ChallengingResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setStatus(int status) {
            challenge(status);
            super.setStatus(status);
        }

        @Override
        public void sendError(int status) throws IOException {
            challenge(status);
            super.sendError(status);
        }

        @Override
        public void sendError(int status, String message) throws IOException {
            challenge(status);
            super.sendError(status, message);
        }

        private void challenge(int status) {
            if (status == SC_UNAUTHORIZED && !containsHeader("WWW-Authenticate")) {
                setHeader("WWW-Authenticate", CHALLENGE);
            }
        }
    }
}
