/*
 * Stand-in of the DocuSeal API, for running this extension here: not DocuSeal. It serves only what
 * the extension calls (GET and POST /submissions, with the X-Auth-Token header) and the signing page
 * that the browser is sent to (/s/SLUG with Sign and Decline buttons). State lives in memory.
 *
 * Run: java -cp JACKSON_JARS stubs/DocusealStandIn.java [port] [token]
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DocusealStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static class Submission {
        int id;
        long templateId;
        String status = "pending";
        String completedAt;
        String declinedAt;
        String completedRedirectUrl;
        final List<Submitter> submitters = new ArrayList<>();
    }

    static class Submitter {
        Submission submission;
        String email;
        String name;
        String slug;
        String status = "sent";
        String completedAt;
        String declinedAt;
    }

    private final String token;
    private final List<Submission> submissions = new ArrayList<>();
    private final Map<String, Submitter> bySlug = new LinkedHashMap<>();
    private int nextId = 1;

    DocusealStandIn(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        String token = args.length > 1 ? args[1] : "dev-docuseal-token";
        DocusealStandIn standIn = new DocusealStandIn(token);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/submissions", standIn::submissions);
        server.createContext("/s/", standIn::signing);
        server.start();
        System.out.println("DocuSeal stand-in on http://127.0.0.1:" + port + " with token " + token);
    }

    private synchronized void submissions(HttpExchange ex) throws IOException {
        if (!token.equals(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
            send(ex, 401, "application/json", "{\"error\":\"Not authenticated\"}");
            return;
        }
        if ("GET".equals(ex.getRequestMethod())) {
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String email = query.getOrDefault("q", "").trim();
            ArrayNode data = MAPPER.createArrayNode();
            for (Submission submission : submissions) {
                // Keeps only submissions for the given template_id that have a submitter whose
                // email equals q ignoring case, and keeps none when template_id is absent;
                // DocuSeal's own list returns every submission when template_id is absent, and its
                // q also matches partial names, emails or phones.
                boolean match = String.valueOf(submission.templateId).equals(query.get("template_id"))
                        && submission.submitters.stream().anyMatch(s -> s.email.equalsIgnoreCase(email));
                if (match) {
                    data.add(toJson(submission));
                }
            }
            // The answer carries only data, while DocuSeal's list adds a pagination object beside
            // it.
            ObjectNode root = MAPPER.createObjectNode();
            root.set("data", data);
            send(ex, 200, "application/json", MAPPER.writeValueAsString(root));
        } else if ("POST".equals(ex.getRequestMethod())) {
            JsonNode body = MAPPER.readTree(ex.getRequestBody());
            if (!body.path("template_id").canConvertToLong() || !body.path("submitters").isArray()) {
                send(ex, 422, "application/json", "{\"error\":\"template_id and submitters are required\"}");
                return;
            }
            Submission submission = new Submission();
            submission.id = nextId++;
            submission.templateId = body.path("template_id").asLong();
            submission.completedRedirectUrl = body.path("completed_redirect_url").asText(null);
            ArrayNode answer = MAPPER.createArrayNode();
            for (JsonNode node : body.path("submitters")) {
                Submitter submitter = new Submitter();
                submitter.submission = submission;
                submitter.email = node.path("email").asText();
                submitter.name = node.path("name").asText();
                submitter.slug = UUID.randomUUID().toString().replace("-", "").substring(0, 14);
                submission.submitters.add(submitter);
                bySlug.put(submitter.slug, submitter);
                ObjectNode item = submitterJson(submitter);
                item.put("submission_id", submission.id);
                answer.add(item);
            }
            submissions.add(submission);
            send(ex, 200, "application/json", MAPPER.writeValueAsString(answer));
        } else {
            send(ex, 405, "text/plain", "Method not allowed");
        }
    }

    private synchronized void signing(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/s/".length()).split("/");
        Submitter submitter = bySlug.get(parts[0]);
        String action = parts.length > 1 ? parts[1] : "";
        boolean post = "POST".equals(ex.getRequestMethod());
        if (submitter == null) {
            send(ex, 404, "text/plain", "Not found");
        } else if (!post && action.isEmpty()) {
            String slug = submitter.slug;
            send(ex, 200, "text/html", "<!DOCTYPE html><html><body><h1>Template " + submitter.submission.templateId
                    + "</h1><p>Signer: " + submitter.email + " (" + submitter.status + ")</p>"
                    + "<form method=\"post\" action=\"/s/" + slug + "/sign\"><button>Sign</button></form>"
                    + "<form method=\"post\" action=\"/s/" + slug + "/decline\"><button>Decline</button></form>"
                    + "</body></html>");
        } else if (post && "sign".equals(action)) {
            String now = Instant.now().toString();
            submitter.status = "completed";
            submitter.completedAt = now;
            submitter.submission.status = "completed";
            submitter.submission.completedAt = now;
            String redirect = submitter.submission.completedRedirectUrl;
            if (redirect != null && !redirect.isBlank()) {
                ex.getResponseHeaders().set("Location", redirect);
                send(ex, 303, "text/plain", "");
            } else {
                send(ex, 200, "text/html", "<!DOCTYPE html><html><body><p>signed</p></body></html>");
            }
        } else if (post && "decline".equals(action)) {
            submitter.declinedAt = Instant.now().toString();
            send(ex, 200, "text/html", "<!DOCTYPE html><html><body><p>declined</p></body></html>");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private static ObjectNode toJson(Submission submission) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("id", submission.id);
        node.put("status", submission.status);
        node.put("completed_at", submission.completedAt);
        node.put("declined_at", submission.declinedAt);
        ArrayNode submitters = node.putArray("submitters");
        submission.submitters.forEach(s -> submitters.add(submitterJson(s)));
        return node;
    }

    private static ObjectNode submitterJson(Submitter submitter) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("email", submitter.email);
        node.put("name", submitter.name);
        node.put("status", submitter.status);
        node.put("slug", submitter.slug);
        node.put("completed_at", submitter.completedAt);
        node.put("declined_at", submitter.declinedAt);
        return node;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
