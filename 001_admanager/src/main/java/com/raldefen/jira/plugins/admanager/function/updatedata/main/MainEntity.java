package com.raldefen.jira.plugins.admanager.function.updatedata.main;

import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionResultCommentHelper;
import com.raldefen.jira.plugins.admanager.function.updatedata.utils.FormParamsUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings shared by all actions of the "update data in AD" post function: the selected action,
 * the AD connection and the mode of the result comment.
 * Form parameters and function arguments use the same names.
 */
@Builder
@EqualsAndHashCode
@ToString(doNotUseGetters = true)
public class MainEntity {

    public static final String ACTION_NAME = "actionName";
    public static final String CONNECTION_ID = "connectionId";
    public static final String ADD_RESULT_COMMENT = "addResultComment";

    private final String actionName;
    private final Integer connectionId;
    private final String addResultComment;

    public static MainEntity from(FunctionDescriptor descriptor) {
        Map<String, ?> args = descriptor.getArgs();
        return fromArgs(args);
    }

    public static MainEntity fromArgs(Map<String, ?> args) {
        return MainEntity.builder()
                .actionName(toStringValue(args.get(ACTION_NAME)))
                .connectionId(toInteger(toStringValue(args.get(CONNECTION_ID))))
                .addResultComment(toCommentMode(toStringValue(args.get(ADD_RESULT_COMMENT))))
                .build();
    }

    public static MainEntity from(Map<String, Object> formParams) {
        return MainEntity.builder()
                .actionName(FormParamsUtils.getString(formParams, ACTION_NAME))
                .connectionId(toInteger(FormParamsUtils.getString(formParams, CONNECTION_ID)))
                .addResultComment(toCommentMode(FormParamsUtils.getString(formParams, ADD_RESULT_COMMENT)))
                .build();
    }

    public Optional<String> getActionName() {
        return Optional.ofNullable(actionName).filter(StringUtils::isNotBlank);
    }

    public Optional<Integer> getConnectionId() {
        return Optional.ofNullable(connectionId);
    }

    /**
     * @return one of the modes of {@link FunctionResultCommentHelper}, its default when not set
     */
    public String getAddResultComment() {
        return addResultComment;
    }

    /**
     * @return function arguments (mutable, so that the selected action can add its own); unset values are left out
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        getActionName().ifPresent(name -> map.put(ACTION_NAME, name));
        getConnectionId().ifPresent(id -> map.put(CONNECTION_ID, String.valueOf(id)));
        map.put(ADD_RESULT_COMMENT, addResultComment);
        return map;
    }

    private static String toStringValue(Object value) {
        return value == null ? null : value.toString();
    }

    private static Integer toInteger(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static String toCommentMode(String value) {
        return StringUtils.isBlank(value) ? FunctionResultCommentHelper.DEFAULT : value;
    }
}
