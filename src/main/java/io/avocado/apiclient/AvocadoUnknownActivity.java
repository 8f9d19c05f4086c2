package io.avocado.apiclient;

/**
 * The case where an activity was returned from the server that this version of the client
 * does not know how to handle.
 */
public class AvocadoUnknownActivity extends AvocadoActivity {
	private static final long serialVersionUID = -2394557502677427114L;

	/**
	 * No id or times are set; all three start null.
	 */
	public AvocadoUnknownActivity()
	{
		super(null, null, null);
	}
}
