/*
 * Finds options of a choice-type custom field by their text value, using the field configuration
 * that applies to a given issue. Disabled options never match. The single-name lookup returns the
 * first match, and the list lookup returns every match in the field's option order. When the
 * configuration has no options, both lookups return empty results.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.apache.commons.collections.CollectionUtils;

@UtilityClass
public class OptionsUtils {

    private Optional<Option> getOption(List<Option> options, Predicate<Option> optionPredicate) {
        return getOptionStream(options, optionPredicate)
                .findFirst();
    }

    private List<Option> getOptions(List<Option> options, Predicate<Option> optionPredicate) {
        return getOptionStream(options, optionPredicate)
                .collect(Collectors.toList());
    }

    private Stream<Option> getOptionStream(List<Option> options, Predicate<Option> optionPredicate) {
        return options.stream()
                .filter(optionPredicate);
    }

    public Optional<Option> getOptionForIssue(CustomField cf, Issue issue, String optionName) {
        List<Option> options = getOptions(cf, issue);
        // The match is an exact, case-sensitive equals on the option value.
        Predicate<Option> optionPredicate = option -> option.getValue().equals(optionName) && !option.getDisabled();
        return CollectionUtils.isNotEmpty(options) ? getOption(options, optionPredicate) : Optional.empty();
    }


    public List<Option> getOptionsForIssue(CustomField cf, Issue issue, List<String> optionsNames) {
        List<Option> options = getOptions(cf, issue);
        // Results follow the field's option order, not the order of the names. For example, names
        // ["B","A"] with options A, B, C give [A, B]. A repeated name does not repeat the option.
        Predicate<Option> optionPredicate = option -> optionsNames.contains(option.getValue()) && !option.getDisabled();
        return CollectionUtils.isNotEmpty(options) ? getOptions(options, optionPredicate) : Collections.emptyList();
    }

    /**
     * getRelevantConfig selects the field configuration context that applies to this issue, so the
     * same custom field can offer different options in different issues.
     */
    private List<Option> getOptions(CustomField cf, Issue issue) {
        FieldConfig fieldConfig = cf.getRelevantConfig(issue);
        return getOptions(fieldConfig);
    }

    /**
     * OptionsManager is fetched through the static ComponentAccessor on each call, because this
     * utility class has no injected dependencies.
     */
    private Options getOptions(FieldConfig fieldConfig) {
        return ComponentAccessor.getOptionsManager()
                .getOptions(fieldConfig);
    }
}
