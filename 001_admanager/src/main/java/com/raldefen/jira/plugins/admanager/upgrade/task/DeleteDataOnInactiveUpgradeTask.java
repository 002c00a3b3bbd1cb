/*
 * Runs as a SAL plugin upgrade task that gives each stored configuration still lacking an
 * inactivity period a value derived from the old boolean flag, saving each record through the DAO.
 * Records that already have a non-blank period are left as they are, so running the task again
 * changes nothing. The old flag column is only read, never cleared.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;

import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Moves AO_9BFD01_CONFIGURATION.DELETE_FOR_INACTIVE (flag) to DELETE_FOR_INACTIVE_PERIOD (days of inactivity):
 * flag set - "0" (clear the data of every inactive user), otherwise "-1" (disabled).
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DeleteDataOnInactiveUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(DeleteDataOnInactiveUpgradeTask.class);

    private static final String DELETE_ALL_INACTIVE = "0";
    private static final String DISABLED = "-1";

    private final ConfigurationDAO configurationDAO;

    @Override
    public String getShortDescription() {
        // Text the upgrade framework shows for this task.
        return "Move AO_9BFD01_CONFIGURATION.DELETE_FOR_INACTIVE to DELETE_FOR_INACTIVE_PERIOD";
    }

    @Override
    public void upgrade() throws Exception {
        // Filtering on a blank period keeps reruns harmless: a record with period "30" is skipped,
        // while one with null or " " is converted.
        configurationDAO.getAll().stream()
                .filter(configuration -> StringUtils.isBlank(configuration.getDeleteForInactivePeriod()))
                .forEach(this::moveDeleteForInactive);
    }

    private void moveDeleteForInactive(Configuration configuration) {
        // BooleanUtils.isTrue treats null as false, so a configuration whose flag was never set
        // gets "-1", like an explicit false.
        String period = BooleanUtils.isTrue(configuration.getDeleteForInactive()) ? DELETE_ALL_INACTIVE : DISABLED;
        // Old flag and new period are logged per record so each conversion can be traced
        // afterwards.
        log.info("Configuration: {} delete data for inactive users: {} -> period: {}",
                configuration.getName(), configuration.getDeleteForInactive(), period);
        configuration.setDeleteForInactivePeriod(period);
        // Each configuration is saved on its own; an exception from save propagates out of upgrade
        // and the remaining records are not processed.
        configurationDAO.save(configuration);
    }

}
