/*
 * View data for the change-property action: the user source and the custom field, each as an id
 * and a display name, plus the attribute and its value.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ChangePropertyViewDto {

    private final String userFrom;
    private final String userFromName;
    private final String fieldId;
    private final String fieldName;
    private final String attribute;
    private final String attributeValue;
}
