/*
 * Supplies the configuration screens of the change-property post function. It turns submitted form
 * parameters into descriptor arguments, and it builds the view, input and edit data for the
 * templates from the stored arguments and from the filtered custom field lists. Stored arguments
 * always pass through ChangePropertyEntity. Only the view screen resolves the stored field id to a
 * display name through the injected repository. Input and edit build the same attribute list and a
 * parallel list of user-picker flags, and edit also adds the saved choices.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty;

import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionFactory;
import com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty.dto.ChangePropertyDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty.dto.ChangePropertyViewDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.utils.AffectedUserUtils;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class ChangePropertyFactory implements UpdateDataFunctionFactory {
    /**
     * Used only by getFieldNameInJira to look up a field's display name.
     */
    UserFieldRepository userFieldRepository;

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        return ChangePropertyEntity.from(formParams).toMap();
    }

    @Override
    public ChangePropertyViewDto getVelocityParamsForView(FunctionDescriptor descriptor) {
        // The view pairs raw stored values with readable names: userFromName comes from
        // AffectedUserUtils and fieldName comes from the repository.
        ChangePropertyEntity data = ChangePropertyEntity.from(descriptor);
        return ChangePropertyViewDto.builder()
            .userFrom(data.getAffectedUser())
            .userFromName(AffectedUserUtils.getAffectedUserField(data.getAffectedUser()))
            .fieldId(data.getFieldId())
            .fieldName(getFieldNameInJira(data.getFieldId()))
            .attribute(data.getAttribute())
            .attributeValue(data.getAttributeName())
            .build();
    }

    @Override
    public ChangePropertyDto getVelocityParamsForInput() {
        // The attribute list is built once and reused for the flags, so isUserPicker lines up
        // index for index with listForAttributes.
        List<CustomField> listForAttributes = CustomFieldUtils.getSortedCustomFields(isSupportedAttributeType());
        return ChangePropertyDto.builder()
                .listForAttributes(listForAttributes)
                .isUserPicker(getIsUserPickerFlags(listForAttributes))
                .userCFList(CustomFieldUtils.getSortedCustomFields(isSupportedUserType()))
                .build();
    }

    @Override
    public ChangePropertyDto getVelocityParamsForEdit(FunctionDescriptor descriptor) {
        ChangePropertyEntity data = ChangePropertyEntity.from(descriptor);
        // Builds the same lists as the input screen, plus the saved selections so the form opens
        // filled in; attributeValue carries the stored static text, which is null unless attribute
        // was "-1".
        List<CustomField> listForAttributes = CustomFieldUtils.getSortedCustomFields(isSupportedAttributeType());
        return  ChangePropertyDto.builder()
                .listForAttributes(listForAttributes)
                .isUserPicker(getIsUserPickerFlags(listForAttributes))
                .userCFList(CustomFieldUtils.getSortedCustomFields(isSupportedUserType()))
                .userFrom(data.getAffectedUser())
                .fieldId(data.getFieldId())
                .attribute(data.getAttribute())
                .attributeValue(data.getAttributeName())
                .build();
    }

    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.UPDATE_ATTRIBUTE;
    }

    /**
     * fieldId is parsed as an int, so a missing or non-numeric id throws NumberFormatException; an
     * id with no stored field gives an empty name.
     */
    private String getFieldNameInJira(String fieldId) {
        return userFieldRepository.getField(Integer.parseInt(fieldId))
                .map(UserField::getNameInJira)
                .orElse("");
    }

    /**
     * Attribute sources are single-user, select and generic text fields; multi-user fields are
     * excluded here but allowed as the user source below.
     */
    private Predicate<CustomField> isSupportedAttributeType() {
        return cf -> CustomFieldUtils.isSingleUserType(cf)
                || CustomFieldUtils.isSelectType(cf)
                || CustomFieldUtils.isGenericTextType(cf);
    }

    /**
     * User sources may be single-user, multi-user or generic text fields, since the function reads
     * users from the chosen field.
     */
    private Predicate<CustomField> isSupportedUserType() {
        return cf -> CustomFieldUtils.isSingleUserType(cf)
                || CustomFieldUtils.isMultiUserType(cf)
                || CustomFieldUtils.isGenericTextType(cf);
    }

    /**
     * Gives one flag per attribute field, in the same order, true for single-user pickers; an
     * empty list gives an empty flag list.
     */
    private List<Boolean> getIsUserPickerFlags(List<CustomField> listForAttributes) {
        return listForAttributes.stream()
                .map(CustomFieldUtils::isSingleUserType)
                .collect(Collectors.toList());
    }
}
