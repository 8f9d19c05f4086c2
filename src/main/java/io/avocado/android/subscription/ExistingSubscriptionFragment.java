/*
 * Fills a subscription screen from the application's subscription state. onCreateView inflates the
 * layout, keeps it in mInflatedView and sets the typefaces. Every onResume, render then rewrites
 * the two labels. render relies on that stored view, so it can only run after onCreateView, and
 * the lifecycle guarantees this before any onResume.
 */
package io.avocado.android.subscription;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.apiclient.models.AvocadoSubscription.SubscriptionType;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Shows the couple's subscription: its kind and, for a timed one, when it expires.
 */
public class ExistingSubscriptionFragment extends SherlockFragment {

	private View mInflatedView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field so render can look up the labels on each resume without inflating again.
		mInflatedView = inflater.inflate(R.layout.existing_subscription_fragment, container, false);

		AvocadoApplication app = getAvocadoApp();
		Typefaces.setAppThinTypeface(app, (TextView) mInflatedView.findViewById(R.id.existing_subscription_title));
		Typefaces.setAppDefaultTypeface(app, (TextView) mInflatedView.findViewById(R.id.existing_subscription_label));
		Typefaces.setAppDefaultTypeface(app, (TextView) mInflatedView.findViewById(R.id.existing_subscription_sublabel));

		return mInflatedView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rendering on every resume, not once at creation, lets subscription changes made while
		// the fragment was paused show when it returns.
		render();
	}

	private void render() {
		AvocadoApplication app = getAvocadoApp();
		TextView label = (TextView) mInflatedView.findViewById(R.id.existing_subscription_label);
		TextView subLabel = (TextView) mInflatedView.findViewById(R.id.existing_subscription_sublabel);

		// Both labels are rewritten on each path, so no text from an earlier render is left over.
		if (!app.hasSubscription()) {
			label.setText(R.string.existing_subscription_none);
			subLabel.setText("");
			return;
		}

		label.setText(R.string.settings_subscription_subscription_label);
		SubscriptionType type = app.getSubscriptionType();
		// Only ONE_TIME and RENEWING show an expiry date. PERMANENT gets its own text, and any
		// other type, null included, falls through to the unknown-type text.
		if (type == SubscriptionType.ONE_TIME || type == SubscriptionType.RENEWING) {
			Date expirationTime = app.getSubscriptionExpirationTime();
			if (expirationTime != null) {
				// GMT, as in the settings tab, so the expiry day does not shift with the device zone.
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				subLabel.setText(getString(R.string.settings_subscription_subscription_sublabel_expires, df.format(expirationTime)));
			} else {
				subLabel.setText("");
			}
		} else if (type == SubscriptionType.PERMANENT) {
			subLabel.setText(R.string.settings_subscription_subscription_sublabel_permanent);
		} else {
			subLabel.setText(R.string.settings_subscription_unknown_subscription_type_sublabel);
		}
	}

	public AvocadoApplication getAvocadoApp() {
		SherlockFragmentActivity activity = getSherlockActivity();
		// Returns null while the fragment is detached, so callers depend on the fragment being
		// attached.
		return activity != null ? ((AvocadoApplication) activity.getApplicationContext()) : null;
	}
}
