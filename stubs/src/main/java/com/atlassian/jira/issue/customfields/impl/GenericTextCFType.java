// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.GenericTextCFType: a single-line text custom field; the plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

public class GenericTextCFType extends AbstractCustomFieldType<String, String> {
}
