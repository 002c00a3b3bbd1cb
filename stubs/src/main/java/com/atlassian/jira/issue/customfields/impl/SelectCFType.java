// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.SelectCFType: a single select custom field (value: Option); the plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

public class SelectCFType extends AbstractCustomFieldType<Option, Option> {
}
