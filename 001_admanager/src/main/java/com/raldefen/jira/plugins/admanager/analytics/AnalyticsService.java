/*
 * Sends usage events to an external analytics collect endpoint without blocking the caller.
 * sendEvent reads the logged-in user on the calling thread, then hands the rest to a background
 * task. That task checks the stored allow-analytics setting, builds an AnalyticsEvent keyed by the
 * Jira base URL and user key, and posts it as JSON. Failures are logged and never reach the
 * caller.
 */
package com.raldefen.jira.plugins.admanager.analytics;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.settings.persistence.SettingsRepository;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ContentType;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AnalyticsService {

    private static final AdLogger log = AdLoggerFactory.getLogger(AnalyticsService.class);

    private static final String GA4_URL = "https://www.google-analytics.com/mp/collect?measurement_id=<MEASUREMENT_ID>&api_secret=<API_SECRET>";

    /**
     * A single mapper instance is reused for every event; it is created here rather than injected.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @ComponentImport
    private final JiraAuthenticationContext authenticationContext;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    private final SettingsRepository settingsRepository;

    public void sendEvent(String eventName) {
        sendEvent(eventName, Collections.emptyMap());
    }

    public void sendEvent(String eventName, Map<String, String> params) {
        // The user is looked up before going async, so the lookup runs on the caller's thread and
        // not inside the background task.
        String userKey = getLoggedInUserKey();
        // The returned future is dropped, so the caller returns before the request is sent and
        // never learns its outcome.
        CompletableFuture.runAsync(() -> handleSendEvent(eventName, params, userKey));
    }

    private void handleSendEvent(String eventName, Map<String, String> params, String userKey) {
        // The setting is read per event at send time, so a change applies to every event whose
        // task has not yet reached this check.
        if (!isAllowAnalytics()) {
            log.debug("Analytics disabled. Ignoring event {}", eventName);
            return;
        }
        try {
            String eventString = createEventJson(eventName, params, userKey);
            log.debug("Sending analytics event {}", eventString);
            Request.post(GA4_URL)
                    .bodyString(eventString, ContentType.APPLICATION_JSON)
                    .execute()
                    .discardContent();
        } catch (IOException e) {
            // Only I/O errors are caught here, and the event is dropped after logging.
            log.error("Error while sending analytics event for " + eventName, e);
        }
    }

    private boolean isAllowAnalytics() {
        return settingsRepository.getSettings().isAllowAnalytics();
    }

    private String createEventJson(String eventName, Map<String, String> params, String userKey) throws IOException {
        // The base URL serves as client_id, so all users of one Jira instance share the same
        // client identity.
        String jiraBaseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        AnalyticsEvent event = AnalyticsEvent.builder()
                .clientId(jiraBaseUrl)
                .userId(userKey)
                .event(new Event(eventName, params))
                .build();
        return objectMapper.writeValueAsString(event);
    }

    private String getLoggedInUserKey() {
        // This is null when no one is logged in, and the null user_id is then omitted from the
        // JSON.
        return Optional.ofNullable(authenticationContext.getLoggedInUser())
                .map(ApplicationUser::getKey)
                .orElse(null);
    }
}
