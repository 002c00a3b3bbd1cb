/*
 * Maps non-standard MIME subtypes to standard file extensions; each constant pairs one extension
 * with one non-standard subtype, e.g. PNG pairs "png" with "x-png".
 */
package com.raldefen.jira.plugins.admanager.synchronization.avatar;

import java.util.Arrays;
import java.util.Optional;

public enum MimeExt {

    BMP("bmp", "x-windows-bmp"),
    ICO("ico", "x-icon"),
    JPG("jpg", "pjpeg"),
    RGB("rgb", "x-rgb"),
    PNG("png", "x-png");

    final String value;
    final String nonStandardValue;


    MimeExt(String value, String nonStandardValue) {
        this.value = value;
        this.nonStandardValue = nonStandardValue;
    }

    /**
     * Matching ignores case. The result is empty when nothing matches, e.g. for "png" itself.
     */
    public static Optional<String> getStandardMimeExt(String nonStandardExt) {
        return Arrays.stream(values())
                .filter(mimeExt -> mimeExt.nonStandardValue.equalsIgnoreCase(nonStandardExt))
                .map(mimeExt -> mimeExt.value)
                .findFirst();
    }
}
