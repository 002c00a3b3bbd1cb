/*
 * Active Objects implementation of attribute storage. It builds SQL where-clauses from column-name
 * constants and runs them through the injected ao instance. Saving cleans the value and stores a
 * lowercase copy, so LIKE searches can match either column. Lookups by Jira field name first
 * resolve matching field ids through UserFieldDAO. They then query attributes with an IN list of
 * placeholders, and return an empty list without querying when no field matches.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.ActiveObjectsUtils;
import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.utils.StringUtils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class UserAttributeDAOImpl extends BaseDAOImpl<UserAttr> implements UserAttributeDAO {
    private static final String FIELD_ID = "FIELD_ID";
    private static final String ATTR_VALUE = "ATTR_VALUE";
    private static final String LOWER_CASE_ATTR_VALUE = "LOWER_CASE_ATTR_VALUE";
    private static final String USER_AD_ID = "USER_AD_ID";
    /**
     * Holds two placeholders, so the arguments must be bound as the raw value followed by its
     * lowercase form, the order getAsObjects uses.
     */
    private static final String ATTR_VALUE_LIKE_QUERY = "(" + ATTR_VALUE + " LIKE ? OR " + LOWER_CASE_ATTR_VALUE + " LIKE ?)";

    private static final Class<UserAttr> type = UserAttr.class;
    private final UserFieldDAO userFieldDAO;

    @Inject
    public UserAttributeDAOImpl(EnhancedActiveObjects ao, UserFieldDAO userFieldDAO) {
        super(ao);
        this.userFieldDAO = userFieldDAO;
    }

    @Override
    protected Class<UserAttr> getType() {
        return type;
    }

    @Override
    public UserAttr save(UserAttr attribute) {
        String attrValue = attribute.getAttrValue();
        // A null value is saved as is, and the lowercase column is left unchanged.
        if (Objects.nonNull(attrValue)) {
            // Null bytes are stripped before sanitizing. The lowercase copy is taken from the
            // final cleaned value, so both columns stay consistent.
            attrValue = StringUtils.removeNullBytes(attrValue);
            attrValue = StringUtils.sanitize(attrValue);

            attribute.setAttrValue(attrValue);
            // Locale.ROOT keeps the lowercasing independent of the server locale, so the Turkish
            // dotless-i mapping, for example, cannot change stored search keys.
            attribute.setLowerCaseAttrValue(attrValue.toLowerCase(Locale.ROOT));
        }

        attribute.save();
        return attribute;
    }

    @Override
    public List<UserAttr> findAllByField(int fieldId) {
        return ao.findAll(type,
                Query.select().where(FIELD_ID + " = ?", fieldId));
    }

    @Override
    public List<UserAttr> findAllByUserAndField(String userKey, int fieldId) {
        // The join aliases UserAd as userAd, so the where-clause can filter on the user's key
        // instead of the numeric row id.
        return ao.findAll(type,
                queryJoinedUserAd().where(FIELD_ID + " = ? AND userAd.USER_KEY = ?", fieldId, userKey));
    }

    @Override
    public List<UserAttr> findAllByUserAndField(int userId, int fieldId) {
        return ao.findAll(type,
                Query.select().where(FIELD_ID + " = ? AND " + USER_AD_ID + " = ?", fieldId, userId));
    }

    @Override
    public List<UserAttr> findAllByUserAndConnection(String userKey, int connectionId) {
        return ao.findAll(type,
                queryJoinedUserAd().where("userAd.USER_KEY = ? AND userAd.CONFIGURATION_ID = ?", userKey, connectionId));
    }

    @Override
    public List<UserAttr> findAllByNameInJiraIgnoreCase(String nameInJira) {
        List<Integer> fieldIds = getFieldIdsByNameInJira(nameInJira);
        // With no matching field there is nothing to put in the IN list, so the method returns
        // empty without running a query.
        if (fieldIds.isEmpty()) {
            return Collections.emptyList();
        }
        String query = getFieldIdsInQuery(fieldIds);

        // The field ids are bound in the same order as the placeholders built from them.
        return ao.findAll(type, Query.select().where(query, fieldIds.toArray()));
    }

    @Override
    public List<UserAttr> findAllByValueLikeAndNameInJiraIgnoreCase(String value, String nameInJira) {
        List<Integer> fieldIds = getFieldIdsByNameInJira(nameInJira);
        if (fieldIds.isEmpty()) {
            return Collections.emptyList();
        }

        // For two matching fields this becomes the LIKE pair AND FIELD_ID IN with two
        // placeholders. It is bound as value, lowercase value, id1, id2. The value is bound as
        // given, so any wildcards must come from the caller.
        String sqlQuery = ATTR_VALUE_LIKE_QUERY + " AND " + getFieldIdsInQuery(fieldIds);
        List <Object> values = getAsObjects(value, fieldIds);

        return ao.findAll(type, Query.select().where(sqlQuery, values.toArray()));
    }

    @Override
    public void deleteByField(int fieldId) {
        // Rows are loaded first and then deleted as entities through ao.delete.
        List<UserAttr> attrs = ao.findAll(type,
                Query.select().where(FIELD_ID + " = ?", fieldId));

        ao.delete(attrs.toArray(new Entity[0]));
    }

    @Override
    public void delete(List<UserAttr> attrs) {
        ao.delete(attrs.toArray(new Entity[0]));
    }

    @Override
    public List<UserAttr> findAllByUser(int userId) {
        return ao.findAll(type,
                Query.select().where(USER_AD_ID + " = ?", userId));
    }

    @Override
    public List<UserAttr> findAllByUserAndFields(int userId, List<String> fieldsList) {
        // An empty list is treated as no filter rather than no match, so all of the user's
        // attributes are returned.
        if (fieldsList.isEmpty()) {
            return findAllByUser(userId);
        }

        // The user id comes first, to match the USER_AD_ID placeholder, followed by one entry per
        // field name.
        List<Object> args = getAsObjects(userId, fieldsList);
        String placeholders = ActiveObjectsUtils.createPlaceholders(fieldsList.size());

        return ao.findAll(type,
                queryJoinedField().where(USER_AD_ID + " = ? AND fieldAd.NAME_IN_AD IN ("+placeholders+")", args.toArray()));
    }

    private Query queryJoinedUserAd() {
        return Query.select()
                .alias(UserAd.class, "userAd")
                .join(UserAd.class, USER_AD_ID + " = userAd.ID");
    }

    private Query queryJoinedField() {
        return Query.select()
                .alias(FieldAd.class, "fieldAd")
                .join(FieldAd.class, FIELD_ID + " = fieldAd.ID");
    }

    private Query queryAttrsForUserAndField(FieldAd field, UserAd user) {
        return Query.select().where(FIELD_ID + " = ? AND " + USER_AD_ID + " = ?", field.getID(), user.getID());
    }

    private List<Integer> getFieldIdsByNameInJira(String nameInJira) {
        // Collects the ids of fields whose Jira name matches, as found by UserFieldDAO.
        return userFieldDAO.findAllByNameInJiraIgnoreCase(nameInJira).stream()
                .map(Entity::getID)
                .collect(Collectors.toList());
    }

    private String getFieldIdsInQuery(List<Integer> fieldIds) {
        String placeholders = ActiveObjectsUtils.createPlaceholders(fieldIds.size());
        return FIELD_ID + " IN (" + placeholders + ")";
    }

    private List<Object> getAsObjects(String value, List<Integer> fieldIds) {
        List<Object> values = new ArrayList<>();
        values.add(value);
        // A null value stays null rather than being lowercased, so the second LIKE argument is
        // also null.
        values.add(Objects.nonNull(value) ? value.toLowerCase(Locale.ROOT) : null);
        values.addAll(fieldIds);
        return values;
    }

    /**
     * Builds the arguments for the field-name query: the user id, then the names in list order.
     */
    private static List<Object> getAsObjects(int userId, List<String> fieldsList) {
        List<Object> args = new ArrayList<>();
        args.add(userId);
        args.addAll(fieldsList);

        return args;
    }
}
