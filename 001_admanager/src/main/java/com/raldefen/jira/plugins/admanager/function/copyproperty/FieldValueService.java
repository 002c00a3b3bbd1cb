/*
 * Writes a list of string values into an issue field, picking the writer by field kind. The
 * literal id "assignee" goes to the dedicated assignee setter. Any other id must resolve to an
 * existing custom field, and the first injected FieldValueSetter whose isForCustomField accepts
 * that field performs the write. An unknown custom field id or a field that no setter accepts
 * raises an exception.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.function.copyproperty.exception.CustomFieldNotFoundException;
import com.raldefen.jira.plugins.admanager.function.copyproperty.exception.FieldValueSetterNotFoundException;
import com.raldefen.jira.plugins.admanager.function.copyproperty.setter.AssigneeFieldValueSetter;
import com.raldefen.jira.plugins.admanager.function.copyproperty.setter.FieldValueSetter;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(
        onConstructor = @__(@Inject))
public class FieldValueService {
    
    private final static AdLogger log = AdLoggerFactory.getLogger(FieldValueService.class);

    private final CustomFieldManager customFieldManager;
    private final AssigneeFieldValueSetter assigneeFieldValueSetter;
    /**
     * List order matters: when several setters accept the same custom field, the earliest one in
     * this list is used.
     */
    private final List<FieldValueSetter> setters;

    public void setValue(String fieldId, MutableIssue issue, List<String> values, boolean override) {
        if ("assignee".equals(fieldId)) {
            setAssigneeValue(issue, values, override);
        } else {
            setCustomFieldValue(fieldId, issue, values, override);
        }
    }

    private void setAssigneeValue(MutableIssue issue, List<String> values, boolean override) {
        // The assignee is a system field, so no CustomField object exists and null is passed in
        // its place.
        assigneeFieldValueSetter.setValue(issue, null, values, override);
    }

    private void setCustomFieldValue(String fieldId, MutableIssue issue, List<String> values, boolean override) {
        CustomField customField = getCustomFieldOrThrowException(fieldId);
        log.debug("[Post Function] Copy Property: Preparing to set value in customfield: {}.", customField);
        // Setters are tried in list order and the first match wins. If none matches,
        // FieldValueSetterNotFoundException carries the offending field id.
        FieldValueSetter valueSetter = setters.stream()
                .filter(setter -> setter.isForCustomField(customField))
                .findFirst()
                .orElseThrow(() -> new FieldValueSetterNotFoundException(fieldId));
        valueSetter.setValue(issue, customField, values, override);
    }

    private CustomField getCustomFieldOrThrowException(String fieldId) {
        // A null lookup result is turned into CustomFieldNotFoundException, so callers never
        // receive a null field.
        CustomField customField = customFieldManager.getCustomFieldObject(fieldId);
        return Optional.ofNullable(customField)
                .orElseThrow(() -> new CustomFieldNotFoundException(fieldId));
    }
}
