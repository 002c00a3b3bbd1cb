/*
 * Renders a Jira user key as a profile link, a username, a display name or the key itself, using
 * UserManager for lookups and the application base URL for links. Each lookup falls back to the
 * unchanged key when no user has that key.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.converter;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserConverter {
    private static final String USER_LINK_FORMAT = "<a href=\"%s/secure/ViewProfile.jspa?name=%s\">%s</a>";

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    /**
     * Lombok's lazy getter reads the base URL on the first getBaseUrl call and caches it, so the
     * injected properties are already set by the time it runs.
     */
    @Getter(lazy = true)
    private final String baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);

    /**
     * Username and display name are HTML-escaped before they go into the anchor; a key with no
     * matching user is returned as is.
     */
    public String convertToLink(String userKey) {
        return Optional.ofNullable(userManager.getUserByKey(userKey))
                .map(user -> String.format(USER_LINK_FORMAT, getBaseUrl(), StringEscapeUtils.escapeHtml4(user.getUsername()),
                        StringEscapeUtils.escapeHtml4(user.getDisplayName())))
                .orElse(userKey);
    }

    public String convertToUserKey(String userKey) {
        return userKey;
    }

    public String convertToUsername(String userKey) {
        return Optional.ofNullable(userManager.getUserByKey(userKey))
                .map(ApplicationUser::getUsername)
                .orElse(userKey);
    }

    public String convertToDisplayName(String userKey) {
        return Optional.ofNullable(userManager.getUserByKey(userKey))
                .map(ApplicationUser::getDisplayName)
                .orElse(userKey);
    }
}
