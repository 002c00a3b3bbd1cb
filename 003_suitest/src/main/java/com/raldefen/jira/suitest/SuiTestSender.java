/*
 * Collects XML result files from a path, zips them, and posts the archive to a JIRA upload
 * endpoint with the configuration's credentials and workflow settings. The constructor checks only
 * that the path exists. Send then gathers the files, builds the form parameters, checks that the
 * JIRA URL answers, uploads, and prints the server's reply. A finally block deletes the temporary
 * zip whether or not the upload ran.
 */
package com.raldefen.jira.suitest;

import com.raldefen.jira.suitest.util.FilenameUtils;
import com.raldefen.jira.suitest.util.HttpUtil;
import com.raldefen.jira.suitest.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public class SuiTestSender {

    private final File fileOrFolder;
    private final Configuration configuration;

    public SuiTestSender(final Configuration configuration) {
        this.configuration = configuration;
        this.fileOrFolder = new File(configuration.getFilePath());

        // Fails early with IllegalStateException so send never runs against a missing path.
        if (!this.fileOrFolder.exists()) {
            throw new IllegalStateException("Provided path " + this.fileOrFolder.getAbsolutePath() + "does not exists");
        }
    }

    public void send() {
        final List<File> filesToSend = this.prepareFilesToSend();
        // Zipping happens before the try, so if ZipUtil fails no file is deleted; once a zip
        // exists, the finally block below removes it.
        final File zippedFiles = ZipUtil.zipFiles(filesToSend);

        try {
            final LinkedHashMap<String, String> parameters = this.prepareParameters();
            System.out.println("suitest-execution-result-sender: Connecting to JIRA: " + this.configuration.getJiraUrl());

            // When this check fails, nothing is posted and nothing is printed after the connecting
            // line.
            if (HttpUtil.isOk(this.configuration.getJiraUrl())) {
                System.out.println("suitest-execution-result-sender: Sending...");

                final String result = HttpUtil.postFile(this.configuration.getJiraUrl() + "/UploadTestExecutionResult.jspa",
                        "testExecutionResultsFile", zippedFiles, parameters, this.configuration.getJiraLogin(),
                        this.configuration.getJiraPass());

                System.out.println("suitest-execution-result-sender: Result:");
                System.out.println(result);
                System.out.println("suitest-execution-result-sender: Finished");
            }
        } finally {
            if (zippedFiles != null) {
                zippedFiles.delete();
            }
        }
    }

    /**
     * LinkedHashMap keeps the form fields in insertion order. buildUrl is added only when set,
     * while the other five are always put, with null values where the builder path left them
     * unset.
     */
    private LinkedHashMap<String, String> prepareParameters() {
        final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();
        parameters.put("parentIssueKey", this.configuration.getParentIssueKey());
        parameters.put("login", this.configuration.getJiraLogin());
        parameters.put("password", this.configuration.getJiraPass());
        parameters.put("passAction", this.configuration.getPassAction());
        parameters.put("failAction", this.configuration.getFailAction());

        if (this.configuration.getBuildUrl() != null) {
            parameters.put("buildUrl", this.configuration.getBuildUrl());
        }

        return parameters;
    }

    /**
     * True for null, empty or all-whitespace input, judged by Character.isWhitespace: "  " gives
     * true, " a" gives false at the second character.
     */
    public static boolean isBlank(final CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private List<File> prepareFilesToSend() {
        final List<File> filesToSend = new ArrayList<>();

        // Only direct children are scanned, not subfolders, and the extension that
        // FilenameUtils.getExtension returns must equal lowercase "xml".
        if (this.fileOrFolder.isDirectory()) {
            filesToSend.addAll(Arrays.asList(this.fileOrFolder.listFiles(new FileFilter() {

                @Override
                public boolean accept(final File pathname) {
                    return "xml".equals(FilenameUtils.getExtension(pathname.getName()));
                }
            })));
        } else {
            if ("xml".equals(FilenameUtils.getExtension(this.fileOrFolder.getName()))) {
                filesToSend.add(this.fileOrFolder);
            }
        }

        // Covers both a folder with no matching files and a single file with another extension.
        if (filesToSend.isEmpty()) {
            throw new IllegalStateException("Can't find XML files to send");
        }

        return filesToSend;
    }
}
