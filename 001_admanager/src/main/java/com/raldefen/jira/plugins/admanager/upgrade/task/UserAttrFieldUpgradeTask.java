/*
 * Links each user attribute that has a key but no field to a field definition of the same
 * connection. upgrade selects those attributes, and moveAttrKey looks up the field with findField.
 * It saves the attribute only when a field is found and logs a warning otherwise. findField takes
 * the connection id from the attribute's user and asks the field DAO for a match on the name in AD
 * first, then on the name in Jira.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Replaces the field name kept in AO_9BFD01_USER_ATTR.ATTR_KEY by the reference to the field (FIELD_ID): the field
 * of the user's connection whose name in AD, or else whose name in Jira, equals the key.
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserAttrFieldUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserAttrFieldUpgradeTask.class);

    private final UserAttributeDAO userAttributeDAO;
    private final UserFieldDAO userFieldDAO;

    @Override
    public String getShortDescription() {
        return "Move AO_9BFD01_USER_ATTR.ATTR_KEY to FIELD_ID";
    }

    @Override
    public void upgrade() throws Exception {
        // Attributes that already have a field are skipped, so a rerun only retries the ones left
        // unmatched before.
        userAttributeDAO.getAll().stream()
                .filter(attribute -> attribute.getField() == null && StringUtils.isNotEmpty(attribute.getAttrKey()))
                .forEach(this::moveAttrKey);
    }

    private void moveAttrKey(UserAttr attribute) {
        Optional<FieldAd> field = findField(attribute.getUserAd(), attribute.getAttrKey());
        if (field.isPresent()) {
            attribute.setField(field.get());
            userAttributeDAO.save(attribute);
        } else {
            // The attribute is not saved; it keeps its key and no field, so the next run picks it
            // again.
            log.warn("No field found for user attribute: {} with key: {}", attribute.getID(), attribute.getAttrKey());
        }
    }

    private Optional<FieldAd> findField(UserAd user, String attrKey) {
        // Without a user, or without a connection id, there is no connection to search, so the
        // attribute counts as unmatched.
        if (user == null || user.getConfigurationId() == null) {
            return Optional.empty();
        }
        // The null check above is what keeps this unboxing from throwing a NullPointerException.
        int configurationId = user.getConfigurationId();
        Optional<FieldAd> byNameInAd = userFieldDAO.findOneByNameInAd(configurationId, attrKey);
        // The name in AD takes precedence: if the key equals one field's AD name and another
        // field's Jira name, the first field is chosen. The Jira lookup runs only when the AD
        // lookup is empty.
        return byNameInAd.isPresent() ? byNameInAd : userFieldDAO.findOneByNameInJira(configurationId, attrKey);
    }

}
