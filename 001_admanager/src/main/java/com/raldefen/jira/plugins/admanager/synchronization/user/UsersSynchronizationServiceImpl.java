/*
 * Synchronizes one LDAP connection configuration in two phases. First, getLdapUsersAttributes
 * searches LDAP and turns each entry that has the login attribute into a SynchronizedUser. Each
 * configured field is matched to an attribute and converted by its field type. Second, each of
 * those users is matched to a Jira user by login. That user's stored record and per-field
 * attribute rows are then created, replaced or removed. Inactive-user cleanup and custom field
 * option updates run last, over the same collected data. Only an LdapException is turned into a
 * failure result. Any other exception leaves the method.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttributes;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults;
import com.raldefen.jira.plugins.admanager.synchronization.attributes.DateAttributeSynchronizationService;
import com.raldefen.jira.plugins.admanager.synchronization.attributes.UserAttributeSynchronizationService;
import com.raldefen.jira.plugins.admanager.synchronization.event.AttributeProcessedEvent;
import com.raldefen.jira.plugins.admanager.synchronization.user.inactive.InactiveUserUtils;
import com.raldefen.jira.plugins.admanager.synchronization.user.options.OptionsService;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class UsersSynchronizationServiceImpl implements UsersSynchronizationService {

    private static final AdLogger log = AdLoggerFactory.getLogger(UsersSynchronizationServiceImpl.class);

    @ComponentImport
    private final EventPublisher eventPublisher;

    private final UserRepository userRepository;

    private final UserAttributeRepository userAttributeRepository;

    private final LdapConnectionService ldapConnectionService;

    private final OptionsService optionsService;

    private final UserAttributeSynchronizationService userAttributeSynchronizationService;

    @Override
    public SynchronizationResult synchronizeUsersAttributes(Configuration configuration) {
        log.info("Users Sync: Start synchronizing users in connection {}", configuration.getName());
        try {
            log.info("Users Sync: Retrieving data from ldap for connection {}", configuration.getName());
            // The whole LDAP result is collected into a list here, before any Jira user is looked
            // up or changed.
            List<SynchronizedUser> synchronisedLdapUsers = getLdapUsersAttributes(configuration);

            log.info("Users Sync: Updating users data for connection {}", configuration.getName());
            List<ApplicationUser> jiraUsers =
                    updateUsersAttributes(configuration, synchronisedLdapUsers);
            // Only Jira users that were found and updated are passed on. Entries with a blank
            // login or DN, and logins with no matching Jira user, are left out of this list.
            InactiveUserUtils.deleteInactiveUserForConfiguration(jiraUsers, configuration);

            log.info("Users Sync: Updating customfields options for connection {}", configuration.getName());
            optionsService.updateCustomFieldsOptions(configuration, synchronisedLdapUsers);

            log.info("Users Sync: End synchronizing users in connection {}, user data count result: {}", configuration.getName(), synchronisedLdapUsers.size());
            return SynchronizationResults.SYNCHRONIZATION_SUCCESS;
        } catch (LdapException e) {
            log.error("Users Sync: End synchronizing users in connection {} with error {}", configuration.getName(), e);
            log.debug(configuration, "Users Synch:", e);
            return SynchronizationResults.SYNCHRONIZATION_FAILURE.withCause(e);
        }
    }

    @Override
    public List<SynchronizedUser> getLdapUsersAttributes(Configuration conf) {
        // Entries that lack the login attribute are mapped to null by getSynchronizedUser. They
        // are dropped here, so the list holds only users with a login.
        return ldapConnectionService.search(conf, conf.getUserFilter(), getSearchedAttributes(conf))
                .map(ldapSearchResultEntry -> getSynchronizedUser(conf, ldapSearchResultEntry))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private SynchronizedUser getSynchronizedUser(Configuration conf
            , LdapSearchResultEntry ldapSearchResultEntry) {
        String userLoginField = conf.getUserLoginField();
        // The login attribute's name comes from the configuration. Its value becomes userLogin,
        // which is later used to find the Jira user.
        if (ldapSearchResultEntry.hasAttribute(userLoginField)) {
            LdapAttribute userLogin = ldapSearchResultEntry.getAttribute(userLoginField);
            log.debug(conf, "Attribute Sync: User with login ({}): {}", userLoginField, userLogin);
            LdapAttributes userAttributes = getUserAttributes(conf, ldapSearchResultEntry);
            return SynchronizedUser
                    .builder()
                    .dn(ldapSearchResultEntry.getDn())
                    .userLogin(userLogin.getValue())
                    .attributes(userAttributes)
                    .build();
        }
        log.debug(conf, "Attribute Sync: invalid login field: {} for entry: {}", userLoginField, ldapSearchResultEntry.getDn());
        return null;
    }

    private LdapAttributes getUserAttributes(
            Configuration conf,
            LdapSearchResultEntry ldapSearchResultEntry) {
        List<LdapAttribute> attributes = ldapSearchResultEntry.getAttributes();
        log.debug(conf,
                "User Sync started. Attrs string: {}, expecting fields: {}",
                attributes, conf.getAttributes());

        // Keeps only the configured fields that have a matching attribute in the entry. Each is
        // converted by its field type and gathered into a new LdapAttributes.
        LdapAttributes ldapAttributes = conf.getFields()
                .stream()
                .map(field -> pairWithAttribute(attributes, field))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(pair -> getAttribute(conf, pair.getLeft(), pair.getRight()))
                .collect(Collectors.toCollection(LdapAttributes::new));

        // Without this, isUserDisabled would not find userAccountControl, because the attributes
        // built above hold only configured fields.
        addSystemAttributes(ldapAttributes, ldapSearchResultEntry);
        // One event is published for each entry that is processed, carrying the configuration's
        // id.
        eventPublisher.publish(new AttributeProcessedEvent(conf.getId()));
        log.debug(conf, "User Sync finished. Synchronized attributes {}", ldapAttributes);
        return ldapAttributes;
    }

    /**
     * Names are compared ignoring case, so a field with name in AD "Mail" matches an attribute
     * named "mail". If several attributes match, only the first is used. Empty means this field is
     * left out for the entry.
     */
    private Optional<Pair<UserField, LdapAttribute>> pairWithAttribute(List<LdapAttribute> attributes, UserField field) {
        return attributes.stream()
                .filter(attribute -> field.getNameInAd().equalsIgnoreCase(attribute.getName()))
                .findFirst()
                .map(attribute -> ImmutablePair.of(field, attribute));
    }

    private LdapAttribute getAttribute(Configuration conf,
                                       UserField field,
                                       LdapAttribute attribute) {
        // USER fields are resolved through the user attribute service, and DATE_TIME fields
        // through the date service. Every other field type keeps the raw LDAP attribute.
        switch (field.getFieldType()) {
            case USER:
                return userAttributeSynchronizationService.getUsersReferences(conf, attribute);
            case DATE_TIME:
                return DateAttributeSynchronizationService.getDateTime(attribute);
            default:
                return attribute;
        }
    }

    /**
     * Each user that could be matched to a Jira user is updated in turn. The Jira users found are
     * collected, and the ones not found are skipped.
     */
    private List<ApplicationUser> updateUsersAttributes(Configuration conf,
                                                        List<SynchronizedUser> synchronisedLdapUsers) {
        return synchronisedLdapUsers
                .stream()
                .map(ldapUser -> updateUserAttributes(conf, ldapUser).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Optional<ApplicationUser> updateUserAttributes(Configuration conf, SynchronizedUser synchronizedUser) {
        String userLogin = synchronizedUser.getUserLogin();
        String userDN = synchronizedUser.getDn();
        // Both values must be non-blank. The login finds the Jira user, and the DN is stored on
        // the user record.
        if (StringUtils.isBlank(userLogin) || StringUtils.isBlank(userDN)) {
            return Optional.empty();
        }

        // If no Jira user has this name or key, nothing is written and the result is empty.
        return UserUtils.getUserByNameOrKey(userLogin).map(user -> {
            User userAd = getUserAdOrCreate(conf, user, userDN);
            updateUserAttributes(conf, synchronizedUser, userAd);
            return user;
        });
    }

    /**
     * Builds the record from the configuration id, the Jira user key and the DN, then saves it
     * through createOrUpdateUser. The returned entity's id is what the attribute rows are tied to.
     */
    private User getUserAdOrCreate(Configuration conf, ApplicationUser user, String userDn) {
        User userEntity = User.builder()
                .configurationId(conf.getId())
                .userKey(user.getKey())
                .userDn(userDn)
                .build();
        return userRepository.createOrUpdateUser(userEntity);
    }

    private void updateUserAttributes(Configuration conf, SynchronizedUser synchronizedUser, User userAd) {
        // This branch runs only when the configuration asks to clear disabled users' data and the
        // entry is disabled. All of the user's stored attribute rows are removed and the field
        // loop is skipped.
        if (conf.isClearDataDisabledUsers() && synchronizedUser.isUserDisabled()) {
            userAttributeRepository.removeUserAttributes(userAd.getId());
            optionsService.disableCustomFieldsOptions(conf, synchronizedUser);

            log.debug(conf, "removeUserAttributes {}, (ldap login: {})", userAd.getUserKey(), synchronizedUser.getUserLogin());
            return;
        }

        // Stored rows are grouped by field id, so each configured field gets only its own rows. A
        // field with no rows gets an empty list.
        Map<Integer, List<UserAttribute>> attributesByField = userAttributeRepository
                .getAttributesByUser(userAd.getId())
                .stream()
                .collect(Collectors.groupingBy(UserAttribute::getFieldId));

        conf.getFields().forEach(field -> {
            String fieldName = field.getNameInAd();
            List<UserAttribute> attributes = attributesByField.getOrDefault(field.getId(), Collections.emptyList());

            // The attribute must exist in the synchronized data with the field's name and type.
            // The field's stored rows and the new LDAP values go to the repository.
            if (synchronizedUser.hasAttributeWithType(fieldName, field.getFieldType())) {
                LdapAttribute attribute = synchronizedUser.getAttributeWithType(fieldName, field.getFieldType());
                userAttributeRepository.updateUserAttributes(userAd.getId(), field.getId(), attributes, attribute.getValues());
            } else {
                // If the attribute is no longer present, the field's stored rows are removed. For
                // example, two stored rows for field 7 are deleted when LDAP stops returning that
                // attribute.
                userAttributeRepository.removeUserAttributes(attributes);
            }
        });
        log.debug(conf, "saveUserAttributes {}, (ldap login: {}) ", userAd.getUserKey(), synchronizedUser.getUserLogin());
    }

    /**
     * Adds to the configured attributes the names the sync itself reads. The login field is needed
     * by getSynchronizedUser. userAccountControl is needed by isUserDisabled, but only when
     * clearing disabled users' data is on.
     */
    private List<String> getSearchedAttributes(Configuration conf) {
        List<String> attributes = conf.getAttributes();
        attributes.add("cn");
        attributes.add(conf.getUserLoginField());
        if (conf.isClearDataDisabledUsers()) {
            attributes.add("userAccountControl");
        }
        return attributes;
    }

    /**
     * Copies userAccountControl from the raw entry when the entry has it. It is added as is, with
     * no field-type conversion.
     */
    private void addSystemAttributes(LdapAttributes ldapAttributes, LdapSearchResultEntry ldapSearchResultEntry) {
        ldapSearchResultEntry
                .findAttribute("userAccountControl")
                .ifPresent(ldapAttributes::add);
    }
}
