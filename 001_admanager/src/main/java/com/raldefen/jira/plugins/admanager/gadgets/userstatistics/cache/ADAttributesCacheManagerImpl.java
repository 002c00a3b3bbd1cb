/*
 * Builds and caches, per Jira field name and list of AD fields, a map from each attribute value to
 * the keys of the users holding it. A read wraps its arguments in a Fields key; on a miss the
 * cache calls getValuesAndUsersForField, which loads stored attributes by Jira name, keeps those
 * of the given fields and groups them by value. The event listener is registered after Spring sets
 * properties and removed on destroy, and any ADUpdateEvent empties the cache so later reads
 * reload.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Cache manager for AD attributes used in user statistics gadget
 */
@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class ADAttributesCacheManagerImpl implements ADAttributesCacheManager, InitializingBean, DisposableBean {

    private static final AdLogger log = AdLoggerFactory.getLogger(ADAttributesCacheManagerImpl.class);
    /**
     * Entries not read for this many minutes are dropped, so an idle field is reloaded on its next
     * read.
     */
    private static final int CACHE_EXPIRATION_IN_MINUTES = 60;
    private static final String CACHE_NAME = "deviniti.ad.ADAttributesCacheManager";

    UserAttributeRepository userAttributeRepository;
    UserRepository userRepository;
    EventPublisher eventPublisher;
    @Getter(AccessLevel.PRIVATE)
    Cache<Fields, Map<String, Set<String>>> cache;

    @Inject
    public ADAttributesCacheManagerImpl(@ComponentImport EventPublisher eventPublisher,
                                        @ComponentImport CacheManager cacheManager,
                                        UserAttributeRepository userAttributeRepository,
                                        UserRepository userRepository) {
        this.userAttributeRepository = userAttributeRepository;
        this.userRepository = userRepository;
        this.eventPublisher = eventPublisher;
        // Remote settings make the cache shared across cluster nodes, with values replicated by
        // copy; expiry counts from the last access, not from creation.
        CacheSettings cacheSettings = new CacheSettingsBuilder().remote()
            .replicateViaCopy()
            .expireAfterAccess(CACHE_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
            .build();
        // The loader runs only on a miss; its result stays under that key until expiry or
        // clearCache.
        this.cache = cacheManager.getCache(CACHE_NAME, key -> getValuesAndUsersForField(key), cacheSettings);
    }

    @EventListener
    public void onADUpdateEvent(ADUpdateEvent adUpdateEvent) {
        // Drops every entry, since any stored grouping may be stale once AD data changes.
        this.clearCache();
    }

    @Override
    public void clearCache() {
        this.getCache().removeAll();
    }

    @Override
    public Map<String, Set<String>> getCachedValuesAndUsersForField(String fieldNameJira, List<UserField> fieldsAd) {
        // Fields gets value equality from Lombok, so calls with an equal name and an equal list,
        // compared element by element in order, share one entry; a reordered list is a different
        // key.
        return this.cache.get(Fields.of(fieldNameJira, fieldsAd));
    }

    @Nonnull
    private Map<String, Set<String>> getValuesAndUsersForField(Fields fields) {
        // Falls back to an empty map so the loader never hands null to the cache.
        return Optional.ofNullable(getValuesAndUsersForFieldsWithName(fields.getFieldNameJira(), fields.getFieldsAd()))
            .orElse(Collections.emptyMap());
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        // Without this registration onADUpdateEvent is never called and entries stay until they
        // expire.
        this.eventPublisher.register(this);
    }

    private Map<String, Set<String>> getValuesAndUsersForFieldsWithName(String jiraFieldName, List<UserField> fieldsAd) {
        // Ids of the requested AD fields; attributes belonging to any other field are skipped
        // below.
        List<Integer> fieldsIds = fieldsAd.stream().map(UserField::getId).collect(Collectors.toList());
        // Groups value to set of user keys, e.g. (Sales,u1), (Sales,u2), (IT,u1) gives
        // {Sales=[u1,u2], IT=[u1]}; a repeated user under one value counts once, and no matches
        // gives an empty map.
        return userAttributeRepository.findAllByNameInJiraIgnoreCase(jiraFieldName).stream()
                .filter(userAttr -> fieldsIds.contains(userAttr.getFieldId()))
                .map(this::toAttribute)
                .collect(Collectors.groupingBy(Attribute::getValue, Collectors.mapping(Attribute::getUserKey, Collectors.toSet())));
    }

    private Attribute toAttribute(UserAttribute userAttribute) {
        String attrValue = userAttribute.getAttrValue();
        String userKey = getUserKey(userAttribute);

        return new Attribute(attrValue, userKey);
    }

    private String getUserKey(UserAttribute userAttribute) {
        // A user id with no matching user yields an empty key, so such attributes still count
        // under their value but all share that one key.
        return userRepository.getUser(userAttribute.getUserId()).map(User::getUserKey).orElse("");
    }

    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Data
    @EqualsAndHashCode
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    private static class Fields {
        String fieldNameJira;
        List<UserField> fieldsAd;

        public static Fields of(String fieldNameJira, List<UserField> fieldsAd) {
            return new Fields(fieldNameJira, fieldsAd);
        }
    }

    @AllArgsConstructor
    @Getter
    private static class Attribute {
        private String value;
        private String userKey;
    }
}
