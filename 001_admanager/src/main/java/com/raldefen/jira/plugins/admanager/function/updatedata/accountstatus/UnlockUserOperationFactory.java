/*
 * Supplies the workflow configuration side of unlocking a user. The form, view and edit handling
 * inherited from UserOperationFactory runs with the UNLOCK type, and action() reports the same
 * UpdateDataAction value as UnlockUserOperationFunction.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionFactory;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class UnlockUserOperationFactory extends UserOperationFactory implements UpdateDataFunctionFactory {

  @Inject
  public UnlockUserOperationFactory(@ComponentImport CustomFieldManager customFieldManager) {
    super(customFieldManager);
  }

  @Override
  public UpdateDataAction action() {
    return UpdateDataAction.UNLOCK_USER;
  }

  @Override
  protected AccountStatusEntity.Type type() {
    // Makes every inherited parse of form params or descriptor args read the UNLOCK variant of
    // AccountStatusEntity.
    return AccountStatusEntity.Type.UNLOCK;
  }
}
