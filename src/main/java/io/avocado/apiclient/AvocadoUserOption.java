/*
 * User option names; AvocadoUser.fromJSON skips keys matching none exactly.
 */
package io.avocado.apiclient;

public enum AvocadoUserOption {
	AMBIGUOUS_NOTIFICATIONS
}
