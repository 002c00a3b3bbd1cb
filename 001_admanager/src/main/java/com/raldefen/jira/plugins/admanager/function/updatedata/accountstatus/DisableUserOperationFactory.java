/*
 * Supplies the view data and the identity of the disable/enable-user action. The add, edit and
 * stored-argument methods the interface requires are not declared here, so they come from the
 * UserOperationFactory superclass.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionFactory;
import com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus.dto.AccountStatusViewDto;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class DisableUserOperationFactory
        extends UserOperationFactory
        implements UpdateDataFunctionFactory {

    /**
     * These are the stored operation ids. Only "1" is labelled Enable in the view; every other
     * value, null included, is labelled Disable.
     */
    public static final String DISABLE_OPERATION = "0";
    public static final String ENABLE_OPERATION = "1";

    @Inject
    protected DisableUserOperationFactory(@ComponentImport CustomFieldManager customFieldManager) {
        super(customFieldManager);
    }

    @Override
    public AccountStatusViewDto getVelocityParamsForView(FunctionDescriptor descriptor) {
        // The DISABLE type makes this read the field id from the userFieldId argument rather than
        // lockedUserFieldId.
        AccountStatusEntity data = AccountStatusEntity.from(descriptor, AccountStatusEntity.Type.DISABLE);

        return AccountStatusViewDto
                .builder()
                .userFieldId(data.getUserFieldId())
                .userFieldName(getUserFieldName(data.getUserFieldId()))
                .operationId(data.getOperationId())
                .operationName(ENABLE_OPERATION.equals(data.getOperationId()) ? "Enable" : "Disable")
                .build();
    }

    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.DISABLE_ENABLE_USER;
    }

    @Override
    protected AccountStatusEntity.Type type() {
        return AccountStatusEntity.Type.DISABLE;
    }

}
