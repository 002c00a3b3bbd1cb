/*
 * Holds the settings of a workflow step that creates a directory user. They say which custom
 * fields give the username and password, the directory attribute each one maps to, and any extra
 * attribute mappings. They also hold the object classes, base DN, DN attribute, whether to
 * activate the account, and optional group membership. A saved workflow function's string args are
 * read through from(FunctionDescriptor) or fromArgs. A submitted form's params are read through
 * from(Map<String,Object>). toMap writes the settings back under the same keys, so fromArgs can
 * read them again. Group data is read only when addToGroup is true, and is parsed and written by
 * ChangeGroupEntity.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity;

import static lombok.AccessLevel.PRIVATE;

import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity.ChangeGroupEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.utils.FormParamsUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Data
@Builder
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
public class CreateUserEntity {

    /**
     * Form keys for extra attributes come in pairs that share a suffix, such as attributeCfId-2
     * and attributeField-2; getLdapField matches the two by that suffix.
     */
    private static final String VELOCITY_ATTRIBUTE_CF_PREFIX = "attributeCfId-";
    private static final String VELOCITY_ATTRIBUTE_FIELD_PREFIX = "attributeField-";

    /**
     * These keys name both the saved args and the form params, and toMap writes under them, so the
     * keys fromArgs reads match the keys toMap writes.
     */
    private static final String CREATE_NEW_USER_USERNAME_CF_ID = "userNameCfId";
    private static final String CREATE_NEW_USER_USERNAME_FIELD = "userNameField";
    private static final String CREATE_NEW_USER_PASSWORD_CF_ID = "passwordCfId";
    private static final String CREATE_NEW_USER_PASSWORD_FIELD = "passwordField";
    private static final String CREATE_NEW_USER_ATTRIBUTES = "additionalAttributes";
    private static final String CREATE_NEW_USER_OBJ_CLASSES = "objClasses";
    private static final String CREATE_NEW_USER_USER_BASE_DN = "userDNbaseUrl";
    private static final String CREATE_NEW_USER_USER_DN_ATTR = "userDnAttr";
    private static final String CREATE_NEW_USER_ACTIVATE_ACCOUNT = "activateAccount";
    private static final String CREATE_NEW_USER_ADD_TO_GROUP = "addNewUserToGroup";

    AttributeEntity userNameAttribute;

    AttributeEntity passwordAttribute;

    AttributesEntities attributes;

    String objectClasses;

    String userBaseDn;

    String userDnAttr;

    boolean accountActivation;

    boolean addToGroup;

    ChangeGroupEntity addToGroupData;

    public static CreateUserEntity from(FunctionDescriptor functionDescriptor) {
        Map<String, String> args = functionDescriptor.getArgs();
        return fromArgs(args);
    }

    public static CreateUserEntity fromArgs(Map<String, String> args) {
        // BooleanUtils.toBoolean gives false for a missing key or for text it does not know, such
        // as "1", so group data is parsed only when the flag is set.
        boolean addToGroup = BooleanUtils.toBoolean(args.get(CREATE_NEW_USER_ADD_TO_GROUP));
        return CreateUserEntity.builder()
                .userNameAttribute(getUsernameAttributeFromArgs(args))
                .passwordAttribute(getPasswordAttributeFromArgs(args))
                .attributes(getAttributesFromArgs(args))
                .objectClasses(args.get(CREATE_NEW_USER_OBJ_CLASSES))
                .userBaseDn(args.get(CREATE_NEW_USER_USER_BASE_DN))
                .userDnAttr(args.get(CREATE_NEW_USER_USER_DN_ATTR))
                .accountActivation(BooleanUtils.toBoolean(args.get(CREATE_NEW_USER_ACTIVATE_ACCOUNT)))
                .addToGroup(addToGroup)
                .addToGroupData(addToGroup ? ChangeGroupEntity.fromArgs(args) : null)
                .build();
    }

    /**
     * Unlike fromArgs, this path gives no default field for the username or password, so an absent
     * form value stays whatever FormParamsUtils returns for it.
     */
    public static CreateUserEntity from(Map<String, Object> formParams) {
        boolean addToGroup = FormParamsUtils.getBoolean(formParams, CREATE_NEW_USER_ADD_TO_GROUP);
        return CreateUserEntity.builder()
                .userNameAttribute(
                        new AttributeEntity(
                                FormParamsUtils.getString(formParams, CREATE_NEW_USER_USERNAME_CF_ID),
                                FormParamsUtils.getString(formParams, CREATE_NEW_USER_USERNAME_FIELD)))
                .passwordAttribute(
                        new AttributeEntity(
                                FormParamsUtils.getString(formParams, CREATE_NEW_USER_PASSWORD_CF_ID),
                                FormParamsUtils.getString(formParams, CREATE_NEW_USER_PASSWORD_FIELD)))
                .attributes(getAttributesFromForm(formParams))
                .objectClasses(FormParamsUtils.getString(formParams, CREATE_NEW_USER_OBJ_CLASSES))
                .userBaseDn(FormParamsUtils.getString(formParams, CREATE_NEW_USER_USER_BASE_DN))
                .userDnAttr(FormParamsUtils.getString(formParams, CREATE_NEW_USER_USER_DN_ATTR))
                .accountActivation(FormParamsUtils.getBoolean(formParams, CREATE_NEW_USER_ACTIVATE_ACCOUNT))
                .addToGroup(addToGroup)
                .addToGroupData(addToGroup ? ChangeGroupEntity.from(formParams, ChangeGroupEntity.Type.NEW_USER_ADD_TO_GROUP) : null)
                .build();
    }

    /**
     * userNameAttribute, passwordAttribute and attributes must be non-null here, or the calls on
     * them throw. Null strings are stored as null values, which HashMap accepts.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put(CREATE_NEW_USER_USERNAME_CF_ID, userNameAttribute.getCustomFieldId());
        map.put(CREATE_NEW_USER_USERNAME_FIELD, userNameAttribute.getLdapField());
        map.put(CREATE_NEW_USER_PASSWORD_CF_ID, passwordAttribute.getCustomFieldId());
        map.put(CREATE_NEW_USER_PASSWORD_FIELD, passwordAttribute.getLdapField());
        // The attributes are saved as the text from AttributesEntities.toString, and
        // getAttributesFromArgs later passes that text to AttributesEntities.fromString.
        map.put(CREATE_NEW_USER_ATTRIBUTES, attributes.toString());
        map.put(CREATE_NEW_USER_USER_BASE_DN, userBaseDn);
        map.put(CREATE_NEW_USER_USER_DN_ATTR, userDnAttr);
        map.put(CREATE_NEW_USER_OBJ_CLASSES, objectClasses);
        map.put(CREATE_NEW_USER_ACTIVATE_ACCOUNT, String.valueOf(accountActivation));
        map.put(CREATE_NEW_USER_ADD_TO_GROUP, String.valueOf(addToGroup));
        if (addToGroupData != null) {
            // The group keys go into the same flat map, so fromArgs can hand the whole map to
            // ChangeGroupEntity.fromArgs.
            map.putAll(addToGroupData.toMap());
        }
        return map;
    }

    private static AttributesEntities getAttributesFromArgs(Map<String, String> args) {
        // A present additionalAttributes key selects the list format; args without it fall back to
        // the fixed full-name and mail mappings.
        return args.containsKey(CREATE_NEW_USER_ATTRIBUTES)
                ? AttributesEntities.fromString(args.get(CREATE_NEW_USER_ATTRIBUTES))
                : getLegacyAttributesFromArgs(args);
    }

    private static AttributesEntities getAttributesFromForm(Map<String, Object> formParams) {
        // Entries are sorted by key as plain strings, so attributeCfId-10 comes before
        // attributeCfId-2. Each key becomes one AttributeEntity: its own value is the custom
        // field, and the paired attributeField value is the directory field.
        return formParams.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(VELOCITY_ATTRIBUTE_CF_PREFIX))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> new AttributeEntity(
                        FormParamsUtils.getValue(entry.getKey(), entry.getValue()),
                        getLdapField(formParams, entry.getKey())))
                .collect(Collectors.toCollection(AttributesEntities::new));
    }

    private static AttributesEntities getLegacyAttributesFromArgs(Map<String, String> args) {
        AttributesEntities list = new AttributesEntities();
        // Missing fullNameCfId or mailCfId keys still add an entry, with a null custom field id.
        list.add(new AttributeEntity(args.get("fullNameCfId"), "displayName"));
        list.add(new AttributeEntity(args.get("mailCfId"), "mail"));
        return list;
    }

    private static AttributeEntity getUsernameAttributeFromArgs(Map<String, String> args) {
        String customField = args.get(CREATE_NEW_USER_USERNAME_CF_ID);
        // getOrDefault uses "cn" only when the key is absent; a key that is present with a null
        // value yields null.
        String field = args.getOrDefault(CREATE_NEW_USER_USERNAME_FIELD, "cn");
        return new AttributeEntity(customField, field);
    }

    private static AttributeEntity getPasswordAttributeFromArgs(Map<String, String> args) {
        String customField = args.get(CREATE_NEW_USER_PASSWORD_CF_ID);
        // The same rule as for the username applies here, with "userpassword" used when the
        // password field key is absent.
        String field = args.getOrDefault(CREATE_NEW_USER_PASSWORD_FIELD, "userpassword");
        return new AttributeEntity(customField, field);
    }

    private static String getLdapField(Map<String, Object> formParams, String cfId) {
        // For example, "attributeCfId-3" yields "3", and the lookup then looks for
        // "attributeField-3". Each call scans all params, and an unmatched suffix gives the empty
        // string.
        String number = StringUtils.substringAfter(cfId, VELOCITY_ATTRIBUTE_CF_PREFIX);
        return formParams.entrySet().stream()
                .filter(entry -> entry.getKey().equals(VELOCITY_ATTRIBUTE_FIELD_PREFIX + number))
                .findFirst()
                .map(entry -> FormParamsUtils.getValue(entry.getKey(), entry.getValue()))
                .orElse("");
    }

}
