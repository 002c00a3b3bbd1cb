/*
 * Declares user operations against a configuration: testing a user, changing a user's properties,
 * searching for an entry, reading an account control value, creating a user from CreateUserData,
 * and composing a DN string.
 */
package com.raldefen.jira.plugins.admanager.connection.user;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.dto.UserTestResultDto;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.ldap.user.data.Attribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;

import java.util.Optional;

public interface UserService {

    UserTestResultDto testUser(String userName, String testConfId, String testUserDn);

    /**
     * The four modifyProperty overloads select the target either by a mapped UserField, with or
     * without a settings value, or by a Configuration with a raw attribute name and value or an
     * Attribute object; each returns an OperationResult.
     */
    OperationResult modifyProperty(ApplicationUser user, UserField field, String value, String settingsValue);

    OperationResult modifyProperty(ApplicationUser user, UserField field, String value);

    OperationResult modifyProperty(ApplicationUser user, Configuration configuration, String attributeName, String attrValue);

    OperationResult modifyProperty(ApplicationUser user, Configuration configuration, Attribute attr);

    /**
     * The varargs name the attributes to request for the entry; the result comes back as an
     * Optional.
     */
    Optional<LdapSearchResultEntry> searchUser(ApplicationUser user, Configuration configuration, String... attributes);


    Optional<String> getUserAccountControl(ApplicationUser loggedInUser, Configuration configuration);

    OperationResult createUser(Configuration configuration, String userDN, CreateUserData userData);

    String createUserDN(String userName, String userDnBaseUrl, String userDnAttr);
}
