/*
 * Jackson-bound request body pairing a user key with a list of field maps.
 */
package com.raldefen.jira.plugins.admanager.rest.open.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonAutoDetect
@NoArgsConstructor
public class UserDataUpdateDto {
    /**
     * Validation rejects both null and the empty string.
     */
    @NotEmpty
    private String userKey;
    private List<Map<String, String>> fields;
}
