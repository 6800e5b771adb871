/*
 * Holds one DocuSeal submission's id, its submission and submitter statuses, and the pieces of the
 * signer link. It answers the status checks and builds the signing URL used by the required
 * action. A status check passes when either of the two statuses matches, compared
 * case-insensitively.
 */
package dev.ftb.keycloak.docuseal;

public class DocusealSubmission {
    private final int id;
    private final String submissionStatus;
    private final String submitterStatus;
    private final String submitterSlug;
    private final String embedUrl;

    public DocusealSubmission(int id, String submissionStatus, String submitterStatus, String submitterSlug, String embedUrl) {
        this.id = id;
        this.submissionStatus = submissionStatus;
        this.submitterStatus = submitterStatus;
        this.submitterSlug = submitterSlug;
        this.embedUrl = embedUrl;
    }

    public int getId() {
        return id;
    }

    public String getSubmitterSlug() {
        return submitterSlug;
    }

    /**
     * Either status counts, so a submitter who completed marks the whole submission completed
     * here.
     */
    public boolean isCompleted() {
        return "completed".equalsIgnoreCase(submissionStatus)
            || "completed".equalsIgnoreCase(submitterStatus);
    }

    public boolean isArchived() {
        return "archived".equalsIgnoreCase(submissionStatus)
            || "archived".equalsIgnoreCase(submitterStatus);
    }

    public boolean isDeclined() {
        return "declined".equalsIgnoreCase(submissionStatus)
            || "declined".equalsIgnoreCase(submitterStatus);
    }

    /**
     * Example: base "sign/s" and slug "abc" give "sign/s/abc". A blank base returns the slug
     * alone, and a missing slug returns null, which the required action turns into an error.
     */
    public String signingUrl(String signingBaseUrl) {
        if (submitterSlug == null || submitterSlug.isBlank()) {
            return null;
        }
        if (signingBaseUrl == null || signingBaseUrl.isBlank()) {
            return submitterSlug;
        }

        String base = signingBaseUrl.endsWith("/") ? signingBaseUrl : signingBaseUrl + "/";
        return base + submitterSlug;
    }

    /**
     * A non-blank embed URL takes precedence; otherwise this is the same as signingUrl.
     */
    public String embedUrl(String signingBaseUrl) {
        if (embedUrl != null && !embedUrl.isBlank()) {
            return embedUrl;
        }
        return signingUrl(signingBaseUrl);
    }
}
