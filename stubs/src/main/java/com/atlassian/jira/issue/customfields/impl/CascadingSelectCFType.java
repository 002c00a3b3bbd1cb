// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType: a cascading select custom field (value: parent and child Option by level key); the plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Map;

public class CascadingSelectCFType extends AbstractCustomFieldType<Map<String, Option>, Option> {
}
