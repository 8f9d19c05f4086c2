/*
 * Base for the app's activities. It offers helpers for typefaces, the soft keyboard, contact
 * lookups and density scaling, and it ties the activity lifecycle to the application object.
 * onResume counts the activity as visible, clears notifications and may show the lock screen; the
 * lock screen's result comes back through onActivityResult, and onPause lowers the count again.
 * Broadcast receivers kept in a map are registered in onStart and unregistered in onDestroy.
 * listenForC2DM re-registers them when a type is added while they are already registered.
 */
package io.avocado.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.broadcasting.Receiver;
import io.avocado.android.broadcasting.Receiver.TYPES;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends SherlockFragmentActivity implements Receiver.Listener {	

	protected final String LOG_TAG = "AvocadoApp";
	
	protected final String BUNDLE_TAG = "item-data";

	public AvocadoApplication getAvocadoApp() {
		// The cast succeeds only if the running application object is an AvocadoApplication;
		// otherwise it throws ClassCastException.
		return ((AvocadoApplication) getApplicationContext());
	}

	public void closeKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	public void setDefaultTypefaceByViewId(int viewId) {
		// The cast throws if the view is not a TextView; an id with no view yields null, which is
		// passed on unchanged.
		TextView v = (TextView) findViewById(viewId);
		setDefaultTypeface(v);
	}

	public void setDefaultTypeface(TextView v) {
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), v);
	}

	public void setThinTypefaceByViewId(int viewId) {
		TextView v = (TextView) findViewById(viewId);
		setThinTypeface(v);
	}

	public void setThinTypeface(TextView v) {
		Typefaces.setAppThinTypeface(getAvocadoApp(), v);
	}

	public void setBoldTypefaceByViewId(int viewId) {
		TextView v = (TextView) findViewById(viewId);
		setBoldTypeface(v);
	}

	public void setBoldTypeface(TextView v) {
		Typefaces.setAppBoldTypeface(getAvocadoApp(), v);
	}

	public void setLightTypeface(TextView v) {
		Typefaces.setAppLightTypeface(getAvocadoApp(), v);		
	}
	
	public void setLightTypefaceByViewId(int viewId) {
		TextView v = (TextView) findViewById(viewId);
		setLightTypeface(v);
	}

	public void setButtonTypeface(Button btn) {
		Typefaces.setAppButtonTypeface(getAvocadoApp(), btn);
	}

	public void setButtonTypefaceByViewId(int viewId) {
		Button btn = (Button) findViewById(viewId);
		setButtonTypeface(btn);
	}
	
	public ProgressDialog startProgressDialog() {
		// Indeterminate, with an empty title; the caller gets the dialog back and is the one to
		// dismiss it.
		ProgressDialog mProgressDialog = ProgressDialog.show(BaseActivity.this, "", getString(R.string.dialog_progress), true);
		return mProgressDialog;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with unlistenAll in onDestroy rather than onStop, so the receivers stay registered
		// while the activity is stopped.
		listenAll();
	}
	
	/**
	 * Subclasses override this to return false when the lock screen must not be shown over them.
	 */
	public boolean participateInUnlockScreen() {
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Matched by the decrement in onPause, so the count covers only activities between
		// onResume and onPause.
		getAvocadoApp().incrementVisibleActivityCount(this);
		getAvocadoApp().getNotificationManager().cancelAll();
		// Show lock screen
		if (participateInUnlockScreen() && getAvocadoApp().shouldShowLockScreen()) {
			getAvocadoApp().showLockScreen(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "BaseActivity onActivityResult request:" + requestCode
				+ "  result: " + resultCode);
		
		// Result of the lock screen
		if (requestCode == AvocadoApplication.REQ_CODE_UNLOCK) {
			// A missing intent, missing extras or a false "unlocked" extra all end up as a failed
			// unlock.
			boolean unlocked = false;
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					unlocked = bundle.getBoolean("unlocked");
					if (unlocked) {
						getAvocadoApp().lockscreenUnlockSuccessful();
					}
				}
			}
			if (!unlocked) {
				getAvocadoApp().unlockscreenUnlockFailed();
			}
		} else {
			// Other request codes keep the superclass handling, so fragments still get their
			// results.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(LOG_TAG, "BaseActivity onPause(), and decrement");		
		getAvocadoApp().decrementVisibleActivityCount();
	}

	@Override
	protected void onDestroy() {
		unlistenAll();
		super.onDestroy();
	}
	
	protected void goToActivityWithBundle(Class<?> klass, Bundle bundle) {
    	Intent intent = new Intent(BaseActivity.this, klass);
    	// With CLEAR_TOP, if klass is already in the task, the activities above it are finished
    	// instead of stacking a new copy.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtras(bundle);
    	startActivity(intent);
	}
	
	protected Bundle getItemDataAsBundle(Serializable data) {
		Bundle bundle = new Bundle();
		// The receiving activity must read the value back under the same BUNDLE_TAG key.
		bundle.putSerializable(BUNDLE_TAG, data);
		return bundle;
	}
	
	// ==============================================================================================
	/*
	 * Broadcast Receiver for all incoming messages
	 */
	// ==============================================================================================
	
	private static final int NO_STRING_RESOURCE = -1;
	
	/**
	 * True between listenAll and the next unlistenAll; listenForC2DM and listenForAvatarChanged
	 * use it to decide whether registration must be refreshed.
	 */
	private boolean receiversRegistered = false;
	
	/**
	 * One Receiver per broadcast type, and the type's toString is the intent action it listens
	 * for. The map starts empty, so nothing is registered until an entry is added.
	 */
	private Map<TYPES, Receiver> broadcastReceivers = new HashMap<TYPES, Receiver>();

	/*
	 * We are listening so we can handle incoming broadcasts
	 */	
	private void listenAll() {
		for (Map.Entry<TYPES, Receiver> receiverPair : broadcastReceivers.entrySet()) {
			Receiver receiver = receiverPair.getValue();
			receiver.addListener(this);
			// Each receiver gets this activity as a listener and is registered for the action
			// named by its key.
			registerReceiver(receiver, new IntentFilter(receiverPair.getKey().toString()));
		}
		this.receiversRegistered = true;
	}

	/*
	 * We are not listening so that we won't handle incoming broadcasts, say when the Activity that is listening
	 * is destroyed.
	 */	
	private void unlistenAll() {
		for (Map.Entry<TYPES, Receiver> receiverPair : broadcastReceivers.entrySet()) {
			Receiver receiver = receiverPair.getValue();
			unregisterReceiver(receiver);
			// Listeners are dropped along with the registration, so a later listenAll adds this
			// activity again without duplicating it.
			receiver.removeAllListeners();
		}
		this.receiversRegistered = false;
	}

	public void listenForC2DM() {
		// Unregisters before the put, because put discards the old Receiver for RECEIVED_C2DM, and
		// once gone from the map it could not be unregistered.
		boolean wasRegistered = receiversRegistered;
		if (wasRegistered) {
			unlistenAll();
		}
		// A second call replaces the receiver for the same type, so the map never holds more than
		// one per type.
		this.broadcastReceivers.put(TYPES.RECEIVED_C2DM, new Receiver());
		// refresh the listeners if already active, say when listenAll() has happened but then listenForSomething() is added
		if (wasRegistered) {
			listenAll();
		}
	}
	
	public void listenForAvatarChanged() {
		// refresh the listeners if already active, say when listenAll() has happened but then listenForSomething() is added
		if (receiversRegistered) {
			unlistenAll();
			listenAll();
		}
	}

	protected Rect getScreenDimensions() {
		WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Width and height of the default display in pixels, returned as a rect with its origin at
		// 0,0.
		int width = display.getWidth();
		int height = display.getHeight();
		return new Rect(0, 0, width, height);
	}
	
	protected String getFirstNameForContactId(String id) {
		String firstName = null;
		// The placeholders are filled by the contact id and the structured-name MIME type, so only
		// name rows for that contact match.
		String firstNameSelectQuery = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, firstNameSelectQuery, new String[] { id, StructuredName.CONTENT_ITEM_TYPE }, null);
		// Keeps the first non-null given name and walks past the rest; returns null when no row
		// has one.
		while (nameCur.moveToNext()) {
			if (firstName == null) {
				firstName = nameCur.getString(nameCur.getColumnIndex(StructuredName.GIVEN_NAME));
			}
		}
		nameCur.close();
		return firstName;
	}

	protected String getEmailForContactId(String id) {
		String email = null;
		String emailSelectQuery = Email.CONTACT_ID + " = ?";
		// Same pattern as the name lookup: the first non-null address of that contact, or null.
		Cursor emailCur = getContentResolver().query(Email.CONTENT_URI, null, emailSelectQuery, new String[] { id }, null);
		while (emailCur.moveToNext()) {                        
			if (email == null) {
				email = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
			}
		}		
		emailCur.close();
		return email;
	}
	
	protected void forceKeyboardUpForInput(EditText input) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		mgr.showSoftInput(input, InputMethodManager.SHOW_FORCED);
	}
	
	protected void forceKeyboardDownFromInput(EditText input) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(input.getWindowToken(),0);
	}
	
	public int convertPixelsInXdpToPixelsInMyDp(int pixels)  
	{  
		final float scale = getResources().getDisplayMetrics().density;  
		// Scales by half the density: 100 px at density 1.5 gives (int)(100 * 0.75) = 75; the cast
		// truncates.
		int newD = (int) (pixels*(scale/2.0)); 
		return newD;  
	}  
	
	public int convertPixelsInMdpToPixelsInMyDp(int pixels)  
	{  
		final float scale = getResources().getDisplayMetrics().density;  
		// Scales by the full density: 100 px at density 1.5 gives 150; fractions are truncated
		// toward zero.
		int newD = (int) (pixels*scale); 
		return newD;  
	}  
	
	public void hideKeyboard(EditText editText) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
