/*
 * Bundles the data for creating a user: the name, the password, extra attributes, an activation
 * flag and a class list.
 */
package com.raldefen.jira.plugins.admanager.ldap.user.data;

import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder
public class CreateUserData {

    Attribute userName;
    PasswordAttribute password;
    List<Attribute> attributes;
    boolean activate;
    List<String> classList;

    /**
     * Throws NullPointerException if the builder left userName unset.
     */
    public String getUserNameValue() {
        return userName.value;
    }

}
