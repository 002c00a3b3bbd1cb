/*
 * Runs as a SAL plugin upgrade task that gives each stored user field without a type one derived
 * from its old user-reference flag, saving the fields one by one through the DAO. Fields that
 * already have a type are skipped, so a repeated run leaves the data unchanged, and the old flag
 * is only read.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;

import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.stereotype.Component;

/**
 * Sets AO_9BFD01_FIELD_AD.FIELD_TYPE from the REFF_TO_USER flag: USER when the field refers to a user, else TEXT.
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class FieldTypeUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(FieldTypeUpgradeTask.class);

    private final UserFieldDAO userFieldDAO;

    @Override
    public String getShortDescription() {
        return "Move AO_9BFD01_FIELD_AD.REFF_TO_USER to FIELD_TYPE";
    }

    @Override
    public void upgrade() throws Exception {
        userFieldDAO.getAll().stream()
                .filter(field -> field.getFieldType() == null)
                .forEach(this::setFieldType);
    }

    private void setFieldType(FieldAd field) {
        // BooleanUtils.isTrue treats a null flag as false, so such a field becomes TEXT.
        FieldType fieldType = BooleanUtils.isTrue(field.getReffToUser()) ? FieldType.USER : FieldType.TEXT;
        log.info("Field: {} ({}) type set to: {}", field.getNameInAd(), field.getID(), fieldType);
        field.setFieldType(fieldType);
        // A failing save propagates out of upgrade and stops the remaining fields.
        userFieldDAO.save(field);
    }

}
