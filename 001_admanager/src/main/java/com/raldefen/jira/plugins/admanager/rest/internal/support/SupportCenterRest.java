/*
 * Serves a zip download that bundles the plugin's HTML report with a named Jira support file from
 * Jira's export directory. The archive is built as a temporary file in that directory and read
 * back into memory as the response body. The temporary file is deleted on every exit, including
 * when the named support file is not found.
 */
package com.raldefen.jira.plugins.admanager.rest.internal.support;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;

/**
 * Requests under the supportfile path pass through the filter bound by
 * AuthorizeGlobalAdminAccessFilterBinding before reaching this resource.
 */
@Path("supportfile")
@AuthorizeGlobalAdminAccessFilterBinding
@AllArgsConstructor(onConstructor = @__(@Inject))
public class SupportCenterRest {

    @ComponentImport
    private final JiraHome jiraHome;

    private final ContentProvider contentProvider;

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getSupportFile(@QueryParam("jiraSupportFileName") final String jiraSupportFileName) throws IOException {
        // The name is the prefix, a generated unique part and .zip; the same name is offered to
        // the client as the download filename.
        File supportFile = File.createTempFile("active-directory-integration-support", ".zip", jiraHome.getExportDirectory());
        java.nio.file.Path path = supportFile.toPath();

        // Entries are written in this order: the plugin HTML first, then the Jira support file.
        try (ZipOutputStream supportFileStream = new ZipOutputStream(Files.newOutputStream(path))) {

            writePluginSupportContent(supportFileStream);

            writeJiraSupportFileContent(jiraSupportFileName, supportFileStream);

            // The stream must be finished before the file is read back, because closing the zip
            // writes its central directory; reading earlier would return an incomplete archive.
            supportFileStream.flush();
            supportFileStream.close();

            return Response.ok(Files.readAllBytes(path))
                    .header("Content-Disposition", "attachment; filename=\"" + supportFile.getName() + "\"")
                    .build();
        } finally {
            // This runs after the bytes are already in the response, and also after a
            // NotFoundException, so no temporary zip is left behind.
            Files.deleteIfExists(path);
        }
    }

    // Copies the Jira support file with the given name from the export directory into the archive
    private void writeJiraSupportFileContent(String filename, ZipOutputStream supportFileStream) throws IOException {
        File exportDirectory = jiraHome.getExportDirectory();

        // Only an exact name match is accepted. listFiles returns null if the directory cannot be
        // listed, and both that and no match end in a 404 through NotFoundException.
        File[] files = exportDirectory.listFiles((dir, name) -> name.equals(filename));
        if (files == null || files.length == 0) {
            throw new NotFoundException("No Jira support file " + filename + " in the export directory.");
        }
        File jiraSupportFile = files[0];

        byte[] bytes = Files.readAllBytes(jiraSupportFile.toPath());

        // The entry keeps the support file's own name inside the archive.
        supportFileStream.putNextEntry(new ZipEntry(jiraSupportFile.getName()));
        supportFileStream.write(bytes);
    }

    private void writePluginSupportContent(ZipOutputStream supportFileStream) throws IOException {
        final String fileName = "ad-integration-data.html";
        // The HTML report always has this fixed entry name.
        supportFileStream.putNextEntry(new ZipEntry(fileName));

        String pluginSupportContent = contentProvider.createPluginSupportContent();
        supportFileStream.write(pluginSupportContent.getBytes());
    }

}
