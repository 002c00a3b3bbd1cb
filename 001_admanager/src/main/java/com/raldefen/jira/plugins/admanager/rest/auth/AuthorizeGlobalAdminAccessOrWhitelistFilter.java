/*
 * Widens the global-admin filter: usernames listed in a comma-separated application property pass
 * authorization without being admins. Everyone else falls back to the global admin check. The base
 * class's login check still runs first for every request, whitelisted or not.
 */
package com.raldefen.jira.plugins.admanager.rest.auth;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessOrWhitelistFilterBinding;
import com.raldefen.jira.plugins.admanager.utils.StringUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.ext.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

@Provider
@AuthorizeGlobalAdminAccessOrWhitelistFilterBinding
public class AuthorizeGlobalAdminAccessOrWhitelistFilter extends AuthorizeGlobalAdminAccessFilter {

    private static final AdLogger log = AdLoggerFactory.getLogger(AuthorizeGlobalAdminAccessOrWhitelistFilter.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Inject
    public AuthorizeGlobalAdminAccessOrWhitelistFilter(
            UserAuthorisationService userAuthorisationService,
            JiraAuthenticationContext jiraAuthenticationContext) {
        super(userAuthorisationService);
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    protected void checkAuthorization() {
        // Whitelisted users return early, so the parent's 403 check never runs for them.
        if (isOnWhitelist()) {
            return;
        }
        super.checkAuthorization();
    }

    private boolean isOnWhitelist() {
        List<String> whiteList = getWhitelist();

        // No null check on the logged-in user is needed, because the base filter's authentication
        // step has already thrown 401 for anonymous requests.
        String username = jiraAuthenticationContext
                .getLoggedInUser()
                .getUsername();

        return whiteList.contains(username);
    }

    /**
     * The property is read on each request, so a change applies to the next call. A value of u1,u2
     * splits into u1 and u2 before trimAll, and matching is exact String equality. A missing
     * property gives an empty list, which leaves only the admin check.
     */
    private static List<String> getWhitelist() {
        return Optional
                .ofNullable(getWhitelistProperty())
                .map(whiteList -> whiteList.split(","))
                .map(StringUtils::trimAll)
                .map(Arrays::asList)
                .orElse(Collections.emptyList());
    }

    private static String getWhitelistProperty() {
        return ComponentAccessor
                .getApplicationProperties()
                .getDefaultBackedString("deviniti.adas.rest.whitelist");
    }
}
