/*
 * Base class for the tab fragments: subclasses supply a tab name and a fetch() that loads their
 * content, and this class decides when fetch runs, which is on each resume and when the refresh
 * menu item is picked. Resume and pause keep the application's visible-activity count balanced,
 * and resume also clears all notifications. The options menu is kept from onCreateOptionsMenu so
 * the loading-indicator methods can swap the refresh item's action view. The empty-text methods
 * drive the LoadingIndicatorView found in the fragment's layout.
 */
package io.avocado.android.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.ui.LoadingIndicatorView;
import io.avocado.android.util.LogUtils;

public abstract class BaseTabFragment extends SherlockFragment {

    /**
     * Stays null if the layout has no loading_indicator view, and then showEmptyText and
     * removeEmptyText do nothing.
     */
    protected LoadingIndicatorView mLoadingIndicatorView;
    /**
     * Inflated on the first startLoadingIndicator call and reused after that.
     */
    protected View mRefreshIndeterminateProgressView = null;
    
    /**
     * Null until onCreateOptionsMenu runs, so both loading-indicator methods do nothing before the
     * menu exists.
     */
    protected Menu mOptionMenu;
    
    protected final String LOG_TAG = LogUtils.makeLogTag(BaseTabFragment.class);
    
    abstract public String getTabName();

    abstract protected void fetch();

    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.i(LOG_TAG,"BaseTabFragment onResume() — increment");
        // Paired with the decrement in onPause, so the count rises and falls once per visible
        // period.
        getAvocadoApp().incrementVisibleActivityCount(getSherlockActivity());
        getAvocadoApp().getNotificationManager().cancelAll();

        // Runs on every resume, so the tab reloads each time it comes back into view.
        fetch();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        Log.i(LOG_TAG,"BaseTabFragment onPause() - decrement");
        getAvocadoApp().decrementVisibleActivityCount();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View rootView = getView();
        if (rootView != null) {
            // The cast requires that view to be a LoadingIndicatorView.
            mLoadingIndicatorView = (LoadingIndicatorView) rootView.findViewById(R.id.loading_indicator);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before the super call so later calls can find the refresh item.
        this.mOptionMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LOG_TAG, "onOptionsItemSelected");
        
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                fetch();
                handled = true;
                break;
        }
        
        // Returns false for any other item, which leaves it for the host to handle.
        return handled;
    }
   
    // Shows an indeterminate progress view in place of the refresh item
    public void startLoadingIndicator() {
        
        // The inflater comes from the activity's action bar theme, so nothing happens while the
        // fragment is detached.
        if (getSherlockActivity() != null) {
            if (mOptionMenu != null) {
                final MenuItem refreshItem = mOptionMenu.findItem(R.id.refresh);
                if (refreshItem != null) {
                    if (mRefreshIndeterminateProgressView == null) {
                        LayoutInflater inflater = (LayoutInflater) getSherlockActivity().getSupportActionBar().getThemedContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
                    }
                    
                    refreshItem.setActionView(mRefreshIndeterminateProgressView);
                }
            }
        }
    }
    
    public void stopLoadingIndicator() {
        
        if (mOptionMenu != null) {
            final MenuItem refreshItem = mOptionMenu.findItem(R.id.refresh);
            if (refreshItem != null) {
                // Clearing the action view brings back the item's normal look.
                refreshItem.setActionView(null);
            }
        }
        
    }

    public void showEmptyText(int resId) {
        if (mLoadingIndicatorView != null) {
            mLoadingIndicatorView.showEmptyText(resId);
        }
    }
    
    public void removeEmptyText() {
        if (mLoadingIndicatorView != null) {
            // stop() hides the empty text and also halts and hides the spinner.
            mLoadingIndicatorView.stop();
        }
    }
    
    public AvocadoApplication getAvocadoApp() {
        FragmentActivity ac = getSherlockActivity();
        // Returns null while the fragment is detached.
        return ac != null ? (AvocadoApplication) ac.getApplicationContext() : null;
    }
    
    /**
     * Returning false reports the back press as not consumed.
     */
    protected boolean onBackButtonPressed() {
        //override in subclasses
        return false;
    }
    
    /**
     * The host activity must be a TabBarActivity, or the cast throws ClassCastException.
     */
    protected void goToTab(int tabNum) {
        ((TabBarActivity) getActivity()).selectItem(tabNum, false);
    }


}
