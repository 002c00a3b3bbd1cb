package com.raldefen.jira.plugins.admanager.rest.auth;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Answers both checks from the Jira authentication context of the current request.
 */
@Component
@ExportAsService
@AllArgsConstructor(onConstructor = @__({@Inject}))
public class UserAuthorisationServiceImpl implements UserAuthorisationService {

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @ComponentImport
    private final GlobalPermissionManager globalPermissionManager;

    /**
     * Checks whether current user is logged in
     *
     * @return true if the current {@link ApplicationUser} is logged in.
     */
    @Override
    public boolean isLoggedInUser() {
        return jiraAuthenticationContext.isLoggedInUser();
    }

    /**
     * Checks whether the logged in user has the global administer permission.
     *
     * @return true if the current {@link ApplicationUser} is a global administrator.
     */
    @Override
    public boolean isCurrentUserGlobalAdmin() {
        // In the filters this runs only after isLoggedInUser has passed, so a logged-in user is
        // expected here.
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, currentUser);
    }
}
