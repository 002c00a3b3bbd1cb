/*
 * Resolves Jira application users from free-form identities and from issue fields, and can
 * temporarily run code as an administrator. Identity lookups try the user name and then the user
 * key, each exactly and then lower-cased, with a full-name search as the last resort. Field
 * lookups first ask UserSource whether the field name stands for a built-in source. Otherwise the
 * name is treated as a custom field id, whose value is read as a user, a crowd user, a list of
 * users or a text user name. The admin helpers swap the user held in the shared
 * JiraAuthenticationContext, so execInAdminContext is the way to get the original user back
 * afterwards.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes the class final with a private constructor, so it is reached only through its
 * static methods.
 */
@UtilityClass
public class UserUtils {

    /**
     * Combines the name-or-key lookup with a supplier that searches by full name, so the search
     * service is reached only through OptionalConsumer.or; when several full-name matches exist,
     * the one the search yields first is used.
     */
    public static Optional<ApplicationUser> getUser(String userIdentity) {
        return OptionalConsumer.of(getUserByNameOrKey(userIdentity))
                .or(() -> getFirstFoundUserByFullName(userIdentity))
                .getOptional();
    }

    public static Optional<ApplicationUser> getUserByNameOrKey(String key) {
        Optional<ApplicationUser> au = getByUserName(key);
        // Name lookup wins over key lookup; for "Admin" the order tried is name "Admin", name
        // "admin", key "Admin", key "admin".
        return au.isPresent() ? au : getByUserKey(key);
    }

    public static ApplicationUser getUserByField(final Issue issue, final String field) {
        // If the field maps to a UserSource whose user is null, Optional.map gives an empty
        // result, so the same string is then tried as a custom field id; null comes back when
        // neither finds a user.
        return getUserFromSourceField(issue, field).orElseGet(() -> getUserFromCustomField(issue, field));
    }

    public static List<ApplicationUser> getUsersByField(final Issue issue, final String field) {
        // A user from a source becomes a one-element list; otherwise the custom field may yield
        // zero, one or many users.
        return getUserFromSourceField(issue, field).map(Collections::singletonList)
                .orElseGet(() -> getUsersFromCustomField(issue, field));
    }

    public static <T> T execInAdminContext(Supplier<T> block) {
        JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        ApplicationUser originalUser = authenticationContext.getLoggedInUser();
        // The admin is set before the try block, and the finally block puts the original user back
        // (null for an anonymous caller) even when the block throws.
        setAdminAsLoggedUser();
        try {
            return block.get();
        } finally {
            authenticationContext.setLoggedInUser(originalUser);
        }
    }

    public static void setAdminAsLoggedUser() {
        JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        GlobalPermissionManager permissionManager = ComponentAccessor.getGlobalPermissionManager();
        GroupManager groupManager = ComponentAccessor.getGroupManager();
        Collection<Group> adminsGroups = permissionManager.getGroupsWithPermission(GlobalPermissionKey.ADMINISTER);
        ApplicationUser admin = null;

        // Groups are visited in the order the permission manager returns them, and the first group
        // with an active member decides; findAny leaves unspecified which active member of that
        // group is chosen.
        for (Group group : adminsGroups) {
            Collection<ApplicationUser> users = groupManager.getUsersInGroup(group);
            Optional<ApplicationUser> userOptional = users.stream()
                    .filter(user -> user != null && user.isActive())
                    .findAny();
            if (userOptional.isPresent()) {
                admin = userOptional.get();
                break;
            }
        }
        // When no admin group has an active member, admin is still null here and the context is
        // left with no logged-in user.
        authenticationContext.setLoggedInUser(admin);
    }

    public static ApplicationUser getUserFromUserTypeField(Issue issue, CustomField userCf) {
        try {
            return (ApplicationUser) issue.getCustomFieldValue(userCf);
        } catch (ClassCastException ex) {
            // value is a crowd User, convert it
            return ApplicationUsers.from((User) issue.getCustomFieldValue(userCf));
        }
    }

    public static ApplicationUser getAssigneeOrReporter(final Issue issue) {
        ApplicationUser assigneeUser = getUserByField(issue, Utils.CONFNAME_ASSIGNEE);
        // The reporter is consulted only when the assignee lookup yields null, and the result can
        // still be null.
        if (assigneeUser == null) {
            assigneeUser = getUserByField(issue, Utils.CONFNAME_REPORTER);
        }
        return assigneeUser;
    }

