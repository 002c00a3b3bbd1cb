// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.manager.OptionsManager: only the members the plug-in calls.
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.Collection;

public interface OptionsManager {

    Options getOptions(FieldConfig fieldConfig);

    Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value);

    /** Stores the changed options (e.g. their sequence). */
    void updateOptions(Collection<Option> options);

    void enableOption(Option option);

    void disableOption(Option option);
}
