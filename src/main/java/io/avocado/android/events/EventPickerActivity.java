/*
 * Hosts an EventPickerFragment for the agenda events passed in the "events" bundle extra, along
 * with an optional selected date. The save button, relabelled as add event, is hidden when no date
 * was given. Otherwise it opens AddEditEventActivity for that date with request code 27. Any
 * result from there other than a cancel is passed back to this activity's caller, and this
 * activity finishes.
 */
package io.avocado.android.events;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;

import java.util.Date;

public class EventPickerActivity extends TitleBarActivity {

    private Date selectedDate;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_picker);
        setCustomSaveStringResource(R.string.event_add_event_menu_title);

        final Intent launchIntent = getIntent();

        // if we were passed an intent, there will be a bundle with our events
        if (launchIntent != null) {
            final Bundle args = launchIntent.getBundleExtra("events");

            // grab our events
            final Parcelable[] events = args.getParcelableArray("event_items");
            final AgendaEventItem[] eventItems = new AgendaEventItem[events.length];

            // grab the selected date
            selectedDate = (Date) args.getSerializable("selected_date");

            if (selectedDate == null) {
                setSaveButtonHidden(true);
            }

            // unpack our events
            for (int i = 0; i < events.length; i++) {
                final Parcelable parcelable = events[i];
                AgendaEventItem eventItem = (AgendaEventItem) parcelable;
                eventItems[i] = eventItem;
            }

            // build our bundle for the fragment
            final Bundle fragmentArgs = new Bundle();
            fragmentArgs.putParcelableArray("event_items", eventItems);
            fragmentArgs.putSerializable("selected_date", selectedDate);

            // set the args
            final EventPickerFragment eventPickerFragment = new EventPickerFragment();
            eventPickerFragment.setArguments(fragmentArgs);

            // The fragment is added only on a fresh start. After recreation, the fragment manager
            // restores the one added before.
            if (savedInstanceState == null) {
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.event_detail_container, eventPickerFragment);
                fragmentTransaction.commit();
            }

        }
    }

    @Override
    protected void onCancelClicked() {
        finish();
    }

    @Override
    protected void onSaveClicked() {
        // launch the AddEditEvent activity
        final Intent addIntent = new Intent(this, AddEditEventActivity.class);
        addIntent.putExtra("selected_date", selectedDate);
        startActivityForResult(addIntent, 27);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Example: a cancelled add, request 27 with RESULT_CANCELED, keeps the picker open. A
        // saved add, or any other request code, forwards resultCode and data and finishes.
        if (requestCode != 27 || resultCode != RESULT_CANCELED) {
            setResult(resultCode, data);
            finish();
        }
    }
}
