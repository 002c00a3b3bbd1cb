/*
 * Holds the settings of a workflow function that adds a user to a group or removes one from it,
 * optionally creating the group first. Settings arrive from a submitted form through the first
 * from method, whose keys carry a Type-specific suffix. They are written to function arguments by
 * toMap and read back by fromArgs, both using unsuffixed keys, so the two round-trip. The nested
 * CreateGroupEntity is present only when createGroup is true.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity;

import com.raldefen.jira.plugins.admanager.function.updatedata.utils.FormParamsUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public class ChangeGroupEntity {
    private static final String AFFECTED_USER = "userFrom";
    private static final String GROUP_FIELD = "group";
    private static final String GROUP_VALUE = "groupValue";
    private static final String CREATE_GROUP = "createGroup";
    public static final String GROUP_SELECT_STATIC_VALUE = "-1";

    // AffectedUser
    private final String userFrom;

    // Group Field
    private final String group;
    private final String groupValue;
    private final boolean createGroup;
    private final CreateGroupEntity createGroupEntity;

    /**
     * Each key is the base name plus the type's suffix; for ADD_TO_GROUP the group field is read
     * from "groupAddToGroup" and the flag from "createGroupAddToGroup".
     */
    public static ChangeGroupEntity from(Map<String, Object> formParams, Type type) {
        final boolean createGroup = FormParamsUtils.getBoolean(formParams, CREATE_GROUP + type.namesSuffix);
        final String groupField = FormParamsUtils.getString(formParams, GROUP_FIELD + type.namesSuffix);

        // A new user has no affected-user field, so userFrom is empty. The typed groupValue is
        // kept only when the group selector holds the static option "-1"; any other selection
        // leaves it empty.
        return ChangeGroupEntity.builder()
            .userFrom(type != Type.NEW_USER_ADD_TO_GROUP ? FormParamsUtils.getString(formParams, AFFECTED_USER + type.namesSuffix) : "")
            .group(groupField)
            .groupValue(isStaticValue(groupField) ? FormParamsUtils.getString(formParams, GROUP_VALUE + type.namesSuffix) : "")
            .createGroup(createGroup)
            .createGroupEntity(createGroup ? CreateGroupEntity.from(formParams, type.namesSuffix) : null)
            .build();
    }

    public static ChangeGroupEntity from(FunctionDescriptor descriptor) {
        final Map<String, String> args = descriptor.getArgs();
        return fromArgs(args);
    }

    /**
     * Keys here have no suffix. A missing createGroup argument parses as false, and other missing
     * arguments stay null.
     */
    public static ChangeGroupEntity fromArgs(Map<String, String> args) {
        final boolean createGroup = Boolean.parseBoolean(args.get(CREATE_GROUP));

        return ChangeGroupEntity.builder()
            .userFrom(args.get(AFFECTED_USER))
            .group(args.get(GROUP_FIELD))
            .groupValue(args.get(GROUP_VALUE))
            .createGroup(createGroup)
            .createGroupEntity(createGroup ? CreateGroupEntity.fromArgs(args) : null)
            .build();
    }

    /**
     * toMap merges the nested entity's keys only when createGroup is set. It depends on the from
     * methods, which always build the nested entity whenever the flag is true.
     */
    public Map<String, String> toMap() {
        final Map<String, String> map = new HashMap<>();

        map.put(AFFECTED_USER, userFrom);
        map.put(GROUP_FIELD, group);
        map.put(GROUP_VALUE, groupValue);
        map.put(CREATE_GROUP, String.valueOf(createGroup));

        if (createGroup) {
            map.putAll(createGroupEntity.toMap());
        }

        return map;
    }

    private static boolean isStaticValue(String groupField) {
        return GROUP_SELECT_STATIC_VALUE.equals(groupField);
    }

    @AllArgsConstructor
    public enum Type {
        ADD_TO_GROUP("AddToGroup"),
        REMOVE_FROM_GROUP("RemoveFromGroup"),
        NEW_USER_ADD_TO_GROUP("NewUserAddToGroup");

        /**
         * Appended to every form key so that each type's form fields stay apart.
         */
        private final String namesSuffix;
    }
}
