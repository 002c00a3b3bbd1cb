// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.MultiUserCFType: a multi user picker custom field
// (value: a list of ApplicationUser); the plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.fields.UserField;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public class MultiUserCFType extends AbstractCustomFieldType<Collection<ApplicationUser>, ApplicationUser> implements UserField {
}
