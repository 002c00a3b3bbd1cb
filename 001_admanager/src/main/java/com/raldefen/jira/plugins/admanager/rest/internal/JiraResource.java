/*
 * REST endpoints, guarded by the global-admin filter binding, that list the custom fields
 * CustomFieldUtils deems selectable and the configuration contexts of one such field. Both read
 * from Jira's CustomFieldManager and reply with DTO lists serialized as JSON. For contexts, the
 * first configuration scheme decides which id is marked default, and every scheme becomes a
 * FieldContextDto whose id is compared against that default.
 */
package com.raldefen.jira.plugins.admanager.rest.internal;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;
import com.raldefen.jira.plugins.admanager.rest.internal.dto.CustomFieldDto;
import com.raldefen.jira.plugins.admanager.rest.internal.dto.FieldContextDto;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Path("/jira")
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@AuthorizeGlobalAdminAccessFilterBinding
public class JiraResource {

    private static final AdLogger log = AdLoggerFactory.getLogger(JiraResource.class);

    @ComponentImport
    private final CustomFieldManager customFieldManager;

    @POST
    @Path("customField/selectable")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSelectableCustomFields() {
        // Each selectable field is reduced to a DTO holding only its id and name.
        List<CustomFieldDto> result = customFieldManager.getCustomFieldObjects().stream()
                .filter(CustomFieldUtils::isSelectable)
                .map(customField -> new CustomFieldDto(customField.getId(), customField.getName()))
                .collect(Collectors.toList());
        return Response.ok(result).build();
    }

    @GET
    @Path("customField/{id}/contexts")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCustomFieldContexts(@PathParam("id") String customFieldId) {
        // An unknown id, a non-selectable field and a field with no schemes all yield an empty
        // list with status 200, not an error.
        List<FieldContextDto> result = Optional.ofNullable(customFieldManager.getCustomFieldObject(customFieldId))
                .filter(CustomFieldUtils::isSelectable)
                .map(CustomField::getConfigurationSchemes)
                .filter(CollectionUtils::isNotEmpty)
                .map(this::getFieldContextDtos)
                .orElseGet(Collections::emptyList);

        return Response.ok(result).build();
    }

    private List<FieldContextDto> getFieldContextDtos(List<FieldConfigScheme> fieldConfigSchemes) {
        // The default id is computed once, so every scheme is compared with the same value.
        Long defaultContextId = getDefaultContextId(fieldConfigSchemes);
        return fieldConfigSchemes.stream()
                .map(fieldConfigScheme -> mapToDto(fieldConfigScheme, defaultContextId))
                .collect(Collectors.toList());
    }

    private Long getDefaultContextId(List<FieldConfigScheme> fieldConfigSchemes) {
        // Only the first scheme is checked: if getOneAndOnlyConfig returns non-null, its id is the
        // default; otherwise 0, which marks no scheme unless one has id 0. The caller has already
        // filtered out empty lists, so get(0) does not throw.
        return Optional.of(fieldConfigSchemes.get(0)).filter(scheme -> scheme.getOneAndOnlyConfig() != null).map(FieldConfigScheme::getId).orElse(0L);
    }

    private static FieldContextDto mapToDto(FieldConfigScheme fieldConfigScheme, Long defaultContextId) {
        // Long.equals compares values, so boxed ids still match; a scheme with a null id is never
        // marked default.
        return FieldContextDto.builder()
                .id(fieldConfigScheme.getId())
                .name(fieldConfigScheme.getName())
                .isDefault(defaultContextId.equals(fieldConfigScheme.getId()))
                .build();
    }

}
