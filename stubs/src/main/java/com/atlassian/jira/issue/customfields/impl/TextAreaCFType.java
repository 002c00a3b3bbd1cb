// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.TextAreaCFType: a multi-line text custom field;
// like in Jira it is a kind of GenericTextCFType. The plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

public class TextAreaCFType extends GenericTextCFType {
}
