/*
 * Second sign-up screen: it takes the partner's first name and e-mail, optionally filled from a
 * contact picked in the address book, and passes them on together with the user's own name and
 * e-mail received as extras. Continue, or Enter in the e-mail field, starts
 * SignUpSharedPasswordActivity for a result. That result either closes this screen with the same
 * code or, for the partner's invalid e-mail or missing name, shows an inline error so the user can
 * fix the field and continue again.
 */
package io.avocado.android.intro;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import io.avocado.android.R;

/**
 * Sign-up screen collecting the partner's first name and e-mail address.
 */
public class SignUpAboutThemActivity extends SignUpBaseActivity implements View.OnKeyListener, View.OnClickListener {
	/**
	 * Request codes given to startActivityForResult so that onActivityResult can tell which
	 * launched screen is returning; the two values must stay distinct.
	 */
	private static final int SHARED_PASSWORD = 1;
	private static final int ADDRESS_BOOK = 2;
	
	/**
	 * Null when the starting intent lacked extras or these keys; continueToSharedPassword forwards
	 * them unchanged, null included.
	 */
	private String ourEmail, ourFirstName;  // set from intent extras
	
	public SignUpAboutThemActivity() {
		ourEmail = null;
		ourFirstName = null;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("AvocadoApp", "Creating sign_up_about_them screen.");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.sign_up_about_them);
        
        setLightTypefaceByViewId(R.id.sign_up_about_them_title);
        setDefaultTypefaceByViewId(R.id.instructions);
        setDefaultTypefaceByViewId(R.id.sign_up_about_them_name_input);
        setDefaultTypefaceByViewId(R.id.sign_up_about_them_email_input);
        setButtonTypefaceByViewId(R.id.sign_up_about_them_continue_button);
        
        // If we are on the "Tutorial" screen, set the tutorial fonts as well
        if (findViewById(R.id.tutorial_header_container) != null) {
	        setLightTypeface((TextView) findViewById(R.id.tutorial_header));
	        setDefaultTypeface((TextView) findViewById(R.id.tutorial_subheader));
	        setLightTypeface((TextView) findViewById(R.id.tutorial_first_bullet_header));
	        setDefaultTypeface((TextView) findViewById(R.id.tutorial_first_bullet_text1));
	        setLightTypeface((TextView) findViewById(R.id.tutorial_second_bullet_header));
	        setDefaultTypeface((TextView) findViewById(R.id.tutorial_second_bullet_text1));
	        setLightTypeface((TextView) findViewById(R.id.tutorial_third_bullet_header));
	        setDefaultTypeface((TextView) findViewById(R.id.tutorial_third_bullet_text1));
	        setLightTypeface((TextView) findViewById(R.id.tutorial_fourth_bullet_header));
	        setDefaultTypeface((TextView) findViewById(R.id.tutorial_fourth_bullet_text1));
        }
        
        // getExtras returns null when the intent has no extras, so the first getString throws and
        // the catch logs instead of crashing, leaving both fields null.
        Bundle extras = getIntent().getExtras();
        try {
        	ourEmail = extras.getString("ourEmail");
        	ourFirstName = extras.getString("ourFirstName");
        } catch (NullPointerException e) {
        	Log.e("AvocadoApp", "sign_up_about_them Activity opened without valid 'userEmail' extra");
        }

        // setup listeners for whole-screen controls
        getEmailInput().setOnKeyListener(this);
        // Only the e-mail field got the key listener above, so Enter in the name field does not
        // advance; the address-book link opens the contacts picker through onClick.
        getAddressBookLabel().setOnClickListener(this);
        setDefaultTypeface(getAddressBookLabel());
        
        // -1 starts the screen in its no-error state: instructions shown, error box hidden.
        super.showErrorText(-1);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        Log.i("AvocadoApp", "sign_up_about_them activity resuming");
        
        // focus on name if they haven't typed anything in there yet.
        EditText nameInput = getNameInput();
        EditText emailInput = getEmailInput();
        
