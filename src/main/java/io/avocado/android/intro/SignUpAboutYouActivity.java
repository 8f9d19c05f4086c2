/*
 * First sign-up screen: it shows the user's own e-mail, received as an extra, and takes their
 * first name, optionally filled from an address-book contact. Continue, or Enter in the name
 * field, starts SignUpAboutThemActivity for a result and passes the e-mail and name on. Success or
 * a rollback code finishes this screen with that code. Other positive codes show an inline error
 * here and keep the screen open for another attempt.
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
 * Sign-up screen collecting the user's own first name.
 */
public class SignUpAboutYouActivity extends SignUpBaseActivity implements View.OnKeyListener, View.OnClickListener {
	/**
	 * Request codes that separate the about-them screen from the contacts picker in
	 * onActivityResult.
	 */
	private static final int ABOUT_THEM = 1;
	private static final int ADDRESS_BOOK = 2;
	/**
	 * Stays null when the intent had no extras; the e-mail label is then hidden, and null is
	 * forwarded.
	 */
	private String ourEmail;
	
	public SignUpAboutYouActivity() {
		ourEmail = null;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("AvocadoApp", "Creating sign_up_about_you screen.");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.sign_up_about_you);
        
        setLightTypefaceByViewId(R.id.sign_up_about_you_title);
        setDefaultTypefaceByViewId(R.id.instructions);
        setDefaultTypefaceByViewId(R.id.sign_up_about_you_name_input);
        setDefaultTypefaceByViewId(R.id.sign_up_about_you_email_label);
        setButtonTypefaceByViewId(R.id.sign_up_about_you_continue_button);
        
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
        
        // A missing extras bundle makes getString throw; the catch logs and leaves ourEmail null.
        Bundle extras = getIntent().getExtras();
        try {
        	ourEmail = extras.getString("ourEmail");
        } catch (NullPointerException e) {
        	Log.e("AvocadoApp", "SignUpAboutYouActivity opened without valid 'userEmail' extra");
        }
        
        TextView emailLabel = getEmailLabel();
        // The e-mail is only displayed, not editable; with no e-mail, GONE removes the label from
        // the layout instead of leaving blank space.
        if (ourEmail != null) {
            emailLabel.setText(ourEmail);
            emailLabel.setVisibility(View.VISIBLE);
        } else {
            emailLabel.setVisibility(View.GONE);
        }

        // setup listeners for whole-screen controls
        getNameInput().setOnKeyListener(this);
        // Enter in the name field advances through onKey; the address-book link opens the contacts
        // picker through onClick.
        getAddressBookLabel().setOnClickListener(this);
        setDefaultTypeface(getAddressBookLabel());
        // -1 puts the screen in its no-error state.
        super.showErrorText(-1);
    }

    // return the name EditText field
    private EditText getNameInput() {
        return (EditText) findViewById(R.id.sign_up_about_you_name_input);
    }
    
    // return the static label showing the user's email address
    private TextView getEmailLabel() {
    	return (TextView) findViewById(R.id.sign_up_about_you_email_label);
    }
    
    // Address book link
    private TextView getAddressBookLabel() {
    	return (TextView) findViewById(R.id.sign_up_about_you_address_book_link);
    }

    // Advances to the "about_them" screen
    protected void continueToThem() {
    	// Clears an error left from a previous attempt before advancing.
    	super.showErrorText(-1);
    	
    	Intent aboutThemIntent = new Intent(this, SignUpAboutThemActivity.class);
    	aboutThemIntent.putExtra("ourEmail", ourEmail);
    	// The name is forwarded as typed; an empty field passes an empty string.
    	String ourFirstName = ((EditText) findViewById(R.id.sign_up_about_you_name_input)).getText().toString();
    	aboutThemIntent.putExtra("ourFirstName", ourFirstName);
    	startActivityForResult(aboutThemIntent, ABOUT_THEM);
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("AvocadoApp", "SignUpAboutYou onActivityResult req: " + requestCode + " result: " + resultCode);
        if (requestCode == ABOUT_THEM) {
        	// RESULT_OK finishes with success; RESULT_CANCELED (0) matches neither branch and
        	// leaves the screen open; positive codes are SignUpProgressActivity constants.
        	if (resultCode == RESULT_OK) {
        		setResult(RESULT_OK);
                finish();
        	} else if (resultCode >= 1) {
        		// Defaults to the generic error text, so an unlisted positive code such as 3 shows
        		// that text here instead of finishing. By contrast, 1 shows the invalid-e-mail
        		// message, and 8 or 9 set -1, so the code is passed up with finish().
        		int resId = R.string.sign_up_progress_title_unknown_error;
        		switch (resultCode) {
        		case SignUpProgressActivity.SIGNUP_RESULT_INVALID_EMAIL_YOURS:
        			resId = R.string.sign_up_progress_error_invalid_email_yours;
        			break;
        		case SignUpProgressActivity.SIGNUP_RESULT_MISSING_FIRST_NAME_YOURS:
        			resId = R.string.sign_up_progress_error_missing_first_name_yours;
        			break;
        		case SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_CONTINUE:
        			resId = -1;
        			break;
        		case SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_STOP:
        			resId = -1;
        			break;
        		}
        		if (resId == -1) { // pass the result on to the parent
        			setResult(resultCode);
        			finish();
        		} else { // tell the user what to fix
        			super.showErrorText(resId);
        		}
        	}
        } else if (requestCode == ADDRESS_BOOK ) {
        	if (resultCode == RESULT_OK) {
	    		Uri contactData = data.getData();
	    		Cursor c =  managedQuery(contactData, null, null, null, null);
	    		if (c.moveToFirst()) {
	    			// Only the given name is used on this screen; the _ID from the first cursor
	    			// row feeds the inherited lookup, and a null result keeps the typed name.
	    			String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
	    			String given = getFirstNameForContactId(id);
		            if (given != null) {
		            	getNameInput().setText(given);
		            }
	    		}
        	}
    	}
    }

    // pressing the "continue" button
	public void onContinueClicked(View view) {
		continueToThem();
	}

	// pressing the "enter" or "done" button in the text field.
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean handledEvent = false;
		// Reacts only to the key-down of Enter, so one press advances once; other keys return
		// false and reach the field.
		if (    (event.getAction() == KeyEvent.ACTION_DOWN) &&
				(keyCode == KeyEvent.KEYCODE_ENTER) ) {
			continueToThem();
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
