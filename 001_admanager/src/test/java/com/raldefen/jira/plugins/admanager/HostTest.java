package com.raldefen.jira.plugins.admanager;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.JiraStandIn;

/** Base of the tests that run the plug-in in the Jira stand-in, started as the program wires it (one host per class). */
public abstract class HostTest {

    private static final Map<String, String> PASSWORDS = Map.of("admin", "admin", "user", "user");

    @TempDir
    protected static Path home;

    protected static JiraStandIn jira;

    /**
     * Redirects are never followed, so tests can assert the 302 and its Location header
     * themselves.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeAll
    static void startJira() throws Exception {
        jira = JiraStandIn.start(JiraStandIn.Settings.of(home));
    }

    @AfterAll
    static void stopJira() {
        licensed(false);
        jira.close();
    }

    /** Gives the stand-in licence manager a valid licence (true) or none (false), as only a test may. */
    protected static void licensed(boolean valid) {
        // A valid licence reports no error; false passes null, which leaves the plug-in
        // unlicensed.
        jira.getPlatform().getLicenseManager().setLicenseForTest(valid ? new PluginLicense() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Option<LicenseError> getError() {
                return Option.none();
            }
        } : null);
    }

    protected static <T> T bean(Class<T> type) {
        return jira.getBean(type);
    }

    /** @return the response to a request as this user (null: anonymous); body null for no body, else JSON or a form */
    protected static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
        // "X-Atlassian-Token: no-check" lets form posts through Jira's XSRF check without a token.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(jira.getBaseUrl() + path))
                .header("Accept", "*/*")
                .header("X-Atlassian-Token", "no-check");
        if (user != null) {
            // Users not in PASSWORDS log in with the password "password".
            String credentials = user + ":" + PASSWORDS.getOrDefault(user, "password");
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            // The type is guessed from the first character: a body starting with { or [ is sent as
            // JSON, anything else as a form.
            request.header("Content-Type", body.startsWith("{") || body.startsWith("[")
                    ? "application/json" : "application/x-www-form-urlencoded");
        }
        // The method is set by name, so GET, PUT, POST and DELETE all go through here; a null body
        // sends an empty one.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpResponse<String> get(String path, String user) throws Exception {
        return call("GET", path, user, null);
    }
}
