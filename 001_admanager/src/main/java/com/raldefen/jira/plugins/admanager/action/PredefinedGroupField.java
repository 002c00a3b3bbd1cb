/*
 * Lists the fixed Active Directory group attributes that can be mapped, each with the AD name, a
 * Jira label and whether its value refers to a user; only MANAGER sets that flag. findByNameInAd
 * looks an entry up by its AD attribute name, so "mail" gives MAIL.
 */
package com.raldefen.jira.plugins.admanager.action;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum PredefinedGroupField {

    MANAGER("managedBy", "Manager", true),
    MAIL("mail", "E-mail"),
    DESCRIPTION("description", "Description"),
    NAME("name", "Name");

    private final String nameInAd;
    private final String nameInJira;
    private final boolean containsUser;

    PredefinedGroupField(final String nameInAd, final String nameInJira) {
        this.nameInAd = nameInAd;
        this.nameInJira = nameInJira;
        this.containsUser = false;
    }

    public static Optional<PredefinedGroupField> findByNameInAd(String nameInAd) {
        return Arrays.stream(values())
                .filter(field -> field.getNameInAd().equals(nameInAd))
                .findFirst();
    }

}
