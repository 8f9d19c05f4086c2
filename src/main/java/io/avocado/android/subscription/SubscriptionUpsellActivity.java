package io.avocado.android.subscription;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;

/**
 * Hosts the upsell (SubscriptionUpsellFragment) as a screen of its own, for phones and for the
 * upsell links in the other tabs.
 */
public class SubscriptionUpsellActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_container);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tab_couple_selected);
		getSupportActionBar().setTitle(titleId());

		// Added once; after a configuration change the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_detail_container, newFragment())
					.commit();
		}
	}

	protected int titleId() {
		return R.string.settings_subscription_no_subscription_label;
	}

	protected Fragment newFragment() {
		return new SubscriptionUpsellFragment();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}
}
