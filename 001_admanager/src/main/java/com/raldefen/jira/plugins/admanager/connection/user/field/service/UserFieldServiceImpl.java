/*
 * Wraps the repository's read methods and drops each field the current user cannot access, as
 * decided by VisibilityService for each field ID. List results keep the repository's order with
 * hidden fields removed, and single lookups become empty when the field is hidden. The check runs
 * once per field, so a list of n fields makes n visibility calls.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.service;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@FieldDefaults(level= AccessLevel.PRIVATE, makeFinal=true)
public class UserFieldServiceImpl implements UserFieldService {
    UserFieldRepository userFieldRepository;
    VisibilityService visibilityService;

    @Override
    public Optional<UserField> getField(int id) {
        // Access is checked before the lookup, so a hidden field is never loaded, and an absent
        // field and a hidden field both give an empty result.
        return hasCurrentUserAccessToField(id) ? userFieldRepository.getField(id) : Optional.empty();
    }

    @Override
    public Optional<UserField> getFieldByNameInAd(int configId, String nameInAd) {
        // The lookup runs first here, because the field ID is not known until the name is
        // resolved.
        Optional<UserField> fieldOptional = userFieldRepository.getFieldByNameInAd(configId, nameInAd);
        return filterFieldByGroupVisibility(fieldOptional);
    }

    @Override
    public List<UserField> getAllSorted(int configurationId, String fieldsOrderString) {
        List<UserField> fields = userFieldRepository.getAllSorted(configurationId, fieldsOrderString);
        return filterFieldsByGroupVisibility(fields);
    }

    @Override
    public List<UserField> getVisibleOnPanel(int configurationId, String fieldOrder) {
        List<UserField> fields = userFieldRepository.getVisibleOnPanel(configurationId, fieldOrder);
        return filterFieldsByGroupVisibility(fields);
    }

    @Override
    public List<UserField> getVisibleOnHover(int configurationId, String fieldOrder) {
        List<UserField> fields = userFieldRepository.getVisibleOnHover(configurationId, fieldOrder);
        return filterFieldsByGroupVisibility(fields);
    }

    @Override
    public List<UserField> getFieldsWithSelectedCfIds(int configurationId, List<Integer> selectedFieldsIds, String fieldsOrder) {
        List<UserField> fields = userFieldRepository.getFieldsWithSelectedCfIds(configurationId, selectedFieldsIds, fieldsOrder);
        return filterFieldsByGroupVisibility(fields);
    }

    /**
     * If the repository returns fields 3, 5 and 9 and only 5 is hidden, the result is 3, 9 in that
     * order.
     */
    private List<UserField> filterFieldsByGroupVisibility(List<UserField> userFields) {
        return userFields.stream()
                .filter(field -> hasCurrentUserAccessToField(field.getId()))
                .collect(Collectors.toList());
    }

    private Optional<UserField> filterFieldByGroupVisibility(Optional<UserField> optionalUserField) {
        return optionalUserField.filter(field -> hasCurrentUserAccessToField(field.getId()));
    }

    /**
     * getField and both filters go through this one method to check visibility.
     */
    private boolean hasCurrentUserAccessToField(int id) {
        return visibilityService.hasCurrentUserAccessToField(id);
    }
}
