/*
 * Runs as a SAL plugin upgrade task that copies the old group filter into the unlimited column on
 * each configuration having the former but not the latter, saving each changed configuration
 * through the DAO. The old column keeps its value, and configurations whose unlimited filter is
 * already set are never touched, so reruns change nothing.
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Copies AO_9BFD01_CONFIGURATION.GROUP_FILTER (limited length) to GROUP_FILTER_UNLIMITED where the latter is empty.
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class GroupFilterMover extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(GroupFilterMover.class);

    private final ConfigurationDAO configurationDAO;

    @Override
    public String getShortDescription() {
        return "Move AO_9BFD01_CONFIGURATION.GROUP_FILTER to GROUP_FILTER_UNLIMITED";
    }

    @Override
    public void upgrade() throws Exception {
        configurationDAO.getAll().stream()
                .filter(configuration -> StringUtils.isNotEmpty(configuration.getGroupFilter())
                        && StringUtils.isEmpty(configuration.getGroupFilterUnlimited()))
                .forEach(this::moveGroupFilter);
    }

    private void moveGroupFilter(Configuration configuration) {
        log.info("Configuration: {} moving group filter: {}", configuration.getName(), configuration.getGroupFilter());
        // Plain copy, with no trimming or validation of the filter text.
        configuration.setGroupFilterUnlimited(configuration.getGroupFilter());
        // A failing save propagates out of upgrade and stops the remaining configurations.
        configurationDAO.save(configuration);
    }

}
