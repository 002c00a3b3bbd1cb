/*
 * Rewrites the arguments of workflow post functions and saves each workflow in which anything
 * changed. upgrade walks every workflow from the WorkflowManager, and migrateWorkflow visits the
 * post functions of each transition. isLegacyCreateUserFunction picks the Update Data functions
 * with the create-new-user action and no additionalAttributes key. migrateCreateUserArgs then
 * edits the map returned by getArgs, using CreateUserEntity to produce the new keys, and the
 * workflow is saved once all of its functions have been visited.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunction;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.CreateUserEntity;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Migrates the arguments of the "Update Data" post functions that create a user in AD from the old keys
 * (fullNameCfId, mailCfId, no userNameField / passwordField) to the current ones (additionalAttributes as
 * "customFieldId;ldapField|...", userNameField, passwordField), read the same way {@link CreateUserEntity} reads
 * legacy arguments, and saves the changed workflows.
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UpdateDataMigrateUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(UpdateDataMigrateUpgradeTask.class);

    private static final String CLASS_NAME = "class.name";
    private static final String ACTION_NAME = "actionName";
    private static final String ATTRIBUTES = "additionalAttributes";
    private static final String LEGACY_FULL_NAME_CF_ID = "fullNameCfId";
    private static final String LEGACY_MAIL_CF_ID = "mailCfId";

    @ComponentImport
    private final WorkflowManager workflowManager;

    @Override
    public String getShortDescription() {
        return "Migrate Update Data (create user in AD) post function arguments to the current format";
    }

    @Override
    public void upgrade() throws Exception {
        for (JiraWorkflow workflow : workflowManager.getWorkflows()) {
            // The try sits inside the loop, so a workflow that fails to migrate or save is logged
            // and skipped while the remaining workflows are still processed.
            try {
                if (migrateWorkflow(workflow)) {
                    // Saved only when migrateWorkflow reports a change, so workflows without
                    // legacy functions are not rewritten.
                    workflowManager.saveWorkflowWithoutAudit(workflow);
                    log.info("Workflow: {} migrated", workflow.getName());
                }
            } catch (Exception ex) {
                log.error("Could not migrate workflow: " + workflow.getName(), ex);
            }
        }
    }

    private boolean migrateWorkflow(JiraWorkflow workflow) {
        // Becomes true at the first changed function and is never reset, so a single legacy
        // function among many is enough to get the workflow saved.
        boolean migrated = false;
        for (ActionDescriptor action : workflow.getAllActions()) {
            for (FunctionDescriptor function : workflow.getPostFunctionsForTransition(action)) {
                Map<String, String> args = function.getArgs();
                if (isLegacyCreateUserFunction(args)) {
                    migrateCreateUserArgs(args);
                    migrated = true;
                }
            }
        }
        return migrated;
    }

    private static boolean isLegacyCreateUserFunction(Map<String, String> args) {
        // A missing or unknown action name gives an empty Optional and fails the check. A function
        // that already has additionalAttributes is treated as current and is not migrated.
        return UpdateDataFunction.class.getName().equals(args.get(CLASS_NAME))
                && UpdateDataAction.getAction(args.get(ACTION_NAME))
                        .filter(UpdateDataAction.CREATE_NEW_USER::equals)
                        .isPresent()
                && !args.containsKey(ATTRIBUTES);
    }

    private static void migrateCreateUserArgs(Map<String, String> args) {
        // CreateUserEntity reads the legacy keys from the arguments and writes its current form
        // back out as a map of keys to values.
        Map<String, String> currentArgs = CreateUserEntity.fromArgs(args).toMap();
        // Null values are dropped so that no key is added to the arguments with a null value.
        currentArgs.values().removeIf(Objects::isNull);
        // putIfAbsent keeps every argument the function already has and adds only missing keys; an
        // existing userNameField, for example, is not overwritten by the rebuilt value.
        currentArgs.forEach(args::putIfAbsent);
        // The legacy keys are removed last, after fromArgs has already read them.
        args.remove(LEGACY_FULL_NAME_CF_ID);
        args.remove(LEGACY_MAIL_CF_ID);
    }

}
