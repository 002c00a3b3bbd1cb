/*
 * Mutable pair of a field name and its error text for JSON.
 */
package com.raldefen.jira.plugins.admanager.rest.validation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonAutoDetect
public class ValidationError {
    private String field;
    private String error;
}
