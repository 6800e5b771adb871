/*
 * Unchecked exception for a failed signing-service call, keeping the HTTP status of a rejected
 * response when there is one.
 */
package dev.ftb.keycloak.docuseal;

public class DocusealApiException extends RuntimeException {

    /**
     * The HTTP status of the response, or -1 for errors raised without a response, such as a
     * template ID that is not a number.
     */
    private final int statusCode;

    public DocusealApiException(String message) {
        super(message);
        this.statusCode = -1;
    }

    public DocusealApiException(int statusCode, String body) {
        super("DocuSeal API error (" + statusCode + "): " + body);
        this.statusCode = statusCode;
    }

    public DocusealApiException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
