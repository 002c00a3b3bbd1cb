/*
 * Converts persistence entities (Configuration, UserField, GroupField) into API DTOs through their
 * builders. toConnectionDTO calls the list converters for a configuration's user fields and group
 * fields, so one call produces the whole nested DTO. The list methods apply the single-item mapper
 * to each element in order.
 */
package com.raldefen.jira.plugins.admanager.api;

import com.raldefen.jira.plugins.admanager.api.dto.ConnectionDTO;
import com.raldefen.jira.plugins.admanager.api.dto.GroupFieldDTO;
import com.raldefen.jira.plugins.admanager.api.dto.UserFieldDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Mappers {

    public List<ConnectionDTO> toConnectionDTOS(List<Configuration> configurations) {
        // An empty input list gives an empty list, while a null list throws NullPointerException
        // at stream().
        return configurations.stream()
                                .map(Mappers::toConnectionDTO)
                                .collect(Collectors.toList());
    }

    /**
     * The field lists come from configuration.getFields() and getGroupFields() and are converted
     * into new lists through toFieldDTOs and toGroupFieldDTOs.
     */
    public ConnectionDTO toConnectionDTO(Configuration configuration) {
        return ConnectionDTO.builder()
                            .id(configuration.getId())
                            .name(configuration.getName())
                            .profileTitle(configuration.getProfileTitle())
                            .enabled(configuration.isEnabled())
                            .directoryId(configuration.getDirectoryId())
                            .userFields(toFieldDTOs(configuration.getFields()))
                            .groupFields(toGroupFieldDTOs(configuration.getGroupFields()))
                            .build();
    }

    public List<UserFieldDTO> toFieldDTOs(List<UserField> fields) {
        return fields.stream()
                        .map(Mappers::toFieldDTO)
                        .collect(Collectors.toList());
    }

    /**
     * Some entity getters feed DTO properties with different names: containsUser() fills
     * referenceToUser, and isShowOnHover() fills showInHover.
     */
    public UserFieldDTO toFieldDTO(UserField field) {
        return UserFieldDTO.builder()
                            .id(field.getId())
                            .nameInAd(field.getNameInAd())
                            .nameInJira(field.getNameInJira())
                            .description(field.getDescription())
                            .configurationId(field.getConfigurationId())
                            .referenceToUser(field.containsUser())
                            .showInHover(field.isShowOnHover())
                            .showOnPanel(field.isShowOnPanel())
                            .build();
    }

    public List<GroupFieldDTO> toGroupFieldDTOs(List<GroupField> fields) {
        return fields.stream()
                        .map(Mappers::toGroupFieldDTO)
                        .collect(Collectors.toList());
    }

    /**
     * Only the id, both names, the configuration id and the user-reference flag are copied,
     * because the group DTO has no description or display flags.
     */
    public GroupFieldDTO toGroupFieldDTO(GroupField field) {
        return GroupFieldDTO.builder()
                                .id(field.getId())
                                .nameInAd(field.getNameInAd())
                                .nameInJira(field.getNameInJira())
                                .configurationId(field.getConfigurationId())
                                .referenceToUser(field.containsUser())
                                .build();
    }

}
