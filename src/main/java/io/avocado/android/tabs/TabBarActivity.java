package io.avocado.android.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.bookmarks.BookmarkToggler;
import io.avocado.android.events.AgendaEventItem;
import io.avocado.android.events.EventsFragment;
import io.avocado.android.events.RepeatingEventDialog;
import io.avocado.android.imageutils.ImagePicker;
import io.avocado.android.lists.CoolListActivity;
import io.avocado.android.lists.ListOfListsFragment;
import io.avocado.android.media.MediaFragment;
import io.avocado.android.messages.MessagesFragment;
import io.avocado.android.pears.ShareAgreementActivity;
import io.avocado.android.settings.SettingsFragment;
import io.avocado.android.ui.OfflineIndicatorView;
import io.avocado.apiclient.AvocadoActivity;
import io.avocado.apiclient.AvocadoCalendarEvent;
import io.avocado.apiclient.tasks.RetrieveCalendarEventByIdTask;

/**
 * The main screen. The five tabs are pages of a TabsViewPager, switched by swiping or by the
 * action bar's navigation tabs. The "fragment_name" extra (a tab fragment's class name) opens that
 * tab, both when the screen starts and when an intent reaches the running screen.
 */
public class TabBarActivity extends BaseActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener, RepeatingEventDialog.DialogResults, ImagePicker.Listener {

    /**
     * The tabs in page order. ordinal() is the page position that selectItem takes.
     */
    public enum TABS {
        MESSAGES(MessagesFragment.class, R.string.tab_messages, R.drawable.tab_messages_selected),
        LISTS(ListOfListsFragment.class, R.string.tab_lists, R.drawable.tab_list_selected),
        EVENTS(EventsFragment.class, R.string.tab_events, R.drawable.tab_calendar_selected),
        MEDIA(MediaFragment.class, R.string.tab_media, R.drawable.tab_photos_selected),
        SETTINGS(SettingsFragment.class, R.string.tab_settings, R.drawable.tab_couple_selected);

        private final Class<? extends BaseTabFragment> fragmentClass;
        private final int titleId;
        private final int iconId;

        private TABS(Class<? extends BaseTabFragment> fragmentClass, int titleId, int iconId) {
            this.fragmentClass = fragmentClass;
            this.titleId = titleId;
            this.iconId = iconId;
        }
    }

