/*
 * Caches the LDAP attribute lookup for a custom-field configuration and an issue, so repeated
 * reads within a few seconds reuse one result. On a miss, the cache calls
 * CustomFieldService.getLdapAttributes with the HTML value converter's convert method. The
 * Optional that comes back is stored whether it is empty or not. Entries expire five seconds after
 * their last access.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.HtmlLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributesDTO;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
public class CFAttributesCache {

    /**
     * Derived from the class name, so the name differs from the other caches in this package.
     */
    private static final String CACHE_NAME = CFAttributesCache.class.getName() + ".cache";
    private final CustomFieldService customFieldService;
    private final HtmlLdapAttributeValueConverter valueConverter;
    private final Cache< Selector, Optional<CustomFieldAttributesDTO> > cache;

    @Inject
    public CFAttributesCache(@ComponentImport CacheManager cacheManager,
                             CustomFieldService customFieldService,
                             HtmlLdapAttributeValueConverter valueConverter) {
        this.customFieldService = customFieldService;
        this.valueConverter = valueConverter;
        // Remote settings with replicate-via-copy and a five-second access-based expiry, so
        // attribute values are reloaded soon after reads stop.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .expireAfterAccess(5, TimeUnit.SECONDS)
                .build();
        // The cache calls loadValue with the missed key and stores the Optional it returns.
        this.cache = cacheManager.getCache(CACHE_NAME, this::loadValue, cacheSettings);
    }

    public Optional<CustomFieldAttributesDTO> getValue(CustomFieldConfiguration cfConf, Issue issue) {
        Selector selector = Selector.createSelector(cfConf, issue);
        // The selector is a short-lived key; a hit returns the stored Optional without calling the
        // service.
        return cache.get(selector);
    }

    @Nonnull
    private Optional<CustomFieldAttributesDTO> loadValue(Selector selector) {
        return customFieldService.getLdapAttributes(selector.getIssue(),
                                                    selector.getCfConf(),
                                                    valueConverter::convert);
    }

    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class Selector {
        private CustomFieldConfiguration cfConf;
        private Issue issue;

        static Selector createSelector(CustomFieldConfiguration cfConf, Issue issue) {
            return new Selector(cfConf, issue);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Selector selector = (Selector) o;
            return Objects.equals(cfConf.getId(), selector.cfConf.getId()) && Objects.equals(issue.getId(),
                                                                                            selector.issue.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(cfConf, issue);
        }
    }
}
