/*
 * Exception for an invalid email address, with a fixed message.
 */
package io.avocado.apiclient;

public class AvocadoBadEmailException extends AvocadoAPIException {
	private static final long serialVersionUID = 1L;

	public AvocadoBadEmailException() {
		super("Email is invalid.");
	}
}
