package io.avocado.android.subscription;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;

/**
 * Shows the couple's current subscription (ExistingSubscriptionFragment) as a screen of its
 * own, opened from the settings tab when a subscription exists.
 */
public class ExistingSubscriptionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_container);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tab_couple_selected);
		getSupportActionBar().setTitle(R.string.existing_subscription_title);

		// Added once; after a configuration change the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_detail_container, new ExistingSubscriptionFragment())
					.commit();
		}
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
