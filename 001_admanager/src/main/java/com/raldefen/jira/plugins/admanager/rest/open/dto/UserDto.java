/*
 * Jackson-serializable view of one user, with username, configuration name and a map of field
 * values; Lombok supplies its builder and constructors.
 */
package com.raldefen.jira.plugins.admanager.rest.open.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@JsonAutoDetect
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {
    private String username;
    private String configurationName;
    private Map<String, String> fields;
}
