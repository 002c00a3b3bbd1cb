/*
 * Serves the REST endpoints behind the user-attributes statistics gadget. One endpoint returns the
 * option lists for its configuration form, one validates the chosen settings, and one produces the
 * statistics. Validate and generate both turn the same query parameters into a UserPreferencesDTO
 * through one helper, so both parse them the same way. Option values for view type and grouping
 * are enum constant names, which that helper maps back to PresentationType and GroupType;
 * attribute option values are user field ids. Statistics are fetched through
 * ADStatisticsCacheManager rather than computed here.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache.ADStatisticsCacheManager;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.OptionDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserPreferencesDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserStatisticsDTO;
import com.raldefen.jira.plugins.admanager.rest.validation.ValidationService;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

@Path("gadget/user-attributes-statistics")
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserStatisticsResource {
    /**
     * Keys of the JSON object returned by userStatisticsConfigOptions.
     */
    private static final String USER_SOURCE_OPTIONS = "userSourceOptions";
    private static final String PRESENTATION_TYPE_OPTIONS = "presentationTypeOptions";
    private static final String ATTRIBUTES_OPTIONS = "attributesOptions";
    private static final String GROUP_BY_OPTIONS = "groupByOptions";

    private final ValidationService validationService;
    /**
     * ComponentImport takes CustomFieldManager from the host Jira application rather than from
     * this plugin's own context.
     */
    @ComponentImport
    private final CustomFieldManager customFieldManager;
    private final ADStatisticsCacheManager adStatisticsCacheManager;
    private final ConfigurationRepository configurationRepository;
    private final UserFieldService userFieldService;

    @GET
    @Path("validate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response validate(
            @QueryParam("viewType") String viewType,
            @QueryParam("projectOrFilterId") String projectOrFilterId,
            @QueryParam("userSource") String userSource,
            @QueryParam("attributes") List<Integer> attributes,
            @QueryParam("groupBy") String groupBy,
            @QueryParam("description") String description) {
        // The built DTO is discarded; the response is 200 with no body once validatePayload
        // returns normally.
        createAndValidateUserPreferences(viewType, projectOrFilterId, userSource, attributes, groupBy, description);

        return Response.ok().build();
    }

    private UserPreferencesDTO createAndValidateUserPreferences(
            String viewType,
            String projectOrFilterId,
            String userSource,
            List<Integer> attributes,
            String groupBy,
            String description) {
        // EnumUtils.getEnum is case-sensitive and returns null for an unknown or null name, so
        // viewType "TABLE" gives TABLE but "table" gives a null type. A blank groupBy falls back
        // to NONE, while a non-blank unknown one becomes null.
        UserPreferencesDTO userPreferencesDTO = UserPreferencesDTO.builder()
                .type(EnumUtils.getEnum(PresentationType.class, viewType))
                .projectOrFilterId(projectOrFilterId)
                .userSource(userSource)
                .attributes(attributes)
                .groupBy(StringUtils.isNotBlank(groupBy) ? EnumUtils.getEnum(GroupType.class, groupBy) : GroupType.NONE)
                .description(description)
                .build();

        validationService.validatePayload(userPreferencesDTO);
        return userPreferencesDTO;
    }

    @GET
    @Path("generate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response generate(@QueryParam("viewType") String viewType,
                             @QueryParam("projectOrFilterId") String projectOrFilterId,
                             @QueryParam("userSource") String userSource,
                             @QueryParam("attributes") List<Integer> attributes,
                             @QueryParam("groupBy") String groupBy,
                             @QueryParam("description") String description) {
         // Validation sees the attributes as sent, so an empty or absent list passes through and
         // is filled in only afterwards.
         UserPreferencesDTO userPreferencesDTO = createAndValidateUserPreferences(viewType, projectOrFilterId, userSource, attributes, groupBy, description);
         if (CollectionUtils.isEmpty(userPreferencesDTO.getAttributes())) {
             // No attributes means all user fields of every enabled configuration, in each
             // configuration's own field order.
             userPreferencesDTO.setAttributes(getAllAttributesIds());
         }

         UserStatisticsDTO userStatisticsDTO = adStatisticsCacheManager.getCachedStatistics(userPreferencesDTO);

        return Response.ok(userStatisticsDTO).build();
    }

    @GET
    @Path("userStatisticsConfigOptions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response userStatisticsConfigOptions() {
        // HashMap does not keep insertion order, so the four keys may appear in any order.
        Map<String, List<OptionDTO>> optionsMap = new HashMap<>();
        optionsMap.put(USER_SOURCE_OPTIONS, userSourceOptions());
        optionsMap.put(PRESENTATION_TYPE_OPTIONS, presentationTypeOptions());
        optionsMap.put(ATTRIBUTES_OPTIONS, attributesOptions());
        optionsMap.put(GROUP_BY_OPTIONS, groupByOptions());

        return Response.ok(optionsMap).build();
    }

    private List<Integer> getAllAttributesIds() {
        // Walks the same configurations and sorted fields as attributesOptions, so the default id
        // list matches the ids the form offers.
        List<Configuration> configurations = configurationRepository.getEnabledConfigurations();
        return configurations.stream()
                .flatMap(configuration -> userFieldService.getAllSorted(configuration.getId(), configuration.getFieldOrder()).stream()
                        .map(UserField::getId))
                .collect(Collectors.toList());
    }

    public List<OptionDTO> userSourceOptions() {
        List<OptionDTO> options = new ArrayList<>();
        // The built-in assignee and reporter come first, followed by each custom field whose type
        // is a UserCFType, paired with its name and id.
        options.add(new OptionDTO("assignee", "assignee"));
        options.add(new OptionDTO("reporter", "reporter"));
        options.addAll(customFieldManager.getCustomFieldObjects().stream()
                .filter(customField -> customField.getCustomFieldType() instanceof UserCFType)
                .map(customField -> new OptionDTO(customField.getName(), customField.getId()))
                .collect(Collectors.toList()));
        return options;
    }

    public List<OptionDTO> presentationTypeOptions() {
        // Pairs each display name with the constant name, which createAndValidateUserPreferences
        // maps back with EnumUtils.getEnum.
        return Arrays.stream(PresentationType.values())
                .map(type -> new OptionDTO(type.getTypeName(), type.name()))
                .collect(Collectors.toList());
    }

    public List<OptionDTO> attributesOptions() {
        List<Configuration> configurations = configurationRepository.getEnabledConfigurations();

        return configurations.stream()
                .flatMap(configuration -> userFieldService.getAllSorted(configuration.getId(), configuration.getFieldOrder()).stream()
                        .map(field -> new OptionDTO(field.getNameInJira(), field.getId() + "", configuration.getName())))
                .collect(Collectors.toList());
    }

    private List<OptionDTO> groupByOptions() {
        // Includes NONE, whose display name is the empty string.
        return Arrays.stream(GroupType.values())
                .map(type -> new OptionDTO(type.getTypeName(), type.name()))
                .collect(Collectors.toList());
    }
}
