/*
 * Carries one attribute value, how many times it occurs, and a JQL query string for Jackson
 * serialization.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonAutoDetect
public class AttributeStatisticsDTO {
    String attribute;
    int count;
    String jql;
}
