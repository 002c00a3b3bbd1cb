/*
 * Supplies the admin-screen side of the create-user post function: it turns submitted form values
 * into stored descriptor parameters and builds the models for the view, input and edit pages.
 * CreateUserEntity parses both the form map and a saved descriptor. The group-membership part is
 * delegated to AddUserToLdapGroupFactory, whose models are nested inside the ones built here.
 * Stored custom field ids are turned into display names only for the view page. The input and edit
 * pages offer every text-type custom field as a choice.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionFactory;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.AddUserToLdapGroupFactory;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.dto.CreateUserDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.dto.CreateUserViewDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.AttributeEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.CreateUserEntity;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Lombok generates a constructor over the final fields and marks it for injection, so both
 * dependencies arrive through it.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class CreateNewUserFactory implements UpdateDataFunctionFactory {

    /**
     * The custom field manager comes from the host application rather than from this plugin's own
     * components.
     */
    @ComponentImport
    private final CustomFieldManager customFieldManager;

    private final AddUserToLdapGroupFactory addUserToLdapGroupFactory;

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        // The form map goes through CreateUserEntity and comes out as flat string pairs, which is
        // the shape a workflow descriptor stores.
        return CreateUserEntity.from(formParams).toMap();
    }

    @Override
    public CreateUserViewDto getVelocityParamsForView(FunctionDescriptor descriptor) {
        CreateUserEntity entity = CreateUserEntity.from(descriptor);

        // The nested group model is built only when adding to a group is enabled and is null
        // otherwise, so the view template has to handle a missing group section.
        return CreateUserViewDto.builder()
                .userNameCustomField(getCustomFieldName(entity.getUserNameAttribute()))
                .passwordCustomField(getCustomFieldName(entity.getPasswordAttribute()))
                .attributes(entity.getAttributes().stream()
                        .map(attributeEntity -> new CreateUserViewDto.AttributeDto(attributeEntity.getLdapField(),
                                getCustomFieldName(attributeEntity)))
                        .collect(Collectors.toList()))
                .userDnBaseUrl(entity.getUserBaseDn())
                .activateAccount(entity.isAccountActivation())
                .addNewUserToGroup(entity.isAddToGroup())
                .addNewUserToGroupDto(entity.isAddToGroup() ?
                        addUserToLdapGroupFactory.getVelocityParamsForView(descriptor) : null)
                .build();
    }

    @Override
    public CreateUserDto getVelocityParamsForInput() {

        // All custom fields are loaded and then narrowed to text types by getTextCFList, since
        // only text values can be read as LDAP attribute values.
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();

        return CreateUserDto.builder()
                .textCFList(getTextCFList(customFields))
                .addUserToGroupDto(addUserToLdapGroupFactory.getVelocityParamsForInput())
                .build();
    }

    @Override
    public CreateUserDto getVelocityParamsForEdit(FunctionDescriptor descriptor) {

        CreateUserEntity entity = CreateUserEntity.from(descriptor);
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();

        // Stored settings are copied back so the edit form opens pre-filled, alongside the same
        // text-field choices the input page offers.
        return CreateUserDto.builder()
                .userNameAttribute(entity.getUserNameAttribute())
                .passwordAttribute(entity.getPasswordAttribute())
                .attributes(entity.getAttributes())
                .textCFList(getTextCFList(customFields))
                .objectClasses(entity.getObjectClasses())
                .userBaseDn(entity.getUserBaseDn())
                .userDnAttr(entity.getUserDnAttr())
                .activateAccount(entity.isAccountActivation())
                .addNewUserToGroup(entity.isAddToGroup())
                .addUserToGroupDto(entity.isAddToGroup() ?
                        addUserToLdapGroupFactory.getVelocityParamsForEdit(descriptor) :
                        addUserToLdapGroupFactory.getVelocityParamsForInput())
                .build();
    }

    /**
     * Resolves a stored custom field id to its display name for the view page.
     */
    private String getCustomFieldName(AttributeEntity attribute) {
        CustomField customField = customFieldManager.getCustomFieldObject(attribute.getCustomFieldId());
        // A field that no longer exists, or an id that matches nothing, shows as an empty name
        // instead of failing the page.
        return customField != null ? customField.getName() : "";
    }

    /**
     * Keeps only the fields CustomFieldUtils.isGenericTextType accepts, preserving the manager's
     * order.
     */
    private static List<CustomField> getTextCFList(List<CustomField> customFields) {
        return customFields.stream()
                .filter(CustomFieldUtils::isGenericTextType)
                .collect(Collectors.toList());
    }

    /**
     * Returns the same action as CreateNewUserFunction, which is how the configuration side and
     * the executing side are paired.
     */
    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.CREATE_NEW_USER;
    }
}
