/*
 * Rewrites an attribute whose values are LDAP DNs into Jira user keys and tags the result as USER.
 * For each DN it reads that entry under the configured user filter, fetching only the login
 * attribute, and maps the login to a Jira user key. When the entry lacks the login attribute or
 * the search throws an LdapException, it falls back to UserUtils.getKeyOfFirstMatchingUser on the
 * raw DN.
 */
package com.raldefen.jira.plugins.admanager.synchronization.attributes;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Inject))
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class UserAttributeSynchronizationService {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserAttributeSynchronizationService.class);

    private final LdapConnectionService ldapConnectionService;

    /**
     * Each reference is mapped one-to-one and in order, so the output has exactly as many values
     * as the input, even for references that cannot be resolved.
     */
    public LdapAttribute getUsersReferences(Configuration conf, LdapAttribute references) {
        List<String> values = references.getValues().stream()
                .map(reference -> getReferredUserKey(conf, references.getName(), reference))
                .collect(Collectors.toList());

        return LdapAttribute.of(references.getName(), values, FieldType.USER);
    }

    private String getReferredUserKey(Configuration conf, String field, String dnValue) {
        try {
            log.debug(conf, "ReferenceToUser: field: {}, dn: {}", field, dnValue);
            String userLoginField = conf.getUserLoginField();

            // Only the login attribute is requested, and the user filter limits the match to user
            // entries.
            LdapSearchResultEntry searchResultEntry = ldapConnectionService.searchForEntry(conf, dnValue, conf.getUserFilter(), Collections.singletonList(userLoginField));
            if(searchResultEntry.hasAttribute(userLoginField)) {
                String referredUserLogin = searchResultEntry.getAttribute(userLoginField).getValue();
                return getUserKey(conf, referredUserLogin);
            } else {
                log.info("ReferenceToUser: user with DN {} does not contain field ({}).", dnValue, userLoginField);
            }
        } catch (LdapException e) {
            // An LDAP failure is logged and swallowed, so execution falls through to the DN-based
            // fallback below. Exceptions of other types are not caught here.
            log.warn("ReferenceToUser: field name: {}, value: {}, exception: {}", field, dnValue, e.getMessage());
            log.debug(conf, "ReferenceToUser: exception:", e);
        }
        // Reached only when the entry has no login attribute or the search threw an LdapException;
        // a found login returns earlier through getUserKey.
        return UserUtils.getKeyOfFirstMatchingUser(dnValue);
    }

    private static String getUserKey(Configuration conf, String result) {
        log.debug(conf, "ReferenceToUser: result " + result);
        // A blank login gives "", a login matching a Jira user gives that user's key, and any
        // other login is returned unchanged, e.g. "jdoe" with no Jira user yields "jdoe".
        return StringUtils.isNotBlank(result) ?
                UserUtils.getUserByNameOrKey(result)
                        .map(ApplicationUser::getKey)
                        .orElse(result) : "";
    }

}
