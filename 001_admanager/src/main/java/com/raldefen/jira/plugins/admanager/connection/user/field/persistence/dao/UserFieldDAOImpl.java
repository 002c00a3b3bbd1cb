/*
 * Reads FieldAd records through Active Objects. Each finder builds a Query whose where clause is
 * raw SQL with ? placeholders, and the arguments are bound in the order the placeholders appear.
 * Apart from the case-insensitive name search, every finder filters on CONFIGURATION_ID, so
 * results never mix fields from different connections. The generic operations inherited from
 * BaseDAOImpl learn the entity class through getType.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao;

import com.google.common.collect.Iterables;
import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

import static com.raldefen.jira.plugins.admanager.ao.ActiveObjectsUtils.createPlaceholders;
import static com.raldefen.jira.plugins.admanager.ao.ActiveObjectsUtils.lowerCaseQuery;
import static net.java.ao.Query.select;

@Component
public class UserFieldDAOImpl extends BaseDAOImpl<FieldAd> implements UserFieldDAO {
    private static final String NAME_IN_JIRA = "NAME_IN_JIRA";
    private static final String NAME_IN_AD = "NAME_IN_AD";
    private static final String FIELD_TYPE = "FIELD_TYPE";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String CONFIGURATION_ID = "CONFIGURATION_ID";
    private static final String SELECT_CF_ID = "SELECT_CF_ID";
    private static final String SELECTED_CF_CONTEXT_IDS = "SELECTED_CF_CONTEXT_IDS";
    private static final String SHOW_IN_HOVER = "SHOW_IN_HOVER";
    private static final String SHOW_ON_PANEL = "SHOW_ON_PANEL";
    private static final String SORT_CF = "SORT_CF";
    private final static Class<FieldAd> type = FieldAd.class;

    @Inject
    public UserFieldDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }

    /**
     * Supplies the entity class that BaseDAOImpl's generic operations work on.
     */
    @Override
    protected Class<FieldAd> getType() {
        return type;
    }

    @Override
    public List<FieldAd> getAll(int configurationId) {
        return ao.findAll(type, select().where("CONFIGURATION_ID = ?", configurationId));
    }

    @Override
    public Optional<FieldAd> findOneByNameInAd(int configurationId, String name) {
        return ao.findOne(type, select().where("CONFIGURATION_ID = ? AND NAME_IN_AD = ?", configurationId, name));
    }

    @Override
    public Optional<FieldAd> findOneByNameInJira(int configurationId, String name) {
        return ao.findOne(type, select().where("CONFIGURATION_ID = ? AND NAME_IN_JIRA = ?", configurationId, name));
    }

    /**
     * The argument is lowercased in Java and lowerCaseQuery builds the matching condition on
     * NAME_IN_JIRA, so "Department" finds "department". A null name throws NullPointerException
     * from toLowerCase.
     */
    @Override
    public List<FieldAd> findAllByNameInJiraIgnoreCase(String name) {
        return ao.findAll(type, select().where(lowerCaseQuery(NAME_IN_JIRA), name.toLowerCase()));
    }

    @Override
    public List<FieldAd> getFieldsOfUserType(int configurationId) {
        // The enum constant is passed as a bound parameter rather than written into the SQL text.
        return ao.findAll(type, select().where("CONFIGURATION_ID = ? AND FIELD_TYPE = ? ", configurationId, FieldType.USER));
    }

    @Override
    public List<FieldAd> findAllWithSelectCF(int configurationId) {
        // Both conditions are needed, because a cleared select custom field id may be stored as
        // null or as an empty string, and neither should count as set.
        return ao.findAll(type, select().where("CONFIGURATION_ID = ? AND SELECT_CF_ID IS NOT NULL AND SELECT_CF_ID != ?", configurationId, ""));
    }

    @Override
    public List<FieldAd> findAllVisibleOnPanel(int configurationId) {
        // Rows whose SHOW_ON_PANEL is null do not equal true, so they are left out.
        return ao.findAll(type, select().where("CONFIGURATION_ID = ? AND SHOW_ON_PANEL = ?", configurationId, true));
    }

    @Override
    public List<FieldAd> findAllVisibleOnHover(int configurationId) {
        return ao.findAll(type, select().where("CONFIGURATION_ID = ? AND SHOW_IN_HOVER = ?", configurationId, true));
    }

    @Override
    public List<FieldAd> findWithSelectCFFromList(int configurationId, List<Integer> selectedFieldsIds) {
        // Returning early avoids building an IN clause with no placeholders and skips the query
        // entirely.
        if(selectedFieldsIds.isEmpty())
            return Collections.emptyList();

        // The parameter order must follow the where clause. For configuration 7 and ids [3, 5],
        // params is [7, 3, 5]. createPlaceholders is given the id count so that the IN list lines
        // up with the ids that follow.
        Object[] params = toParams(configurationId, selectedFieldsIds);
        String placeholderCommaList = createPlaceholders(selectedFieldsIds.size());

        return ao.findAll(type, select().where("CONFIGURATION_ID = ? AND ID IN (" + placeholderCommaList + ")", params));
    }

    /**
     * Iterables.toArray copies the ids into an Object array, and ArrayUtils.addAll appends it
     * after the configuration id in a new array, keeping the list order.
     */
    private Object[] toParams(int configurationId, List<Integer> selectedFieldsIds) {
        Object[] params = { configurationId };
        Object[] fieldsIdsArray = Iterables.toArray(selectedFieldsIds, Object.class);

        return ArrayUtils.addAll(params, fieldsIdsArray);
    }

    private Query queryJoinedCfg(){
        return select().alias(Configuration.class,"cfg").join(Configuration.class, "CONFIGURATION_ID = cfg.ID");
    }
}
