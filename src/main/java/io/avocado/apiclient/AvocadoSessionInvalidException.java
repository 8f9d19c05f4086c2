/*
 * An API exception whose message is always "Session Invalid".
 */
package io.avocado.apiclient;

public class AvocadoSessionInvalidException extends AvocadoAPIException {

    private static final long serialVersionUID = 1L;
    public AvocadoSessionInvalidException() {
        super("Session Invalid");
    }

}
