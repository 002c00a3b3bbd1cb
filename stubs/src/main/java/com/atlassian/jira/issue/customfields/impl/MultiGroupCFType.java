// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.MultiGroupCFType: a group picker custom field
// (value: a list of Group); like in Jira it is a UserField. The plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.UserField;

import java.util.Collection;

public class MultiGroupCFType extends AbstractCustomFieldType<Collection<Group>, Group> implements UserField {
}
