package io.avocado.android.lightbox;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;

/**
 * Base of the full-screen lightboxes. Gives subclasses a layout with a main_container for the
 * lightbox fragment (and, on large screens, a grid_container), an up button that closes the
 * lightbox, and loader callbacks for the cursor they show.
 */
public abstract class BaseLightboxActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lightbox_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
