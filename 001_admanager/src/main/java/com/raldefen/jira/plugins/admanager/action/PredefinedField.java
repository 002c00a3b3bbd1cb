/*
 * Lists the fixed Active Directory user attributes that can be mapped to Jira fields, each with a
 * string id, the AD attribute name and a Jira display label. findById resolves a submitted id back
 * to its constant. Every entry is a text field except MANAGER, whose value refers to a user.
 */
package com.raldefen.jira.plugins.admanager.action;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum PredefinedField {
    
    TITLE("1", "title", "Job title"),
    PHONE("2", "telephoneNumber", "Telephone Number"),
    CITY("3", "l", "City"),
    COMPANY("4", "company", "Company"),
    MOBILE("5", "mobile", "Mobile Number"),
    STREET("6", "streetAddress", "Street address"),
    OFFICE("7", "physicalDeliveryOfficeName", "Office"),
    MANAGER("8", "manager", "Manager", FieldType.USER),
    DESCRIPTION("9", "description", "Description"),
    DEPARTMENT("10", "department", "Department"),
    MAIL("11", "mail", "E-mail"),
    WEB("12", "wWWHomePage", "Web Page");

    private final String id;
    private final String nameInAd;
    private final String nameInJira;
    private final FieldType fieldType;

    /**
     * This three-argument form is used by every entry except MANAGER and sets the field type to
     * TEXT.
     */
    PredefinedField(String id, String nameInAd, String nameInJira) {
        this.id = id;
        this.nameInAd = nameInAd;
        this.nameInJira = nameInJira;
        this.fieldType = FieldType.TEXT;
    }

    /**
     * Matches on the string id, so "8" gives MANAGER, while an unknown or null id gives an empty
     * Optional.
     */
    public static Optional<PredefinedField> findById(String id) {
        return Arrays.stream(values())
            .filter(field -> field.getId().equals(id))
            .findFirst();
    }

}
