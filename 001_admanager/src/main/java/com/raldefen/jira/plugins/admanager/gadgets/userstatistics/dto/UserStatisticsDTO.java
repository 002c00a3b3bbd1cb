/*
 * Serializable, JSON-detected holder of a presentation type, a filter name, attribute names,
 * attribute groups and a description, built through the Lombok builder or the all-args
 * constructor.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.PresentationType;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
@JsonAutoDetect
public class UserStatisticsDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    PresentationType type;
    String filterName;
    List<String> attributes;
    List<AttributesGroupDTO> groups;
    String description;
}
