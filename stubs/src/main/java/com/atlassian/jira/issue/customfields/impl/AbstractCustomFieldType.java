// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType: the common base of the
// custom field types; the host sets the key and name from the <customfield-type> module (Jira does it from the descriptor).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {

    private String key;
    private String name;

    /** Called by the host once the type is created: the complete module key and the module name. */
    public void init(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The parameters for the field's view template; a new map that subclasses add to. */
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }
}
