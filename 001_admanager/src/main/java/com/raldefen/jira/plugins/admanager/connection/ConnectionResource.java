/*
 * Exposes REST endpoints under /connection for starting directory synchronizations, reading their
 * progress, results and dates, importing avatars, testing a connection and deleting stored data,
 * each keyed by a configuration id. Access goes through the filter bound by the class annotation.
 * The methods delegate to SynchronizationManager, ConfigurationRepository or ConnectionService;
 * the synchronize endpoints only schedule a run and return, while the progress and result paths
 * report on it separately.
 */
package com.raldefen.jira.plugins.admanager.connection;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.SimpleDateFormat;

import lombok.RequiredArgsConstructor;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.TEXT_PLAIN;
import static jakarta.ws.rs.core.Response.ok;

@Path("/connection")
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@AuthorizeGlobalAdminAccessFilterBinding
public class ConnectionResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(ConnectionResource.class);

    /**
     * One prebuilt 404 response, returned by testConnection when the id is unknown.
     */
    private static final Response NOT_FOUND = Response.status(Response.Status.NOT_FOUND).build();

    private final SynchronizationManager synchronizationManager;
    private final ConfigurationRepository configurationRepository;
    private final ConnectionService connectionService;
    /**
     * Renders day-month-year, 24-hour time and time-zone name; used only by the
     * next-synchronization endpoint.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");

    @GET
    @Path("/synchronize")
    @Produces(APPLICATION_JSON)
    public Response synchronizeAll() {
        // Only enabled configurations are scheduled; the 200 comes back once scheduling is done,
        // not when synchronization finishes.
        configurationRepository.getEnabledConfigurations().forEach(synchronizationManager::scheduleRunOnceSynchronization);
        return ok().build();
    }

    @GET
    @Path("/{id}/synchronize")
    @Produces(APPLICATION_JSON)
    public Response synchronize(@PathParam("id") int configurationId) {
        // An unknown id is silently ignored and still answers 200, unlike testConnection.
        configurationRepository.getConfiguration(configurationId).ifPresent(synchronizationManager::scheduleRunOnceSynchronization);
        return ok().build();
    }

    @GET
    @Path("/{id}/avatar/import")
    @Produces(APPLICATION_JSON)
    public Response importAvatars(@PathParam("id") int configurationId, @QueryParam("avatarField") String avatarField) {
        // The avatar result goes in the body; an unknown id yields INVALID_CONNECTION, still with
        // status 200.
        final SynchronizationResult result = configurationRepository.getConfiguration(configurationId)
            .map(configuration -> synchronizationManager.synchronizeAvatars(configuration, avatarField))
            .orElse(SynchronizationResults.INVALID_CONNECTION);
        return ok(result).build();
    }

    @GET
    @Path("/{id}/synchronize/progress")
    @Produces(APPLICATION_JSON)
    public Response getSyncProgress(@PathParam("id") int configurationId) {
        return ok(synchronizationManager.getSynchronizationProgress(configurationId)).build();
    }

    @DELETE
    @Path("/{id}/synchronize/progress")
    @Produces(APPLICATION_JSON)
    public Response deleteSyncProgress(@PathParam("id") int configurationId) {
        synchronizationManager.deleteSynchronizationState(configurationId);
        return ok().build();
    }

    @GET
    @Path("/{id}/synchronize/result")
    @Produces(APPLICATION_JSON)
    public Response getSyncResults(@PathParam("id") int configurationId) {
        return ok(synchronizationManager.getSynchronizationResult(configurationId)).build();
    }

    @GET
    @Path("/{id}/synchronize/last")
    @Produces(TEXT_PLAIN)
    public Response getLastSyncDate(@PathParam("id") int configurationId) {
        // An unknown id, or a configuration whose formatted date is null, gives a 200 response
        // with no entity.
        final String lastSyncDate = configurationRepository.getConfiguration(configurationId)
                .map(Configuration::getFormattedLastSynchronizationDate)
                .orElse(null);
        return ok(lastSyncDate).build();
    }

    @GET
    @Path("/{id}/synchronize/next")
    @Produces(TEXT_PLAIN)
    public Response getNextScheduledSyncDate(@PathParam("id") int configurationId) {
        // Formatting happens here with the shared pattern, whereas the last-date endpoint takes
        // the configuration's own formatted string.
        final String nextSyncDate = configurationRepository.getConfiguration(configurationId)
                .map(synchronizationManager::nextScheduledSynchronizationDate)
                .map(simpleDateFormat::format)
                .orElse(null);
        return ok(nextSyncDate).build();
    }

    @GET
    @Path("/{id}/test")
    @Produces(APPLICATION_JSON)
    @Consumes(APPLICATION_JSON)
    public Response testConnection(@PathParam("id") int confId) {
        // This is the one endpoint that answers 404 for an unknown configuration id.
        return configurationRepository.getConfiguration(confId)
                .map(connectionService::testConnection)
                .map(result -> ok(result).build())
                .orElse(NOT_FOUND);
    }

    @DELETE
    @Path("{id}/data")
    @Produces(MediaType.TEXT_HTML)
    public Response deleteData(@PathParam("id") int id) {
        configurationRepository.deleteData(id);
        return ok().build();
    }
}
