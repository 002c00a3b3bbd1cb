/*
 * Serves stored user attribute values from the repository and applies the current user's field
 * visibility to the per-user lookups. A single-field request returns nothing when that field is
 * hidden, and a per-connection request drops hidden fields one by one. The two name-based searches
 * pass straight through with no visibility check.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserAttributeServiceImpl implements UserAttributeService {
    private final UserAttributeRepository userAttributeRepository;
    private final VisibilityService visibilityService;

    @Override
    public List<UserAttribute> getAttributesForUser(int fieldId, String userKey) {
        // Visibility is checked before querying, so a hidden field never reaches the repository
        // and the caller gets an empty list.
        return hasCurrentUserAccessToField(fieldId) ?
                userAttributeRepository.getAttributes(fieldId, userKey):
                Collections.emptyList() ;

    }

    @Override
    public List<UserAttribute> getAttributesForConnectionForUser(int connectionId, String userKey) {
        List<UserAttribute> attributes = userAttributeRepository.getAttributesForConnection(connectionId, userKey);

        return filterAttributesByGroupVisibility(attributes);
    }

    @Override
    public List<UserAttribute> findAllByNameInJiraIgnoreCase(String nameInJira) {
        // Unlike the per-user lookups, no visibility filter is applied here or in the value search
        // below.
        return userAttributeRepository.findAllByNameInJiraIgnoreCase(nameInJira);
    }

    @Override
    public List<UserAttribute> findAllByValueLikeAndNameInJiraIgnoreCase(String value, String nameInJira) {
        return userAttributeRepository.findAllByValueLikeAndNameInJiraIgnoreCase(value, nameInJira);
    }

    /**
     * Keeps the repository's order and checks visibility once per attribute, so an attribute list
     * with repeated field ids triggers repeated checks.
     */
    private List<UserAttribute> filterAttributesByGroupVisibility(final List<UserAttribute> attributes) {
        return attributes.stream()
                .filter(attribute -> hasCurrentUserAccessToField(attribute.getFieldId()))
                .collect(Collectors.toList());
    }

    private boolean hasCurrentUserAccessToField(int id) {
        return visibilityService.hasCurrentUserAccessToField(id);
    }

}
