/*
 * Copies each user's DN into the long DN column when the user has a DN and the long column is null
 * or empty. upgrade collects those users, moveUserDn copies the value and saves each user, and the
 * number of users handled is logged.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.dao.UserDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Copies AO_9BFD01_USER_AD.USER_DN (limited length) to LONG_USER_DN (unlimited) where the latter is still empty.
 */
@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserDnUpgradeTask extends ADUpgradeTask {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserDnUpgradeTask.class);

    private final UserDAO userDAO;

    @Override
    public String getShortDescription() {
        return "Move AO_9BFD01_USER_AD.USER_DN to LONG_USER_DN";
    }

    @Override
    public void upgrade() throws Exception {
        List<UserAd> users = userDAO.getAll().stream()
                .filter(user -> StringUtils.isNotEmpty(user.getUserDn()) && StringUtils.isEmpty(user.getLongUserDn()))
                .collect(Collectors.toList());
        users.forEach(this::moveUserDn);
        log.info("User DN moved to long user DN for {} users", users.size());
    }

    private void moveUserDn(UserAd user) {
        // The DN is copied, not moved: the original column keeps its value.
        user.setLongUserDn(user.getUserDn());
        userDAO.save(user);
    }

}
