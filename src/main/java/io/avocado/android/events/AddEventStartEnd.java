/*
 * Shows the event_add_start_end layout as a screen without a title bar; the feature is requested
 * before setContentView, as Android requires.
 */
package io.avocado.android.events;

import android.os.Bundle;
import android.view.Window;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;

public class AddEventStartEnd extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_add_start_end);
	}
}
