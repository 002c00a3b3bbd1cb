/*
 * Carries the data for the input and edit screens: the user picker and text custom fields to
 * choose from and, on edit, the stored field and operation ids.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus.dto;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class AccountStatusDto {

    private final List<CustomField> userPickerCFList;
    private final List<CustomField> userTextCFList;
    private final String userFieldId;
    private final String operationId;
}
