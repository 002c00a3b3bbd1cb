/*
 * Finds and classifies Jira custom fields through the CustomFieldManager. The is... predicates
 * test a field's type by its Java class, except the organizations and request participants checks,
 * which compare the type key string. These predicates then act as filters for the list builders,
 * which either sort by lower-cased name or keep only fields whose type is UserAdAttributesCF. The
 * id-or-name lookup tries the id first and falls back to the first user-type field that carries
 * the given name.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.UserField;
import com.raldefen.jira.plugins.admanager.customfield.UserAdAttributesCF;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class CustomFieldUtils {
    /**
     * Compared with CustomFieldType.getKey() by isOrganizationsType; the next constant plays the
     * same role for isRequestParticipantsType.
     */
    public static final String ORGANIZATIONS_CUSTOMFIELD_TYPE_KEY = "com.atlassian.servicedesk:sd-customer-organizations";
    public static final String REQUEST_PARTICIPANTS_CF_KEY = "com.atlassian.servicedesk:sd-request-participants";
    public static final String MULTI_USER_PICKER_CF_KEY = "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker";

    /**
     * Empty when nothing matches by id or name, or when the field found by id is not a user type;
     * a match by name has already been limited to user types.
     */
    public static Optional<CustomField> getUserTypeCustomFieldByIdOrName(String idOrName) {
        Optional<CustomField> customField = getCustomFieldByIdOrName(idOrName);
        return customField.filter(CustomFieldUtils::isUserFieldType);
    }

    /**
     * Ordering uses the lower-cased name, so "alpha" and "Beta" sort as alpha, Beta whatever their
     * case; equal names keep the manager's order.
     */
    public static List<CustomField> getSortedCustomFields(Predicate<CustomField> predicate) {
        return getCustomFieldManager().getCustomFieldObjects().stream()
                .filter(predicate)
                .sorted(Comparator.comparing(CustomFieldUtils::byName))
                .collect(Collectors.toList());
    }

    public static List<CustomField> getAllUserCFTypeCustomFields() {
        // Only single user picker types qualify, so multi-user fields are left out, unlike the
        // broader isUserFieldType.
        return getSortedCustomFields(CustomFieldUtils::isSingleUserType);
    }

    private static String byName(CustomField cf) {
        return cf.getName().toLowerCase();
    }

    /**
     * First we try to get custom field object by id, if null then we try to find object by name;
     * among fields sharing the name the first user type field is taken
     *
     * @param idOrName id or name
     * @return custom field
     */
    private static Optional<CustomField> getCustomFieldByIdOrName(String idOrName) {
        // orElseGet runs the name search only when the id lookup finds nothing, so a field found
        // by id is returned even if it is not a user type; getUserTypeCustomFieldByIdOrName
        // filters that case out afterwards.
        CustomField customField = getCustomFieldObjectById(idOrName).orElseGet(() -> getFirstUserTypeCustomFieldByName(idOrName));
        return Optional.ofNullable(customField);
    }

    private static Optional<CustomField> getCustomFieldObjectById(String idOrName) {
        return Optional.ofNullable(getCustomFieldManager().getCustomFieldObject(idOrName));
    }

    @Nullable
    private static CustomField getFirstUserTypeCustomFieldByName(String name) {
        // Several fields may share one name; the order of the returned collection decides which
        // user-type field is picked.
        Collection<CustomField> customFields = getCustomFieldManager().getCustomFieldObjectsByName(name);
        return customFields.stream()
                .filter(CustomFieldUtils::isUserFieldType)
                .findFirst()
                .orElse(null);
    }

    private static CustomFieldManager getCustomFieldManager() {
        return ComponentAccessor.getCustomFieldManager();
    }

    /**
     * The multi-group type is excluded explicitly, so a multi-group field counts as not a user
     * type even if its type also implements UserField.
     */
    public static boolean isUserFieldType(CustomField customField) {
        return customField.getCustomFieldType() instanceof UserField
                && !(customField.getCustomFieldType() instanceof MultiGroupCFType);
    }

    public static boolean isOrganizationsType(CustomField cf) {
        String customFieldTypeKey = cf.getCustomFieldType().getKey();
        return ORGANIZATIONS_CUSTOMFIELD_TYPE_KEY.equals(customFieldTypeKey);
    }

    public static boolean isRequestParticipantsType(CustomField cf) {
        String customFieldTypeKey = cf.getCustomFieldType().getKey();
        return REQUEST_PARTICIPANTS_CF_KEY.equals(customFieldTypeKey);
    }

    public static boolean isSingleUserType(CustomField cf) {
        return cf.getCustomFieldType() instanceof UserCFType;
    }

    public static boolean isMultiUserType(CustomField cf) {
        return cf.getCustomFieldType() instanceof MultiUserCFType;
    }

    public static boolean isSelectType(CustomField cf) {
        return cf.getCustomFieldType() instanceof SelectCFType;
    }

    public static boolean isGenericTextType(CustomField cf) {
        return cf.getCustomFieldType() instanceof GenericTextCFType;
    }

    public static boolean isTextAreaType(CustomField cf) {
        return cf.getCustomFieldType() instanceof TextAreaCFType;
    }

    public static boolean isMultiSelectType(CustomField cf) {
        return cf.getCustomFieldType() instanceof MultiSelectCFType;
    }

    public static boolean isMultiGroupType(CustomField cf) {
        return cf.getCustomFieldType() instanceof MultiGroupCFType;
    }

    /**
     * True for single select, cascading select and multi select types, while isSelectType covers
     * only SelectCFType and its subclasses.
     */
    public static boolean isSelectable(CustomField cf) {
        return cf.getCustomFieldType() instanceof SelectCFType
                || cf.getCustomFieldType() instanceof CascadingSelectCFType
                || cf.getCustomFieldType() instanceof MultiSelectCFType;
    }

    /**
     * Considers only the fields that the manager returns for this issue, while
     * getAllADCustomfields scans every custom field.
     */
    public static List<CustomField> getAdCustomFields(Issue issue) {

        return getCustomFieldManager().getCustomFieldObjects(issue).stream()
                .filter(CustomFieldUtils::isUserAdAttributesCf)
                .collect(Collectors.toList());
    }

    public static List<CustomField> getAllADCustomfields() {
        return getAllCustomFields().stream()
                .filter(CustomFieldUtils::isUserAdAttributesCf)
                .collect(Collectors.toList());
    }

    private static boolean isUserAdAttributesCf(CustomField cf) {
        return cf.getCustomFieldType() instanceof UserAdAttributesCF;
    }

    private static List<CustomField> getAllCustomFields() {
        return ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
    }


    /**
     * Request participants fields count as multi-user here, matched by type key instead of by
     * class.
     */
    public static boolean isMultiUser(CustomField cf) {
        return CustomFieldUtils.isMultiUserType(cf) || isRequestParticipantsType(cf);
    }
}
