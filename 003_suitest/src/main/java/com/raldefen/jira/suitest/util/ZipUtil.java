/*
 * Packs files into one temporary zip file with java.util.zip and returns it, wrapping I/O failures
 * in UncheckedIOException after deleting the partly written file.
 */
package com.raldefen.jira.suitest.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Zips the files into a temporary zip file, one entry per file named after the file. The caller deletes the zip.
     */
    public static File zipFiles(final List<File> files) {
        File zip = null;

        try {
            zip = File.createTempFile("suitest-execution-results-", ".zip");

            // Both streams are closed before the zip is returned, so the zip's closing directory
            // is written and the file is complete.
            try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream zipOut = new ZipOutputStream(out)) {
                for (final File file : files) {
                    // Entries are named by file name only, without directories, so two files with
                    // the same name in different folders produce a duplicate entry, which
                    // ZipOutputStream rejects with a ZipException, itself an IOException.
                    zipOut.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zipOut);
                    zipOut.closeEntry();
                }
            }

            return zip;
        } catch (final IOException e) {
            // zip is null only when createTempFile itself failed; otherwise the partly written
            // file is deleted before the exception is rethrown.
            if (zip != null) {
                zip.delete();
            }

            throw new UncheckedIOException("Can't zip files " + files + ": " + e.getMessage(), e);
        }
    }

}
