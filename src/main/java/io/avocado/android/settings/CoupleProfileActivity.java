/*
 * Hosts the couple profile settings in an action bar activity titled "Us": it adds
 * CoupleProfileFragment to the detail container and closes when the home/up button is pressed.
 */
package io.avocado.android.settings;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;

public class CoupleProfileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_container);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.tab_couple_selected);
		getSupportActionBar().setTitle("Us");

		// The fragment is added only on a fresh start, because after recreation the fragment
		// manager restores the existing one and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			CoupleProfileFragment coupleProfileFragment = new CoupleProfileFragment();
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.setting_detail_container, coupleProfileFragment)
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
