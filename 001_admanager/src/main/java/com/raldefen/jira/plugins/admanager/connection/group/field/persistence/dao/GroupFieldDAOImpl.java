/*
 * Runs Active Objects queries for group field rows. Each finder builds a raw where clause from
 * column-name constants and binds the configuration id and name as parameters. The base class
 * supplies the shared get, create, save and delete operations, using the type returned by getType.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

import static java.lang.String.format;

@Component
public class GroupFieldDAOImpl extends BaseDAOImpl<GroupField> implements GroupFieldDAO {

    /**
     * These constants are database column names used in the where clauses, not the Java property
     * names. For example, setNameInAd maps to NAME_IN_AD.
     */
    private static final String NAME_IN_JIRA = "NAME_IN_JIRA";
    private static final String NAME_IN_AD = "NAME_IN_AD";
    private static final String USER_REFERENCE = "USER_REFERENCE";
    private static final String CONFIGURATION_ID = "CONFIGURATION_ID";
    /**
     * Given to the base class through getType and used as the entity type in every query here.
     */
    private static final Class<GroupField> type = GroupField.class;

    @Inject
    protected GroupFieldDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<GroupField> getType() {
        return type;
    }

    @Override
    public Optional<GroupField> findOneByNameInAd(int configurationId, String nameInAd) {
        // The format step yields "CONFIGURATION_ID = ? AND NAME_IN_AD = ?", and the two arguments
        // bind to the placeholders in that order.
        return ao.findOne(type, Query.select()
                .where(format("%s = ? AND %s = ?", CONFIGURATION_ID, NAME_IN_AD), configurationId, nameInAd));
    }

    @Override
    public Optional<GroupField> findOneByNameInJira(Integer configurationId, String nameInJira) {
        return ao.findOne(type, Query.select()
                .where(format("%s = ? AND %s = ?", CONFIGURATION_ID, NAME_IN_JIRA), configurationId, nameInJira));
    }

    @Override
    public List<GroupField> getForConfiguration(int confId) {
        // Sorting by ID returns rows in a stable order that follows creation order, so callers
        // such as duplication see the same sequence each time.
        return ao.findAll(type, Query.select().where(format("%s = ?", CONFIGURATION_ID), confId)
                .order("ID"));
    }

    private Query queryJoinedCfg() {
        return Query.select().alias(Configuration.class, "cfg")
                .join(Configuration.class, format("%s = cfg.%s", CONFIGURATION_ID, "ID"));
    }
}