    private TabsViewPager mViewPager;
    private TabsAdapter mTabsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shared text can start this screen in a new process, past the sign-in screens that
        // restore the saved session; the tabs' fragments need it from their creation on.
        getAvocadoApp().initialize();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_bar);

        mViewPager = (TabsViewPager) findViewById(R.id.tab_pager);
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mTabsAdapter);
        mViewPager.setOnPageChangeListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        for (TABS tab : TABS.values()) {
            actionBar.addTab(actionBar.newTab()
                    .setText(tab.titleId)
                    .setIcon(tab.iconId)
                    .setTabListener(this));
        }

        selectTabFromIntent(getIntent());

        // The splash and get-started screens wait for this to finish themselves.
        getAvocadoApp().postNotificationSync(new Intent("io.avocado.showing_ui"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent, so the messages tab picks up shared text or media from it.
        setIntent(intent);
        selectTabFromIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getAvocadoApp().addObserverForNotification("io.avocado.connectivity.changed", connectivityReceiver);
        getAvocadoApp().addObserverForNotification("LIST_ACTIVITY_CLICKED", activityClickedReceiver);
        getAvocadoApp().addObserverForNotification("EVENT_ACTIVITY_CLICKED", activityClickedReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes missed while stopped are caught up by reading the current state.
        toggleOfflineWarning(getAvocadoApp().hasConnectivity());
    }

    @Override
    protected void onStop() {
        getAvocadoApp().removeObserverForNotification(connectivityReceiver);
        getAvocadoApp().removeObserverForNotification(activityClickedReceiver);
        super.onStop();
    }

    /**
     * Shows the tab at position (a TABS ordinal).
     */
    public void selectItem(int position, boolean smoothScroll) {
        mViewPager.setCurrentItem(position, smoothScroll);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.getSelectedNavigationIndex() != position) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    /**
     * Turns swiping between tabs on or off, e.g. while a tab shows a panel that takes swipes.
     */
    public void setSwipeEnabled(boolean enabled) {
        mViewPager.setSwipeEnabled(enabled);
    }

    /**
     * Opens the tab whose fragment class name is in the "fragment_name" extra. Without the extra,
     * or with a name no tab has, the current tab stays.
     */
    private void selectTabFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fragmentName = intent.getStringExtra("fragment_name");
        if (fragmentName == null) {
            return;
        }
        for (TABS tab : TABS.values()) {
            if (tab.fragmentClass.getName().equals(fragmentName)) {
                selectItem(tab.ordinal(), false);
                break;
            }
        }
    }

    /**
     * Back goes to the current tab first, which may use it to close a panel of its own.
     */
    @Override
    public void onBackPressed() {
        BaseTabFragment current = mTabsAdapter.getFragment(mViewPager.getCurrentItem());
        if (current != null && current.onBackButtonPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * A picker opened by a tab hands what was picked to its activity; it goes on to the tab shown.
     */
    @Override
    public void onMediaPicked(Bitmap bmp) {
        BaseTabFragment current = mTabsAdapter.getFragment(mViewPager.getCurrentItem());
        if (current instanceof ImagePicker.Listener) {
            ((ImagePicker.Listener) current).onMediaPicked(bmp);
        }
    }

    @Override
    public void onMediaPicked(Uri uri, Intent intent) {
        BaseTabFragment current = mTabsAdapter.getFragment(mViewPager.getCurrentItem());
        if (current instanceof ImagePicker.Listener) {
            ((ImagePicker.Listener) current).onMediaPicked(uri, intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 28 is the share agreement that BookmarkToggler opens before a first bookmark. Once it is
        // accepted, the bookmark it held back is toggled.
        if (requestCode == 28) {
            if (resultCode == RESULT_OK && data != null) {
                AvocadoActivity avocadoActivity = (AvocadoActivity) data
                        .getSerializableExtra(ShareAgreementActivity.ACTIVITY_PARAMETER_NAME);
                if (avocadoActivity != null) {
                    new BookmarkToggler().toggle(getAvocadoApp(), this, avocadoActivity);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void toggleOfflineWarning(boolean hasConnectivity) {
        OfflineIndicatorView indicatorView = (OfflineIndicatorView) findViewById(R.id.offline_indicator);
        if (indicatorView != null) {
            indicatorView.setVisibility(hasConnectivity ? View.GONE : View.VISIBLE);
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as connected, which hides the banner.
            toggleOfflineWarning(intent.getBooleanExtra("hasConnectivity", true));
        }
    };

    /**
     * A list or event row of the conversation was tapped. The list opens on its own screen; the
     * event is fetched by id and opens from the calendar tab, as a tapped event there does.
     */
    private BroadcastReceiver activityClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LIST_ACTIVITY_CLICKED".equals(intent.getAction())) {
                Intent listLeafIntent = new Intent(TabBarActivity.this, CoolListActivity.class);
                listLeafIntent.putExtra("listId", intent.getStringExtra("list_id"));
                startActivity(listLeafIntent);
                return;
            }
            selectItem(TABS.EVENTS.ordinal(), false);
            new RetrieveCalendarEventByIdTask(getAvocadoApp().getApiClient(), intent.getStringExtra("event_id")) {
                @Override
                protected void onPostExecute(AvocadoCalendarEvent event) {
                    BaseTabFragment events = mTabsAdapter.getFragment(TABS.EVENTS.ordinal());
                    if (event != null && events != null) {
                        ((EventsFragment) events).onAgendaItemClicked(new AgendaEventItem(event));
                    }
                }
            }.execute();
        }
    };

    // ==============================================================================================
    // Tabs and pages kept in step
    // ==============================================================================================

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mViewPager.getCurrentItem() != tab.getPosition()) {
            mViewPager.setCurrentItem(tab.getPosition(), true);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageSelected(int position) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.getSelectedNavigationIndex() != position) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * One fragment a tab, made from TABS. The fragments alive are remembered so Back can reach the
     * current one.
     */
    private static class TabsAdapter extends FragmentPagerAdapter {

        private final SparseArray<BaseTabFragment> fragments = new SparseArray<BaseTabFragment>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                return TABS.values()[position].fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Couldn't create the tab " + TABS.values()[position], e);
            }
        }

        @Override
        public int getCount() {
            return TABS.values().length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseTabFragment fragment = (BaseTabFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public BaseTabFragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    // ==============================================================================================
    // Deleting an event from the calendar tab (its long-press dialog reports here)
    // ==============================================================================================

    @Override
    public void onThisEventSelected(RepeatingEventDialog.DialogVerb verb, AvocadoCalendarEvent event) {
        if (verb == RepeatingEventDialog.DialogVerb.DELETE) {
            new DeleteEventTask(event, null).execute();
        }
    }

    @Override
    public void onAllEventsSelected(RepeatingEventDialog.DialogVerb verb, AvocadoCalendarEvent event) {
        if (verb == RepeatingEventDialog.DialogVerb.DELETE) {
            new DeleteEventTask(event, event.getRepeat() != null
                    ? AvocadoCalendarEvent.RecurrenceInfluence.ALL : null).execute();
        }
    }

    /**
     * Deletes in the background; on success posts "io.avocado.eventdeleted" with the id, which
     * the calendar tab listens for. A failed delete only shows a toast.
     */
    private class DeleteEventTask extends AsyncTask<Void, Void, Void> {
        private final AvocadoCalendarEvent event;
        private final AvocadoCalendarEvent.RecurrenceInfluence influence;
        private boolean failed;

        DeleteEventTask(AvocadoCalendarEvent event, AvocadoCalendarEvent.RecurrenceInfluence influence) {
            this.event = event;
            this.influence = influence;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (event.isGoogle()) {
                    failed = !getAvocadoApp().getApiClient().deleteGoogleEvent(event.getId(), influence, event.getRecurringEventId());
                } else {
                    failed = !getAvocadoApp().getApiClient().deleteEvent(event.getId(), influence);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (failed) {
                Toast.makeText(TabBarActivity.this, "Couldn't delete the event.", Toast.LENGTH_LONG).show();
                return;
            }
            AvocadoApplication app = getAvocadoApp();
            Intent onEventDeletedIntent = new Intent("io.avocado.eventdeleted");
            onEventDeletedIntent.putExtra("eventId", event.getId());
            // The calendar tab refetches on a delete from here only when "from" is "tabbar".
            onEventDeletedIntent.putExtra("from", "tabbar");
            app.postNotification(onEventDeletedIntent);
        }
    }
}
