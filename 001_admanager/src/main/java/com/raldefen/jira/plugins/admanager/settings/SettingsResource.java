/*
 * REST resource at /settings that reads and writes plugin settings as JSON by delegating to
 * SettingsService. The class-level filter binding annotation attaches the global-admin
 * authorization filter to both endpoints. The service converts between the DTO and the stored
 * entity, and this class wraps the result in a response.
 */
package com.raldefen.jira.plugins.admanager.settings;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;
import com.raldefen.jira.plugins.admanager.settings.dto.SettingsDTO;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/settings")
@AuthorizeGlobalAdminAccessFilterBinding
public class SettingsResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(SettingsResource.class);

    private final SettingsService service;

    @Inject
    public SettingsResource(final SettingsService service) {
        this.service = service;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSettings() {
        SettingsDTO settings = service.getSettings();
        return Response.ok(settings).build();
    }

    /**
     * The JSON body is bound to SettingsDTO and handed to the service unchanged; success returns
     * an empty 200 response.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveSettings(final SettingsDTO settings) {
        service.saveSettings(settings);
        return Response.ok().build();
    }
}
