// Stand-in for Jira's API type com.atlassian.jira.issue.CustomFieldManager: only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

public interface CustomFieldManager {

    /** The field with the id "customfield_10000" (or "10000"), or null. */
    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObject(Long id);

    List<CustomField> getCustomFieldObjects();

    /** The fields that apply to the issue's project and issue type. */
    List<CustomField> getCustomFieldObjects(Issue issue);

    Collection<CustomField> getCustomFieldObjectsByName(String name);
}