    public static String getKeyOfFirstMatchingUser(final String nameOrDisplayName) {
        UserSearchParams searchParams = UserSearchParams.builder()
                .includeInactive(true)
                .includeActive(true)
                .build();

        // Search hits are kept only on exact, case-sensitive equality with the name or display
        // name; with no such hit the input itself is returned, so "Jane" comes back as "Jane"
        // rather than as a user key.
        return getUserSearchService().findUsers(nameOrDisplayName, searchParams).stream()
                .filter(user -> equalsNameOrDisplayName(nameOrDisplayName, user))
                .findFirst()
                .map(ApplicationUser::getKey)
                .orElse(nameOrDisplayName);
    }

    private static boolean equalsNameOrDisplayName(String name, ApplicationUser user) {
        return name.equals(user.getName()) || name.equals(user.getDisplayName());
    }

    private static Optional<ApplicationUser> getFirstFoundUserByFullName(String userIdentity) {
        Iterator<ApplicationUser> usersIterator = getUserSearchService().findUsersByFullName(userIdentity).iterator();

        // Only the first hit from the iterator is used; an empty search result gives an empty
        // Optional.
        return usersIterator.hasNext() ? Optional.of(usersIterator.next()) : Optional.empty();
    }

    private static Optional<ApplicationUser> getByUserName(final String key) {
        Optional<ApplicationUser> au = Optional.ofNullable(getUserManager().getUserByName(key));
        // The lower-cased retry lets mixed-case input such as "JDoe" match a stored name "jdoe".
        return au.isPresent() ? au : Optional.ofNullable(getUserManager().getUserByName(key.toLowerCase()));
    }

    private static Optional<ApplicationUser> getByUserKey(final String key) {
        Optional<ApplicationUser> au = Optional.ofNullable(getUserManager().getUserByKey(key));
        return au.isPresent() ? au : Optional.ofNullable(getUserManager().getUserByKey(key.toLowerCase()));
    }

    private static Optional<ApplicationUser> getUserFromSourceField(Issue issue, String field) {
        return UserSource.findSource(field).map(source -> source.getUser(issue));
    }

    private static List<ApplicationUser> getUsersFromCustomField(Issue issue, String customFieldId) {
        CustomField customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(customFieldId);
        return getUsersFromCustomField(issue, customField);
    }

    public static List<ApplicationUser> getUsersFromCustomField(Issue issue, CustomField customField) {
        // A missing field or a null value gives an empty list, never null.
        if (customField != null && issue.getCustomFieldValue(customField) != null) {
            if (CustomFieldUtils.isMultiUserType(customField)) {
                // A multi-user field's value is cast to a list of ApplicationUser and returned as
                // that same list object.
                return (List<ApplicationUser>) issue.getCustomFieldValue(customField);
            } else {
                ApplicationUser user = getUserFromCustomField(issue, customField);
                return user != null ? Collections.singletonList(user) : Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    private static ApplicationUser getUserFromCustomField(Issue issue, String customFieldId) {
        CustomField customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(customFieldId);
        // Returns null when the id names no custom field or the issue holds no value for it.
        if (customField != null && issue.getCustomFieldValue(customField) != null) {
            return getUserFromCustomField(issue, customField);
        }
        return null;
    }

    private static ApplicationUser getUserFromCustomField(Issue issue, CustomField customField) {
        return isTextField(customField) ? getUserFromTextField(issue, customField) : getUserFromUserTypeField(issue, customField);
    }

    private static boolean isTextField(CustomField userCf) {
        return userCf.getCustomFieldType() instanceof GenericTextCFType;
    }

    private static ApplicationUser getUserFromTextField(Issue issue, CustomField userCF) {
        Object value = issue.getCustomFieldValue(userCF);
        // The value's string form is used as a user name with no lower-case retry, so a
        // differently cased name gives null.
        return getUserManager().getUserByName(value.toString());
    }

    private static UserManager getUserManager() {
        return ComponentAccessor.getUserManager();
    }

    private static UserSearchService getUserSearchService() {
        return ComponentAccessor.getComponent(UserSearchService.class);
    }
}
