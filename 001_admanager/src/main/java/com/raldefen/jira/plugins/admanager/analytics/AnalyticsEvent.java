/*
 * Payload for one analytics request, serialized by Jackson with snake_case keys; null fields are
 * left out, so a request with no logged-in user carries no user_id.
 */
package com.raldefen.jira.plugins.admanager.analytics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Singular;

@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class AnalyticsEvent {

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("user_id")
    private String userId;

    /**
     * The builder gains event(Event), which appends one entry at a time.
     */
    @Singular
    private List<Event> events;
}
