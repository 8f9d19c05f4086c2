/*
 * Shows a place-picking fragment and keeps it supplied with the device location from the GPS and
 * network providers. It asks the fragment to search near that location when the location changes
 * or the user submits the search field. Location listening starts in onResume from the freshest
 * cached fix and stops in onPause. The fragment reports search progress and the chosen place
 * through the listener callbacks. These callbacks toggle the progress view or finish the activity
 * with a result. A search waits until both the fragment's view and a location exist.
 */
package io.avocado.android.messages;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.apiclient.models.AvocadoVenueLocation;

/**
 * Picks a place to attach to the next message. Hosts PickLocationFragment, feeds it the device's
 * location as it becomes known, and searches by keyword from the search field. The chosen place is
 * returned with RESULT_OK under SELECTED_LOCATION; cancelling returns RESULT_CANCELED.
 */
public class PickLocationActivity extends TitleBarActivity implements PickLocationFragment.OnLocationListener {

    private static final String LOG_TAG = "AvocadoPickLocationActivity";

    public static final String SELECTED_LOCATION = "io.avocado.android.messages.PickLocationActivity.SELECTED_LOCATION";

    private static final String FRAGMENT_TAG = "pick_location";

    /**
     * Updates at most every 30 seconds and only after moving 100 m, since each one searches again.
     */
    private static final long UPDATE_MIN_TIME_MS = 30 * 1000;
    private static final float UPDATE_MIN_DISTANCE_M = 100;

    /**
     * Every enabled provider here gets its own update request, and whichever has the newer cached
     * fix becomes the starting location.
     */
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private PickLocationFragment fragment;
    private LocationManager locationManager;
    /**
     * Null until the first fix arrives; refresh does nothing while it is null.
     */
    private Location currentLocation;
    private EditText searchField;
    private View progress;

    /**
     * Live updates pass force as false, unlike the cached fix in onResume, which passes true.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location, false);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_pick_location_activity);
        setSaveButtonHidden(true);

        searchField = (EditText) findViewById(R.id.pick_location_search);
        progress = findViewById(R.id.pick_location_progress);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed; returning false for other actions leaves
                // them to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    closeKeyboard(searchField);
                    // Not forced; if no location is known yet, refresh returns early and this
                    // search is dropped rather than queued.
                    refresh(false);
                    return true;
                }
                return false;
            }
        });

        // The fragment retains itself, so after a rotation the existing one is used again.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = (PickLocationFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PickLocationFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.pick_location_fragment_container, fragment, FRAGMENT_TAG)
                    .commit();
        }
        // Set on every onCreate, so a fragment reused after rotation reports to this activity
        // instance rather than the destroyed one.
        fragment.setOnLocationListener(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts from the freshest last known location and listens for better ones while visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                        lastKnown = location;
                    }
                    // Registered even when the provider has no cached fix, so a location can still
                    // arrive later through the listener.
                    locationManager.requestLocationUpdates(provider, UPDATE_MIN_TIME_MS, UPDATE_MIN_DISTANCE_M, locationListener);
                }
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "No permission to read the location from " + provider, e);
            }
        }
        if (lastKnown != null) {
            // Forced, since this is the first location this resume and no search has been made
            // from it yet.
            onNewLocation(lastKnown, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes every registration made in onResume, so no location-driven searches run while
        // the activity is hidden.
        locationManager.removeUpdates(locationListener);
    }

    private void onNewLocation(Location location, boolean force) {
        currentLocation = location;
        refresh(force);
    }

    /**
     * Needs the fragment's view, so it waits until the fragment is on screen.
     */
    private void refresh(boolean force) {
        // Fragment.getView is null until the fragment has created its view, e.g. when a fix
        // arrives in onResume right after the add transaction.
        if (fragment.getView() == null || currentLocation == null) {
            return;
        }
        String keyword = searchField.getText().toString().trim();
        // A blank or whitespace-only field, e.g. "   ", trims to empty and is passed as null, i.e.
        // no keyword.
        fragment.refresh(TextUtils.isEmpty(keyword) ? null : keyword, currentLocation, force);
    }

    @Override
    public void onRefreshStarted() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshCompleted() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onLocationSelected(AvocadoVenueLocation loc) {
        Intent result = new Intent();
        result.putExtra(SELECTED_LOCATION, loc);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The save button is hidden in onCreate, so there is nothing to handle here.
     */
    @Override
    protected void onSaveClicked() {
    }
}
