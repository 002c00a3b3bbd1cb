// Stand-in for Active Directory: UnboundID's in-memory LDAP server on 127.0.0.1, seeded from /standin/directory.ldif.
package standin.platform;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Properties;

/**
 * A real LDAP server with AD-like users and groups; without a schema, so any AD attribute may be read, written or
 * added. The bind user (an entry of the LDIF with a userPassword) and the base DN are in {@code /standin/ldap.properties}.
 */
public final class LdapStandIn implements AutoCloseable {

    private final InMemoryDirectoryServer server;
    private final String baseDn;
    private final String bindDn;
    private final String bindPassword;

    /** Starts the server on the port (0: a free port). */
    public LdapStandIn(int port) {
        Properties properties = new Properties();
        try (InputStream in = resource("/standin/ldap.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read /standin/ldap.properties", e);
        }
        this.baseDn = properties.getProperty("baseDn");
        this.bindDn = properties.getProperty("bindDn");
        this.bindPassword = properties.getProperty("bindPassword");
        try (InputStream ldif = resource("/standin/directory.ldif")) {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
            config.setSchema(null);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
                    InetAddress.getByName("127.0.0.1"), port, null));
            this.server = new InMemoryDirectoryServer(config);
            server.importFromLDIF(true, new LDIFReader(ldif));
            server.startListening();
        } catch (LDAPException e) {
            throw new IllegalStateException("Cannot start the LDAP stand-in on port " + port + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read /standin/directory.ldif", e);
        }
    }

    /** Starts the server on the port (0: a free port). */
    public static LdapStandIn start(int port) {
        return new LdapStandIn(port);
    }

    public int getPort() {
        return server.getListenPort();
    }

    /** @return {@code ldap://127.0.0.1:<port>} */
    public String getUrl() {
        return "ldap://127.0.0.1:" + getPort();
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getBindDn() {
        return bindDn;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    /** @return the server, e.g. for a test to read or change entries directly */
    public InMemoryDirectoryServer getServer() {
        return server;
    }

    @Override
    public void close() {
        server.shutDown(true);
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = LdapStandIn.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Class path resource " + name + " not found");
        }
        return in;
    }
}
