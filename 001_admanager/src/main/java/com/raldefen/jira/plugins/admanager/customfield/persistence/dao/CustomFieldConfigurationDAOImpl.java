/*
 * Spring component that implements the AdCfConf DAO on top of BaseDAOImpl. The constructor passes
 * the injected EnhancedActiveObjects up to the base class, and getType reports the entity class.
 * Its one query matches a row on both custom field id and field configuration id.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;

import jakarta.inject.Inject;

import java.util.Optional;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class CustomFieldConfigurationDAOImpl extends BaseDAOImpl<AdCfConf> implements CustomFieldConfigurationDAO {

    /**
     * Column names follow the Active Objects upper-case underscore form of the getter names; for
     * example, getFieldConfigId maps to FIELD_CONFIG_ID.
     */
    private static final String FIELD_CONFIG_ID = "FIELD_CONFIG_ID";
    private static final String CF_ID = "CF_ID";
    private static final String FIELD_TYPE = "FIELD_TYPE";
    private static final String HIDE_LABELS = "HIDE_LABELS";
    private static final String PRETTY_PRINT = "PRETTY_PRINT";
    private static final String SELECTED_FIELDS = "SELECTED_FIELDS";
    private static final String SHOW_IN_SD = "SHOW_IN_SD";
    private static final String USER_CF_ID = "USER_CF_ID";
    private static final String USER_FIELD_ID = "USER_FIELD_ID";
    private static final String USER_KEY = "USER_KEY";
    private static final Class<AdCfConf> type = AdCfConf.class;

    @Inject
    protected CustomFieldConfigurationDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<AdCfConf> getType() {
        return type;
    }

    @Override
    public Optional<AdCfConf> getByCfIdAndFieldConfigId(Long cfId, Long fieldConfigId) {
        // Only the column names are concatenated into the clause. cfId and fieldConfigId are bound
        // to the two ? placeholders in that order.
        return ao.findOne(type, Query.select().where(CF_ID + " = ? AND " + FIELD_CONFIG_ID + " = ?",
                cfId, fieldConfigId));
    }
}
