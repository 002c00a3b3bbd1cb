/*
 * Lombok-generated data holder: @Data adds getters, setters, equals, hashCode and toString, and
 * @AllArgsConstructor takes all nine fields in declaration order.
 */
package com.raldefen.jira.plugins.admanager.function.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CopyPropertyDataDto {
    private String userFromId;
    private String userFrom;
    private int fieldId;
    private String fieldName;
    private String connectionName;
    private String copyToCfId;
    private String copyToCfName;
    private boolean overwriteExistingValue;
    private boolean multiUserPickerCf;
}
