/*
 * Holds the result of a test search (attribute and user-name counts, the built query, the issue
 * count and any error text), with Lombok-generated accessors, builder and constructors.
 */
package com.raldefen.jira.plugins.admanager.function.jql.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
public class JqlTestSearchResultDto {

    private int userAttrsCount;
    private int userNamesCount;
    private String queryString;
    private long issuesCount;
    private String error;

}
