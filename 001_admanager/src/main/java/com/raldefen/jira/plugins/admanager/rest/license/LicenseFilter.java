/*
 * Guards REST resources that carry the license name binding. The request filter checks the plugin
 * license through LicenseUtils before the resource method runs, and rejects the call with HTTP 403
 * and the text "Invalid License." when the license is not valid. The response filter only logs the
 * method and path. The PluginLicenseManager comes in through the injecting constructor and,
 * besides the shared 403 template, is the only state.
 */
package com.raldefen.jira.plugins.admanager.rest.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.license.annotation.LicenseFilterBinding;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;

import lombok.AllArgsConstructor;

@AllArgsConstructor(onConstructor_ = @Inject)
@Provider
@LicenseFilterBinding
public class LicenseFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final AdLogger log = AdLoggerFactory.getLogger(LicenseFilter.class);

    /**
     * Kept as a template: checkLicense copies it with Response.fromResponse, so each rejection
     * carries its own Response.
     */
    private static final Response INVALID_LICENCE_RESPONSE = Response.status(Response.Status.FORBIDDEN)
            .entity("Invalid License.")
            .build();

    private final PluginLicenseManager licenseManager;

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {
        log.debug("Filtering request {} {}", requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath().getPath());
        checkLicense();
    }

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) throws IOException {
        log.debug("Filtering response {} {}", requestContext.getMethod(), requestContext.getUriInfo().getAbsolutePath().getPath());
    }

    private void checkLicense() {
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            // Throwing from a request filter stops processing, so the resource method never runs,
            // and JAX-RS sends the response carried by the exception.
            throw new WebApplicationException(Response.fromResponse(INVALID_LICENCE_RESPONSE).build());
        }
    }

}
