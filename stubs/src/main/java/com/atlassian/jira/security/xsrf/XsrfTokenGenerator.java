// Stand-in for Jira's API type com.atlassian.jira.security.xsrf.XsrfTokenGenerator: only the members the plug-in calls.
package com.atlassian.jira.security.xsrf;

import jakarta.servlet.http.HttpServletRequest;

/** Gives the XSRF token of a request's session, which forms send back as the {@code atl_token} parameter. */
public interface XsrfTokenGenerator {

    /** @return the session's token, made and stored when the session has none yet */
    String generateToken(HttpServletRequest request);
}
