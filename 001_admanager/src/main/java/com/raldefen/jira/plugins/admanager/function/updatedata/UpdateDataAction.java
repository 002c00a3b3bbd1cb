/*
 * Enumerates the update data post function actions. Each one carries an order number, a template
 * path segment, a name used for lookup and a display label. Lookups by name ignore case, scan
 * values() in declaration order and return the first match.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum UpdateDataAction {

    MAIN(1, "main", "main-action", ""),
    CREATE_NEW_USER(2, "create-user", "create-user-in-ad", "Create User in AD"),
    ADD_USER_TO_GROUP(3, "add-to-group", "add-user-to-ad-group", "Add user to AD group"),
    UPDATE_ATTRIBUTE(4, "update-attribute", "update-user-attribute-in-ad", "Update user's attribute in AD"),
    RESET_USER_PASSWORD(5, "reset-password", "reset-user-password", "Reset user password in AD"),
    DISABLE_ENABLE_USER(6, "disable-user", "lock-unlock-user-in-ad", "Disable/Enable user account in AD"),
    REMOVE_FROM_GROUP(7, "remove-from-group", "remove-user-from-ad-group", "Remove user from AD group"),
    UNLOCK_USER(8, "unlock-user", "unlock-user-in-ad", "Unlock user account in AD");

    public static final String ACTIONS_DIRECTORY = "/templates/com/raldefen/jira/plugins/function/updatedata/actions/";

    private final int order;
    private final String path;
    private final String name;
    private final String label;

    /**
     * Template paths are built from the path segment alone, so CREATE_NEW_USER gives
     * create-user/view.vm, without ACTIONS_DIRECTORY in front.
     */
    public String getViewTemplate() {
        return path + "/view.vm";
    }

    public String getEditTemplate() {
        return path + "/edit.vm";
    }

    /**
     * An unknown or null name yields an empty string, which is also MAIN's label.
     */
    public static String getActionLabel(String actionName) {
        return Arrays.stream(UpdateDataAction.values())
                .filter(action -> action.getName().equalsIgnoreCase(actionName))
                .map(UpdateDataAction::getLabel)
                .findFirst()
                .orElse("");
    }
    public static Optional<UpdateDataAction> getAction(String actionName) {
        return Arrays.stream(UpdateDataAction.values())
                .filter(action -> action.getName().equalsIgnoreCase(actionName))
                .findFirst();
    }

    /**
     * Returns a fixed-size list over a fresh copy of values(), in declaration order, which matches
     * the order values 1 to 8.
     */
    public static List<UpdateDataAction> getActions() {
        return Arrays.asList(UpdateDataAction.values());
    }

}
