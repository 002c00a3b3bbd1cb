/*
 * Password attribute whose raw bytes are filled only when the attribute name is unicodePwd,
 * matched case-insensitively, while any other name leaves bytes null.
 */
package com.raldefen.jira.plugins.admanager.ldap.user.data;

import java.nio.charset.StandardCharsets;

public class PasswordAttribute extends Attribute {

    public PasswordAttribute(String name, String value) {
        super(name, value, getBytes(name, value));
    }

    private static byte[] getBytes(String name, String value) {
        return isUnicodePwd(name) ? toUnicodePwd(value) : null;
    }

    private static boolean isUnicodePwd(String name) {
        return "unicodePwd".equalsIgnoreCase(name);
    }

    // unicodePwd expects the quoted password encoded as UTF-16LE
    private static byte[] toUnicodePwd(String value) {
        // Example: secret becomes the eight characters "secret" with quotes, which encode to 16
        // bytes.
        String surrounded = "\"" + value + "\"";
        return surrounded.getBytes(StandardCharsets.UTF_16LE);
    }
}
