/*
 * Talks to the signing service's REST API over the JDK HttpClient, sending the token header on
 * every request. findSubmission lists the submissions for a template, filtered by email. It then
 * scans each submitter, compares emails ignoring case and surrounding spaces, and picks the best
 * match. createSubmission posts a JSON payload with one submitter. It then reads the reply, which
 * may come in one of several shapes, through the pickSubmitter overloads. Both paths share
 * normalizeStatus, which derives a status string from the status field and timestamps. Both throw
 * DocusealApiException for any status of 300 or above.
 */
package dev.ftb.keycloak.docuseal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class DocusealClient {

    /**
     * One static Jackson mapper serves every client instance, both for reading replies and for
     * writing request bodies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final HttpClient client;
    private final String apiBaseUrl;
    private final String apiToken;

    public DocusealClient(String apiBaseUrl, String apiToken) {
        this.client = HttpClient.newHttpClient();
        // A null or blank base URL falls back to the default. The trailing slash is removed so
        // that the "/..." paths added in baseRequest join cleanly.
        this.apiBaseUrl = stripTrailingSlash(apiBaseUrl);
        // A null token fails construction at once with a NullPointerException carrying this
        // message.
        this.apiToken = Objects.requireNonNull(apiToken, "DocuSeal API token must be configured");
    }

    /**
     * Returns the first completed, non-archived match as soon as it is seen. Otherwise it returns
     * the last non-archived match, and it is empty when nothing matches or the reply has no data
     * array.
     */
    public Optional<DocusealSubmission> findSubmission(String templateId, String email)
            throws IOException, InterruptedException {
        // Both values are form-encoded, so characters such as '+' or '@' in an email reach the
        // query string intact.
        String query = "template_id=" + urlEncode(templateId) + "&q=" + urlEncode(email);
        HttpRequest request = baseRequest("/submissions?" + query)
                .GET()
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Redirects count as errors too, and the raw response body goes into the exception
        // message.
        if (response.statusCode() >= 300) {
            throw new DocusealApiException(response.statusCode(), response.body());
        }

        JsonNode root = MAPPER.readTree(response.body());
        JsonNode data = root.path("data");

        // A reply without a data array is reported as no match rather than as an error.
        if (!data.isArray()) {
            return Optional.empty();
        }

        DocusealSubmission pendingMatch = null;

        for (JsonNode submissionNode : data) {
            String submissionStatus = normalizeStatus(
                    submissionNode.path("status").asText(),
                    submissionNode.path("completed_at").asText(null),
                    submissionNode.path("archived_at").asText(null),
                    submissionNode.path("declined_at").asText(null)
            );
            // A missing id reads as 0, because asInt falls back to zero.
            int id = submissionNode.path("id").asInt();
            JsonNode submitters = submissionNode.path("submitters");

            if (!submitters.isArray()) {
                continue;
            }

            for (JsonNode submitter : submitters) {
                String submitterEmail = submitter.path("email").asText();

                // The submission's own filter may match loosely, so each submitter's email is
                // checked again here.
                if (!emailEquals(email, submitterEmail)) {
                    continue;
                }

                String submitterStatus = normalizeStatus(
                        submitter.path("status").asText(),
                        submitter.path("completed_at").asText(null),
                        submitter.path("archived_at").asText(null),
                        submitter.path("declined_at").asText(null)
                );
                String slug = submitter.path("slug").asText(null);
                String embed = submitter.path("embed_src").asText(null);

                // The submission-level status and id are shared by every submitter of this
                // submission. The slug and embed source belong to the submitter.
                DocusealSubmission match = new DocusealSubmission(id, submissionStatus, submitterStatus, slug, embed);

                if (match.isArchived()) {
                    continue;
                }

                if (match.isCompleted()) {
                    return Optional.of(match);
                }

                // A later pending match overwrites an earlier one, so the last in response order
                // is kept.
                pendingMatch = match;
            }
        }

        return Optional.ofNullable(pendingMatch);
    }

    /**
     * Builds a submission with a single submitter and returns that submitter's view of it. The
     * template ID must parse as a long, otherwise DocusealApiException is thrown before any
     * request is sent.
     */
    public DocusealSubmission createSubmission(String templateId, String email, String name, String completedRedirectUrl)
            throws IOException, InterruptedException {
        // Map.of rejects null values, which is why a null name becomes an empty string. A null
        // email fails here with a NullPointerException.
        Map<String, Object> submitter = Map.of(
                "email", email,
                "name", name == null ? "" : name
        );

        List<Object> submitters = new ArrayList<>();
        submitters.add(submitter);

        Map<String, Object> payload = Map.of(
                "template_id", parseTemplateId(templateId),
                "submitters", submitters
        );

        HttpRequest.Builder requestBuilder = baseRequest("/submissions")
                .header("Content-Type", "application/json");

        // Map.of maps are immutable, so the payload is rebuilt with the extra key rather than
        // extended. A null or blank redirect URL is left out entirely.
        if (completedRedirectUrl != null && !completedRedirectUrl.isBlank()) {
            payload = Map.of(
                    "template_id", parseTemplateId(templateId),
                    "submitters", submitters,
                    "completed_redirect_url", completedRedirectUrl
            );
        }

        String body = MAPPER.writeValueAsString(payload);

        HttpRequest request = requestBuilder
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() >= 300) {
            throw new DocusealApiException(response.statusCode(), response.body());
        }

        JsonNode root = MAPPER.readTree(response.body());

        // This yields null only when none of the accepted reply shapes contains a submitter.
        DocusealSubmission submission = parseSubmissionFromCreateResponse(root, email);

        if (submission != null) {
            return submission;
        }

        throw new DocusealApiException("Unexpected DocuSeal response, submitter not returned");
    }

    /**
     * Every request starts here. The path is appended to the base URL as given, so it must begin
     * with "/".
     */
    private HttpRequest.Builder baseRequest(String pathAndQuery) {
        return HttpRequest.newBuilder()
                .uri(URI.create(apiBaseUrl + pathAndQuery))
                .header("X-Auth-Token", apiToken);
    }

    private static String stripTrailingSlash(String url) {
        if (url == null || url.isBlank()) {
            return DocusealConfig.DEFAULT_API_BASE_URL;
        }

        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static boolean emailEquals(String first, String second) {
        return first != null
               && second != null
               && first.trim().toLowerCase(Locale.ROOT).equals(second.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * For example, "42" becomes 42. Input such as "abc" or null raises NumberFormatException,
     * which is rethrown as DocusealApiException with the cause attached.
     */
    private static long parseTemplateId(String templateId) {
        try {
            return Long.parseLong(templateId);
        } catch (NumberFormatException ex) {
            throw new DocusealApiException("Template ID must be a number", ex);
        }
    }

    /**
     * Three shapes are tried in order: a bare array of submitters, then an object with a
     * submitters array, then an object with a data array. An object whose submitters array yields
     * nothing still falls through to the data check.
     */
    private static DocusealSubmission parseSubmissionFromCreateResponse(JsonNode root, String targetEmail) {
        if (root == null || root.isMissingNode()) {
            return null;
        }

        if (root.isArray()) {
            return pickSubmitter(root, targetEmail);
        }

        JsonNode submitters = root.path("submitters");
        if (submitters.isArray()) {
            String submissionStatus = root.path("status").asText();
            // Inside a submission object, its id and status act as defaults for each submitter
            // that lacks submission_* fields.
            int submissionId = root.path("id").asInt();

            DocusealSubmission match = pickSubmitter(submitters, targetEmail, submissionId, submissionStatus);
            if (match != null) {
                return match;
            }
        }

        JsonNode data = root.path("data");
        if (data.isArray()) {
            return pickSubmitter(data, targetEmail);
        }

        return null;
    }

    private static DocusealSubmission pickSubmitter(JsonNode array, String targetEmail) {
        // Defaults come from the first element. An empty array gives 0 and empty text, and the
        // loop then returns null.
        return pickSubmitter(array, targetEmail, array.path(0).path("submission_id").asInt(), array.path(0).path("status").asText(), array.path(0).path("submission_status").asText());
    }

    private static DocusealSubmission pickSubmitter(JsonNode array, String targetEmail, int defaultSubmissionId, String defaultStatus) {
        return pickSubmitter(array, targetEmail, defaultSubmissionId, defaultStatus, defaultStatus);
    }

    /**
     * Returns the first submitter whose email matches. If none matches, it returns the first
     * submitter of any email, and null for an empty array.
     */
    private static DocusealSubmission pickSubmitter(JsonNode array, String targetEmail, int defaultSubmissionId, String defaultStatus, String defaultSubmissionStatus) {
        DocusealSubmission fallback = null;

        for (JsonNode submitterNode : array) {
            String submitterEmail = submitterNode.path("email").asText();
            String submitterStatus = normalizeStatus(
                    submitterNode.path("status").asText(),
                    submitterNode.path("completed_at").asText(null),
                    submitterNode.path("archived_at").asText(null),
                    submitterNode.path("declined_at").asText(null)
            );
            String slug = submitterNode.path("slug").asText(null);
            // Fields present on the submitter win. asInt and asText with an argument return that
            // default when the field is missing.
            int submissionId = submitterNode.path("submission_id").asInt(defaultSubmissionId);
            String submissionStatus = normalizeStatus(
                    submitterNode.path("submission_status").asText(defaultSubmissionStatus),
                    submitterNode.path("submission_completed_at").asText(null),
                    submitterNode.path("submission_archived_at").asText(null),
                    submitterNode.path("submission_declined_at").asText(null)
            );
            String embed = submitterNode.path("embed_src").asText(null);

            DocusealSubmission candidate = new DocusealSubmission(submissionId, submissionStatus, submitterStatus, slug, embed);

            if (emailEquals(targetEmail, submitterEmail)) {
                return candidate;
            }

            // Only the first non-matching entry is kept as the fallback.
            if (fallback == null) {
                fallback = candidate;
            }
        }

        return fallback;
    }

    /**
     * Precedence is archived timestamp, then declined timestamp, then a non-blank status, then
     * completed timestamp. For example, status "pending" with archived_at set gives "archived". A
     * blank status with completed_at set gives "completed".
     */
    private static String normalizeStatus(String status, String completedAt, String archivedAt, String declinedAt) {
        if (archivedAt != null && !archivedAt.isBlank()) {
            return "archived";
        }

        if (declinedAt != null && !declinedAt.isBlank()) {
            return "declined";
        }

        if (status != null && !status.isBlank()) {
            return status;
        }

        if (completedAt != null && !completedAt.isBlank()) {
            return "completed";
        }

        // With no usable field, the input comes back unchanged: an empty string for a missing JSON
        // field, or null.
        return status;
    }
}
