/*
 * Hosts the event detail fragment. It takes the event, or only its id, plus a refetch flag from
 * the launching intent or from saved state, and passes them to the fragment as arguments. An
 * action-bar edit button opens AddEvent with the current event. The edited result is pushed back
 * into the fragment and returned to the caller with needs_fetch set. A deletion notification
 * received while the screen is resumed closes it with RESULT_OK.
 */
package io.avocado.android.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.apiclient.AvocadoCalendarEvent;

public class EditEventActivity extends BaseActivity {

	private EditEventFragment editEventFragment;
	static final int MENU_ID_EDIT = 0;
	static final int MENU_ID_SAVE = 1;
	static final int MENU_ID_DELETE = 2;

	/**
	 * Kept across recreation through onSaveInstanceState; it can be filled later from the
	 * fragment's fetched copy or from the editor's result.
	 */
	private AvocadoCalendarEvent eventItem = null;
	private String eventId = null;
	private boolean needsFetch = false;
	/**
	 * True once an event or a non-empty id is known; without either, no fragment is added and
	 * onResume pushes nothing.
	 */
	boolean readyToLaunchFragment  = false;

	private DeleteReceiver deleteReceiver = new DeleteReceiver();
	
	/**
	 * Registered only between onResume and onPause, so a deletion notice that arrives while this
	 * screen is in the background is not seen here.
	 */
	private class DeleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("io.avocado.eventdeleted")) {
				EditEventActivity.this.setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		getAvocadoApp().addObserverForNotification("io.avocado.eventdeleted", deleteReceiver);
		
		// On the first resume the fragment may not have its views yet; viewPopulatedEvent then
		// only stores the event, because setupUIFromEvent does nothing without a view.
		if (readyToLaunchFragment && eventItem != null) {
			if (editEventFragment != null) {
				editEventFragment.viewPopulatedEvent(eventItem);
			}
		}
	}

	@Override
	protected void onPause() {
		getAvocadoApp().removeObserverForNotification(deleteReceiver);
		
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tab_calendar_selected);
		
		setContentView(R.layout.edit_event);
		
		if (savedInstanceState == null) {
			Intent bundle = getIntent();
			
			if (bundle != null) {
				// Falls back to the calendar tab icon that was already set when the caller gives
				// no up_icon.
				int upIcon = bundle.getIntExtra("up_icon", R.drawable.tab_calendar_selected);
				getSupportActionBar().setIcon(upIcon);
				
	            eventItem = (AvocadoCalendarEvent) bundle.getSerializableExtra("event_item");
	            eventId = bundle.getStringExtra("event_id");
	            needsFetch = bundle.getBooleanExtra("needs_fetch", false);
			}
		} else {
			eventItem = (AvocadoCalendarEvent)savedInstanceState.getSerializable("event_item");
			eventId = savedInstanceState.getString("event_id");
			needsFetch = savedInstanceState.getBoolean("needs_fetch");
		}
        
		if (eventItem != null) {
			readyToLaunchFragment = true;
		} else if (!TextUtils.isEmpty(eventId)) {
			readyToLaunchFragment = true;
		}

		if (readyToLaunchFragment) {
			Bundle arguments = new Bundle();

			// A full event wins over an id, so the fragment skips the id-only load whenever both
			// are present.
			if (eventItem != null) {
				arguments.putSerializable("event_item", eventItem);
			} else if (!TextUtils.isEmpty(eventId)) {
				arguments.putSerializable("event_id", eventId);
			}
            arguments.putBoolean("needs_fetch", needsFetch);
            
            // After recreation the fragment manager already holds the fragment under this tag, so
            // a new one is added only on first creation; otherwise two copies would stack in the
            // container.
            editEventFragment = (EditEventFragment) getSupportFragmentManager().findFragmentByTag("edit_event_fragment");
            if (editEventFragment == null) {
            	editEventFragment = new EditEventFragment();
	            
	            editEventFragment.setArguments(arguments);
	            getSupportFragmentManager().beginTransaction().add(R.id.event_detail_container, editEventFragment, "edit_event_fragment").commit();
            }
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Save custom values into the bundle
		if (eventItem != null) {
			outState.putSerializable("event_item", eventItem);
		}
		if (!TextUtils.isEmpty(eventId)) {
			outState.putSerializable("event_id", eventId);
		}
		
	    outState.putBoolean("needs_fetch", needsFetch);
	    
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem menuItem = menu.add(Menu.NONE, MENU_ID_EDIT, Menu.NONE, getString(R.string.button_edit));
		menuItem.setIcon(R.drawable.pencil_edit_icon);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_EDIT:
			// When only an id was passed, the event exists only as the fragment's fetched copy, so
			// it is taken from there; if that fetch has not finished, the tap does nothing.
			if (eventItem == null && editEventFragment != null) {
				eventItem = editEventFragment.eventItem;
			}
				
			
			if (eventItem != null) {
				Intent addIntent = new Intent(this, AddEvent.class);
				addIntent.putExtra("edit_event", eventItem);
				// onActivityResult does not look at this request code, so any RESULT_OK result is
				// handled as an edit result.
				startActivityForResult(addIntent, 8);
			}
			break;
		case android.R.id.home:
        	finish();
        	break;
        }

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK) {
			if (data != null) {
				// A returned saved_event replaces the shown one and the screen stays open; the
				// caller is told to refetch either way.
				eventItem = (AvocadoCalendarEvent) data.getSerializableExtra("saved_event");
				if (eventItem != null) {
					editEventFragment.viewPopulatedEvent(eventItem);
				}
				
				data.putExtra("needs_fetch",  true);
				setResult(RESULT_OK, data);
			} else {
				Intent data1 = new Intent();
				data1.putExtra("needs_fetch",  true);
				setResult(RESULT_OK, data1);
				
				finish();
			}
		}
	}
}
