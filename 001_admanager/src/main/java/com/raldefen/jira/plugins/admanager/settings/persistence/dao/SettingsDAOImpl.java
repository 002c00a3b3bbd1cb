/*
 * Spring component that reads the settings row through the EnhancedActiveObjects instance held by
 * the base class. get asks it for one row of the type that getType returns and yields an empty
 * Optional when none comes back.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.settings.persistence.ao.SettingsAO;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SettingsDAOImpl extends BaseDAOImpl<SettingsAO> implements SettingsDAO {

    protected SettingsDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<SettingsAO> getType() {
        return SettingsAO.class;
    }

    @Override
    public Optional<SettingsAO> get() {
        return ao.findOne(getType());
    }
}
