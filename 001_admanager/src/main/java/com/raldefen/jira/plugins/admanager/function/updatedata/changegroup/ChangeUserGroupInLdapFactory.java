/*
 * Supplies the custom fields offered in the group-membership forms: one list for the field that
 * holds the users and one for the field that holds the group. Each list comes from
 * CustomFieldUtils.getSortedCustomFields filtered by a type predicate. Generic text fields pass
 * both predicates, so they appear in both lists.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup;

import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import java.util.List;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class ChangeUserGroupInLdapFactory {

    public List<CustomField> getUsersForGroup() {
        return CustomFieldUtils.getSortedCustomFields(isSupportedUserType());
    }

    public List<CustomField> getListForGroups() {
        return CustomFieldUtils.getSortedCustomFields(isSupportedGroupType());
    }

    private Predicate<CustomField> isSupportedGroupType() {
        // Group fields are limited to multi-group and generic text types.
        return cf -> CustomFieldUtils.isMultiGroupType(cf) || CustomFieldUtils.isGenericTextType(cf);
    }

    private Predicate<CustomField> isSupportedUserType() {
        // User fields may be single-user, multi-user or generic text types.
        return cf -> CustomFieldUtils.isSingleUserType(cf) || CustomFieldUtils.isMultiUserType(cf)
                || CustomFieldUtils.isGenericTextType(cf);
    }
}
