/*
 * Request filter, bound through AuthorizeGlobalAdminAccessFilterBinding, that runs after the base
 * login check. It lets through only users who hold Jira's global administer permission and answers
 * everyone else with 403 "Access denied".
 */
package com.raldefen.jira.plugins.admanager.rest.auth;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;

import jakarta.inject.Inject;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

@Provider
@AuthorizeGlobalAdminAccessFilterBinding
public class AuthorizeGlobalAdminAccessFilter extends AuthorizeAccessFilter {

    private static final AdLogger log = AdLoggerFactory.getLogger(AuthorizeGlobalAdminAccessFilter.class);

    private final static String UNAUTHORIZED_MSG = "Access denied";

    @Inject
    public AuthorizeGlobalAdminAccessFilter(UserAuthorisationService userAuthorisationService) {
        super(userAuthorisationService);
    }

    @Override
    protected void checkAuthorization() {
        // In UserAuthorisationServiceImpl this asks GlobalPermissionManager whether the logged-in
        // user has ADMINISTER.
        boolean isGlobalAdmin = userAuthorisationService.isCurrentUserGlobalAdmin();
        if (!isGlobalAdmin) {
            throw new WebApplicationException(
                    Response
                            .status(Response.Status.FORBIDDEN)
                            .entity(UNAUTHORIZED_MSG)
                            .build()
            );
        }
    }
}
