/*
 * Shows the user's lists as rows or grid cards, using a CursorLoader over the
 * lists-with-item-count URI. Choosing a list opens it either in CoolListActivity or, on tablets,
 * in a CoolListFragment in a right-hand column. Tablet mode applies when the inflated layout has
 * list_wrapper and the device is Honeycomb or later. The nested TwoColumnViewState enum moves
 * between three states: left column only, right column sliding over the left, and both columns
 * side by side. Those moves animate list_wrapper's x position, enable or disable tab swiping and
 * rebuild the menu. fetch() asks AvocadoServiceHelper for fresh lists; onReceiveResult and a
 * ContentObserver on the lists URI force the loader to reload, and onLoadFinished swaps the cursor
 * in and refreshes the empty text, the auto-selected first list and the subscription-limit UI.
 */
package io.avocado.android.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.tabs.BaseTabFragment;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.android.textutils.AvocadoTextUtils;
import io.avocado.android.util.DetachableResultReceiver;

public class ListOfListsFragment extends BaseTabFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        AdapterView.OnItemLongClickListener, DetachableResultReceiver.Receiver,
        ImagePicker.Listener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * In grid layout (landscape, Honeycomb or later, GridView) this adapter puts a synthetic "add
     * list" cell at position 0 and shifts every cursor row down by one. Otherwise positions map
     * straight onto cursor rows. The constructor passes a null cursor and no auto-requery, because
     * rows arrive later through swapCursor in onLoadFinished.
     */
    private class ListOfListsRowAdapter extends CursorAdapter {
        /**
         * Applied to the add cell whenever getView builds it, so a change shows the next time
         * position 0 is drawn.
         */
        private int visibilityOfAdd = View.VISIBLE;
        public ListOfListsRowAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public int getCount() {
            // In grid layout the count includes the add cell, so four lists give a count of five.
            return isShowingGridViewLayout() ? super.getCount() + 1 : super
                    .getCount();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the recycler from handing the add cell's view to a list row as
            // convertView, or the reverse.
            return isShowingGridViewLayout() ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the add cell in grid layout and the only type outside it, so the values
            // match the count from getViewTypeCount.
            return isShowingGridViewLayout() && position != 0 ? 1 : 0;
        }

        void setAddListVisibility(int visibility) {
            visibilityOfAdd = visibility;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (isShowingGridViewLayout()) {
                // The add cell is inflated fresh on every call, with no parent, and convertView is
                // never reused for it.
                if (position == 0) {
                    LayoutInflater inflater = (LayoutInflater) getSherlockActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater
                            .inflate(
                                    R.layout.list_of_lists_add_row_landscape_twopanel,
                                    null);
                    Typefaces.setAppLightTypeface(getAvocadoApp(), (TextView)v.findViewById(R.id.lists_item_title));
                    v.setVisibility(visibilityOfAdd);
                } else {
                    // Position 1 in the grid reads cursor row 0; CursorAdapter.getView moves the
                    // cursor there and calls newView or bindView.
                    v = super.getView(position - 1, convertView, parent);
                }
            } else {
                v = super.getView(position, convertView, parent);
            }
            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.list_of_lists_row, parent,
                    false);
            ListOfListsRowViewHolder holder = new ListOfListsRowViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.lists_item_title);
            holder.dateView = (TextView) v.findViewById(R.id.lists_item_date);
            holder.countView = (TextView) v.findViewById(R.id.lists_item_count);
            Typefaces.setAppLightTypeface(getAvocadoApp(), holder.titleView);
            Typefaces.setAppLightTypeface(getAvocadoApp(), holder.dateView);
            Typefaces.setAppLightTypeface(getAvocadoApp(), holder.countView);
            v.setTag(holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor != null) {
                ListOfListsRowViewHolder holder = (ListOfListsRowViewHolder) view
                        .getTag();
                if (holder != null) {
                    // Column indexes come from ListsQueryWithCount and must stay in step with the
                    // order of its PROJECTION.
                    int itemCount = cursor.getInt(ListsQueryWithCount.ITEMS_COUNT);
                    holder.titleView.setText(cursor
                            .getString(ListsQueryWithCount.NAME));
                    holder.countView.setText(String.valueOf(itemCount));

                    // A null time_updated is passed as 0 to ListUtils.getRelativeTimeCreated, and
                    // the result is formatted into the lists_last_updated string.
                    holder.dateView
                            .setText(String.format(
                                    getString(R.string.lists_last_updated),
                                    ListUtils
                                            .getRelativeTimeCreated(cursor
                                                    .isNull(ListsQueryWithCount.TIME_UPDATED) ? 0 : cursor
                                                    .getLong(ListsQueryWithCount.TIME_UPDATED))));
                    // Only grid cards get a background: an empty list uses single_card and any
                    // list with items uses list_cards, set on the count view's parent.
                    if (isShowingGridViewLayout()) {
                        if (itemCount == 0) {
                            ((ViewGroup) holder.countView.getParent())
                                    .setBackgroundResource(R.drawable.single_card);
                        } else {
                            ((ViewGroup) holder.countView.getParent())
                                    .setBackgroundResource(R.drawable.list_cards);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache of the children views for a list of lists entry.
     */
    private static class ListOfListsRowViewHolder {
        public TextView dateView;
        public TextView countView;
        public TextView titleView;

        public boolean selected;
    }
    /**
     * Dialog that deletes one list. onCreateDialog casts getTargetFragment to ListOfListsFragment,
     * so the dialog must be shown through launchListDialog, which sets that target.
     */
    public static class ListDialogFragment extends DialogFragment {
        private String EXTRA_LIST_SID = "listSid";

        /**
         * The list sid goes into the arguments Bundle, which the framework keeps when it recreates
         * the fragment. launchListDialog calls this on a throwaway instance.
         */
        public ListDialogFragment newInstance(String listSid) {
            ListDialogFragment frag = new ListDialogFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_LIST_SID, listSid);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The target fragment is read once here; the click handler below uses it to change the
            // columns and reload.
            final ListOfListsFragment listsFragment = (ListOfListsFragment) getTargetFragment();
            final Dialog dialog = new Dialog(getActivity(),
                    R.style.AvocadoDialogTheme);
            dialog.setContentView(R.layout.list_dialog);
            dialog.setTitle(R.string.list_dialog_prompt);
            final Button deleteButton = (Button) dialog
                    .findViewById(R.id.list_dialog_delete_button);
            Typefaces.setAppButtonTypeface(listsFragment.getAvocadoApp(), deleteButton);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sid is read from the arguments at click time, not held in a field.
                    String listId = getArguments().getString(EXTRA_LIST_SID);
                    AvocadoServiceHelper serviceHelper = AvocadoServiceHelper
                            .getServiceHelper(getActivity());
                    // No result receiver is passed, so this dialog gets no callback; the lists are
                    // refreshed through the reload calls below.
                    serviceHelper.deleteList(listId, null);
                    dialog.dismiss();
                    // Slides the right column away if it was covering the left; in side-by-side
                    // state this call changes nothing.
                    TwoColumnViewState.listOfListsMode(listsFragment);
                    if (listsFragment.twoColumnMode) {
                        // If we're showing the default landing page then pick
                        // the top list to show for the user....
                        switch (listsFragment.twoColumnViewState) {
                        // Side by side, the open list may be the one just deleted. The fragment
                        // records the deleted sid as listToSkip and clears listDetailSet, so the
                        // next onLoadFinished picks the first remaining list other than that one.
                        case LeftRightSideBySide:
                            Fragment fragment = getChildFragmentManager()
                                    .findFragmentByTag(COOL_LIST_FRAGMENT_TAG);
                            if (fragment != null) {
                                CoolListFragment coolListFragment = (CoolListFragment) fragment;
                                coolListFragment.listDeleted();
                            }
                            listsFragment.listToSkip=listId;
                            listsFragment.listDetailSet = false;
                            listsFragment.reload();
                            break;
                        default:
                            break;
                        }
                        listsFragment.reload();
                    }
                }
            });
            return dialog;
        }
    }

    /**
     * Indexes are positions in PROJECTION: _id 0, sid 1, name 2, time_created 3, time_updated 4,
     * items_count 5. _TOKEN is the loader id shared by every loader call in this fragment.
     */
    private interface ListsQueryWithCount {
        int ITEMS_COUNT = 5;

        String[] PROJECTION = { 
                "_id",
                "sid", 
                "name",
                "time_created",
                "time_updated",
                "items_count" };

        int _TOKEN = 0x1000;

        int SID = 1;
        int NAME = 2;
        int TIME_UPDATED = 4;
    }

    /**
     * LeftColumnOnly keeps the right column off-screen at x equal to the display width.
     * RightColumnDisablesLeftColumn slides it to x = 150 over the left column, and a touch on the
     * visible left sliver closes it. LeftRightSideBySide is used in landscape, where both columns
     * stay on screen and these transitions leave it alone. Every static method here returns
     * without change unless the fragment's twoColumnMode is true.
     */
    private enum TwoColumnViewState {
        LeftColumnOnly,
        RightColumnDisablesLeftColumn,
        LeftRightSideBySide;

        /**
         * Applies the state chosen in onCreateView. LeftColumnOnly is hidden with zero duration so
         * no slide plays on creation, and the overlay state is shown at once.
         */
        private static void init(ListOfListsFragment listsActivity) {
            if (listsActivity.twoColumnMode) {
                switch (listsActivity.twoColumnViewState) {
                case LeftColumnOnly:
                    listsActivity.hideRightColumnNow();
                    if (listsActivity.getSherlockActivity() instanceof TabBarActivity) {
                        TabBarActivity tabBarActivity = ((TabBarActivity) listsActivity
                                .getSherlockActivity());
                        tabBarActivity.setSwipeEnabled(true);
                    }
                    break;
                case RightColumnDisablesLeftColumn:
                    listsActivity.showRightColumn();
                    break;
                case LeftRightSideBySide:
                    break;
                }
            }
        }

        /**
         * Slides the right column in and sets the overlay state. The menu is rebuilt so
         * onCreateOptionsMenu shows edit, add and delete, and tab swiping is turned off while the
         * overlay covers the screen.
         */
        private static void listMode(ListOfListsFragment listsActivity) {
            if (listsActivity.twoColumnMode) {
                switch (listsActivity.twoColumnViewState) {
                case LeftColumnOnly:
                case RightColumnDisablesLeftColumn:
                    listsActivity.showRightColumn();
                    listsActivity.twoColumnViewState = RightColumnDisablesLeftColumn;
                    listsActivity.getSherlockActivity()
                            .supportInvalidateOptionsMenu();
                    if (listsActivity.getSherlockActivity() instanceof TabBarActivity) {
                        TabBarActivity tabBarActivity = ((TabBarActivity) listsActivity
                                .getSherlockActivity());
                        tabBarActivity.setSwipeEnabled(false);
                    }

                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Reverse of listMode: records LeftColumnOnly before hideRightColumn animates, rebuilds
         * the menu for the left-column state and turns swiping back on.
         */
        private static void listOfListsMode(ListOfListsFragment listsActivity) {
            if (listsActivity.twoColumnMode) {
                switch (listsActivity.twoColumnViewState) {
                case LeftColumnOnly:
                case RightColumnDisablesLeftColumn:
                    listsActivity.twoColumnViewState = LeftColumnOnly;
                    listsActivity.hideRightColumn();
                    listsActivity.getSherlockActivity()
                            .supportInvalidateOptionsMenu();
                    if (listsActivity.getSherlockActivity() instanceof TabBarActivity) {
                        TabBarActivity tabBarActivity = ((TabBarActivity) listsActivity
                                .getSherlockActivity());
                        tabBarActivity.setSwipeEnabled(true);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Returns true only when an open overlay was closed, so back is consumed. Swiping is
         * re-enabled in any two-column state, including when back is not handled.
         */
        private static boolean onBackButtonPressed(
                ListOfListsFragment listsActivity) {
            boolean handled = false;
            if (listsActivity.twoColumnMode) {
                if (listsActivity.getSherlockActivity() instanceof TabBarActivity) {
                    TabBarActivity tabBarActivity = ((TabBarActivity) listsActivity
                            .getSherlockActivity());
                    tabBarActivity.setSwipeEnabled(true);
                }
                switch (listsActivity.twoColumnViewState) {
                case RightColumnDisablesLeftColumn:
                    listOfListsMode(listsActivity);
                    handled = true;
                    break;
                default:
                    break;
                }
            }
            return handled;
        }
    }

    /**
     * Tag under which the CoolListFragment child is added and later looked up.
     */
    public static final String COOL_LIST_FRAGMENT_TAG = "cool_list";
    /**
     * Request code that onActivityResult matches to recognise CreateNewListActivity results.
     */
    private final int NEW_LIST_ACTIVITY_ID = 1;
    private CursorAdapter adapter;
    /**
     * Set while a service fetch is in flight so fetch() does not start a second one; cleared in
     * onReceiveResult.
     */
    private boolean fetching;
    /**
     * Becomes true after the first service answer. maybeShowEmpty waits for it before showing
     * empty text for a zero count.
     */
    private boolean gotResponse;
    private AvocadoServiceHelper serviceHelper;
    private DetachableResultReceiver receiver;
    private View inflatedView;
    private boolean twoColumnMode = false;
    /**
     * True once a list has been picked for the right column in side-by-side state, so
     * onLoadFinished auto-selects only once.
     */
    private boolean listDetailSet = false;
    /**
     * Sid of a just-deleted list that the next auto-selection must pass over; onLoadFinished
     * clears it after one use.
     */
    private String listToSkip=null;
    /**
     * Set by updateSubscriptionRelatedUI and read by onCreateOptionsMenu to choose between the
     * menus with and without add.
     */
    private boolean allowListAdd = false;
    private Interpolator listInterpolator = new DecelerateInterpolator();
    /**
     * True while list_wrapper is being animated; the portrait touch listener consumes touches
     * while it is set.
     */
    private boolean animationInProgress = false;
    /**
     * Sid of the list last passed to showListWithId; the delete menu item opens the dialog for it.
     */
    private String mListId = null;
    private TwoColumnViewState twoColumnViewState = TwoColumnViewState.LeftColumnOnly;

    private static final String EXTRA_SORT_ORDER = "sort_order";

    /**
     * The Handler is bound to the thread that builds the fragment, so onChange runs there. The
     * getActivity check skips reloads once the fragment has lost its activity.
     */
    private final ContentObserver mObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                reload();
            }
        }
    };

    /**
     * The subscription observer registered here is removed in onDestroy, so the two calls cover
     * the fragment's whole life.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(false);
        serviceHelper = AvocadoServiceHelper
                .getServiceHelper(getSherlockActivity());
        receiver = new DetachableResultReceiver(new Handler());
        receiver.setReceiver(this);
        getAvocadoApp().addObserverForNotification("SUBSCRIPTION_AVAILABILITY_UPDATED", subscriptionsAvailabilityHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflatedView = inflater.inflate(R.layout.list_of_lists, container,
                false);
        if (inflatedView == null) {
            return null;
        }
        twoColumnMode = false;

        // Two-column mode needs both the layout variant with list_wrapper and Honeycomb or later;
        // both checks must pass.
        if (inflatedView.findViewById(R.id.list_wrapper) != null && AvocadoApplication.isHoneycombAndUp()) {
            /**
             * Two column mode is only supported on tablets
             */
            twoColumnMode = true;
        } else {
            twoColumnMode = false;
            inflatedView = inflater.inflate(R.layout.list_of_lists, container,
                    false);
        }
        if (twoColumnMode) {

            // A CoolListFragment is built on every call but added only when none is under the tag,
            // so a child the manager restored is not doubled.
            CoolListFragment coolListFragment = new CoolListFragment();
            if (getChildFragmentManager().findFragmentByTag(
                    COOL_LIST_FRAGMENT_TAG) == null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager()
                        .beginTransaction();
                fragmentTransaction.add(R.id.list_wrapper, coolListFragment,
                        COOL_LIST_FRAGMENT_TAG);
                fragmentTransaction.commit();
            }

            // Set up the right hand side animation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the wrapper is the display width minus 150. Slid to x = 150 it ends
                // at the right edge and leaves a 150-pixel strip of the lists showing: an
                // 800-pixel display gives a 650-wide wrapper spanning 150 to 800.
                int x = getSherlockActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
                ViewGroup listWrapper = (ViewGroup) inflatedView.findViewById(R.id.list_wrapper);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        x - 150, ViewGroup.LayoutParams.MATCH_PARENT);
                listWrapper.setLayoutParams(params);

                // Touches on the lists behind the overlay never reach the list, so the strip acts
                // as a close button.
                getListView().setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean consumed = false;
                        if (animationInProgress) {
                            // Consume a touch while we're animating so the list
                            // behind does not scroll while we're
                            // transitioning.
                            consumed = true;
                        } else if (twoColumnViewState == TwoColumnViewState.RightColumnDisablesLeftColumn) {
                            // Right hand side active on sliver view, pressing
                            // on slivery should make it go away.
                            twoColumnViewState = TwoColumnViewState.LeftColumnOnly;
                            if (getSherlockActivity() instanceof TabBarActivity) {
                                TabBarActivity tabBarActivity = (TabBarActivity) getSherlockActivity();
                                tabBarActivity.setSwipeEnabled(true);
                            }
                            hideRightColumn();
                            getSherlockActivity().supportInvalidateOptionsMenu();
                            consumed = true;
                        }
                        return consumed;
                    }
                });
            } else {
                // Landscape tablets always use side by side. The grid gets three columns when the
                // display is wider than 1200 dp and two otherwise.
                twoColumnViewState = TwoColumnViewState.LeftRightSideBySide;
                if (getListView() instanceof GridView) {
                    if (getAvocadoApp().getDisplayWidthInDp(getSherlockActivity()) > 1200) {
                        ((GridView) getListView()).setNumColumns(3);
                    } else {
                        ((GridView) getListView()).setNumColumns(2);
                    }
                }
            }
            // Called after twoColumnViewState is chosen so init applies the right starting state.
            TwoColumnViewState.init(this);
        }

        adapter = new ListOfListsRowAdapter(getSherlockActivity());
        setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // In side-by-side state the long-press delete is not wired; deleting goes through the
        // menu's delete item instead.
        if (!twoColumnMode
                || twoColumnViewState != TwoColumnViewState.LeftRightSideBySide) {
            getListView().setOnItemLongClickListener(this);
        }
        inflatedView.findViewById(R.id.lists_header_upsell_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpsell();
            }
        });

        // Labels are set first because updateSubscriptionRelatedUI only changes the header's
        // visibility, not its text.
        updateUpsellLabels();
        updateSubscriptionRelatedUI();

        return inflatedView;
    }



	/**
	 * The menu depends on state. In the left-column state, or in single-column mode, it is a
	 * sort-and-add menu with or without add. With a list shown on the right it is edit, add and
	 * delete items with ids 0, 1 and 2, which onOptionsItemSelected handles.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (twoColumnMode) {
            switch (twoColumnViewState) {
            case LeftColumnOnly:
                if (allowListAdd) {
                    getSherlockActivity().getSupportMenuInflater().inflate(
                            R.menu.lists_menu, menu);
                } else {
                    getSherlockActivity().getSupportMenuInflater().inflate(
                            R.menu.lists_menu_no_add, menu);
                }
                break;
            case RightColumnDisablesLeftColumn:
                // The overlay needs at least one row before it offers edit, add and delete.
                if (adapter != null && adapter.getCount() > 0) {
                    menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.edit))
                            .setIcon(R.drawable.ic_action_edit)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.button_add))
                            .setIcon(R.drawable.ic_action_new)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.button_delete))
                            .setIcon(R.drawable.ic_action_discard)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                break;
            case LeftRightSideBySide:
                // Side by side the threshold is more than one, because in grid layout the count
                // includes the add cell.
                if (adapter != null && adapter.getCount() > 1) {
                    menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.edit))
                            .setIcon(R.drawable.ic_action_edit)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.button_add))
                            .setIcon(R.drawable.ic_action_new)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.button_delete))
                            .setIcon(R.drawable.ic_action_discard)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                break;
            default:
                break;
            }
        } else {
            if (allowListAdd) {
                getSherlockActivity().getSupportMenuInflater().inflate(
                        R.menu.lists_menu, menu);
            } else {
                getSherlockActivity().getSupportMenuInflater().inflate(
                        R.menu.lists_menu_no_add, menu);
            }
        }
    }

    /**
     * Numeric ids 0, 1 and 2 are the edit, add and delete items built in onCreateOptionsMenu. Edit
     * and add are sent as app notifications with an action string for the list side to act on.
     * Delete opens the dialog for mListId, the list shown last.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
            // The sort strings are SQL ORDER BY clauses passed straight to the CursorLoader
            // through sortBy.
            case R.id.abc_order:
                sortBy("name ASC ");
                handled = true;
                break;
            case R.id.most_recent:
                sortBy("time_updated DESC ");
                handled = true;
                break;
            case R.id.oldest_first:
                sortBy("time_updated ASC ");
                handled = true;
                break;
            case R.id.add:
                addList();
                handled = true;
                break;
            case 2:
                if (twoColumnMode) {
                    launchListDialog(mListId);
                    handled = true;
                }
                break;
            case 1:
                if (twoColumnMode) {
                    Intent listLeafIntent = new Intent(
                            getSherlockActivity(), CoolListActivity.class);
                    listLeafIntent.setAction("io.avocado.android.lists.add_list_id");
                    getAvocadoApp().postNotification(listLeafIntent);
                    handled = true;
                }
                break;
            case 0:
                if (twoColumnMode) {
                    Intent listLeafIntent = new Intent(
                            getSherlockActivity(), CoolListActivity.class);
                    listLeafIntent.setAction("io.avocado.android.lists.rename_list_id");
                    getAvocadoApp().postNotification(listLeafIntent);
                    handled = true;
                }
                break;
            default:
                break;
            }
        } else {
            handled = true;
        }
        return handled;
    }

	/**
	 * Holds a new list's sid when onActivityResult arrives before the fragment is resumed;
	 * onResume shows it and clears it.
	 */
	private String pendingListId=null;

    @Override
    public void onResume() {
        super.onResume();
        // Creates the loader with null arguments, so onCreateLoader falls back to time_updated
        // DESC. Because onPause destroys the loader, a sort picked through sortBy lasts only until
        // the next pause.
        getLoaderManager().initLoader(ListsQueryWithCount._TOKEN, null, this);
        if (pendingListId != null) {
            // In two-column mode the right column slides in and the child fragment gets the id; in
            // single-column mode CoolListActivity is started.
            if (twoColumnMode) {
                TwoColumnViewState.listMode(ListOfListsFragment.this);
                Fragment fragment = getChildFragmentManager().findFragmentByTag(
                        COOL_LIST_FRAGMENT_TAG);
                if (fragment != null) {
                    CoolListFragment coolListFragment = (CoolListFragment) fragment;
                    coolListFragment.setPendingListId(pendingListId);
                    pendingListId = null;
                }
            } else {
                showListWithId(pendingListId);
            }
            pendingListId = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Destroying the loader on pause means reload() finds no loader, so does nothing, until
        // onResume builds it again.
        getLoaderManager().destroyLoader(ListsQueryWithCount._TOKEN);
    }

    

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isResumed check keeps these updates from running when the hint changes before the
        // view exists.
        if (isVisibleToUser && this.isResumed()) {
            updateUpsellLabels();
            updateSubscriptionRelatedUI();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // notifyForDescendants is true, so a change to any URI under the lists URI sends onChange.
        // The observer is removed in onDetach.
        getSherlockActivity()
                .getContentResolver()
                .registerContentObserver(AvocadoContract.Lists.CONTENT_URI,
                        true, mObserver);
    }

    @Override
    public void onDetach() {
        getSherlockActivity().getContentResolver().unregisterContentObserver(
                mObserver);
        super.onDetach();
    }

    /**
     * Moves the wrapper to x equal to the display width with zero duration, off-screen without a
     * visible slide.
     */
    private void hideRightColumnNow() {
        int x = getSherlockActivity().getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        LinearLayout listWrapper = (LinearLayout) inflatedView
                .findViewById(R.id.list_wrapper);
        animateX(listWrapper, x, 0);
        setListVisibility(false);
    }

    private void hideRightColumn() {
        int x = getSherlockActivity().getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        LinearLayout listWrapper = (LinearLayout) inflatedView
                .findViewById(R.id.list_wrapper);
        // Same target as hideRightColumnNow but over 500 ms, so the column slides out.
        animateX(listWrapper, x, 500);
        setListVisibility(false);
    }

    /**
     * Slides the wrapper to x = 150 over 500 ms with the shared decelerate interpolator, matching
     * the 150-pixel strip set up in onCreateView.
     */
    private void showRightColumn() {
        View v = inflatedView.findViewById(R.id.list_wrapper);
        ObjectAnimator animator = ObjectAnimator.ofFloat(v,
                "x", 150).setDuration(500);
        animator.setInterpolator(listInterpolator);
        animator.start();
        setListVisibility(true);
    }

    private void setListVisibility(boolean isVisible) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(
                COOL_LIST_FRAGMENT_TAG);
        if (fragment != null) {
            CoolListFragment coolListFragment = (CoolListFragment) fragment;
        }
    }

    /**
     * Animates the view's x property. The listener keeps animationInProgress true from start to
     * end or cancel, so the portrait touch listener blocks touches for the whole slide.
     */
    private void animateX(View v, int newX, int time) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v,
                "x", newX).setDuration(time);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationInProgress = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationInProgress = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                animationInProgress = true;
            }
        });
        // Set before start() so touches are blocked from this moment, before the listener's
        // onAnimationStart runs.
        animationInProgress = true;
        animator.start();
    }

    /**
     * restartLoader drops the current loader and creates a new one; onCreateLoader reads the order
     * from EXTRA_SORT_ORDER in these arguments.
     */
    private void sortBy(String query) {
        Bundle args = new Bundle();
        args.putString(EXTRA_SORT_ORDER, query);
        getLoaderManager().restartLoader(ListsQueryWithCount._TOKEN, args, this);
    }

    /**
     * The non-subscriber limit fills both placeholders of the header string, and the highlight
     * substring is drawn in the avocado colour.
     */
    private void updateUpsellLabels() {
        int createListLimit = getAvocadoApp().getNonSubscriberListCreationLimit();
        TextView headerUpsellTextView = (TextView) (inflatedView
                .findViewById(R.id.lists_header_upsell_text));
        Typefaces.setAppDefaultTypeface(getAvocadoApp(), headerUpsellTextView);
        String headerUpsellText = getString(R.string.lists_header_upsell_text,
                createListLimit , createListLimit);
        String highlightText = getString(R.string.media_upsell_atlimit_text_highlight);
        AvocadoTextUtils.setHighlightedText(headerUpsellTextView,
                headerUpsellText, highlightText,
                getResources().getColor(R.color.avocado));
    }

    /**
     * With no separate earlier state known, the current subscription status is passed as both the
     * old and the new value.
     */
    private void updateSubscriptionRelatedUI() {
        if (getAvocadoApp() != null) {
            boolean hasSub = false;
            hasSub = getAvocadoApp().hasSubscription();
            updateSubscriptionRelatedUI(hasSub, hasSub);
        }
    }
    
    /**
     * Hides the upsell header and allows adding when the user has a subscription. Otherwise it
     * compares the list count with the non-subscriber limit. Example: limit 5, side by side with a
     * count of 6 gives 5 lists, so the limit is hit, the header shows and add is turned off.
     */
    private void updateSubscriptionRelatedUI(boolean hadSubscription, boolean hasSubscription) {
        if (getAvocadoApp() != null && inflatedView != null && adapter != null) {
            boolean hasHitLimit = false;
            int createListLimit = getAvocadoApp().getNonSubscriberListCreationLimit();
            int listsCount = adapter.getCount();
            if (twoColumnMode && twoColumnViewState == TwoColumnViewState.LeftRightSideBySide) {
                // Only side-by-side state decrements; the add cell exists only in grid layout,
                // which is the layout that state shows.
                listsCount--; // The add list row doesn't count
            }

            if (listsCount >= createListLimit) {
                hasHitLimit = true;
            }

            TextView headerUpsell = (TextView) (inflatedView
                    .findViewById(R.id.lists_header_upsell_text));
            if (hasSubscription) {
                headerUpsell.setVisibility(View.GONE);
                allowListAdd = true;
            } else {
                headerUpsell
                .setVisibility(hasHitLimit ? View.VISIBLE : View.GONE);
                allowListAdd = !hasHitLimit;
            }

            // In side-by-side state the add cell is made invisible rather than gone, so the grid
            // keeps its first slot.
            if (twoColumnMode && twoColumnViewState == TwoColumnViewState.LeftRightSideBySide) {
                ListOfListsRowAdapter rowAdapter = (ListOfListsRowAdapter) adapter;
                rowAdapter.setAddListVisibility(allowListAdd ? View.VISIBLE : View.INVISIBLE);
            }
            // Rebuilds the menu so the add item follows the new allowListAdd.
            getSherlockActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * In grid layout position 0 is the add cell and the rest shift down by one to reach cursor
     * rows. In two-column mode: the left-column state opens the list and slides it in, the overlay
     * state closes the overlay, and side by side only swaps the right column's list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (isShowingGridViewLayout()) {
            if (position == 0) {
                addList();
                return;
            } else {
                position--;
            }
        }

        Cursor cursor = (Cursor) adapter.getItem(position);
        if (cursor != null) {
            if (twoColumnMode) {
                switch (twoColumnViewState) {
                case LeftColumnOnly:
                    showListWithId(cursor.getString(ListsQueryWithCount.SID));
                    TwoColumnViewState.listMode(ListOfListsFragment.this);
                    break;
                case RightColumnDisablesLeftColumn:
                    TwoColumnViewState.listOfListsMode(ListOfListsFragment.this);
                    break;
                case LeftRightSideBySide:
                    showListWithId(cursor.getString(ListsQueryWithCount.SID));
                    break;
                default:
                    break;
                }
            } else {
                showListWithId(cursor.getString(ListsQueryWithCount.SID));
            }
        }
    }

    /**
     * isAdded is checked first because getResources needs the fragment to be attached.
     */
    private boolean isShowingGridViewLayout() {
        return isAdded() && AvocadoApplication.isHoneycombAndUp() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                getListView() instanceof GridView;
    }
    private void showUpsell() {
        Intent subscriptionUpsell = new Intent(getActivity(), SubscriptionUpsellActivity.class);
        startActivity(subscriptionUpsell);
    }

    /**
     * The position is used as a cursor row with no shift, which matches single-column mode and
     * portrait two-column mode, where no add cell is inserted.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        launchListDialog(cursor.getString(ListsQueryWithCount.SID));
        return true;
    }

    /**
     * The fetching flag blocks overlapping requests until onReceiveResult clears it.
     */
    @Override
    public void fetch() {
        if (!fetching) {
            // Show the spinner until the service answers
            startLoadingIndicator();
            fetching = true;
            serviceHelper.getLatestLists(receiver);
        }
    }

    /**
     * Both branches set the adapter on the same lists_listView. Before Honeycomb it is cast to
     * ListView, because AbsListView.setAdapter exists only from API 11.
     */
    private void setAdapter(CursorAdapter adapter) {
        if (AvocadoApplication.isHoneycombAndUp()) {
            getListView().setAdapter(adapter);
        } else {
            ((ListView) inflatedView.findViewById(R.id.lists_listView))
                    .setAdapter(adapter);
        }
    }

    /**
     * The view may be a ListView or a GridView depending on the inflated layout, hence the common
     * AbsListView type.
     */
    private AbsListView getListView() {
        return (AbsListView) inflatedView.findViewById(R.id.lists_listView);
    }

    /**
     * A null id is ignored. In two-column mode the list id goes out as an app notification with
     * the new_list_id action for the right column; otherwise CoolListActivity is started with no
     * animation.
     */
    private void showListWithId(String listId) {
        if (listId != null) {
            Log.i(LOG_TAG, "Showing list id: " + listId);
            mListId = listId;
            Intent listLeafIntent = new Intent(getSherlockActivity(),
                    CoolListActivity.class);
            listLeafIntent.putExtra("listId", listId);
            listLeafIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (twoColumnMode) {
                listLeafIntent.setAction("io.avocado.android.lists.new_list_id");
                getAvocadoApp().postNotification(listLeafIntent);
            } else {
                startActivity(listLeafIntent);
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity; the new list's sid returns through
     * onActivityResult.
     */
    public void addList() {
        if (getSherlockActivity() != null) {
            Intent newListIntent = new Intent(getSherlockActivity(),
                    CreateNewListActivity.class);
            startActivityForResult(newListIntent, NEW_LIST_ACTIVITY_ID);
        }
    }

    /**
     * If the fragment is not resumed the new list cannot be shown yet, so its sid is held in
     * pendingListId for onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEW_LIST_ACTIVITY_ID && resultCode == Activity.RESULT_OK) {
            String listID = data.getStringExtra("listId");
            if (isResumed()) {
                showListWithId(listID);
            } else {
                pendingListId = listID;
            }
        }
    }

    /**
     * The target fragment lets the dialog reach this fragment on delete; the dialog is tagged with
     * its class's simple name.
     */
    private void launchListDialog(String listSid) {
        DialogFragment newFragment = new ListDialogFragment()
                .newInstance(listSid);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(getFragmentManager(), ListDialogFragment.class
                .getSimpleName());
    }

    /**
     * Spinner positions map to sort orders: 0 newest first, 1 oldest first, 2 by name; any other
     * position leaves the order alone.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        switch (position) {
        case 0:
            sortBy("time_updated DESC ");
            break;
        case 1:
            sortBy("time_updated ASC ");
            break;
        case 2:
            sortBy("name ASC ");
            break;
        default:
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public String getTabName() {
        return TabBarActivity.TABS.LISTS.toString();
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // STATUS_ERROR and STATUS_FINISHED both end the fetch and trigger a reload.
        switch (resultCode) {
        // Neither the error nor the finished status is told apart here; both end the fetch.
        case AvocadoService.STATUS_ERROR:
        case AvocadoService.STATUS_FINISHED:
            // gotResponse is never reset, so after the first answer maybeShowEmpty may show empty
            // text on any later empty load.
            gotResponse = true;
            fetching = false;
            reload();
            break;
        default:
            break;
        }
    }

    /**
     * The spinner stays up and no empty text appears until there is a service answer or at least
     * one row. Example: before any answer with 0 rows the spinner keeps spinning; after an answer
     * with 0 rows the empty text appears, except side by side.
     */
    private void maybeShowEmpty(int count) {
        if (gotResponse || count > 0) {
            stopLoadingIndicator();
            removeEmptyText();
        }
        if (gotResponse && count == 0 ) {
            if (twoColumnMode) {
                switch (twoColumnViewState) {
                case LeftColumnOnly:
                case RightColumnDisablesLeftColumn:
                    showEmptyText(R.string.lists_empty_text);
                    break;
                default:
                    break;
                }
            } else {
                showEmptyText(R.string.lists_empty_text);
            }
        }
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Missing arguments or a missing sort key both give time_updated DESC.
        String sortOrder = data != null ? data.getString(EXTRA_SORT_ORDER)
                : "time_updated DESC ";
        if (sortOrder == null) {
            sortOrder = "time_updated DESC ";
        }

        Loader<Cursor> loader = null;
        // Returns null for any id other than _TOKEN.
        if (id == ListsQueryWithCount._TOKEN) {
            loader = new CursorLoader(getActivity(),
                    AvocadoContract.Lists.CONTENT_WITH_ITEMS_COUNT_URI,
                    ListsQueryWithCount.PROJECTION, null, null, sortOrder);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Loads that finish after the fragment leaves its activity are dropped before they touch
        // the adapter.
        if (getActivity() == null) {
            return;
        }

        if ( loader.getId() == ListsQueryWithCount._TOKEN) {
            adapter.swapCursor(cursor);

            // Empty text, auto-selection and subscription UI are updated only while this tab is
            // visible to the user.
            if (getUserVisibleHint()) {
                maybeShowEmpty(adapter.getCount());

                // Show the first list in The right column on app startup.
                if (twoColumnMode
                        && twoColumnViewState == TwoColumnViewState.LeftRightSideBySide
                        && !listDetailSet) {
                    // Set before the cursor is read so auto-selection runs once per arming; the
                    // delete dialog clears it to arm it again.
                    listDetailSet = true;
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        String listId = cursor
                                .getString(ListsQueryWithCount.SID);
                        // Passes over the deleted list. Example: rows A, B with listToSkip A show
                        // B; a single row A with listToSkip A leaves no id.
                        if (listToSkip != null && listToSkip.equals(listId)) {
                            boolean worked = cursor.moveToNext();
                            if (worked) {
                                listId = cursor.getString(ListsQueryWithCount.SID);
                            }
                            else {
                                listId = null;
                            }
                        }
                        listToSkip = null;
                        if (!TextUtils.isEmpty(listId)) {
                            showListWithId(listId);
                            listDetailSet = true;
                            getSherlockActivity().supportInvalidateOptionsMenu();
                        }
                        else {
                            // With no list to show, empty text is tried and listDetailSet is
                            // cleared so a later load can select again.
                            maybeShowEmpty(0);
                            listDetailSet = false;
                            getSherlockActivity().supportInvalidateOptionsMenu();
                        }
                    }
                    else {
                        Log.i(LOG_TAG, "no lists");
                    }
                }
                updateSubscriptionRelatedUI();
            }
        }
    }

    /**
     * Forces the existing loader to query again; it does nothing when the fragment is not added or
     * when no loader exists, such as after onPause.
     */
    private void reload() {
        if (isAdded()) {
            Loader<Cursor> loader = getLoaderManager().getLoader(
                    ListsQueryWithCount._TOKEN);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's hold on the old cursor so the loader can close it.
        adapter.swapCursor(null);
    }

    @Override
    protected boolean onBackButtonPressed() {
        // Returns true only when the overlay column was closed, so back is consumed.
        return TwoColumnViewState.onBackButtonPressed(this);
    }

    /**
     * Passes the picked media to the fragment tagged list_edit_dialog in this fragment's manager,
     * which must implement ImagePicker.Listener; nothing happens when no such fragment exists.
     */
    @Override
    public void onMediaPicked(Uri mediaUri, Intent data) {
        Fragment fragment = getFragmentManager().findFragmentByTag("list_edit_dialog");
        if (fragment != null) {
            ImagePicker.Listener listener = (ImagePicker.Listener)fragment;
                listener.onMediaPicked(mediaUri, data);
        }
    }

    @Override
    public void onMediaPicked(Bitmap bmp) {
        Fragment fragment = getFragmentManager().findFragmentByTag("list_edit_dialog");
        if (fragment != null) {
            ImagePicker.Listener listener = (ImagePicker.Listener)fragment;
            listener.onMediaPicked(bmp);
        }
    }
    /**
     * Used as the callback object for the app's notification mechanism from onCreate. Both flags
     * default to false when missing from the intent.
     */
    private BroadcastReceiver subscriptionsAvailabilityHandler = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean hadSubscription = intent.getBooleanExtra("hadSubscription", false);
			boolean hasSubscription = intent.getBooleanExtra("hasSubscription", false);
	        updateSubscriptionRelatedUI(hadSubscription, hasSubscription);
		}
	};
    /**
     * Pairs with the registration in onCreate so the app stops calling this fragment after it is
     * destroyed.
     */
    @Override
	public void onDestroy() {
		getAvocadoApp().removeObserverForNotification(subscriptionsAvailabilityHandler);
		super.onDestroy();
	}
}
