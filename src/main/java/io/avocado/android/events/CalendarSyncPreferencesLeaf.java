/*
 * Shows the calendar sync preferences under an action bar titled "Calendar Sync" with an up arrow.
 * It loads one preference XML on Ice Cream Sandwich and newer, and a separate pre-ICS XML on older
 * releases.
 */
package io.avocado.android.events;

import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.R;

public class CalendarSyncPreferencesLeaf extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tab_couple_selected);
		getSupportActionBar().setTitle("Calendar Sync");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			addPreferencesFromResource(R.xml.calendar_sync_preferences);
		} else {

			addPreferencesFromResource(R.xml.calendar_sync_preferences_pre_ics);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home, the up arrow, finishes the activity and reports the item as handled. Every other
		// item goes to the superclass, whose answer is returned.
		boolean retVal = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;

		}
		default: {
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		}
		return retVal;
	}
}
