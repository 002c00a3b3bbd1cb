/*
 * Builds the attribute DTO for one user field, copying its description, Jira name and user flag
 * and pairing them with the given values.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributeDTO;

import jakarta.inject.Inject;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class CustomFieldMapper {

    /**
     * The values list is passed through unchanged; no filtering, sorting or copying happens here.
     */
    CustomFieldAttributeDTO toCustomFieldAttributeDTO(UserField userField, List<String> values) {
        return CustomFieldAttributeDTO.builder()
                .description(userField.getDescription())
                .isUser(userField.containsUser())
                .name(userField.getNameInJira())
                .values(values)
                .build();
    }
}
