// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.MultiSelectCFType: a multi select custom field (value: a collection of Option); the plug-in tests for it with instanceof.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Collection;

public class MultiSelectCFType extends AbstractCustomFieldType<Collection<Option>, Option> {
}
