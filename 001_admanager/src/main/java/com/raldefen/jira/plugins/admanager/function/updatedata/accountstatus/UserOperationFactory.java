/*
 * Shared base for the account-status post function factories: it converts workflow form parameters
 * into stored descriptor args and turns stored args into the DTOs for the input, edit and view
 * screens. Each parse goes through AccountStatusEntity with the variant chosen by the subclass's
 * type(). The input and edit screens both list sorted custom fields of two kinds: single or multi
 * user pickers, and generic text fields.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionFactory;
import com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus.dto.AccountStatusDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus.dto.AccountStatusViewDto;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Map;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class UserOperationFactory implements UpdateDataFunctionFactory {

  /**
   * Used only to turn a stored custom field id into its display name for the view screen.
   */
  private final CustomFieldManager customFieldManager;

  @Override
  public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
    // The map returned here is what the descriptor stores, and the view and edit methods later
    // parse it back with the same type().
    return AccountStatusEntity.from(formParams, type()).toMap();
  }

  @Override
  public AccountStatusViewDto getVelocityParamsForView(FunctionDescriptor descriptor) {
    // Only the user field id and name are filled, so operationId and operationName in the view DTO
    // stay null.
    AccountStatusEntity data = AccountStatusEntity.from(descriptor, type());
    return AccountStatusViewDto.builder()
      .userFieldId(data.getUserFieldId())
      .userFieldName(getUserFieldName(data.getUserFieldId()))
      .build();
  }

  @Override
  public AccountStatusDto getVelocityParamsForInput() {
    return AccountStatusDto.builder()
      .userPickerCFList(CustomFieldUtils.getSortedCustomFields(isSupportedUserType()))
      .userTextCFList(CustomFieldUtils.getSortedCustomFields(isSupportedTextType()))
      .build();
  }

  @Override
  public AccountStatusDto getVelocityParamsForEdit(FunctionDescriptor descriptor) {
    AccountStatusEntity data = AccountStatusEntity.from(descriptor, type());
    return AccountStatusDto.builder()
      .userPickerCFList(CustomFieldUtils.getSortedCustomFields(isSupportedUserType()))
      .userTextCFList(CustomFieldUtils.getSortedCustomFields(isSupportedTextType()))
      .userFieldId(data.getUserFieldId())
      .operationId(data.getOperationId())
      .build();
  }

  protected abstract AccountStatusEntity.Type type();

  private Predicate<CustomField> isSupportedTextType() {
    return CustomFieldUtils::isGenericTextType;
  }

  private Predicate<CustomField> isSupportedUserType() {
    return cf -> CustomFieldUtils.isSingleUserType(cf) || CustomFieldUtils.isMultiUserType(cf);
  }

  /**
   * assignee and reporter are returned unchanged because they are not looked up as custom fields;
   * an id that matches no custom field gives an empty string instead of null.
   */
  protected String getUserFieldName(String userFieldId) {
    if ("assignee".equals(userFieldId) || "reporter".equals(userFieldId)) {
      return userFieldId;
    }
    CustomField customField = customFieldManager.getCustomFieldObject(userFieldId);
    if (customField != null) {
      return customField.getName();
    }
    return "";
  }
}
