/*
 * Internal settings entity holding the analytics flag, built with Lombok's builder.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence.entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Settings {

    private boolean allowAnalytics;
}
