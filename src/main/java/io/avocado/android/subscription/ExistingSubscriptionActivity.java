package io.avocado.android.subscription;

import android.support.v4.app.Fragment;

import io.avocado.android.R;

/**
 * Shows the couple's current subscription (ExistingSubscriptionFragment) as a screen of its
 * own, opened from the settings tab when a subscription exists.
 */
public class ExistingSubscriptionActivity extends SubscriptionUpsellActivity {

	@Override
	protected int titleId() {
		return R.string.existing_subscription_title;
	}

	@Override
	protected Fragment newFragment() {
		return new ExistingSubscriptionFragment();
	}
}
