/*
 * JSON-detected holder of a numeric id, a name and a default flag, built via builder or
 * constructor.
 */
package com.raldefen.jira.plugins.admanager.rest.internal.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
@JsonAutoDetect
public class FieldContextDto {
    private Long id;
    private String name;
    private boolean isDefault;
}
