/*
 * Optional new values for a connection's settings in a JSON request body. Fields left out stay
 * null, and hasValues tells whether any of the five was sent at all.
 */
package com.raldefen.jira.plugins.admanager.rest.open.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;
import java.util.stream.Stream;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@JsonAutoDetect
@NoArgsConstructor
public class ConnectionDataUpdateDto {
    private String name;
    private String url;
    private String userDn;
    @ToString.Exclude
    private String password;
    private String baseDn;

    @JsonIgnore
    public boolean hasValues() {
        // Empty strings count as sent; only fields that are absent or null in the JSON count as
        // not given.
        return Stream.of(name, url, userDn, password, baseDn).anyMatch(Objects::nonNull);
    }
}
