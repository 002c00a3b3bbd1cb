/*
 * Wraps ActiveObjects with friendlier results: arrays become lists, missing rows become empty
 * Optionals, large deletes are split into batches of MAX_LIST_SIZE, and SQL deletes are followed
 * by a cache flush. getActiveObjects exposes the raw instance for anything not covered here.
 */
package com.raldefen.jira.plugins.admanager.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Component;

@Component
public class EnhancedActiveObjects {

    private static final AdLogger log = AdLoggerFactory.getLogger(EnhancedActiveObjects.class);

    /**
     * Batch size for deletes: when a call has more entities than this, they are sent in chunks.
     */
    private static final int MAX_LIST_SIZE = 500;

    private final ActiveObjects ao;

    public ActiveObjects getActiveObjects() {
        return ao;
    }

    @Inject
    public EnhancedActiveObjects(@ComponentImport ActiveObjects ao) {
        this.ao = ao;
    }

    public <T extends RawEntity<K>, K> List<T> findAll(Class<T> type, Query query) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
        return Arrays.asList(ao.find(type, query));
    }

    public <T extends RawEntity<K>, K> List<T> findAll(Class<T> type) {
        return Arrays.asList(ao.find(type));
    }

    public <T extends RawEntity<K>, K> Optional<T> findOneById(Class<T> type, K id) {
        return Optional.ofNullable(ao.get(type, id));
    }

    public <T extends RawEntity<K>, K> Optional<T> get(Class<T> type, K key) {
        return Optional.ofNullable(ao.get(type, key));
    }


    public <T extends RawEntity<K>, K> Optional<T> findOne(Class<T> type, Query query) {
        // limit(1) keeps the database from returning more rows than needed, and an empty result
        // yields Optional.empty().
        return findAll(type, query.limit(1)).stream().findFirst();
    }

    public <T extends RawEntity<K>, K> Optional<T> findOne(Class<T> type) {
        // No ordering is applied, so which row comes back is up to the database.
        return findOne(type, Query.select());
    }

    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return ao.create(type, params);
    }

    public void delete(RawEntity<?>... entity) {
        // For example, 1,200 entities take the list path and are deleted in calls of 500, 500 and
        // 200, while 500 or fewer go in one call.
        if (entity.length > MAX_LIST_SIZE) {
            delete(Arrays.asList(entity));
        } else {
            ao.delete(entity);
        }
    }

    public void delete(List<RawEntity<?>> entities) {
        ListUtils.partition(entities, MAX_LIST_SIZE).forEach(part -> ao.delete(part.toArray(new RawEntity[0])));
    }

    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... arguments) {
        int result = ao.deleteWithSQL(type, criteria, arguments);
        // Flushing clears Active Objects' entity cache, so instances already loaded do not keep
        // showing rows this SQL removed.
        ao.flushAll();
        return result;
    }

    public <K> void deleteById(Class<? extends RawEntity<K>> type, K id) {
        // A missing id is ignored rather than treated as an error.
        Optional.ofNullable(ao.get(type, id)).ifPresent(entity -> ao.delete(entity));
    }

    public <K> void deleteAll(Class<? extends RawEntity<K>> type) {
        // The criteria match every positive ID, which removes all rows in one statement.
        ao.deleteWithSQL(type, " ID > ? ", 0);
        ao.flushAll();
    }

    public <K> boolean exists(Class<? extends RawEntity<K>> type, K id) {
        return ao.get(type, id) != null;
    }

    public <K> boolean exists(Class<? extends RawEntity<K>> type, Query query) {
        return ao.count(type, query) > 0;
    }

    public <K> int count(Class<? extends RawEntity<K>> type) {
        return ao.count(type);
    }

    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return ao.count(type, query);
    }

}
