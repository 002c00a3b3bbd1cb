/*
 * Data-access contract for AdCfConf rows. It adds a lookup by custom field id plus field
 * configuration id to the inherited BaseDAO operations.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;

import java.util.Optional;

public interface CustomFieldConfigurationDAO extends BaseDAO<AdCfConf> {
    Optional<AdCfConf> getByCfIdAndFieldConfigId(Long cfId, Long fieldConfigId);
}
