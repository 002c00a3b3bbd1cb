/*
 * Holds one connection's settings from the old plug-in as immutable strings, with Lombok
 * generating the getters and the all-fields constructor. The field list and the last
 * synchronisation are not stored here; they are fetched by connection name from the
 * ADIntegrationDAOService passed in.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task.old.dao;

import com.raldefen.jira.plugins.admanager.upgrade.task.old.service.ADIntegrationDAOService;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Connection configuration of the old "ad-integration" plug-in, as read from its application properties.
 */
@Deprecated
@Getter
@AllArgsConstructor
public class AdConfiguration {

    private final String name;
    private final String url;
    private final String userDn;
    private final String password;
    private final String baseDn;
    private final String userSynchLogin;
    private final String profileTitle;
    private final String cronExpression;
    /**
     * No getter is generated for the raw string; isFollowRefferals exposes it as a boolean
     * instead.
     */
    @Getter(AccessLevel.NONE)
    private final String followReferrals;

    public boolean isFollowRefferals() {
        // BooleanUtils.toBoolean returns true for values such as "true", "on" or "yes" in any
        // case, and false for null or any other string.
        return BooleanUtils.toBoolean(followReferrals);
    }

    public List<AdField> getFields(ADIntegrationDAOService service) {
        return service.getADFieldListbyConfName(name);
    }

    public String getLastSynch(ADIntegrationDAOService service) {
        return service.getLastSynch(name);
    }
}
