/*
 * Runs the settings tab. It inflates the settings layout and picks two-column mode when the layout
 * holds setting_wrapper and the device is Honeycomb or later. In that mode, profile and
 * subscription details are child fragments in a right column, which slides over the left column in
 * portrait and sits beside it in landscape. Otherwise the same actions open separate activities.
 * mTwoColumnMode and twoColumnViewState together steer clicks, touches on the left panel, the back
 * button and menu refreshes. Subscription labels are filled on view creation and again whenever a
 * subscription-availability notification arrives between attach and detach.
 */
package io.avocado.android.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.AvocadoApplication.URLS;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.picassotransformations.CropCircleTransformation;
import io.avocado.android.subscription.ExistingSubscriptionActivity;
import io.avocado.android.subscription.ExistingSubscriptionFragment;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.subscription.SubscriptionUpsellFragment;
import io.avocado.android.tabs.BaseTabFragment;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.android.tabs.TabBarActivity.TABS;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.models.AvocadoSubscription.SubscriptionType;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SettingsFragment extends BaseTabFragment {
    /**
     * Root view set in onCreateView. Every view lookup and helper goes through it, so none of them
     * work before the view is built, and both receivers skip their work while it is still null.
     */
    private View mInflatedView;
    /**
     * Tag of the single right-column child fragment. Both panel helpers find the current panel by
     * this tag before adding or swapping one.
     */
    public static final String SETTING_FRAGMENT = "setting_fragment";

    /**
     * Worked out again on every onCreateView, so a rebuilt view can switch modes.
     */
    private boolean mTwoColumnMode = false;

    /**
     * LeftColumnOnly means portrait with the right column off-screen.
     * RightColumnDisablesLeftColumn means portrait with the right column slid over, where a touch
     * on the left panel or Back closes it. LeftRightSideBySide means landscape with both columns
     * visible and no sliding.
     */
    private enum TwoColumnViewState {
        LeftColumnOnly,
        RightColumnDisablesLeftColumn,
        LeftRightSideBySide
    }

    /**
     * Used only when sliding the right column in. The hide animations use the animator's default
     * interpolator.
     */
    private Interpolator fragmentInterpolator = new DecelerateInterpolator();
    /**
     * Kept across onCreateView calls on the same instance, so a rebuilt view returns the column to
     * where it was.
     */
    private TwoColumnViewState twoColumnViewState = TwoColumnViewState.LeftColumnOnly;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained, so after a configuration change a new instance starts
        // again at LeftColumnOnly.
        setRetainInstance(false);
        // Tell the system to pass back to onCreateOptionsMenu()
        setHasOptionsMenu(true);
    }

    public void onResume(){
        super.onResume();
        // In single-column mode, avatars are refreshed by onActivityResult after the profile
        // activity returns. In two-column mode the profile is edited inline, so avatars are
        // redrawn on each resume instead.
        if(mTwoColumnMode){
            renderAvatar();
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // Paired with the removal in onDetach, so the receiver is registered only while the
        // fragment is attached.
        getAvocadoApp().addObserverForNotification("SUBSCRIPTION_AVAILABILITY_UPDATED", subscriptionsAvailabilityHandler);
    }

    @Override
    public void onDetach(){
        getAvocadoApp().removeObserverForNotification(subscriptionsAvailabilityHandler);
        super.onDetach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Nothing is loaded here. Everything shown is read from the application object when rendering.
     */
    @Override
    protected void fetch() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflatedView = inflater.inflate(R.layout.settings, container, false);

        this.mTwoColumnMode = false;
        // Both conditions are needed. A layout without setting_wrapper, or an older API, falls
        // back to launching activities.
        if(mInflatedView.findViewById(R.id.setting_wrapper) != null && AvocadoApplication.isHoneycombAndUp()){
            this.mTwoColumnMode = true;

        }else {
            this.mTwoColumnMode = false;
        }

        if(this.mTwoColumnMode){
            // Fills an empty right column with the profile panel; a panel already shown is kept.
            CoupleProfileFragment coupleProfileFragment = new CoupleProfileFragment();
            setRightPanelToFragment(coupleProfileFragment, Fragment.class);

            // In portrait the right column overlays the left and slides. In landscape both stay
            // visible.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                // Puts the column back in place for the kept state. LeftColumnOnly snaps it
                // off-screen with zero duration, so no slide is seen on creation.
                // RightColumnDisablesLeftColumn slides it back in.
                switch (this.twoColumnViewState){
                    case LeftColumnOnly:
                        hideRightColumnNow();
                        break;
                    case RightColumnDisablesLeftColumn:
                        showRightColumn();
                        break;
                    default:
                        break;
                }
                View leftpanel = mInflatedView.findViewById(R.id.settings_wrapper);
                leftpanel.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean consumed = false;
                        // Only while the column overlays the left panel does a touch close it and
                        // get consumed. In any other state, returning false leaves the touch to
                        // normal handling.
                        if(twoColumnViewState == TwoColumnViewState.RightColumnDisablesLeftColumn) {
                            hideRightColumn();
                            twoColumnViewState = TwoColumnViewState.LeftColumnOnly;
                            // Rebuilds the options menu after the state change.
                            getSherlockActivity().supportInvalidateOptionsMenu();
                            consumed = true;
                        }
                        return consumed;
                    }});

                // Sizes the right column to the screen width minus 150 px, to match the x of 150
                // used by showRightColumn. On an 800 px screen the column is 650 px wide: shown it
                // spans x 150 to 800, hidden it starts at x 800, just past the edge.
                Display display =  getSherlockActivity().getWindow().getWindowManager().getDefaultDisplay();
                int width =  display.getWidth();  // deprecated
                // Here the wrapper is treated as a ViewGroup, but the hide helpers cast it to
                // LinearLayout, so the layout must supply a LinearLayout.
                ViewGroup wrapper= (ViewGroup) mInflatedView.findViewById(R.id.setting_wrapper);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width-150,ViewGroup.LayoutParams.MATCH_PARENT);
                wrapper.setLayoutParams(params);
            }else{
                // Side by side, clicks only swap panels and Back is not consumed.
                twoColumnViewState = TwoColumnViewState.LeftRightSideBySide;
            }
        }

        URLS loginUrl = AvocadoApplication.URLS.LOGIN;
        String loginUrlPath = loginUrl.toUri().getHost() + loginUrl.toUri().getPath();

        // Fills the version label from the application's version name through a format string.
        getVersionView().setText(getString(R.string.settings_version_name, getAvocadoApp().getVersionName()));

        // Each link opens its URI through an ACTION_VIEW intent.
        setLinkByViewId(R.id.settings_terms_link, URLS.TERMS.toUri());
        setLinkByViewId(R.id.settings_privacy_link, URLS.PRIVACY.toUri());
        setLinkByViewId(R.id.settings_help_link, URLS.HELP.toUri());

        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_our_info_text)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_couple_names)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_text)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_version_name)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.subscriptions_label)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.subscriptions_sublabel)));
        Typefaces.setAppButtonTypeface(getAvocadoApp(), ((Button) mInflatedView.findViewById(R.id.settings_signout_button)));
        Typefaces.setAppButtonTypeface(getAvocadoApp(), ((Button) mInflatedView.findViewById(R.id.change_our_password)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_version_name)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_terms_link)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_privacy_link)));
        Typefaces.setAppLightTypeface(getAvocadoApp(), ((TextView) mInflatedView.findViewById(R.id.settings_help_link)));

        // Draws avatars and names only when login credentials exist.
        render();

        ((View) mInflatedView.findViewById(R.id.our_info)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ourInfoClick(view);
            }
        });

        ((View) mInflatedView.findViewById(R.id.settings_click)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                settingsClick(view);
            }
        });

        ((View) mInflatedView.findViewById(R.id.subscriptions_click)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                subscriptionsClick(view);
            }
        });

        // Sets the first labels from the current subscription status. Later changes come through
        // subscriptionsAvailabilityHandler.
        updateSubscriptionLabels();

        return mInflatedView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the settings menu items that onOptionsItemSelected handles, such as change password
        // and sign out.
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = true;
        // The base class gets the first chance at the item. If it handles it, handled stays true.
        // The click handlers get a null View, which they never read. Unknown ids return false.
        if(!super.onOptionsItemSelected(item)){
            int position = item.getItemId();
            switch (position){
                case R.id.change_password:
                    changePasswordClick(null);
                    break;
                case R.id.sign_out:
                    logoutClick(null);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
    /**
     * Adds newFragment when there is no panel yet. It replaces the panel only when the current one
     * is not an instance of klass. If it already is, newFragment is dropped and the existing panel
     * keeps its state, so tapping our info twice keeps the first CoupleProfileFragment. Passing
     * Fragment.class matches any panel.
     */
    private void setRightPanelToFragment(Fragment newFragment, Class klass){
        Fragment fragment = getChildFragmentManager().findFragmentByTag(SETTING_FRAGMENT);
        if(fragment == null){
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.setting_wrapper, newFragment, SETTING_FRAGMENT);
            fragmentTransaction.commit();
        }else if(!klass.isInstance(fragment)){
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.add(R.id.setting_wrapper, newFragment, SETTING_FRAGMENT);
            fragmentTransaction.commit();
        }
    }

    /**
     * The reverse of setRightPanelToFragment. It swaps only when the current panel is an instance
     * of klass, and does nothing when there is no panel or the panel is of another type.
     */
    private void replaceRightPanelFragmentWithFragment(Fragment newFragment, Class klass){
        Fragment fragment = getChildFragmentManager().findFragmentByTag(SETTING_FRAGMENT);
        if(fragment != null && klass.isInstance(fragment)){
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.add(R.id.setting_wrapper, newFragment, SETTING_FRAGMENT);
            fragmentTransaction.commit();
        }
    }

    /**
     * In two-column mode it shows the profile panel and, outside landscape, slides it in and
     * enters the overlay state. Otherwise it starts the profile activity with request code 23,
     * which onActivityResult handles by redrawing avatars.
     */
    public void ourInfoClick(View v) {
        if(mTwoColumnMode){
            setRightPanelToFragment(new CoupleProfileFragment(), CoupleProfileFragment.class);
            if(this.twoColumnViewState != TwoColumnViewState.LeftRightSideBySide){
                showRightColumn();
                this.twoColumnViewState = TwoColumnViewState.RightColumnDisablesLeftColumn;
            }
            getSherlockActivity().supportInvalidateOptionsMenu();

        }else {
            Intent coupleProfile = new Intent(getSherlockActivity(), io.avocado.android.settings.CoupleProfileActivity.class);
            startActivityForResult(coupleProfile, 23);
        }
    }

    /**
     * Request code 22 makes onActivityResult reset the preferences when the screen returns.
     */
    public void settingsClick(View v) {
        Intent settings = new Intent(getSherlockActivity(), PreferencesLeaf.class);
        startActivityForResult(settings, 22);
    }

    /**
     * Picks the panel or activity by the application's current subscription status:
     * existing-subscription details when subscribed, the upsell otherwise. The two-column slide
     * handling is the same as in ourInfoClick.
     */
    public void subscriptionsClick(View v) {
        if (getAvocadoApp().hasSubscription()) {
            if(mTwoColumnMode){
                setRightPanelToFragment(new ExistingSubscriptionFragment(), ExistingSubscriptionFragment.class);
                if(this.twoColumnViewState != TwoColumnViewState.LeftRightSideBySide){
                    showRightColumn();
                    this.twoColumnViewState = TwoColumnViewState.RightColumnDisablesLeftColumn;
                }
                getSherlockActivity().supportInvalidateOptionsMenu();
            } else{
                Intent showExistingSubscription = new Intent(getSherlockActivity(), ExistingSubscriptionActivity.class);
                startActivity(showExistingSubscription);
            }
        } else {
            if (mTwoColumnMode){
                setRightPanelToFragment(new SubscriptionUpsellFragment(), SubscriptionUpsellFragment.class);
                if(this.twoColumnViewState != TwoColumnViewState.LeftRightSideBySide){
                    showRightColumn();
                    this.twoColumnViewState = TwoColumnViewState.RightColumnDisablesLeftColumn;
                }
                getSherlockActivity().supportInvalidateOptionsMenu();
            } else {
                Intent subscriptionUpsell = new Intent(getSherlockActivity(), SubscriptionUpsellActivity.class);
                startActivity(subscriptionUpsell);
            }
        }
    }

    /**
     * Hands sign-out to the application object. What follows happens outside this fragment.
     */
    public void logoutClick(View v) {
        getAvocadoApp().logout();
    }

    public void changePasswordClick(View v) {
        Intent changePassword = new Intent(getSherlockActivity(), ChangePasswordActivity.class);
        startActivity(changePassword);
    }

    /**
     * Opens the upsell as a separate activity in either mode.
     */
    public void purchaseSubscriptionClick(View v) {
        Intent subscriptionUpsell = new Intent(getSherlockActivity(), SubscriptionUpsellActivity.class);
        startActivity(subscriptionUpsell);
    }

    /**
     * Looks the view up in mInflatedView, so it is only valid once onCreateView has inflated it.
     * The URI is captured, and each click starts a new view intent.
     */
    private void setLinkByViewId(int id, final Uri uri) {
        TextView textview = (TextView) mInflatedView.findViewById(id);
        textview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
    }

    public void render() {
        if(getAvocadoApp().hasLoginCredentials()) {
            renderAvatar();
            renderNames();
        }
    }

    /**
     * Returns early when the fragment has no application object. Each avatar loads only when its
     * user and URL exist; otherwise that view keeps what it shows. A 50 dp size is turned into
     * pixels, and images are resized to a square, center-cropped and circle-cropped. noFade keeps
     * a redraw on resume from flashing, and the left or right placeholder shows while loading.
     */
    protected void renderAvatar() {
        if(getAvocadoApp() != null) {

            Log.i(LOG_TAG, "Settings rendering avatars");
            AvocadoCouple couple = getAvocadoApp().getCouple();
            int avatarSize = getAvocadoApp().convertDpToPixels(50);
            ImageView avatarView = getAvatarView();
            ImageView otherAvatarView = getOtherAvatarView();

            if(couple != null) {

                AvocadoUser currentUser = couple.getCurrentUser();

                if(currentUser != null && currentUser.getAvatarUrl() != null) {
                    String currentUserAvatarUrl = couple.getCurrentUser().getAvatarUrl().toString();

                    Picasso.with(getSherlockActivity())
                            .load(currentUserAvatarUrl)
                            .placeholder(R.drawable.default_avatar_left)
                            .resize(avatarSize, avatarSize)
                            .centerCrop()
                            .transform(new CropCircleTransformation())
                            .noFade()
                            .into(avatarView);
                }

                AvocadoUser otherUser = couple.getOtherUser();

                if(otherUser != null && otherUser.getAvatarUrl() != null) {

                    String otherUserAvatarUrl = couple.getOtherUser().getAvatarUrl().toString();

                    Picasso.with(getSherlockActivity())
                            .load(otherUserAvatarUrl)
                            .placeholder(R.drawable.default_avatar_right)
                            .resize(avatarSize, avatarSize)
                            .centerCrop()
                            .transform(new CropCircleTransformation())
                            .noFade()
                            .into(otherAvatarView);
                }
            }
        }
    }

    /**
     * Unlike renderAvatar, this expects the couple and both users to exist. render calls it only
     * after the credentials check. First names X and Y show as "X & Y".
     */
    protected void renderNames() {
        String me = getAvocadoApp().getCouple().getCurrentUser().getFirstName();
        String other = getAvocadoApp().getCouple().getOtherUser().getFirstName();

        getCoupleNamesView().setText(String.format("%s & %s", me, other));
    }

    public String getTabName() {
        return TabBarActivity.TABS.SETTINGS.toString();
    }

    /**
     * These getters run a fresh findViewById on mInflatedView on each call.
     */
    private ImageView getAvatarView() {
        return (ImageView) mInflatedView.findViewById(R.id.settings_avatar_mine);
    }

    private ImageView getOtherAvatarView() {
        return (ImageView) mInflatedView.findViewById(R.id.settings_avatar_other);
    }

    private TextView getVersionView() {
        return (TextView) mInflatedView.findViewById(R.id.settings_version_name);
    }

    private TextView getCoupleNamesView() {
        return (TextView) mInflatedView.findViewById(R.id.settings_couple_names);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 23 comes from the profile activity and only redraws avatars. Code 22 comes from
        // preferences: prefs are reset whatever the result, including cancel, and
        // RESULT_CALENDAR_AUTH also switches to the events tab by its TABS ordinal. Other codes
        // are ignored.
        if(requestCode == 23) {
            renderAvatar();
        } else if (requestCode == 22) {
            getAvocadoApp().resetPrefs();
            if(resultCode == PreferencesLeaf.RESULT_CALENDAR_AUTH) {
                goToTab(TABS.EVENTS.ordinal());
            }
        }
    }

    private BroadcastReceiver subscriptionsAvailabilityHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false. The labels depend only on the new status.
            boolean hadSubscription = intent.getBooleanExtra("hadSubscription", false);
            boolean hasSubscription = intent.getBooleanExtra("hasSubscription", false);

            // A notification can arrive after attach but before the view exists, and is then
            // ignored.
            if(mInflatedView != null) {
                updateSubscriptionLabels(hadSubscription, hasSubscription);
            }
        }
    };

    /**
     * Redraws avatars only once the view exists.
     */
    private BroadcastReceiver avatarChangedHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mInflatedView != null) {
                renderAvatar();
            }
        }
    };

    /**
     * Uses the current status for both the old and new flags, and does nothing while the fragment
     * has no application object.
     */
    private void updateSubscriptionLabels() {
        if(getAvocadoApp() != null) {
            boolean hasSub = getAvocadoApp().hasSubscription();
            updateSubscriptionLabels(hasSub, hasSub);
        }
    }

    /**
     * Starts from the no-subscription texts. When subscribed, the sublabel depends on the type.
     * ONE_TIME and RENEWING show the expiry date, or nothing if it is unknown. PERMANENT has fixed
     * text, and any other type, null included, gets the unknown-type text.
     */
    private void updateSubscriptionLabels(boolean hadSubscription, boolean hasSubscription) {
        if(getAvocadoApp() != null) {
            TextView subscriptionTextView = (TextView) mInflatedView.findViewById(R.id.subscriptions_label);
            TextView subLabelView = (TextView) mInflatedView.findViewById(R.id.subscriptions_sublabel);
            String labelText = subscriptionTextView.getContext().getString(R.string.settings_subscription_no_subscription_label);
            String subLabelText = subLabelView.getContext().getString(R.string.settings_subscription_no_subscription_sublabel);

            if (hasSubscription) {
                labelText = subscriptionTextView.getContext().getString(R.string.settings_subscription_subscription_label);
                SubscriptionType type = getAvocadoApp().getSubscriptionType();
                if (type == SubscriptionType.ONE_TIME || type == SubscriptionType.RENEWING) {
                    Date expirationTime = getAvocadoApp().getSubscriptionExpirationTime();

                    if (expirationTime != null) {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        // Formats the date in GMT, so the date shown is the UTC date. An expiry at
                        // 23:30 UTC shows that day even on a device at UTC+2, where it is already
                        // the next day.
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String dateString = df.format(expirationTime);

                        subLabelText = subLabelView.getContext().getString(R.string.settings_subscription_subscription_sublabel_expires, dateString);
                    } else {
                        subLabelText = "";
                    }
                } else if (type == SubscriptionType.PERMANENT) {
                    subLabelText = subLabelView.getContext().getString(R.string.settings_subscription_subscription_sublabel_permanent);
                } else {
                    subLabelText = subLabelView.getContext().getString(R.string.settings_subscription_unknown_subscription_type_sublabel);
                }
                // Swaps the panel only when the upsell panel is on screen, so a purchase made
                // there turns into the subscription details. Otherwise it does nothing.
                replaceRightPanelFragmentWithFragment(new ExistingSubscriptionFragment(), SubscriptionUpsellFragment.class);

            }
            subscriptionTextView.setText(labelText);
            subLabelView.setText(subLabelText);
            if(this.mTwoColumnMode){

            }
        }
    }

    /**
     * Moves the column to x = screen width, just past the right edge, with zero duration, so it
     * happens at once.
     */
    private void hideRightColumnNow(){
        Display display =  getSherlockActivity().getWindow().getWindowManager().getDefaultDisplay();
        int width =  display.getWidth();  // deprecated

        LinearLayout wrapper= (LinearLayout) mInflatedView.findViewById(R.id.setting_wrapper);
        animateX(wrapper,width,0);

    }

    /**
     * Same target as hideRightColumnNow, but slides over 500 ms for a close started by the user.
     */
    private void hideRightColumn(){
        Display display =  getSherlockActivity().getWindow().getWindowManager().getDefaultDisplay();
        int width =  display.getWidth();  // deprecated

        LinearLayout wrapper= (LinearLayout) mInflatedView.findViewById(R.id.setting_wrapper);
        animateX(wrapper, width, 500);

    }

    /**
     * Slides the column to x = 150 over 500 ms with deceleration, leaving a 150 px strip of the
     * left column uncovered.
     */
    private void showRightColumn(){
        View v  = mInflatedView.findViewById(R.id.setting_wrapper);
        ObjectAnimator animator =  ObjectAnimator.ofFloat(v,"x",150).setDuration(500);
        animator.setInterpolator(fragmentInterpolator);
        animator.start();

    }

    private void animateX(View v, int newX, int duration){
        // Animates the view's x property to newX. A duration of 0 sets the end value straight
        // away.
        ObjectAnimator.ofFloat(v, "x", newX).setDuration(duration).start();
    }

    @Override
    protected boolean onBackButtonPressed(){
        boolean handled;
        // Back is consumed only in the overlay state, where it closes the column. In any other
        // state it returns false so the caller handles Back.
        switch (this.twoColumnViewState){
            case RightColumnDisablesLeftColumn:
                hideRightColumn();
                this.twoColumnViewState = TwoColumnViewState.LeftColumnOnly;
                getSherlockActivity().supportInvalidateOptionsMenu();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

}
