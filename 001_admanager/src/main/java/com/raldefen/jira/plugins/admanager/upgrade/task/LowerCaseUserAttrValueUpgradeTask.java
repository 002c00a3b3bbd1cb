/*
 * Backfills the lower-cased copy of each user attribute value that has a value but no copy yet, as
 * a plugin upgrade task exported as a service. upgrade first selects the rows through the
 * attribute DAO, then setLowerCaseValue fills and saves each one, and the number of selected rows
 * is logged at the end.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Fills AO_9BFD01_USER_ATTR.LOWER_CASE_ATTR_VALUE with the lower-cased ATTR_VALUE (used by case-insensitive searches).
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class LowerCaseUserAttrValueUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(LowerCaseUserAttrValueUpgradeTask.class);

    private final UserAttributeDAO userAttributeDAO;

    @Override
    public String getShortDescription() {
        return "Fill AO_9BFD01_USER_ATTR.LOWER_CASE_ATTR_VALUE with lower-cased ATTR_VALUE";
    }

    @Override
    public void upgrade() throws Exception {
        // Rows already holding a lower-cased value are skipped, so a rerun does no work for them.
        // Rows with a null value are skipped because toLowerCase would throw on them. The list is
        // collected before any save so that its size can be logged afterwards.
        List<UserAttr> attributes = userAttributeDAO.getAll().stream()
                .filter(attribute -> attribute.getAttrValue() != null && attribute.getLowerCaseAttrValue() == null)
                .collect(Collectors.toList());
        attributes.forEach(this::setLowerCaseValue);
        log.info("Lower-case value set for {} user attributes", attributes.size());
    }

    private void setLowerCaseValue(UserAttr attribute) {
        // Locale.ROOT keeps the result independent of the server's default locale; under a Turkish
        // default, for example, "TITLE" would lower-case to a dotless i.
        attribute.setLowerCaseAttrValue(attribute.getAttrValue().toLowerCase(Locale.ROOT));
        userAttributeDAO.save(attribute);
    }

}
