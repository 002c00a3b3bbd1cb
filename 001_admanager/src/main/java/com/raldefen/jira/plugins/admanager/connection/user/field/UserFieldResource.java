/*
 * Exposes REST endpoints under /user/field that edit a stored user field one property at a time,
 * manage the groups allowed to see it, and check whether its connection configuration can be used.
 * Each PUT handler for a single property works the same way: it loads the field by id from
 * UserFieldRepository, changes one property, then writes the whole field back with updateField. An
 * unknown id skips the lambda, so nothing changes, yet the response is still 200 OK. Visibility
 * groups go through VisibilityService instead of the repository.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.dto.ValidationResultDTO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import static com.raldefen.jira.plugins.admanager.connection.dto.ValidationResultDTO.invalid;
import static com.raldefen.jira.plugins.admanager.connection.dto.ValidationResultDTO.valid;

@Path("/user/field")
@Consumes(MediaType.APPLICATION_JSON)
@AuthorizeGlobalAdminAccessFilterBinding
@AllArgsConstructor(onConstructor = @__(@Inject) )
public class UserFieldResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserFieldResource.class);

    private final UserFieldRepository userFieldRepository;
    private final VisibilityService visibilityService;

    /**
     * Property edits are read-modify-write on the field loaded from the repository. An absent
     * value query parameter reaches the setter as null.
     */
    @PUT
    @Path("/{fieldId}/nameInAd")
    public Response editNameInAd(@PathParam("fieldId") int fieldId,
                                 @QueryParam("value") String value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setNameInAd(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    /**
     * Same pattern as editNameInAd, applied to the Jira-side name.
     */
    @PUT
    @Path("/{fieldId}/nameInJira")
    public Response editNameInJira(@PathParam("fieldId") int fieldId,
                                   @QueryParam("value") String value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setNameInJira(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    /**
     * JAX-RS converts the query value with the enum's valueOf, so it must match a constant name
     * exactly, for example DATE_TIME rather than dateTime.
     */
    @PUT
    @Path("/{fieldId}/fieldType")
    @Produces(MediaType.TEXT_PLAIN)
    public Response editFieldType(@PathParam("fieldId") int fieldId,
                                  @QueryParam("value") FieldType value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setFieldType(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    /**
     * The path says showInProfile, but the stored property is showOnPanel. A primitive boolean
     * query parameter defaults to false when omitted, so a bare PUT turns the flag off.
     */
    @PUT
    @Path("/{fieldId}/showInProfile")
    public Response editShowInProfile(@PathParam("fieldId") int fieldId,
                                      @QueryParam("value") boolean value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setShowOnPanel(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    @PUT
    @Path("/{fieldId}/showOnHover")
    public Response editShowOnHover(@PathParam("fieldId") int fieldId,
                                    @QueryParam("value") boolean value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setShowOnHover(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    /**
     * The select custom field id and its context ids are set in one update, so they are stored
     * together. Repeated parameters such as ?selectedCfContextIds=10&selectedCfContextIds=20
     * arrive as the list [10, 20].
     */
    @PUT
    @Path("/{fieldId}/selectCfId")
    public Response editSelectCfId(@PathParam("fieldId") int fieldId,
                                   @QueryParam("value") String value,
                                   @QueryParam("selectedCfContextIds") List<Long> selectedCfContextIds) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setSelectCfId(value);
            field.setSelectedCfContextIds(selectedCfContextIds);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    @PUT
    @Path("/{fieldId}/sortCf")
    public Response editSortCf(@PathParam("fieldId") int fieldId,
                               @QueryParam("value") boolean value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setSortCF(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    @PUT
    @Path("/{fieldId}/description")
    public Response editDescription(@PathParam("fieldId") int fieldId,
                                    @QueryParam("value") String value) {

        userFieldRepository.getField(fieldId).ifPresent(field -> {
            field.setDescription(value);
            userFieldRepository.updateField(fieldId, field);
        });

        return Response.ok().build();
    }

    /**
     * The body is a JSON array of group names, and reading it into a Set collapses duplicates. No
     * check here confirms that the field id exists.
     */
    @PUT
    @Path("/{fieldId}/visibility/groups")
    public Response saveVisibilityGroups(@PathParam("fieldId") int fieldId,
                                         Set<String> groups) {

        visibilityService.saveVisibilityGroups(fieldId, groups);

        return Response.ok().build();
    }

    @GET
    @Path("/{fieldId}/visibility/groups")
    public Response getVisibilityGroups(@PathParam("fieldId") int fieldId) {
        Set<String> visibilityGroups = visibilityService.getVisibilityGroups(fieldId);

        return Response.ok(visibilityGroups).build();
    }

    /**
     * Every outcome, including an unknown id, comes back as 200 with a ValidationResultDTO, so
     * callers must read the result rather than the status code.
     */
    @POST
    @Path("/{id}/configuration/check")
    public Response checkConfiguration(@PathParam("id") int id) {
        ValidationResultDTO result = userFieldRepository.getField(id)
                .map(UserField::getConfiguration)
                .map(this::validateConfiguration)
                .orElseGet(() -> invalid("Invalid field id."));

        return Response.ok(result).build();
    }

    /**
     * Checks run in order, and the first failure wins. A configuration that is both disabled and
     * never synchronized reports only "Connection is not enabled."
     */
    private ValidationResultDTO validateConfiguration(Configuration configuration) {
        if(!configuration.isEnabled())
            return invalid("Connection is not enabled.");

        if(configuration.getLastSynchronizationDate() == null)
            return invalid("Fields haven't been synchronized.");

        return valid();
    }
}
