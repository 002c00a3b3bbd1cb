/*
 * Exposes a POST endpoint that returns, as JSON, the LDAP attributes of a named user for a
 * custom-field configuration. When the plugin license is not valid, the username is blank, or the
 * lookup finds nothing, the response is 200 with an empty body instead of an error status.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.HtmlLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Path("/customfield")
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class CustomFieldResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(CustomFieldResource.class);

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    private final CustomFieldService customFieldService;

    private final HtmlLdapAttributeValueConverter valueConverter;

    @POST
    @Path("/{id}/attributes")
    @Produces({"application/json"})
    @Consumes({"application/json"})
    public Response getAdAttributes(@PathParam("id") final int configId, @QueryParam("username") final String userName) {
        // StringUtils.isBlank treats null, empty and whitespace-only names the same way, so a
        // request without the username query parameter also ends here.
        if (!LicenseUtils.isLicenseValid(licenseManager) || StringUtils.isBlank(userName)) {
            return Response.ok().build();
        }

        // Passes the HTML attribute value converter's convert method to the service. A present
        // result becomes the response entity, and an empty Optional becomes an empty 200.
        return customFieldService.getLdapAttributes(configId, userName, valueConverter::convert)
                .map(result -> Response.ok(result).build())
                .orElseGet(() -> Response.ok().build());
    }
}
