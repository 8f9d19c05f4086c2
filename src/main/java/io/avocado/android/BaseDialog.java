/*
 * Base for the app's dialog fragments. It applies a theme in onCreate, inflates the subclass's
 * layout in onCreateView and then calls onCreateDialogView, so the subclass can wire up views
 * inside baseView. findViewById searches only that inflated view, so it works only after
 * onCreateView has run.
 */
package io.avocado.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

public abstract class BaseDialog extends SherlockDialogFragment {

	protected static final String LOG_TAG = "AvocadoApp";

	protected View baseView;

	/**
	 * Passed to setStyle in onCreate; the no-argument constructor uses R.style.AvocadoDialogTheme.
	 */
	private final int theme;

	public BaseDialog() {
		this.theme = R.style.AvocadoDialogTheme;
	}

	public BaseDialog(int theme) {
		this.theme = theme;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, this.theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false: the fragment manager adds the view itself, and the container only
		// supplies layout parameters.
		baseView = inflater.inflate(getMainLayoutId(), container, false);
		onCreateDialogView();
		return baseView;
	}

	protected abstract int getMainLayoutId();

	protected abstract void onCreateDialogView();

	public View findViewById(int id) {
		return this.baseView.findViewById(id);
	}

	public AvocadoApplication getAvocadoApp() {
		SherlockFragmentActivity sherlockFragmentActivity = getSherlockActivity();
		// Returns null while the fragment is not attached to an activity, so callers must handle
		// null.
		return sherlockFragmentActivity == null ? null : ((AvocadoApplication) sherlockFragmentActivity.getApplicationContext());
	}

	public void showDialog(SherlockFragmentActivity baseActivity) {
		// Uses the fixed tag "dialog".
		showDialog(baseActivity, "dialog");
	}
	
	public void showDialog(SherlockFragmentActivity baseActivity, String tag) {
		show(baseActivity.getSupportFragmentManager(), tag);
	}

	public static ProgressDialog startProgressDialog(Activity baseActivity) {
		ProgressDialog mProgressDialog = ProgressDialog.show(
				baseActivity, "", baseActivity.getString(R.string.dialog_progress), true);
		return mProgressDialog;
	}

}
