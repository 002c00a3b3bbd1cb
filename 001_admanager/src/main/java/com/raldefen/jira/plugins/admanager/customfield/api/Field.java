/*
 * Read-only field entry holding an id with its nameInJira and nameInAd values, built by Mappers
 * from a stored UserField.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
@Getter
public class Field {

    private Integer id;
    private String nameInJira;
    private String nameInAd;
}
