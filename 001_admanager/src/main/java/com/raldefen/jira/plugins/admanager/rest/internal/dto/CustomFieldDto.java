/*
 * Mutable id and name pair with getters, setters and JSON auto-detection.
 */
package com.raldefen.jira.plugins.admanager.rest.internal.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonAutoDetect
public class CustomFieldDto {
    private String id;
    private String name;
}
