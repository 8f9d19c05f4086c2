/*
 * Exception for a rejected login, always carrying the same fixed message.
 */
package io.avocado.apiclient;

public class AvocadoAuthFailedException extends AvocadoAPIException {
	private static final long serialVersionUID = 1L;

	public AvocadoAuthFailedException() {
		super("Login failed.");
	}
}
