/*
 * Holds the settings of the change-property post function and converts them between three shapes:
 * the submitted form parameters, the workflow descriptor's arguments, and the string map that
 * becomes those arguments. Data goes from the form through from(Map) and toMap() into the
 * descriptor, and is read back with from(FunctionDescriptor).
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty;

import com.raldefen.jira.plugins.admanager.function.updatedata.utils.FormParamsUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ChangePropertyEntity {
    /**
     * The form sends the affected user under this key, while the stored arguments use
     * AFFECTED_USER; from(Map) reads this key and toMap() writes the other.
     */
    public static final String VELOCITY_AFFECTED_USER = "updateUserFromSelect";
    public static final String AFFECTED_USER = "userFrom";
    public static final String FIELD_ID = "fieldId";
    public static final String ATTRIBUTE_FIELD = "attribute";
    public static final String ATTRIBUTE_NAME = "attributeName";
    /**
     * An attribute equal to this value means a static text taken from attributeName, not a custom
     * field id.
     */
    public static final String ATTRIBUTE_SELECT_STATIC_VALUE = "-1";

    private String affectedUser;
    private String fieldId;
    private String attribute;
    private String attributeName;

    public static ChangePropertyEntity from(Map<String, Object> formParams) {
        String attribute = FormParamsUtils.getString(formParams, ATTRIBUTE_FIELD);
        // attributeName is kept only when attribute is "-1"; for any other attribute it is set to
        // null even if the form sent a name.
        return ChangePropertyEntity.builder()
                .affectedUser(FormParamsUtils.getString(formParams, VELOCITY_AFFECTED_USER))
                .fieldId(FormParamsUtils.getString(formParams, FIELD_ID))
                .attribute(attribute)
                .attributeName(ATTRIBUTE_SELECT_STATIC_VALUE.equals(attribute) ? FormParamsUtils.getString(formParams, ATTRIBUTE_NAME) : null)
                .build();
    }

    /**
     * Stored arguments are copied as they are, with no check on attribute, so a missing key leaves
     * that field null.
     */
    public static ChangePropertyEntity from(FunctionDescriptor descriptor) {
        Map<String, String> args = descriptor.getArgs();
        return ChangePropertyEntity.builder()
                .affectedUser(args.get(AFFECTED_USER))
                .fieldId(args.get(FIELD_ID))
                .attribute(args.get(ATTRIBUTE_FIELD))
                .attributeName(args.get(ATTRIBUTE_NAME))
                .build();
    }

    /**
     * Every field is written under its stored key, nulls included, so from(FunctionDescriptor) can
     * read the same keys back.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put(AFFECTED_USER, affectedUser);
        map.put(FIELD_ID, fieldId);
        map.put(ATTRIBUTE_FIELD, attribute);
        map.put(ATTRIBUTE_NAME, attributeName);

        return map;
    }
}
