/*
 * JSON body holding general error messages and per-field validation errors; both lists start
 * empty, so a fresh instance serializes empty arrays rather than nulls.
 */
package com.raldefen.jira.plugins.admanager.rest.validation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonAutoDetect
public class ErrorCollection {
    private Collection<String> errorMessages = new ArrayList<>();
    private List<ValidationError> errors = new ArrayList<>();
}
