// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.option.Options: the options of a field configuration.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options extends List<Option> {
}