        // Runs on every resume, including the return from the picker or from a failed later step,
        // so focus goes to the name while it is empty and otherwise to the e-mail.
        if (nameInput.getText().length() == 0) {
        	nameInput.requestFocus();
        } else { // otherwise focus on email
        	emailInput.requestFocus();
        }
    }

    // return the name EditText field
    private EditText getNameInput() {
        return (EditText) findViewById(R.id.sign_up_about_them_name_input);
    }
    
    // return the email EditText field
    private EditText getEmailInput() {
        return (EditText) findViewById(R.id.sign_up_about_them_email_input);
    }
    
    // Address book link
    private TextView getAddressBookLabel() {
    	return (TextView) findViewById(R.id.sign_up_about_them_address_book_link);
    }

    // Advances to the shared password screen
    protected void continueToSharedPassword() {
    	// Clears any error left from an earlier failed attempt before moving on.
    	super.showErrorText(-1);
    	Intent sharedPasswordIntent = new Intent(this, SignUpSharedPasswordActivity.class);
    	sharedPasswordIntent.putExtra("ourEmail", ourEmail);
    	sharedPasswordIntent.putExtra("ourFirstName", ourFirstName);
    	// Field text is read as typed, with no checks here; empty fields are forwarded as empty
    	// strings.
    	String theirFirstName = ((EditText) findViewById(R.id.sign_up_about_them_name_input)).getText().toString();
    	sharedPasswordIntent.putExtra("theirFirstName", theirFirstName);
    	String theirEmail = ((EditText) findViewById(R.id.sign_up_about_them_email_input)).getText().toString();
    	sharedPasswordIntent.putExtra("theirEmail", theirEmail);
    	startActivityForResult(sharedPasswordIntent, SHARED_PASSWORD);
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("AvocadoApp", "SignUpAboutThem onActivityResult req: " + requestCode + " result: " + resultCode);
        // RESULT_OK (-1) finishes this screen with success for the screen that started it;
        // RESULT_CANCELED (0) matches neither branch and leaves the screen open for another try;
        // positive codes are SignUpProgressActivity constants.
        if (requestCode == SHARED_PASSWORD) {
        	if (resultCode == RESULT_OK) {
        		setResult(RESULT_OK);
                finish();
        	} else if (resultCode >= 1) {
        		// Only the two partner-related codes map to a message. For example, code 2 selects
        		// the invalid-e-mail text and keeps the screen open, while code 8 or any other
        		// unlisted code leaves resId at -1 and is passed up unchanged.
        		int resId = -1;
        		switch (resultCode) {
        		case SignUpProgressActivity.SIGNUP_RESULT_INVALID_EMAIL_THEIRS:
        			resId = R.string.sign_up_progress_error_invalid_email_theirs;
        			break;
        		case SignUpProgressActivity.SIGNUP_RESULT_MISSING_FIRST_NAME_THEIRS:
        			resId = R.string.sign_up_progress_error_missing_first_name_theirs;
        			break;
        		}
        		if (resId == -1) { // unrecoverable, not success
        			setResult(resultCode);
        			finish();
        		} else { // tell the user what to fix
        			super.showErrorText(resId);
        		}
        	}
        } else if (requestCode == ADDRESS_BOOK ) {
        	if (resultCode == RESULT_OK) {
	    		// The picker returns a contact URI; the _ID from the first row of the query feeds
	    		// the inherited lookups for given name and e-mail.
	    		Uri contactData = data.getData();
	    		Cursor c =  managedQuery(contactData, null, null, null, null);
	    		if (c.moveToFirst()) {
	    			String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
	    			String given = getFirstNameForContactId(id);
		            // A null lookup leaves whatever the user already typed in that field.
		            if (given != null) {
		            	getNameInput().setText(given);
		            }
	    			String email = getEmailForContactId(id);
		            if (email != null) {
		            	getEmailInput().setText(email);
		            }
	    		}
        	}
    	}
    }

    
    
    // Input Handling
    
    // pressing the "continue" button
	public void onContinueClicked(View view) {
		continueToSharedPassword();
	}

	// pressing the "enter" or "done" button in the text field.
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handledEvent = false;
		// Only the key-down half of Enter advances, so the matching key-up does not start the next
		// screen a second time; returning true consumes the event, and other keys reach the field.
		if (    (event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_ENTER) ) {
			continueToSharedPassword();
			handledEvent = true;
		}
		return handledEvent;
	}

	@Override
	public void onClick(View v) {
		// Identity check against the link view, the only view given this listener.
		if (v == getAddressBookLabel()) {
	    	Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	    	startActivityForResult(intent, ADDRESS_BOOK);
	    }
	}
}
