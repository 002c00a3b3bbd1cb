/*
 * Jackson-detectable holder of one attribute's name, description, user flag and values, buildable
 * or created empty.
 */
package com.raldefen.jira.plugins.admanager.customfield.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonAutoDetect
public class CustomFieldAttributeDTO {
    private String name;
    private String description;
    private boolean isUser;
    private List<String> values;
}
