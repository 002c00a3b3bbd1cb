/*
 * Holds an account-status action's settings, an operation id and a user field id. It converts them
 * between submitted form fields, stored descriptor arguments and a map for storage. Type decides
 * under which key the user field id lives, so one class serves two actions.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus;

import com.raldefen.jira.plugins.admanager.function.updatedata.utils.FormParamsUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AccountStatusEntity {

    /**
     * The form sends the operation as "operationId", but it is stored and read back as
     * "lockOperationId". from(formParams) and toMap bridge the two names.
     */
    private static final String VELOCITY_OPERATION_ID = "operationId";

    private static final String OPERATION_ID = "lockOperationId";
    private static final String USER_FIELD_ID = "userFieldId";
    private static final String LOCKED_USER_FIELD_ID = "lockedUserFieldId";

    private final Type type;
    private final String operationId;
    private final String userFieldId;

    public static AccountStatusEntity from(Map<String, Object> formParams, Type type) {
        return AccountStatusEntity.builder()
                .type(type)
                .operationId(FormParamsUtils.getString(formParams, VELOCITY_OPERATION_ID))
                .userFieldId(FormParamsUtils.getString(formParams, type.fieldId))
                .build();
    }

    public static AccountStatusEntity from(FunctionDescriptor descriptor, Type type) {
        Map<String, String> args = descriptor.getArgs();
        return fromArgs(args, type);
    }

    public static AccountStatusEntity fromArgs(Map<String, String> args, Type type) {
        return AccountStatusEntity.builder()
                .type(type)
                .operationId(args.get(OPERATION_ID))
                .userFieldId(args.get(type.fieldId))
                .build();
    }

    /**
     * For example, type DISABLE with operation "0" and field "customfield_1" gives
     * {lockOperationId=0, userFieldId=customfield_1}. Missing values are stored as null entries.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put(OPERATION_ID, operationId);
        map.put(type.fieldId, userFieldId);

        return map;
    }

    /**
     * UNLOCK keeps the user field under lockedUserFieldId, and DISABLE keeps it under userFieldId.
     */
    enum Type {

        UNLOCK(LOCKED_USER_FIELD_ID),
        DISABLE(USER_FIELD_ID);

        private final String fieldId;

        Type(final String fieldId) {
            this.fieldId = fieldId;
        }
    }
}
