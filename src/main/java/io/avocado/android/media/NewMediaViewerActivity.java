/*
 * Hosts NewMediaViewerFragment in R.id.media_item_container, forwarding the media item id from the
 * launching intent as the fragment's "io.avocado.android.media.MediaViewerActivity.ID" argument.
 * The cancel button closes the activity, and the home menu item returns to the tab screen.
 */
package io.avocado.android.media;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.tabs.TabBarActivity;

public class NewMediaViewerActivity  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("AvocadoApp", "Initializing media view.");
        super.onCreate(savedInstanceState);
        // hide the title bar
        requestWindowFeature(1L);
        setContentView(R.layout.meda_browser_fragment);

        View cancelButton = super.findViewById(R.id.leaf_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        setDefaultTypeface((TextView)findViewById(R.id.leaf_cancel_text));

        // A missing extra yields 0L, which is passed on to the fragment unchanged.
        long itemId = getIntent().getLongExtra("io.avocado.android.media.MediaViewerActivity.ID", 0L);
        NewMediaViewerFragment fragment = new NewMediaViewerFragment();
        Bundle args = new Bundle();
        args.putLong("io.avocado.android.media.MediaViewerActivity.ID", itemId);
        fragment.setArguments(args);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the earlier fragment, so the one built above is not attached.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.media_item_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;
        // The home item reopens the tab screen, clearing activities above it, and reports the
        // event handled; other items go to the base class.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, TabBarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
}
