/*
 * Decides whether the current user may see a field and passes group reads and writes on to the
 * repository. Access checks read group names from VisibilityGroupsCache, while getVisibilityGroups
 * reads directly from the repository, so the two paths use different sources. A field with no
 * groups counts as visible to everyone.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.cache.VisibilityGroupsCache;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.Mapper;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.VisibilityGroupRepository;
import com.raldefen.jira.plugins.admanager.rest.auth.UserAuthorisationService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class VisibilityServiceImpl implements VisibilityService {

    private final VisibilityGroupsCache visibilityGroupsCache;
    private final VisibilityGroupRepository visibilityGroupRepository;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final GroupManager groupManager;
    private final UserAuthorisationService userAuthorisationService;


    @Override
    public boolean hasCurrentUserAccessToField(int fieldId) {
        // The checks short-circuit from left to right: a global admin skips every cache lookup,
        // and membership is checked only when the field has at least one group. For example, with
        // groups {dev} and a user who is neither an admin nor in dev, the result is false.
        return isCurrentUserGlobalAdmin() || isFieldGloballyVisible(fieldId) || isCurrentUserMemberOfAnyVisibilityGroup(fieldId);
    }

    @Override
    public boolean isFieldGloballyVisible(int fieldId) {
        // An empty group set means there is no restriction, so removing every group opens the
        // field to all users.
        return getCachedVisibilityGroups(fieldId).isEmpty();
    }


    @Override
    public Set<String> getVisibilityGroups(int fieldId) {
        List<VisibilityGroup> visibilityGroups = visibilityGroupRepository.getVisibilityGroups(fieldId);
        return Mapper.toStringSet(visibilityGroups);
    }

    @Override
    public void saveVisibilityGroups(int fieldId, Set<String> pendingGroups) {
        visibilityGroupRepository.saveVisibilityGroups(fieldId, pendingGroups);
    }

    private boolean isCurrentUserGlobalAdmin() {
        return userAuthorisationService.isCurrentUserGlobalAdmin();
    }

    private boolean isCurrentUserMemberOfAnyVisibilityGroup(int fieldId) {
        ApplicationUser user = getLoggedInUser();
        // Asks GroupManager about each cached group name and stops at the first match. This is
        // only reached when the set is non-empty.
        return getCachedVisibilityGroups(fieldId)
                .stream()
                .anyMatch(group -> isUserInGroup(user, group));
    }

    private ApplicationUser getLoggedInUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    private Set<String> getCachedVisibilityGroups(int fieldId) {
        return visibilityGroupsCache.getVisibilityGroups(fieldId);
    }

    private boolean isUserInGroup(ApplicationUser user, String group) {
        return groupManager.isUserInGroup(user, group);
    }
}
