/*
 * Picks the updater for a custom field from the list of PropertyUpdater beans injected by Spring,
 * by asking each one whether it handles the field's type.
 */
package com.raldefen.jira.plugins.admanager.function.updaters;

import com.atlassian.jira.issue.fields.CustomField;

import jakarta.inject.Inject;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class PropertyUpdaterFactory {
    private final List<PropertyUpdater> propertyUpdaters;

    public PropertyUpdater getPropertyUpdater(CustomField customField) throws NotSupportedPropertyUpdater {
        return propertyUpdaters.stream()
                .filter(propertyUpdater -> propertyUpdater.isForType(customField))
                .findAny()
                .orElseThrow(() -> new NotSupportedPropertyUpdater(customField.getCustomFieldType()));
    }
}
