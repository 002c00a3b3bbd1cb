// Stand-in for Jira's API type com.atlassian.jira.web.action.JiraWebActionSupport: only the members the plug-in calls.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.HttpServletVariables;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.http.HttpServletRequest;

import webwork.action.ActionSupport;

/**
 * Base of Jira's web actions. The host sets request parameters through setters, calls {@code execute()} or the
 * {@code do<Command>} method and renders the view the result names.
 * <p>
 * Redirects: {@link #getRedirect(String)} records the URL (see {@link #getRedirectUrl()}) and returns
 * {@link #NONE}; the host answers such a result with a redirect to that URL instead of a view.
 * <p>
 * State from the host: the logged-in user from {@code JiraAuthenticationContext}, the current request from
 * {@link HttpServletVariables}, the XSRF token from {@link XsrfTokenGenerator} and texts from {@link I18nResolver},
 * all through {@link ComponentAccessor}.
 */
public class JiraWebActionSupport extends ActionSupport {

    private static final long serialVersionUID = 1L;

    private String redirectUrl;

    /** @return whether an error (of a field or of the action) has been added */
    public boolean hasAnyErrors() {
        return getHasErrors() || getHasErrorMessages();
    }

    /**
     * Asks for a redirect to the URL, unless errors have been added (then the result is {@link #ERROR}).
     *
     * @param url a path starting with {@code /} is relative to Jira's context path; any other relative URL is
     *            relative to the action's URL
     * @return {@link #NONE}: no view is rendered, the host redirects to {@link #getRedirectUrl()}
     */
    public String getRedirect(String url) {
        if (hasAnyErrors()) {
            return ERROR;
        }
        this.redirectUrl = url;
        return NONE;
    }

    /** As {@link #getRedirect(String)}: the stand-in has no inline dialogs. */
    public String returnCompleteWithInlineRedirect(String url) {
        return getRedirect(url);
    }

    /** @return the URL asked for by {@link #getRedirect(String)}, or {@code null} */
    public String getRedirectUrl() {
        return redirectUrl;
    }

    /** @return the user the request is made by, or {@code null} if anonymous */
    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    /** @return the current HTTP request, or {@code null} outside a request */
    public HttpServletRequest getHttpRequest() {
        HttpServletVariables variables = ComponentAccessor.getComponent(HttpServletVariables.class);
        return variables == null ? null : variables.getHttpRequest();
    }

    /** @return the XSRF token forms send back as the {@code atl_token} parameter */
    public String getXsrfToken() {
        return ComponentAccessor.getComponent(XsrfTokenGenerator.class).generateToken(getHttpRequest());
    }

    /** @return the translation of the key (the key itself if there is none) */
    @Override
    public String getText(String key) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(I18nResolver.class).getText(key);
    }
}
