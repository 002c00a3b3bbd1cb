// Stand-in for the test-management plug-in's upload action of Jira (POST <jira>/UploadTestExecutionResult.jspa): it answers with what it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A small HTTP endpoint on 127.0.0.1: GET on any path answers 200 (the base URL the sender checks), POST on
 * {@code .../UploadTestExecutionResult.jspa} parses the multipart/form-data request and answers, as text, the Basic auth
 * user, the form fields (password masked) and the names of the entries of each uploaded zip.
 */
public final class SuiTestUploadEndpoint implements AutoCloseable {

    public static final int DEFAULT_PORT = 2991;
    private static final String UPLOAD_PATH = "/UploadTestExecutionResult.jspa";

    private final HttpServer server;

    private SuiTestUploadEndpoint(final HttpServer server) {
        this.server = server;
    }

    /** Starts the endpoint on 127.0.0.1; port 0 picks a free port. */
    public static SuiTestUploadEndpoint start(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SuiTestUploadEndpoint::handle);
        server.start();
        return new SuiTestUploadEndpoint(server);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final SuiTestUploadEndpoint endpoint = start(port);
        System.out.println("SuiTest upload stand-in listening on " + endpoint.getBaseUrl() + " (POST " + endpoint.getBaseUrl()
                + UPLOAD_PATH + "); Ctrl+C stops it");
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getPath();

            if ("POST".equals(method) && path.endsWith(UPLOAD_PATH)) {
                final byte[] body = exchange.getRequestBody().readAllBytes();
                final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                final String boundary = boundary(contentType);

                if (boundary == null) {
                    answer(exchange, 400, "Expected multipart/form-data, got Content-Type: " + contentType + "\n");
                } else {
                    answer(exchange, 200, describe(exchange.getRequestHeaders().getFirst("Authorization"), body, boundary));
                }
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                answer(exchange, 200, "SuiTest upload stand-in; uploads go to POST <base>" + UPLOAD_PATH + "\n");
            } else {
                answer(exchange, 404, method + " " + path + " is not handled\n");
            }
        }
    }

    private static String describe(final String authorization, final byte[] body, final String boundary) throws IOException {
        final StringBuilder fields = new StringBuilder();
        final StringBuilder files = new StringBuilder();

        for (final byte[] part : parts(body, boundary)) {
            final int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            final String headers = new String(part, 0, headerEnd < 0 ? part.length : headerEnd, StandardCharsets.UTF_8);
            final byte[] content = headerEnd < 0 ? new byte[0] : Arrays.copyOfRange(part, headerEnd + 4, part.length);
            final String name = dispositionParam(headers, "name");
            final String fileName = dispositionParam(headers, "filename");

            if (fileName == null) {
                final String value = new String(content, StandardCharsets.UTF_8);
                fields.append("  ").append(name).append('=')
                        .append(name != null && name.toLowerCase(Locale.ROOT).contains("password") ? "********" : value).append('\n');
            } else {
                final List<String> entries = zipEntries(content);
                files.append("  ").append(name).append(": ").append(fileName).append(", ").append(content.length).append(" bytes, ")
                        .append(entries.size()).append(" zip entries\n");

                for (final String entry : entries) {
                    files.append("    ").append(entry).append('\n');
                }
            }
        }

        return "Upload received\nBasic auth user: " + basicUser(authorization) + "\nFields:\n" + fields + "Files:\n" + files;
    }

    private static String basicUser(final String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return "(none)";
        }

        final String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        final int colon = decoded.indexOf(':');
        return colon < 0 ? decoded : decoded.substring(0, colon);
    }

    private static List<String> zipEntries(final byte[] content) throws IOException {
        final List<String> entries = new ArrayList<>();

        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {
                entries.add(entry.getName());
            }
        }

        return entries;
    }

    /** The bodies of the parts (headers + CRLFCRLF + content) between the "--boundary" delimiters. */
    private static List<byte[]> parts(final byte[] body, final String boundary) {
        final List<byte[]> parts = new ArrayList<>();
        final byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);

        int start = indexOf(data, delimiter, 0);

        while (start >= 0) {
            int contentStart = start + delimiter.length;

            if (contentStart + 1 < data.length && data[contentStart] == '-' && data[contentStart + 1] == '-') {
                break;
            }

            contentStart = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), contentStart) + 2;
            final int next = indexOf(data, delimiter, contentStart);

            if (contentStart < 2 || next < 0) {
                break;
            }

            parts.add(Arrays.copyOfRange(data, contentStart, next));
            start = next;
        }

        return parts;
    }

    private static String boundary(final String contentType) {
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            return null;
        }

        for (final String param : contentType.split(";")) {
            final String trimmed = param.trim();

            if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                return unquote(trimmed.substring("boundary=".length()));
            }
        }

        return null;
    }

    private static String dispositionParam(final String headers, final String param) {
        for (final String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                for (final String item : line.substring(line.indexOf(':') + 1).split(";")) {
                    final String trimmed = item.trim();

                    if (trimmed.startsWith(param + "=")) {
                        return unquote(trimmed.substring(param.length() + 1));
                    }
                }
            }
        }

        return null;
    }

    private static String unquote(final String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }

            return i;
        }

        return -1;
    }

    private static void answer(final HttpExchange exchange, final int status, final String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");

        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }

        exchange.sendResponseHeaders(status, bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
