/*
 * Exposes admin-only REST endpoints that change a single property of a group field. Each endpoint
 * takes the field id from the path and the new value from the "value" query parameter. It loads
 * the field through the repository, sets the one property and writes the whole field back under
 * the same id.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;

import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

@Path("/group/field")
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@AuthorizeGlobalAdminAccessFilterBinding
public class GroupFieldResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(GroupFieldResource.class);

    GroupFieldRepository groupFieldRepository;

    /**
     * Sets the field's name in Jira.
     */
    @PUT
    @Path("/{groupFieldId}/nameInJira")
    @Consumes(APPLICATION_JSON)
    public Response groupFieldNameInJira(@PathParam("groupFieldId") final int fieldId,
                                         @QueryParam("value") final String value) {
        // A missing query parameter arrives as null and is answered with 400 before any lookup is
        // made.
        if (value != null) {
            // When no field has this id, no update is made.
            groupFieldRepository.getField(fieldId).ifPresent(field -> {
                        field.setNameInJira(value);
                        groupFieldRepository.updateField(fieldId, field);
                    });
            return Response.ok().build();
        } else {
            return Response.status(BAD_REQUEST).build();
        }
    }

    /**
     * Sets the field's name in AD; checks and lookup are the same as for the Jira name.
     */
    @PUT
    @Path("/{groupFieldId}/nameInAd")
    @Consumes(APPLICATION_JSON)
    public Response groupFieldNameInAd(@PathParam("groupFieldId") final int fieldId,
                                       @QueryParam("value") final String value) {
        if (value != null) {
            groupFieldRepository.getField(fieldId).ifPresent(field -> {
                        field.setNameInAd(value);
                        groupFieldRepository.updateField(fieldId, field);
                    });
            return Response.ok().build();
        } else {
            return Response.status(BAD_REQUEST).build();
        }
    }

    /**
     * Sets whether the field contains a user.
     */
    @PUT
    @Path("/{groupFieldId}/containsUser")
    @Consumes(APPLICATION_JSON)
    public Response groupFieldContainsUser(@PathParam("groupFieldId") final int fieldId,
                                           @QueryParam("value") final Boolean value) {
        if (value != null) {
            groupFieldRepository.getField(fieldId).ifPresent(field -> {
                        field.setContainsUser(value);
                        groupFieldRepository.updateField(fieldId, field);
                    });
            return Response.ok().build();
        } else {
            return Response.status(BAD_REQUEST).build();
        }
    }
}
