/*
 * Replaces the cron expression of each stored Configuration that has one with a fixed daily
 * expression; upgrade() simply runs one pass over configurationDAO.getAll().
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.common.base.Strings;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;

import jakarta.inject.Inject;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class CronExpressionConverter extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(CronExpressionConverter.class);

    private final ConfigurationDAO configurationDAO;

    @Override
    public String getShortDescription() {
        return "Convert AO_9BFD01_CONFIGURATION.CRON_EXPRESSION to new correct format";
    }

    @Override
    public void upgrade() throws Exception {
        convertCronExpressionInAllConfigurations();
    }

    private void convertCronExpressionInAllConfigurations() {
        // Quartz form with a leading seconds field and ? for day of week: midnight every day. Old
        // values are overwritten, not parsed.
        String correctCronExpression = "0 0 0 * * ?";
        List<Configuration> allConfiguration = configurationDAO.getAll();
        // Null or empty expressions are left unchanged, so a configuration without a schedule
        // stays without one; each changed configuration is saved on its own.
        allConfiguration.stream().filter(configuration -> !Strings.isNullOrEmpty(configuration.getCronExpression())).forEach(configuration -> {
            log.info("Converting: {} to: {}", configuration.getCronExpression(), correctCronExpression);
            configuration.setCronExpression(correctCronExpression);
            configurationDAO.save(configuration);
        });
    }

}
