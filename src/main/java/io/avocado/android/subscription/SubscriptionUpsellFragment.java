/*
 * Shows the subscription upsell screen: it styles the header, description and three price rows,
 * highlights the free row when the couple has no subscription or an expired one, and then loads
 * monthly and yearly prices from the in-app billing inventory once billing setup finishes. The
 * inventory callback sets mGotMonthlyPrice and mGotYearlyPrice, and onClick starts a purchase only
 * for a row whose price has arrived, so a tap before then does nothing. A purchase also needs the
 * partner user to be active; if not, or if billing is not initialized, an alert is shown. Two
 * global layout listeners fix the title's line break and the spacer height after layout passes.
 */
package io.avocado.android.subscription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.subscription.util.IabHelper;
import io.avocado.android.subscription.util.IabResult;
import io.avocado.android.subscription.util.Inventory;
import io.avocado.android.subscription.util.SkuDetails;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoCoupleSubscriptionInfo;
import io.avocado.apiclient.AvocadoUser;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Handles its own clicks; only the monthly and yearly rows are given this listener, so tapping the
 * free row never reaches onClick.
 */
public class SubscriptionUpsellFragment extends SherlockFragment implements View.OnClickListener {

	private static final String LOG_TAG = "AvocadoApplication";

	private View mInflatedView;
	private View mHeaderView;
	private View mSpacerView;
	private View mPriceList;

	private View mYearlyPurchaseButton;
	private TextView mYearlyPriceText;
	private TextView mYearlyPriceSubtext;

	private View mMonthlyPurchaseButton;
	private TextView mMonthlyPriceText;
	private TextView mMonthlyPriceSubtext;

	private View mFreePurchaseButton;
	private TextView mFreePriceText;
	private TextView mFreePriceSubtext;

	/**
	 * Set only from the inventory callback; they stay false if a product has no details, which
	 * keeps that row's button inert.
	 */
	private boolean mGotMonthlyPrice = false;
	private boolean mGotYearlyPrice = false;
	/**
	 * Keeps the title break to a single insertion, since onGlobalLayout fires on every layout
	 * pass.
	 */
	private boolean mAddedTitleLineBreak = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mInflatedView = inflater.inflate(R.layout.subscription_upsell_fragment, container, false);

		// get reference to views to help with resizing on this screen
		mHeaderView = mInflatedView.findViewById(R.id.upsell_subscription_header);
		mSpacerView = mInflatedView.findViewById(R.id.upsell_subscription_spacer_view);
		mPriceList = mInflatedView.findViewById(R.id.upsell_subscription_price_list);

		AvocadoApplication app = getAvocadoApp();

		TextView title = (TextView)mInflatedView.findViewById(R.id.upsell_subscription_title);
		Typefaces.setAppThinTypeface(app, title);

		// The listener reads the line count only after the title has been measured, which a direct
		// check here could not do.
		setupTitleObserver(title);

		TextView paragraphOne = (TextView)mInflatedView.findViewById(R.id.upsell_subscription_description_paragraph_one);
		Typefaces.setAppDefaultTypeface(app, paragraphOne);

		TextView paragraphTwo = (TextView)mInflatedView.findViewById(R.id.upsell_subscription_description_paragraph_two);
		Typefaces.setAppDefaultTypeface(app, paragraphTwo);
		// Replaces the paragraph's text with the string resource plus a tappable learn-more link.
		setupMoreInfoLink(paragraphTwo);

		TextView paragraphThree = (TextView)mInflatedView.findViewById(R.id.upsell_subscription_description_paragraph_three);
		Typefaces.setAppDefaultTypeface(app, paragraphThree);

		// free version
		TextView freeVersion = (TextView)mInflatedView.findViewById(R.id.subscription_price_text_free);
		Typefaces.setAppDefaultTypeface(app, freeVersion);

		TextView freeVersionSubtext = (TextView)mInflatedView.findViewById(R.id.subscription_price_subtext_free);
		Typefaces.setAppDefaultTypeface(app, freeVersionSubtext);

		// These look up the same ids as freeVersion and freeVersionSubtext above, kept as fields
		// so selectCurrentSubscriptionItem can recolour them.
		mFreePurchaseButton = mInflatedView.findViewById(R.id.upsell_subscription_free_button);
		mFreePriceText = (TextView)mInflatedView.findViewById(R.id.subscription_price_text_free);
		mFreePriceSubtext = (TextView)mInflatedView.findViewById(R.id.subscription_price_subtext_free);

		// monthly button
		mMonthlyPurchaseButton = mInflatedView.findViewById(R.id.upsell_subscription_monthly_button);
		mMonthlyPurchaseButton.setOnClickListener(this);

		mMonthlyPriceText = (TextView)mInflatedView.findViewById(R.id.subscription_price_text_monthly);
		Typefaces.setAppDefaultTypeface(app, mMonthlyPriceText);

		mMonthlyPriceSubtext = (TextView)mInflatedView.findViewById(R.id.subscription_price_subtext_monthly);
		Typefaces.setAppDefaultTypeface(app, mMonthlyPriceSubtext);

