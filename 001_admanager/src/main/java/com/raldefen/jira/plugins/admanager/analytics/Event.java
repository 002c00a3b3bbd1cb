package com.raldefen.jira.plugins.admanager.analytics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One event of a GA4 Measurement Protocol payload: {@code {"name": ..., "params": {...}}}.
 */
@JsonAutoDetect
@Data
@AllArgsConstructor
public class Event {
    private String name;
    private Map<String, String> params;
}
