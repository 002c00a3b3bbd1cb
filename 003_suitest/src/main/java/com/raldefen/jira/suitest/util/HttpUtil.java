/*
 * Makes HTTP calls with Apache HttpClient 5: a GET that tells whether a URL answers 200, and a
 * multipart POST that uploads one file along with text fields. Each call opens and closes its own
 * default client, so the calls share no connection state. isOk reports failures on standard output
 * and returns false. postFile throws instead: IllegalStateException for a non-2xx answer,
 * UncheckedIOException for an I/O failure.
 */
package com.raldefen.jira.suitest.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * GETs the url and tells whether it answers 200; prints the reason when it does not.
     */
    public static boolean isOk(final String url) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            final int status = client.execute(new HttpGet(url), response -> {
                // The body is consumed inside the handler so the connection is released before the
                // client closes; only the status code leaves the handler.
                EntityUtils.consume(response.getEntity());
                return response.getCode();
            });

            // Any code other than 200 counts as not OK, including other 2xx codes such as 204.
            if (status != HttpStatus.SC_OK) {
                System.out.println("suitest-execution-result-sender: " + url + " answered HTTP " + status);
            }

            return status == HttpStatus.SC_OK;
        } catch (final IOException e) {
            System.out.println("suitest-execution-result-sender: Can't connect to " + url + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * POSTs a multipart/form-data request with the text fields and the file, authenticated with Basic auth, and
     * returns the body of the answer. An answer other than 2xx is an error.
     */
    public static String postFile(final String url, final String fieldName, final File file, final LinkedHashMap<String, String> params,
            final String login, final String password) {
        final MultipartEntityBuilder multipart = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);

        for (final Map.Entry<String, String> param : params.entrySet()) {
            // params is a LinkedHashMap, so the text parts go out in insertion order, all before
            // the file part.
            multipart.addTextBody(param.getKey(), param.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
        }

        // The file part is always labelled application/zip, whatever the file contains, and
        // carries the file's own name as its file name.
        multipart.addBinaryBody(fieldName, file, ContentType.create("application/zip"), file.getName());

        final HttpPost post = new HttpPost(url);
        // Basic auth joins login and password with a colon, encodes the result as UTF-8 and then
        // as Base64; for example, "user:pw" becomes "dXNlOnB3".
        post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder()
                .encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
        post.setEntity(multipart.build());

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(post, response -> {
                // The body is read before the status check so that the error message can include
                // it; an answer without an entity gives an empty string.
                final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

                // The exception thrown inside the handler propagates out of execute;
                // IllegalStateException is not an IOException, so the catch below lets it pass
                // unchanged.
                if (response.getCode() < 200 || response.getCode() >= 300) {
                    throw new IllegalStateException("Upload to " + url + " answered HTTP " + response.getCode() + " "
                            + response.getReasonPhrase() + ": " + body);
                }

                return body;
            });
        } catch (final IOException e) {
            throw new UncheckedIOException("Can't send " + file.getName() + " to " + url + ": " + e.getMessage(), e);
        }
    }

}
