/*
 * An API exception whose message is always "Login required."
 */
package io.avocado.apiclient;

public class AvocadoNotLoggedInException extends AvocadoAPIException {

    private static final long serialVersionUID = 1L;
    public AvocadoNotLoggedInException() {
        super("Login required.");
    }
}
