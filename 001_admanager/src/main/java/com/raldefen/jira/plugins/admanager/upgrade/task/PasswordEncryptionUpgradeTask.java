/*
 * Moves each stored connection password from its plain column into the encrypted one through the
 * encryption manager, then blanks the plain column. upgrade picks the configurations that still
 * have a plain password and hands each one to encryptPassword. That method encrypts only when no
 * encrypted value exists yet, clears the plain value in either case and saves the row.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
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
 * Encrypts the plain AO_9BFD01_CONFIGURATION.PASSWORD into PASSWORD_ENCRYPTED and clears the plain one.
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class PasswordEncryptionUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(PasswordEncryptionUpgradeTask.class);

    private final ConfigurationDAO configurationDAO;
    private final EncryptionManager encryptionManager;

    @Override
    public String getShortDescription() {
        return "Encrypt AO_9BFD01_CONFIGURATION.PASSWORD into PASSWORD_ENCRYPTED";
    }

    @Override
    public void upgrade() throws Exception {
        // Configurations with a null or empty plain password are left alone, so once every plain
        // password has been cleared a rerun finds nothing to do.
        configurationDAO.getAll().stream()
                .filter(configuration -> StringUtils.isNotEmpty(configuration.getPassword()))
                .forEach(this::encryptPassword);
    }

    private void encryptPassword(Configuration configuration) {
        // An encrypted value that is already present is kept as it is; the plain password is then
        // discarded rather than encrypted over it.
        if (StringUtils.isEmpty(configuration.getPasswordEncrypted())) {
            log.info("Configuration: {} encrypting password", configuration.getName());
            configuration.setPasswordEncrypted(encryptionManager.encrypt(configuration.getPassword()));
        }
        // Cleared only after the encrypt call above, which reads the plain value; the single save
        // below persists both changes together.
        configuration.setPassword(null);
        configurationDAO.save(configuration);
    }

}
