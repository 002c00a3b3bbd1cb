/*
 * Active Objects DAO for group rows, inheriting the generic get, create, save and delete the
 * repository calls, and adding queries filtered on the CONFIGURATION_ID and GROUP_NAME columns.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class GroupDAOImpl extends BaseDAOImpl<GroupAd> implements GroupDAO {

    /**
     * Column names used in query text; they must match the column names Active Objects gives
     * GroupAd's properties, or the queries fail.
     */
    private static final String GROUP_NAME = "GROUP_NAME";
    private static final String GROUP_DN = "GROUP_DN";
    private static final String CONFIGURATION_ID = "CONFIGURATION_ID";

    private static final Class<GroupAd> type = GroupAd.class;

    @Inject
    protected GroupDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<GroupAd> getType() {
        return type;
    }

    public List<GroupAd> getGroups(Configuration conf) {
        GroupAd[] groupAds = conf.getGroups();
        // Reads the relation through the Configuration row; a null or empty array becomes an empty
        // list, otherwise a fixed-size list backed by the array.
        return groupAds != null && groupAds.length > 0 ? Arrays.asList(groupAds) : Collections.emptyList();
    }

    @Override
    public Optional<GroupAd> findGroup(int configurationId, String groupName) {
        // Both values are bound as placeholders, so the group name is never spliced into the SQL
        // text.
        return ao.findOne(type, Query.select().where(CONFIGURATION_ID + " = ? AND " + GROUP_NAME + " = ? ", configurationId, groupName));
    }

    @Override
    public void deleteForConfiguration(int configurationId) {
        List<GroupAd> groups = ao.findAll(type, Query.select().where("CONFIGURATION_ID = ?", configurationId));
        // Deletes all matched rows in one call; attribute rows are not touched here, unlike the
        // repository's deleteForConfiguration.
        ao.delete(groups.toArray(new Entity[0]));
    }

    @Override
    public List<GroupAd> getAllForConfiguration(int configurationId) {
        return ao.findAll(type, Query.select().where(CONFIGURATION_ID + " = ?", configurationId));
    }


}
