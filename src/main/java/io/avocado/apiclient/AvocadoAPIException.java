/*
 * Exception for failed Avocado API calls that can carry the request URL and HTTP status; toString
 * adds both only when the URL is set and the code is positive.
 */
package io.avocado.apiclient;

public class AvocadoAPIException extends Exception {
    private static final long serialVersionUID = 1L;
    private String message;
    private String sourceUrl;
    private int httpStatusCode;

    public AvocadoAPIException(String message) {
        // -1 marks an unknown status, which toString treats as absent.
        this(message, null, -1);
    }

    public AvocadoAPIException(String message, String sourceUrl, int code) {
        super(message);
        this.message = message;
        this.sourceUrl = sourceUrl;
        this.httpStatusCode = code;
    }

    @Override
    public String toString() {
        if (this.sourceUrl != null && this.httpStatusCode > 0) {
            return String.format("<AvocadoAPIException %1$s (%2$s - %3$s)>",
                                 this.message, this.httpStatusCode, this.sourceUrl);
        } else {
            return String.format("<AvocadoAPIException %1$s>", this.message);
        }
    }
}
