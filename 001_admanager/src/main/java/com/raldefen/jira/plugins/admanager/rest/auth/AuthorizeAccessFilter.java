/*
 * Base JAX-RS filter for the plugin's REST resources. On each request it first rejects callers who
 * are not logged in with 401, then runs the subclass's checkAuthorization, which rejects with its
 * own response. Both checks go through the injected UserAuthorisationService, and the
 * response-side filter only logs.
 */
package com.raldefen.jira.plugins.admanager.rest.auth;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class AuthorizeAccessFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final AdLogger log = AdLoggerFactory.getLogger(AuthorizeAccessFilter.class);

    private final static String UNAUTHENTICATED_MSG = "Access is denied due to invalid credentials";

    protected final UserAuthorisationService userAuthorisationService;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        log.debug("Filtering request {} {}",
                requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath().getPath());
        // Authentication must run first: subclasses may read the logged-in user in
        // checkAuthorization, and this throw keeps anonymous requests from reaching that step.
        checkAuthentication();
        checkAuthorization();
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        log.debug("Filtering request {} {}",
                requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath().getPath());
    }

    /**
     * Uses {@link AuthorizeAccessFilter#userAuthorisationService} to check the logged user and
     * throws {@link WebApplicationException} if the authorisation check fails.
     */
    protected abstract void checkAuthorization();

    private void checkAuthentication() {
        if (isUserNotValid()) {
            // Throwing WebApplicationException aborts the request, and the runtime sends this 401
            // response with the message as its body.
            throw new WebApplicationException(
                Response
                    .status(Response.Status.UNAUTHORIZED)
                    .entity(UNAUTHENTICATED_MSG)
                    .build()
            );
        }
    }

    private boolean isUserNotValid() {
        return !userAuthorisationService.isLoggedInUser();
    }
}
