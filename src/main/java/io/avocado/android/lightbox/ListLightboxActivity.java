/*
 * A lightbox for the items of one list. It hosts a ListLightboxFragment, found again by its
 * class-name tag so recreation reuses it, and loads that list's rows through a CursorLoader. When
 * loading ends, the fragment's index is set to the row whose sid matches the intent's selectedSid,
 * then it gets the cursor, then slot 0 is rendered.
 */
package io.avocado.android.lightbox;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import io.avocado.android.R;
import io.avocado.android.provider.AvocadoContract;

public class ListLightboxActivity extends BaseLightboxActivity {

    private String mListSid;
    private String mSelectedSid;
    private ListLightboxFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restore the fragment previously added to this activity
        mFragment = (ListLightboxFragment) getSupportFragmentManager()
                .findFragmentByTag(ListLightboxFragment.class.getName());

        // If we do not have a fragment, add one now.
        if (mFragment == null) {
            mFragment = new ListLightboxFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.main_container, mFragment, ListLightboxFragment.class.getName())
                    .commit();
        }

        // Obtain data from the intent.
        mSelectedSid = getIntent().getStringExtra("selectedSid");
        // listSid picks which rows load; selectedSid only picks the row shown first.
        mListSid = getIntent().getStringExtra("listSid");

        // Load the data for the lightbox.
        getSupportLoaderManager().initLoader(ListItemsQuery._TOKEN, null, this);

    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // This query returns the items to be shown in the lightbox
        if (id == ListItemsQuery._TOKEN) {                
            // Rows of the given list, ordered by complete ascending, important descending, then
            // position.
            loader = new CursorLoader(this,
                    AvocadoContract.ListItems.CONTENT_URI,
                    ListItemsQuery.PROJECTION,
                    "list_sid=?",
                    new String[] { mListSid },
                    "complete ASC, important DESC, position ASC ");
        }
        return loader; 
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        
        // Locate the index in the cursor that matches the selected item.
        if (mSelectedSid != null) {
            // The scan starts by rewinding because the fragment moves this same cursor. If several
            // rows match, the last one wins; with no match the index keeps its earlier value.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                String sid = data.getString(ListItemsQuery.SID);
                if (mSelectedSid.equals(sid)) {
                    mFragment.setCurrentViewerIndex(data.getPosition());
                }
            }
        }
        mFragment.setCursor(data);
        mFragment.renderImage(0);
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Not used.
    }
    
    public interface ListItemsQuery {
        
        /**
         * Loader id that onCreateLoader checks to build this query.
         */
        int _TOKEN = 0x2001;
        
        String[] PROJECTION = {
                "_id",
                "list_id",
                "sid",
                "list_sid",
                "name",
                "position",
                "complete",
                "important",
                "user_sid",
                "update_time",
                
                "image_url_tiny",
                "image_url_small",
                "image_url_medium",
                "image_url_large",
        };
        
        /**
         * Column positions in PROJECTION, where _id at 0 has no constant; USER_ID reads the
         * user_sid column.
         */
        int LIST_ID               = 1;
        int SID                   = 2;
        int USER_ID               = 8;
        int LIST_SID              = 3;
        int COMPLETE              = 6;
        int UPDATE_TIME           = 9;
        int NAME                  = 4;
        int POSITION              = 5;
        int IMPORTANT             = 7;
        int IMAGE_URL_TINY        = 10;
        int IMAGE_URL_SMALL       = 11;
        int IMAGE_URL_MEDIUM      = 12;
        int IMAGE_URL_LARGE       = 13;
        
    }
}
