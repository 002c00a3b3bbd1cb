/*
 * Holds an attribute name and string value, with raw bytes that stay null unless the all-arguments
 * constructor supplies them.
 */
package com.raldefen.jira.plugins.admanager.ldap.user.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
@AllArgsConstructor
public class Attribute {

    protected final String name;
    protected final String value;
    protected byte[] bytes = null;

}
