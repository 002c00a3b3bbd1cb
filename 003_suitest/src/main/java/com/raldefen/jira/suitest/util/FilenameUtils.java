package com.raldefen.jira.suitest.util;

public final class FilenameUtils {

    private FilenameUtils() {
    }

    /**
     * Returns the extension of the file name, without the dot; an empty string when the name has none.
     */
    public static String getExtension(final String fileName) {
        if (fileName == null) {
            return null;
        }

        final int dot = fileName.lastIndexOf('.');
        final int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

        if (dot < 0 || dot < separator) {
            return "";
        }

        return fileName.substring(dot + 1);
    }

}
