/*
 * Holder pairing a project or filter display name with the JQL clause builder that restricts
 * issues to it.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.service;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class BaseFilterWrapper {
    private final String projectOrFilterName;
    private final JqlClauseBuilder clauseBuilder;
}
