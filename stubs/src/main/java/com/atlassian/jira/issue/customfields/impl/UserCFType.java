// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.UserCFType: a single user picker custom field
// (value: ApplicationUser); the plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.fields.UserField;
import com.atlassian.jira.user.ApplicationUser;

public class UserCFType extends AbstractCustomFieldType<ApplicationUser, ApplicationUser> implements UserField {
}
