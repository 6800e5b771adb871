/*
 * Exercises DocusealClient against a FakeDocuseal server that each test starts fresh and closes
 * afterwards, so canned answers and recorded requests never carry over between tests. The tests
 * fix which submission a lookup picks, how an error status turns into an exception, the three
 * response shapes that creation must read, and that a bad template id fails before any HTTP call.
 */
package dev.ftb.keycloak.docuseal;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocusealClientTest {

    private FakeDocuseal docuseal;
    private DocusealClient client;

    @BeforeEach
    void setUp() throws Exception {
        docuseal = new FakeDocuseal();
        // The base URL ends in a slash, yet the request asserted in the first test starts with a
        // single-slash /submissions path.
        client = new DocusealClient(docuseal.url() + "/", FakeDocuseal.TOKEN);
    }

    @AfterEach
    void tearDown() {
        docuseal.close();
    }

    /**
     * The fields text is spliced in right after the id, so it must be empty or begin with a comma;
     * the slug is "s" plus the id, so submission 3 has slug s3.
     */
    private static String submission(int id, String fields, String email) {
        return "{\"id\":" + id + fields + ",\"submitters\":[{\"email\":\"" + email + "\",\"slug\":\"s" + id + "\"}]}";
    }

    @Test
    void findSubmissionPrefersCompletedAndPassesOverArchived() throws Exception {
        // Padded, upper-case email on the submitter; the second lookup still picks this one, so
        // the match trims and ignores case.
        String pending = submission(3, ",\"status\":\"pending\"", " ANN@Example.com ");
        String archived = submission(4, ",\"status\":\"completed\",\"archived_at\":\"2026-01-01\"", "ann@example.com");
        String completed = submission(5, ",\"completed_at\":\"2026-01-02\"", "ann@example.com");
        // Template 1 holds all three and expects 5, which is completed by completed_at alone;
        // template 2 lacks it and expects the pending one over the archived completed one;
        // template 3 has only the archived one and expects nothing.
        docuseal.found.put("1", "{\"data\":[" + pending + "," + archived + "," + completed + "]}");
        docuseal.found.put("2", "{\"data\":[" + pending + "," + archived + "]}");
        docuseal.found.put("3", "{\"data\":[" + archived + "]}");

        DocusealSubmission first = client.findSubmission("1", "ann@example.com").orElseThrow();
        assertEquals(5, first.getId());
        assertTrue(first.isCompleted());
        DocusealSubmission second = client.findSubmission("2", "ann@example.com").orElseThrow();
        assertEquals("s3", second.getSubmitterSlug());
        assertEquals(Optional.empty(), client.findSubmission("3", "ann@example.com"));
        // The email is percent-encoded in q, and the trailing space is the empty GET body in the
        // fake's "METHOD uri body" record.
        assertEquals("GET /submissions?template_id=1&q=ann%40example.com ", docuseal.requests.get(0));
    }

    @Test
    void errorStatusThrowsWithTheStatus() {
        DocusealClient unauthorized = new DocusealClient(docuseal.url(), "wrong");

        DocusealApiException ex = assertThrows(DocusealApiException.class,
            () -> unauthorized.findSubmission("1", "ann@example.com"));

        assertEquals(401, ex.getStatusCode());
        assertEquals("DocuSeal API error (401): {\"error\":\"Not authenticated\"}", ex.getMessage());
    }

    @Test
    void createSubmissionReadsEachResponseShape() throws Exception {
        docuseal.created = "{\"id\":9,\"status\":\"pending\",\"submitters\":[{\"email\":\"ann@example.com\",\"slug\":\"a\"}]}";
        // A null name is expected to go out as an empty string, and a blank redirect to leave
        // completed_redirect_url out of the body.
        DocusealSubmission fromSubmitters = client.createSubmission("1", "ann@example.com", null, " ");
        assertEquals(9, fromSubmitters.getId());
        assertEquals("a", fromSubmitters.getSubmitterSlug());
        String post = docuseal.requests.get(0);
        assertTrue(post.contains("\"template_id\":1") && post.contains("\"name\":\"\""), post);
        assertFalse(post.contains("completed_redirect_url"), post);

        // Second shape: a data array of submitter rows, where the row whose email matches gives id
        // 11, not bob's 10.
        docuseal.created = "{\"data\":[{\"submission_id\":10,\"email\":\"bob@example.com\",\"slug\":\"b\"},"
            + "{\"submission_id\":11,\"email\":\"ann@example.com\",\"slug\":\"c\"}]}";
        DocusealSubmission fromData = client.createSubmission("1", "ann@example.com", "Ann", null);
        assertEquals(11, fromData.getId());
        assertEquals("c", fromData.getSubmitterSlug());

        // Third shape: a bare array, where a completed submitter row marks the submission
        // completed.
        docuseal.created = "[{\"submission_id\":12,\"email\":\"ann@example.com\",\"slug\":\"d\",\"status\":\"completed\"}]";
        assertTrue(client.createSubmission("1", "ann@example.com", "Ann", null).isCompleted());
    }

    @Test
    void nonNumericTemplateIdIsRefusedBeforeAnyRequest() {
        DocusealApiException ex = assertThrows(DocusealApiException.class,
            () -> client.createSubmission("abc", "ann@example.com", "Ann", null));

        assertEquals("Template ID must be a number", ex.getMessage());
        // No request recorded, so the id is checked before the client talks to the server.
        assertTrue(docuseal.requests.isEmpty());
    }
}
