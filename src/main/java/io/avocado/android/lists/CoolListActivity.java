/*
 * Hosts the detail view of one list, identified by listId, and shows an offline banner when
 * connectivity is lost. The id comes from the launch intent or, after recreation, from saved
 * state; a loader then queries that list with its item count. An empty result shows a dialog that
 * closes the activity; otherwise a CoolListFragment for the id is added once. Connectivity
 * broadcasts are observed only between onStart and onStop, and media picked through ImagePicker is
 * forwarded to the list edit dialog fragment.
 */
package io.avocado.android.lists;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.ui.OfflineIndicatorView;

public class CoolListActivity extends BaseActivity implements ImagePicker.Listener, LoaderManager.LoaderCallbacks<Cursor> {

	private String listId = null;
	/**
	 * Bundle key that carries listId across recreation.
	 */
	private String LIST_ID_SAVE_ID = "list_id";
	
    /**
     * This is null after recreation even when the manager has restored the fragment, which is why
     * the container is also checked before adding one.
     */
    private CoolListFragment coolListFragment; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cool_list_container);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.tab_list_selected);
        
        if (savedInstanceState == null) {
            try {
                // On first creation, the id is read from the launch intent.
                listId = getIntent().getStringExtra("listId");
            } catch (NullPointerException e) {
                Log.e("AvocadoApp", "ListActivity opened without valid 'listId' extra");
                finish();
            }
        } else {
            // On recreation, restores the id saved in onSaveInstanceState.
            listId = savedInstanceState.getString(LIST_ID_SAVE_ID);
        }
        
        getSupportLoaderManager().initLoader(CoolListFragment.ListsQueryWithCount._TOKEN, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts are not received while stopped, so the banner is synced with the current
        // state on each resume.
        toggleOfflineWarning(getAvocadoApp().hasConnectivity());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the receiver is registered only while the activity
        // is started.
        getAvocadoApp().addObserverForNotification("io.avocado.connectivity.changed", broadcastReceiver);
    }
    
    @Override
    protected void onStop() {
        getAvocadoApp().removeObserverForNotification(broadcastReceiver);
        super.onStop();
    }
    
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("io.avocado.connectivity.changed")) {
                // A missing extra defaults to connected, which hides the banner.
                boolean hasConnectivity = intent.getBooleanExtra("hasConnectivity", true);
                toggleOfflineWarning(hasConnectivity);
            }
        }
    };
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(LIST_ID_SAVE_ID, listId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first, and only items it leaves unhandled reach the
        // switch.
        if (super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()) {
            // The up arrow finishes this activity instead of navigating elsewhere.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMediaPicked(Uri uri, Intent data) {
        // Picker results go to the fragment tagged "list_edit_dialog", which must implement
        // ImagePicker.Listener. With no such fragment, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("list_edit_dialog");
        if (fragment != null) {
            ((ImagePicker.Listener)fragment).onMediaPicked(uri, data);
        }
    }
    
    @Override
    public void onMediaPicked(Bitmap bmp) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("list_edit_dialog");
        if (fragment != null) {
            ((ImagePicker.Listener)fragment).onMediaPicked(bmp);
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Queries the list whose sid equals listId, using the item-count URI and projection from
        // CoolListFragment.
        CursorLoader loader = new CursorLoader(this,
                AvocadoContract.Lists.CONTENT_WITH_ITEMS_COUNT_URI,
                CoolListFragment.ListsQueryWithCount.PROJECTION,
                "sid=?", new String[] { listId }, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Zero rows means no list has this sid. The dialog cannot be cancelled, and pressing OK
        // closes the activity.
        if (cursor.getCount() <= 0) {
            // the list no longer exists
            final AlertDialog.Builder b = new AlertDialog.Builder(CoolListActivity.this);
            b.setIcon(R.drawable.delete);
            b.setMessage(R.string.list_has_been_deleted).setCancelable(false).setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            b.show();
        } else if (listId != null) {
            // Fragment transactions cannot be committed inside onLoadFinished, so the add is
            // posted to run after the callback returns.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skips adding when a fragment already exists, either from this instance or
                    // restored into the container, because onLoadFinished runs again whenever the
                    // loaded data changes.
                    if (coolListFragment != null || getSupportFragmentManager().findFragmentById(R.id.list_detail_container) != null) {
                        return;
                    }
                    final Bundle arguments = new Bundle();
                    arguments.putString("listId", listId);
                    coolListFragment = new CoolListFragment();
                    coolListFragment.setArguments(arguments);
                    getSupportFragmentManager().beginTransaction().add(R.id.list_detail_container, coolListFragment).commit();
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        
    }   

    /**
     * Does nothing when the layout has no offline indicator view.
     */
    private void toggleOfflineWarning(boolean hasConnectivity) {
        OfflineIndicatorView indicatorView = (OfflineIndicatorView)findViewById(R.id.offline_indicator);
        if (indicatorView != null) {
            indicatorView.setVisibility(hasConnectivity ? View.GONE : View.VISIBLE);
        }
    }
    
}
