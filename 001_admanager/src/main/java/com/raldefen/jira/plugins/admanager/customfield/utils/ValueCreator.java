/*
 * Builds named values for a custom field, either from a config id and user name or from a field
 * and an issue.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Map;

public interface ValueCreator {

    Map<String, Object> create(String cfConfigId, String userName);

    Map<String, Object> create(CustomField customField, Issue issue);

}
