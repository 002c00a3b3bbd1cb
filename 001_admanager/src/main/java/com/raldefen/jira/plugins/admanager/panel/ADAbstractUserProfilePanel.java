package com.raldefen.jira.plugins.admanager.panel;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the plug-in's web panels: provides the velocity context with the viewed and the viewing user.
 */
public abstract class ADAbstractUserProfilePanel implements ContextProvider {

    protected final JiraAuthenticationContext jiraAuthenticationContext;

    protected ADAbstractUserProfilePanel(JiraAuthenticationContext jiraAuthenticationContext) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /** The panels take no module parameters. */
    @Override
    public void init(Map<String, String> params) {
        // nothing to configure
    }

    @Override
    public abstract Map<String, Object> getContextMap(Map<String, Object> context);

    public abstract String getId();

    /**
     * @param profileUser the user whose profile is shown, may be null
     * @param currentUser the user looking at it, may be null (then the logged-in user is used)
     * @return a mutable map of velocity parameters
     */
    protected Map<String, Object> createVelocityParams(ApplicationUser profileUser, ApplicationUser currentUser) {
        Map<String, Object> params = new HashMap<>();
        params.put("profileUser", profileUser);
        params.put("currentUser", currentUser != null ? currentUser : jiraAuthenticationContext.getLoggedInUser());
        return params;
    }
}
