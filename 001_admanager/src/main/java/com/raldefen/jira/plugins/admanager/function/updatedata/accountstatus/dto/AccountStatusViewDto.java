/*
 * Holds what the view screen shows; UserOperationFactory fills only the user field id and name.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AccountStatusViewDto {

    private final String userFieldId;
    private final String userFieldName;
    private final String operationId;
    private final String operationName;
}
