/*
 * Builds the English result texts for Active Directory operations. Each public method that takes
 * an OperationResult picks a success or a failure formatter from result.isSuccess(), and on
 * failure it passes result.getMessage() as the reason. The other public formatters report failures
 * that have no OperationResult, such as bulk group changes or a missing connection. Lombok's
 * @UtilityClass makes every method static and the class impossible to instantiate.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class OperationResultMessages {

    // Property change
    public static String getPropertyChangeMessage(OperationResult result, ApplicationUser user, UserField userField) {
        // This overload takes the Jira field name and configuration name from the UserField; the
        // overload below receives them as plain strings.
        return result.isSuccess() ?
               getPropertyChangeSuccessMessage(user, userField.getNameInJira(), userField.getConfigurationName()) :
               getPropertyChangeFailureMessage(user, userField.getNameInJira(), userField.getConfigurationName(), result.getMessage());
    }

    public static String getPropertyChangeMessage(OperationResult result, ApplicationUser user, String fieldName, String configName) {
        return result.isSuccess() ?
               getPropertyChangeSuccessMessage(user, fieldName, configName) :
               getPropertyChangeFailureMessage(user, fieldName, configName, result.getMessage());
    }

    // User create
    public static String getUserCreateMessage(OperationResult result, Configuration configuration, String userName, String userDN) {
        // The new user's DN appears only in the success text; the failure text carries
        // result.getMessage() instead.
        return result.isSuccess() ?
               getUserCreateSuccessMessage(configuration, userName, userDN) :
               getUserCreateFailureMessage(configuration, userName, result.getMessage());
    }

    // Remove user from group
    public static String getRemoveUserGroupMessage(OperationResult result, Configuration configuration, String user, String groupName) {
        return result.isSuccess() ?
               getRemoveUserGroupSuccessMessage(configuration, user, groupName) :
               getRemoveUserGroupFailureMessage(configuration, user, groupName, result.getMessage());
    }

    // Add user to group
    public static String getAddUserGroupMessage(OperationResult result, Configuration configuration, String user, String groupName) {
        return result.isSuccess() ?
               getAddUserGroupSuccessMessage(configuration, user, groupName) :
               getAddUserGroupFailureMessage(configuration, user, groupName, result.getMessage());
    }

    private String getPropertyChangeSuccessMessage(ApplicationUser au, String fieldName, String configName) {
        // The user is shown by display name; for example, fieldName "title" and configName "Main"
        // give "Property title has been changed for user: <display name> in Active Directory
        // Main".
        return String.format("Property %s has been changed for user: %s in Active Directory %s", fieldName, au.getDisplayName(), configName);
    }

    public String getPropertyChangeFailureMessage(ApplicationUser au, String fieldName, String configName, String errorMessage) {
        return String.format("Could not modify property %s for user %s in Active Directory %s. Reason: %s", fieldName, au.getDisplayName(), configName, errorMessage);
    }


    /**
     * userName and newUserDN are formatted with %s, so a null value appears as the text null.
     */
    private String getUserCreateSuccessMessage(Configuration conf, String userName, String newUserDN) {
        return String.format("User: %s has been created in Active Directory %s. User DN: %s.",
                userName, conf.getName(), newUserDN);
    }

    private String getUserCreateFailureMessage(Configuration conf, String userName, String errorMessage) {
        return String.format("Could not create user: %s in Active Directory %s. Reason: %s",
                userName, conf.getName(), errorMessage);
    }

    private String getRemoveUserGroupSuccessMessage(Configuration conf, String user, String groupName) {
        return String.format("User %s has been removed from group %s in Active Directory %s", user, groupName, conf.getName());
    }

    private String getRemoveUserGroupFailureMessage(Configuration conf, String user, String groupName, String errorMessage) {
        return String.format("Could not remove user %s from group %s in Active Directory %s. Reason: %s", user, groupName, conf.getName(), errorMessage);
    }

    private String getAddUserGroupSuccessMessage(Configuration conf, String user, String groupName) {
        return String.format("User %s has been added to group %s in Active Directory %s", user, groupName, conf.getName());
    }

    /**
     * Public, unlike the success formatters, so a failed group add can be reported without an
     * OperationResult.
     */
    public String getAddUserGroupFailureMessage(Configuration conf, String user, String groupName, String errorMessage) {
        return String.format("Could not add user %s to group %s in Active Directory %s. Reason: %s", user, groupName, conf.getName(), errorMessage);
    }

    /**
     * The bulk variants list users by display name joined with ", ", so two users read "A, B", and
     * an empty list leaves an empty slot after "users".
     */
    public String getAddUsersGroupFailureMessage(Configuration conf, List<ApplicationUser> users, String groupName, String errorMessage) {
        return String.format("Could not add users %s to group %s in Active Directory %s. Reason: %s", usersString(users), groupName, conf.getName(), errorMessage);
    }

    public String getRemoveUsersGroupFailureMessage(Configuration conf, List<ApplicationUser> users, String groupName, String errorMessage) {
        return String.format("Could not remove users %s from group %s in Active Directory %s. Reason: %s", usersString(users), groupName, conf.getName(), errorMessage);
    }

    /**
     * Both overloads produce the same text, because %s formats an int id and a String id alike.
     */
    public String getConnectionNotExistMessage(int connectionId) {
        return String.format("Could not perform operation. Connection with id %s does not exist.", connectionId);
    }

    public String getConnectionNotExistMessage(String connectionId) {
        return String.format("Could not perform operation. Connection with id %s does not exist.", connectionId);
    }

    /**
     * Keeps the list order and does not remove repeated display names.
     */
    private String usersString(List<ApplicationUser> users) {
        return users.stream()
                .map(ApplicationUser::getDisplayName)
                .collect(Collectors.joining(", "));
    }
}
