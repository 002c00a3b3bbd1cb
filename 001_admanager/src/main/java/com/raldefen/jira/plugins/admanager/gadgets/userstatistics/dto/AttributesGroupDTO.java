/*
 * Groups attribute statistics under one group label, with a Lombok builder and an all-field
 * constructor.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
@JsonAutoDetect
public class AttributesGroupDTO {
    String group;
    /**
     * Each map value is a list of attribute counts.
     */
    Map<String, List<AttributeStatisticsDTO>> attributeStatistics;
}