		// yearly button
		mYearlyPurchaseButton = mInflatedView.findViewById(R.id.upsell_subscription_yearly_button);
		mYearlyPurchaseButton.setOnClickListener(this);

		mYearlyPriceText = (TextView)mInflatedView.findViewById(R.id.subscription_price_text_yearly);
		Typefaces.setAppDefaultTypeface(app, mYearlyPriceText);

		mYearlyPriceSubtext = (TextView)mInflatedView.findViewById(R.id.subscription_price_subtext_yearly);
		Typefaces.setAppDefaultTypeface(app, mYearlyPriceSubtext);

		setupLayoutObserver();

		// Must run after the free-row fields are assigned, because it colours them.
		selectCurrentSubscriptionItem();

		return mInflatedView;
	}

	private void setupTitleObserver(final TextView titleTextView) {
		if(titleTextView != null) {
			ViewTreeObserver vto = titleTextView.getViewTreeObserver();

			if(vto != null) {
				ViewGroup.LayoutParams lpTemp = titleTextView.getLayoutParams();
				if(lpTemp != null) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// if the title wraps onto two lines, break it after the first word instead
							if(!mAddedTitleLineBreak && titleTextView.getLineCount() == 2) {
								String titleString = titleTextView.getText().toString();
								
								// Breaks only if the text before the heart holds a space; for
								// example "Go Unlimited ♡" becomes "Go\nUnlimited ♡", as
								// replaceFirst swaps just the first space.
								if(titleString.substring(0, titleString.indexOf(" ♡")).contains(" ")) {
									titleString = titleString.replaceFirst(" ", "\n");

									titleTextView.setText(titleString);
									// setText causes another layout pass; this flag stops the
									// block from running again on it.
									mAddedTitleLineBreak = true;
								}								
							}
						}
					});
				}
			}
		}
	}

	private void setupMoreInfoLink(TextView descriptionTextView) {
		String baseParagraph = getResources().getString(R.string.upsell_subscription_description_paragraph_two);
		String learnMore = getResources().getString(R.string.upsell_subscription_description_learn_more);
		
		// The span position comes from indexOf on this joined string, so it covers the first
		// occurrence of learnMore.
		String fullText = baseParagraph + " " + learnMore;
		
	    SpannableString fullDescriptionSpan = new SpannableString(fullText);
	    ClickableSpan clickableSpan = new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	Uri subscriptionUri = AvocadoApplication.URLS.UNLIMITED.toUri();
	    		startActivity(new Intent(Intent.ACTION_VIEW, subscriptionUri));
	        }

	        @Override
	        public void updateDrawState(TextPaint ds) {
	            super.updateDrawState(ds);
	            // Keeps the colour from setLinkTextColor but removes the default link underline.
	            ds.setUnderlineText(false);
	        }
	    };
	    
	    fullDescriptionSpan.setSpan(clickableSpan, fullText.indexOf(learnMore), fullText.indexOf(learnMore) + learnMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    descriptionTextView.setLinkTextColor(getResources().getColor(R.color.avocado));
	    // A zero colour is fully transparent, so tapping the link shows no highlight behind it.
	    descriptionTextView.setHighlightColor(0);
	    // LinkMovementMethod routes touches to the ClickableSpan; without it the span's onClick
	    // would never fire.
	    descriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    descriptionTextView.setText(fullDescriptionSpan);
	}

	private void setupLayoutObserver() {
		// resize the spacer view so the price list is pushed to the bottom,
		// falling back to a fixed margin when there is not enough room
		ViewTreeObserver vto = mInflatedView.getViewTreeObserver();

		if(vto != null) {
			ViewGroup.LayoutParams lpTemp = mSpacerView.getLayoutParams();
			if(lpTemp != null) {
				// The same LayoutParams object is reused on every pass; it is changed in place and
				// its height compared with the new value.
				final ViewGroup.LayoutParams lp = lpTemp;

				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Example: a 1000px root with a 600px header and a 300px price list leaves
						// a 100px spacer; with a 500px list the result is -100, so margin_large is
						// used.
						int spacerHeight = mInflatedView.getHeight() 
						- (mHeaderView.getHeight() + mPriceList.getHeight());

						if (spacerHeight < 0) {
							spacerHeight = (int) getResources().getDimension(R.dimen.margin_large);
						}

						// Set only on a change: setting it again would ask for another layout and
						// call this again, without end.
						if (lp.height != spacerHeight) {
							lp.height = spacerHeight;
							mSpacerView.setLayoutParams(lp);
						}
					}
				});
			}
		}
	}

	private void selectCurrentSubscriptionItem() {
		AvocadoCouple couple = getAvocadoApp().getCouple();

		if(couple != null) {
			// if no subscription info or it has expired, use free version
			AvocadoCoupleSubscriptionInfo subs = couple.getSubscriptionInfo();
			
			// Compares milliseconds since the epoch, so an expiry equal to now still counts as
			// active; with no couple, no row is highlighted.
			if(subs == null || subs.getExpirationTime().getTime() < new Date().getTime()) {
				mFreePurchaseButton.setBackgroundColor(getResources().getColor(R.color.avocado));
				mFreePriceText.setTextColor(Color.WHITE);
				mFreePriceSubtext.setTextColor(Color.WHITE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// get prices async
		if(!getAvocadoApp().isSubscriptionInitialized()) {
			// Setup is asynchronous, so the inventory is queried from its callback only once the
			// billing helper is ready.
			getAvocadoApp().setupPurchase(new AvocadoApplication.PurchaseSetupListener() {
				@Override
				public void onPurchaseSetup() {
					retrieveInventory();
				}
			});
		}
		else {
			retrieveInventory();
		}
	}

	private void retrieveInventory() {
		// These ids must match the ones looked up in the callback and passed in onClick, or that
		// row never gets a price.
		List<String> productIds = Arrays.asList(new String[] {
				"io.avocado.avocadoapp.subscription.google.monthly.new", 
				"io.avocado.avocadoapp.subscription.google.yearly" 
		});

		getAvocadoApp().queryInventoryAsync(productIds, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				// The result is not inspected; a null inventory leaves the rows unchanged, and
				// isAdded skips the update if the fragment was detached during the query, when
				// getResources would throw.
				if (inv != null && isAdded()) {
					// monthly price
					SkuDetails monthlySkuDetails = inv.getSkuDetails("io.avocado.avocadoapp.subscription.google.monthly.new");
					Resources resources = getResources();
					
					if((monthlySkuDetails != null) && (resources != null)) {
						// The SKU's localized price string is put into the resource's format, e.g.
						// a "%s / month" pattern with "$3.99" gives "$3.99 / month".
						mMonthlyPriceText.setText(String.format(resources.getString(R.string.upsell_subscription_price_monthly), 
								monthlySkuDetails.getPrice()));
						// The subtext is made visible only together with a fetched price.
						mMonthlyPriceSubtext.setVisibility(View.VISIBLE);

						mGotMonthlyPrice = true;
					}
					
					// yearly price
					SkuDetails yearlySkuDetails = inv.getSkuDetails("io.avocado.avocadoapp.subscription.google.yearly");
					
					if(yearlySkuDetails != null && resources != null) {
						mYearlyPriceText.setText(String.format(resources.getString(R.string.upsell_subscription_price_yearly),
								yearlySkuDetails.getPrice()));
						mYearlyPriceSubtext.setVisibility(View.VISIBLE);

						mGotYearlyPrice = true;
					}
				}
			}
		});		
	}

	@Override
	public void onClick(View view) {	
		// Taps are ignored until billing is initialized and that row's price has arrived.
		if(getAvocadoApp().isSubscriptionInitialized()) {
			if(view.equals(mMonthlyPurchaseButton) && mGotMonthlyPrice) {		
				purchaseItem("io.avocado.avocadoapp.subscription.google.monthly.new");
			}
			else if(view.equals(mYearlyPurchaseButton) && mGotYearlyPrice) {
				purchaseItem("io.avocado.avocadoapp.subscription.google.yearly");	
			}
		}
	}

	private void purchaseItem(String productId) {
		// check if the other user is active
		// if not, show an error alert instead of starting the purchase
		AvocadoUser otherUser = getAvocadoApp().getCouple().getOtherUser();

		// An inactive partner blocks the purchase, and the alert message names them by first name.
		if(!otherUser.getIsActive()) {
			Log.i(LOG_TAG, "Other user is NOT ACTIVE!");
			String title = getString(R.string.upsell_subscription_unaccepted_boo_error_title);
			String booName = otherUser.getFirstName();
			String message = getString(R.string.upsell_subscription_unaccepted_boo_error_message, booName);

			showAlert(title, message);
		}
		else {
			Log.i(LOG_TAG, "Buy button clicked.");

			// Shows a failure alert instead of buying when billing is not initialized.
			if(getAvocadoApp().isSubscriptionInitialized()) {
				// 10 is passed as the request code, with the hosting activity driving the purchase
				// flow.
				getAvocadoApp().purchaseSubscription(getSherlockActivity(), 10, productId);
			}
			else {
				showAlert(getResources().getString(R.string.upsell_subscription_purchase_failed), 
						getResources().getString(R.string.upsell_subscription_purchase_failed_description));
			}
		}
	}

	private void showAlert(String title, String message) {
		// The dialog is tied to the hosting activity; OK dismisses it, and being cancelable lets
		// back or an outside tap close it as well.
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());

		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(getString(R.string.button_okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		})
		.setCancelable(true)
		.show();
	}

	public AvocadoApplication getAvocadoApp() {
		SherlockFragmentActivity activity = getSherlockActivity();
		// Returns null when the fragment is detached; the cast holds only if the app's application
		// object is an AvocadoApplication.
		return activity != null ? ((AvocadoApplication)activity.getApplicationContext()) : null;
	}
}
