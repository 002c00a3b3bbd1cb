/*
 * Implements the Configuration DAO with ActiveObjects queries that go through the shared
 * EnhancedActiveObjects wrapper held by the base class. The list and first-record queries all sort
 * by the ID column, so their results come back in a fixed, repeatable order. The repository layer
 * calls these methods and turns the returned records into domain entities.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationDAOImpl extends BaseDAOImpl<Configuration> implements ConfigurationDAO {

	/**
	 * Entity class that every query here passes, and that getType returns so the base class works
	 * against the same table.
	 */
	private static final Class<Configuration> type = Configuration.class;

    /**
     * Column names used to build query text. NAME and ENABLED are joined to a "?" placeholder, so
     * caller values are bound as parameters and never concatenated into the WHERE clause.
     */
    private static final String AVATAR_FIELD = "AVATAR_FIELD";
	private static final String BASE_DN = "BASE_DN";
	private static final String CRON_EXPRESSION = "CRON_EXPRESSION";
    private static final String DEBUG_MODE = "DEBUG_MODE";
	private static final String DELETE_FOR_INACTIVE_PERIOD = "DELETE_FOR_INACTIVE_PERIOD";
	private static final String DIRECTORY_ID = "DIRECTORY_ID";
    private static final String DISABLE_OPTIONS = "DISABLE_OPTIONS";
	private static final String ENABLED = "ENABLED";
	private static final String FIELD_ORDER = "FIELD_ORDER";
	private static final String FOLLOW_REFFERALS = "FOLLOW_REFFERALS";
	private static final String GROUP_ATTR_NAME = "GROUP_ATTR_NAME";
	private static final String GROUP_FILTER_UNLIMITED = "GROUP_FILTER_UNLIMITED";
	private static final String LAST_SYNCH_DATE = "LAST_SYNCH_DATE";
	private static final String MEMBER_ATTR_NAME = "MEMBER_ATTR_NAME";
	private static final String NAME = "NAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String PROFILE_TITLE = "PROFILE_TITLE";
	private static final String SYNCHRONIZE_GROUP = "SYNCHRONIZE_GROUP";
	private static final String URL = "URL";
	private static final String USER_DN = "USER_DN";
	private static final String USER_FILTER = "USER_FILTER";
	private static final String USER_SYNCH_LOGIN = "USER_SYNCH_LOGIN";
    private static final String CLEAR_DATA_DISABLED_USERS = "CLEAR_DATA_DISABLED_USERS";

	@Inject
	public ConfigurationDAOImpl(EnhancedActiveObjects ao) {
		super(ao);
	}

	@Override
	protected Class<Configuration> getType() {
		return type;
	}

	@Override
	public Optional<Configuration> getByName(String name) {
		// Looks a record up by its exact NAME column value. An empty Optional means no row
		// matched.
		return ao.findOne(type, Query.select().where(NAME + " = ?", name));
	}

	@Override
	public List<Configuration> getAll() {
		// Overrides the base listing so it sorts by ID, which keeps the order stable between
		// calls.
		return super.getAll("ID");
	}

	@Override
	public List<Configuration> getAllEnabled() {
		// Keeps only rows whose ENABLED column equals true and sorts them by ID.
		return ao.findAll(type, Query.select().where(ENABLED + " = ?", true).order("ID"));
	}

    @Override
    public Optional<Configuration> getFirst() {
        // Applies no filter and sorts by ID, so the first row is the one with the lowest ID even
        // if it is disabled.
        return ao.findOne(type, Query.select().order("ID"));
    }
}
