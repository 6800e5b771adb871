/*
 * A fresh server per test, bound to a free local port; tests put canned answers in found and
 * created before a call and inspect requests after it.
 */
package dev.ftb.keycloak.docuseal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DocuSeal as the tests answer it: a JDK HttpServer on 127.0.0.1 that checks the X-Auth-Token,
 * answers GET /submissions from {@link #found} by template_id and POST /submissions with
 * {@link #created}, and records every request as "METHOD uri body".
 */
final class FakeDocuseal implements AutoCloseable {

    static final String TOKEN = "test-token";

    /**
     * Keyed by the template_id text from the query; a template with no entry answers {"data":[]}.
     */
    final Map<String, String> found = new HashMap<>();
    /**
     * Entries are appended before the token check, so refused requests are recorded too; a GET has
     * an empty body, which leaves a trailing space.
     */
    final List<String> requests = new ArrayList<>();
    String created = "[]";
    private final HttpServer server;

    FakeDocuseal() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/submissions", ex -> {
            String query = ex.getRequestURI().getQuery();
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int status = 200;
            String body;
            if (!TOKEN.equals(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
                status = 401;
                body = "{\"error\":\"Not authenticated\"}";
            } else if ("GET".equals(ex.getRequestMethod())) {
                // The regex replaces the whole query with the template_id value, so
                // template_id=1&q=ann%40example.com becomes 1.
                body = found.getOrDefault(query.replaceAll("template_id=([^&]*).*", "$1"), "{\"data\":[]}");
            } else {
                body = created;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
