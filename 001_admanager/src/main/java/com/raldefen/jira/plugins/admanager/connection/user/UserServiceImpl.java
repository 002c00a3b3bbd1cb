/*
 * Reads and changes a Jira user's directory entry for each stored connection configuration. The
 * user's DN is found in UserRepository by configuration id and user key. Changes are sent to
 * LdapUserService. When the changed attribute matches a configured UserField and LDAP reports
 * success, the stored attribute value is updated and an ADUpdateEvent is published. Attributes
 * with no matching field only reach LDAP. testUser pairs a database view of the user's connections
 * with an optional live LDAP test, and the account-control lookup reuses searchUser.
 */
package com.raldefen.jira.plugins.admanager.connection.user;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.dto.ConnectionDto;
import com.raldefen.jira.plugins.admanager.connection.user.dto.DbResultDto;
import com.raldefen.jira.plugins.admanager.connection.user.dto.LdapResultDto;
import com.raldefen.jira.plugins.admanager.connection.user.dto.UserTestResultDto;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.ldap.user.LdapUserService;
import com.raldefen.jira.plugins.admanager.ldap.user.UserAttribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.Attribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.OptionalConsumer;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UserServiceImpl implements UserService {
    private static final AdLogger log = AdLoggerFactory.getLogger(UserServiceImpl.class);

    private final ConfigurationRepository configurationRepository;
    private final UserRepository userRepository;
    private final UserAttributeRepository userAttributeRepository;
    private final UserFieldRepository userFieldRepository;
    private final LdapUserService ldapUserService;
    private final EventPublisher eventPublisher;


    @Override
    public UserTestResultDto testUser(String userName, String testConfId, String testUserDn) {
        DbResultDto dbResult = getDbResult(userName);
        LdapResultDto ldapResult = getLdapResult(testConfId, testUserDn);

        return UserTestResultDto.builder()
                .dbResult(dbResult)
                .ldapResult(ldapResult)
                .build();
    }


    /**
     * @param dbNewValue value stored in the database, may differ from the value sent to AD
     */
    @Override
    public OperationResult modifyProperty(ApplicationUser au, UserField field, String newValue, String dbNewValue) {
        // The field's own configuration decides which user record, and so which DN, is changed.
        Configuration configuration = field.getConfiguration();

        // A missing user record gives a failure result, not an exception; newValue is sent to AD,
        // while dbNewValue is the value stored after a successful change.
        return userRepository.getUser(configuration.getId(), au.getKey())
                .map(user -> modifyProperty(user, field, new Attribute(field.getNameInAd(), newValue), dbNewValue, configuration))
                .orElseGet(() -> OperationResult.failure("User DN not found"));
    }

    @Override
    public OperationResult modifyProperty(ApplicationUser au, UserField field, String newValue) {
        // Used when AD and the database should hold the same value.
        return modifyProperty(au, field, newValue, newValue);
    }

    @Override
    public OperationResult modifyProperty(ApplicationUser au, Configuration configuration, String attributeKey, String newValue) {
        return modifyProperty(au, configuration, new Attribute(attributeKey, newValue));
    }

    @Override
    public OperationResult modifyProperty(ApplicationUser au, Configuration configuration, Attribute attribute) {
        return userRepository.getUser(configuration.getId(), au.getKey())
            .map(user -> modifyProperty(configuration, attribute, user))
            .orElseGet(() -> OperationResult.failure("User DN not found"));
    }

    /**
     * Looks the attribute name up among the configured fields: a match takes the full path, with
     * local storage of the attribute's own value and an event, while an unknown name is only
     * written to LDAP.
     */
    private OperationResult modifyProperty(Configuration configuration, Attribute attribute, User user) {
        return userFieldRepository.getFieldByNameInAd(configuration.getId(), attribute.getName())
                .map(field -> modifyProperty(user, field, attribute, attribute.getValue(), configuration))
                .orElseGet(() -> OperationResult.from(ldapUserService.modifyProperty(user.getUserDn(), configuration, attribute)));
    }

    @Override
    public Optional<LdapSearchResultEntry> searchUser(ApplicationUser au, Configuration conf, String... attributes) {
        // Gives empty when there is no user record or its DN is blank, and logs that at info;
        // otherwise it searches that DN asking only for the given attributes.
        return OptionalConsumer.of(userRepository.getUser(conf.getId(), au.getKey()))
                .map(User::getUserDn)
                .filter(StringUtils::isNotBlank)
                .ifNotPresent(() -> log.info("No user DN"))
                .map(userDn -> {
                    log.debug("AD Attr synch: trying to get user account control for userDN: " + userDn);
                    return ldapUserService.searchForEntry(au, conf, userDn, Arrays.asList(attributes));
                }).getOptional();
    }

    @Override
    public Optional<String> getUserAccountControl(ApplicationUser au, Configuration configuration) {
        // Only the account-control attribute is requested, and the result is empty when there is
        // no entry, the attribute is absent or its value is not all digits: "512" is kept, while
        // "" or "abc" is dropped.
        String userAccountControlAttribute = UserAttribute.USER_ACCOUNT_CONTROL.getAttribute();
        return searchUser(au, configuration, userAccountControlAttribute)
                .map(LdapSearchResultEntry::getAttributes)
                .flatMap(attributes -> attributes.findAttribute(userAccountControlAttribute))
                .map(LdapAttribute::getValue)
                .filter(StringUtils::isNumeric);
    }

    @Override
    public OperationResult createUser(Configuration configuration, String userDN, CreateUserData userData) {
        // Only the directory is written here; no local user record or attribute is stored by this
        // call.
        LdapResult ldapResult = ldapUserService.createUser(configuration, userDN, userData);
        return OperationResult.from(ldapResult);
    }

    @Override
    public String createUserDN(String userName, String userDnBaseUrl, String userDnAttr) {
        return ldapUserService.createUserDN(userName, userDnBaseUrl, userDnAttr);
    }

    /**
     * Steps run in order: LDAP first, then the database and the event only on success. A failed
     * LDAP write leaves the stored value and listeners untouched, so the database never holds a
     * value AD rejected.
     */
    private OperationResult modifyProperty(User user, UserField field, Attribute attribute, String dbNewValue, Configuration configuration) {
        log.debug("Attribute modify: started for field: " + field.getNameInAd() + " and userDN: " + user.getUserDn());

        LdapResult ldapResult  = ldapUserService.modifyProperty(user.getUserDn(), configuration, attribute);

        if (ldapResult.isSuccess()) {
            // The stored value is keyed by the local user id and field id, not by DN.
            userAttributeRepository.updateUserAttribute(user.getId(), field.getId(), dbNewValue);
            eventPublisher.publish(new ADUpdateEvent());
        }

        log.debug("Attribute modify: successfully finished.");

        return  OperationResult.from(ldapResult);
    }

    private DbResultDto getDbResult(String userName) {
        // Gives null when the Jira user name does not resolve, which leaves dbResult unset in
        // testUser.
        return UserUtils.getUser(userName).map(this::getDbResultDto).orElse(null);
    }

    private DbResultDto getDbResultDto(ApplicationUser applicationUser) {
        return DbResultDto.builder()
                .user(applicationUser.toString())
                .connections(getConnectionDtos(applicationUser))
                .build();
    }

    /**
     * Builds one ConnectionDto per configuration where the user has a record with a non-empty DN;
     * configurations without one are dropped by the null filter.
     */
    private List<ConnectionDto> getConnectionDtos(ApplicationUser applicationUser) {
        return configurationRepository.getConfigurations().stream()
                .map(config -> getUser(applicationUser, config))
                .filter(Objects::nonNull)
                .map(UserMapper::getConnectionDto)
                .collect(Collectors.toList());
    }

    /**
     * Returns null instead of an Optional so the caller can filter with nonNull; a record whose DN
     * is "" counts as not connected.
     */
    private User getUser(ApplicationUser applicationUser, Configuration config) {
        return userRepository.getUser(config.getId(), applicationUser.getKey())
                .filter(user -> StringUtils.isNotEmpty(user.getUserDn()))
                .orElse(null);
    }

    private LdapResultDto getLdapResult(String testConfId, String testUserDn) {
        // Holds the result in a single-element array, which stays null unless both the
        // configuration id and the DN are non-blank.
        final LdapResultDto[] ldapResult = new LdapResultDto[1];
        if (StringUtils.isNotBlank(testConfId) && StringUtils.isNotBlank(testUserDn)) {
            ldapResult[0] = LdapResultDto.builder()
                    .userDn(testUserDn)
                    .result(getLdapResultString(testUserDn, testConfId))
                    .build();
        }
        return ldapResult[0];
    }

    private String getLdapResultString(String testUserDn, String testConfId) {
        // When no configuration matches the id or name, a fixed message is returned in place of an
        // LDAP test result.
        return getConfig(testConfId).map(config -> ldapUserService.testUser(testUserDn, config))
                .orElse("Invalid connection id o name.");
    }

    private Optional<Configuration> getConfig(String testConfId) {
        // An all-digit id such as "3" is looked up as an integer id. Anything else, including "-3"
        // or "main", is looked up by name.
        return StringUtils.isNumeric(testConfId) ?
                configurationRepository.getConfiguration(Integer.parseInt(testConfId)) :
                configurationRepository.getConfiguration(testConfId);
    }
}
