/*
 * Exception for failing to reach the API host, with a fixed message.
 */
package io.avocado.apiclient;

public class AvocadoConnectivityException extends AvocadoAPIException {
	private static final long serialVersionUID = 1L;

	public AvocadoConnectivityException() {
		super("Could not connect to the API host.");
	}
}
