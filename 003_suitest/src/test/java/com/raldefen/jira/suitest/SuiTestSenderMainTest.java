/*
 * Runs SuiTestSenderMain.main end to end against an upload endpoint that is started before each
 * test and closed after it. The run helper captures everything main prints to System.out, and the
 * tests assert on that text. One test sends a folder holding two XML files and a text file. It
 * checks the printed form fields, that the password is masked and that only the XML files become
 * zip entries. The other tests check the usage text and the error messages for a missing path and
 * for a folder without XML files.
 */
package com.raldefen.jira.suitest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.SuiTestUploadEndpoint;

class SuiTestSenderMainTest {

    /**
     * JUnit gives each test a fresh, empty directory, so the text file written in one test never
     * adds to another test's folder.
     */
    @TempDir
    Path folder;

    private SuiTestUploadEndpoint endpoint;

    @BeforeEach
    void startEndpoint() throws Exception {
        this.endpoint = SuiTestUploadEndpoint.start(0);
    }

    @AfterEach
    void stopEndpoint() {
        this.endpoint.close();
    }

    @Test
    void sendsTheXmlFilesOfTheFolderZippedWithTheFormFields() throws Exception {
        Files.writeString(this.folder.resolve("first.xml"), "<testsuite name=\"first\"/>");
        Files.writeString(this.folder.resolve("second.xml"), "<testsuite name=\"second\"/>");
        // This file must not be sent: the entry set asserted below holds only the two XML names.
        Files.writeString(this.folder.resolve("notes.txt"), "not a result");

        final String out = run("-f", this.folder.toString(), "-u", this.endpoint.getBaseUrl(), "-l", "admin", "-p", "secret",
                "-pik", "PRJ-1", "-bu", "http://ci.example/build/7");

        assertTrue(out.contains("suitest-execution-result-sender: Finished"), out);
        assertTrue(out.contains("Basic auth user: admin"), out);
        // The fields must appear in this exact order, each indented by two spaces, with the
        // password shown as eight asterisks; passAction and failAction are printed although no
        // option set them.
        assertTrue(out.contains("  parentIssueKey=PRJ-1\n  login=admin\n  password=********\n  passAction=Auto-Pass\n"
                + "  failAction=Auto-Fail\n  buildUrl=http://ci.example/build/7\n"), out);
        // The password value must not appear anywhere in the output, including the Basic auth
        // line.
        assertFalse(out.contains("secret"), out);
        assertTrue(out.contains(", 2 zip entries"), out);
        // Zip entry names are the only lines indented by four spaces; trimming them into a set
        // makes the check independent of listing order.
        final Set<String> entries = Arrays.stream(out.split("\n")).filter(line -> line.startsWith("    ")).map(String::trim)
                .collect(Collectors.toSet());
        assertEquals(Set.of("first.xml", "second.xml"), entries);
    }

    @Test
    void printsTheUsageWithoutArgumentsOrWhenARequiredOneIsMissing() throws Exception {
        final String noArguments = run();
        assertTrue(noArguments.startsWith("usage: "), noArguments);
        assertTrue(noArguments.contains("-f,--file <arg>"), noArguments);

        final String withoutPassword = run("-f", this.folder.toString(), "-u", this.endpoint.getBaseUrl(), "-l", "admin", "-pik", "PRJ-1");
        assertTrue(withoutPassword.startsWith("usage: "), withoutPassword);
        // Without a password, main must stop after printing the usage, before it reports any
        // connection.
        assertFalse(withoutPassword.contains("Connecting"), withoutPassword);
    }

    @Test
    void reportsAMissingPathAndAFolderWithoutXmlFiles() throws Exception {
        final String missing = run("-f", this.folder.resolve("missing").toString(), "-u", this.endpoint.getBaseUrl(), "-l", "admin",
                "-p", "secret", "-pik", "PRJ-1");
        // The message shows the absolute form of the path, so the expected text uses
        // toAbsolutePath.
        assertTrue(missing.startsWith("Error message: Provided path " + this.folder.resolve("missing").toAbsolutePath()), missing);
        assertTrue(missing.contains("does not exist"), missing);

        Files.writeString(this.folder.resolve("notes.txt"), "not a result");
        final String noXml = run("-f", this.folder.toString(), "-u", this.endpoint.getBaseUrl(), "-l", "admin", "-p", "secret",
                "-pik", "PRJ-1");
        // trim drops the trailing line break, and assertEquals requires that nothing else was
        // printed.
        assertEquals("Error message: Can't find XML files to send", noXml.trim());
    }

    /**
     * Swaps System.out for a buffer while main runs and restores it in finally, even when main
     * throws, so later tests print normally again.
     */
    private static String run(final String... args) throws Exception {
        final PrintStream original = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Autoflush, and closing the stream before the buffer is read, make all of main's output
        // land in the buffer.
        try (PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8)) {
            System.setOut(capture);
            SuiTestSenderMain.main(args);
        } finally {
            System.setOut(original);
        }

        // CRLF line breaks become LF, so the assertions written with \n also hold where println
        // writes \r\n.
        return buffer.toString(StandardCharsets.UTF_8).replace("\r\n", "\n");
    }
}
