// Stand-in for Jira's JiraHome service: the home directory the stand-in was started with.
package standin.platform;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A single node: the shared and the local home are the same directory; sub-directories are made on demand. */
public final class JiraHomeStandIn implements JiraHome {

    private final Path home;

    public JiraHomeStandIn(Path home) {
        this.home = home.toAbsolutePath().normalize();
    }

    @Override
    public String getHomePath() {
        return home.toString();
    }

    @Override
    public String getLocalHomePath() {
        return home.toString();
    }

    @Override
    public File getExportDirectory() {
        Path export = home.resolve("export");
        try {
            return Files.createDirectories(export).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + export, e);
        }
    }
}
