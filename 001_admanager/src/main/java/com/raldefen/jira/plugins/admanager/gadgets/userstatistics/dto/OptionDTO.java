/*
 * Plain label/value pair for JSON; null fields are omitted from the output, so the two-argument
 * constructor produces an option without a group key.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OptionDTO {
    String label;
    String value;
    String group;

    public OptionDTO(String label, String value) {
        this(label, value, null);
    }
}
