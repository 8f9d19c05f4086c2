/*
 * Sends the sign-up request and turns its outcome into a result code for the screen that started
 * this one. onCreate reads six strings from the extras and, unless the shared API client is
 * already logged in, starts SignUpTask, whose background call to apiClient.signUp produces a
 * response that onSignUpComplete handles back on the UI thread. A 200 goes on to
 * LoginProgressActivity, a 400 maps the server message to a SIGNUP_RESULT code and finishes, and a
 * 502 acts on a server error code. Anything else shows an error and finishes after a delay.
 * onActivityResult forwards the results of the launched screens to the parent.
 */
package io.avocado.android.intro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoAPIResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up progress screen
 */
public class SignUpProgressActivity extends BaseActivity {
	/**
	 * Result codes returned to the parent through setResult. All are positive, so they cannot
	 * collide with RESULT_OK (-1) or RESULT_CANCELED (0); the about-you and about-them screens
	 * compare against these values.
	 */
	public static final int SIGNUP_RESULT_INVALID_EMAIL_YOURS = 1;
	public static final int SIGNUP_RESULT_INVALID_EMAIL_THEIRS = 2;
	public static final int SIGNUP_RESULT_PASSWORD_TOO_SHORT = 3;
	public static final int SIGNUP_RESULT_PASSWORDS_DONT_MATCH = 4;
	public static final int SIGNUP_RESULT_MISSING_FIRST_NAME_YOURS = 5;
	public static final int SIGNUP_RESULT_MISSING_FIRST_NAME_THEIRS = 6;
	public static final int SIGNUP_RESULT_UNKNOWN_ERROR = 7;
	public static final int SIGNUP_RESULT_ROLLBACK_AND_CONTINUE = 8;
	public static final int SIGNUP_RESULT_ROLLBACK_AND_STOP = 9;

	/**
	 * Copied from the intent extras in onCreate and handed to SignUpTask; each stays null if its
	 * extra is absent.
	 */
	private String ourEmail = null;
	private String ourFirstName = null;
	private String theirEmail = null;
	private String theirFirstName = null;
	private String password = null;
	private String passwordConfirmation = null;
	
	// int values are server-side error codes
	private enum ErrorType {
		/**
		 * Compared with the integer 'code' field of a 502 response body in onSignUpComplete; for
		 * example, a code of 5 leads to HangOnActivity.
		 */
		InviterHasInvitation  (4),
		InviteeEmailInUse     (5);
		private final int value;
		ErrorType(int val) { value = val; }
		public int getValue() { return value; }
    };
	
	// id's for Intent returns
	private final int kLoginProgressActivityId = 1;
	/**
	 * Request codes 1 (login progress) and 2 (hang-on) let onActivityResult route each returning
	 * screen.
	 */
	private final int kHangOnActivityId = 2; 
	
	protected final boolean kShowErrorsInline = false;
	
	private boolean returnTrip = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("AvocadoApp", "Creating SignUpProgressActivity");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.sign_up_progress);
        
        setDefaultTypefaceByViewId(R.id.sign_up_progress_title);
        
        // Without extras, getString throws on the null bundle; the catch logs, and all six fields
        // stay null and reach the API call as null.
        Bundle extras = getIntent().getExtras();
        try {
        	ourFirstName = extras.getString("ourFirstName");
        	ourEmail = extras.getString("ourEmail");
        	theirFirstName = extras.getString("theirFirstName");
        	theirEmail = extras.getString("theirEmail");
        	password = extras.getString("password");
        	passwordConfirmation = extras.getString("passwordConfirmation");
        } catch (NullPointerException e) {
        	Log.e("AvocadoApp", "SignUpProgressActivity opened without valid 'userEmail' extra");
        }
        
        Log.i("AvocadoApp", "Doing signup");
        // When the client already reports a login, no sign-up request is sent from here.
        if (!getAvocadoApp().getApiClient().isLoggedIn()) {
        	doSignUp();
        } else {
        	Log.i("AvocadoApp", "skipping signup");
        }
    }
    
    private TextView getProgressLabel() {
    	return (TextView) findViewById(R.id.sign_up_progress_title);
    }
    
    private ProgressBar getActivityIndicator() {
    	return (ProgressBar) findViewById(R.id.sign_up_progress_bar);
    }
    
    // Sets the instructional text
    private void setProgressText(int id) {
    	Resources res = getResources();
    	setProgressText(res.getString(id));
    }

    private void setProgressText(String text) {
    	getProgressLabel().setText(text);
    }
    
    private void doSignUp() {
		Log.i("AvocadoApp", "SignUpProgressActivity signing up");
    	// The label changes before the task starts, so the wait shows the signing-up text.
    	setProgressText(R.string.sign_up_progress_title_signing_up);
    	getActivityIndicator().isIndeterminate();

        // The task gets its own references to the values, so doInBackground reads only its fields
        // and not the activity's.
        SignUpTask task = new SignUpTask(ourFirstName, ourEmail, 
        		theirFirstName, theirEmail, password, 
        		passwordConfirmation, getAvocadoApp().getApiClient());
        task.execute();
    }
    
    private void onSignUpComplete(AvocadoAPIResponse response) {
    	// A null response means the API call threw; only a toast is shown, no result is set, and
    	// the activity stays open.
    	if (response == null) {
    		Toast.makeText(this, "There was an error during signup", Toast.LENGTH_LONG).show();
    	} else {
	    	int code = response.getResponseCode();
	    	if (code == 200) {
		        continueToLogin();
	    	} else if (code == 400) {
	    		// catch error codes to handle error in inline text field
	    		JSONObject data = response.getJSONObject();
	    		// A 400 whose body has no 'message' key sets no result and does not finish.
	    		if (data != null && data.has("message")) {
		    		String message = null;
		    		try {
		    			message = data.getString("message");
		    		} catch (JSONException e) {
		    			Log.e("AvocadoApp", "Received a 400 during signup, but with an invalid or missing 'message'");
		    		}
		    		finishWithErrorFromResponse(message);
	        	}
	    	} else if (code == 502) {
	    		try {
		    		Log.i("AvocadoApp", response.getResponse());
	    			// The raw body is parsed as JSON again. A body without an integer 'code'
	    			// throws JSONException, which is printed and nothing else happens; codes other
	    			// than 4 and 5 also leave the screen as it is.
	    			int errorCode = new JSONObject(response.getResponse()).getInt("code");
	    			if (errorCode == ErrorType.InviteeEmailInUse.getValue())
	    			{
	    				// The partner's e-mail is already in use: HangOnActivity is started with
	    				// the partner's details, and its result is passed straight up in
	    				// onActivityResult.
	    				Intent intent = new Intent(this, HangOnActivity.class);
	    				intent.putExtra("theirEmail", theirEmail);
	    				intent.putExtra("userType", "INVITED");
	    				intent.putExtra("theirName", theirFirstName);
	    				startActivityForResult(intent, kHangOnActivityId);	    				
	    			}
	    			else if (errorCode == ErrorType.InviterHasInvitation.getValue())
	    			{
		               // Code 4, the user already has an invitation: the dialog's Okay button
		               // finishes with SIGNUP_RESULT_ROLLBACK_AND_CONTINUE, which the about-you
		               // and about-them screens pass up instead of showing an error.
		               new AlertDialog.Builder(this)
		               .setTitle("You're already invited!")
		               .setMessage("Ask " + theirFirstName + " for the password they created for the two of you, and use that on the next screen!")
		               .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
		                  @Override
		                  public void onClick(DialogInterface dialog, int which) {
		                     // close the activity and return the rollback code to the parent
			                 setResult(SIGNUP_RESULT_ROLLBACK_AND_CONTINUE);
		                     finish();
		                  }
		               }).show();
	    			}
	    		} catch (JSONException je) {
	    			je.printStackTrace();
	    		}	    		
	    	} else {
	    		// some other error cases
		        setProgressText(R.string.sign_up_progress_title_unknown_error);
		        // The indicator is hidden and RESULT_CANCELED is set now, so the parent sees a
		        // cancel when the activity finishes 2000 ms, or two seconds, later.
		        getActivityIndicator().setVisibility(View.INVISIBLE);
		        
		        // tell our parent Activity that we did not complete the signup
		        setResult(RESULT_CANCELED);
		        finishAfterDelay(2000);
	    	}
    	}
    }

    private void finishAfterDelay(long delayMs) {
        // Each call creates a new java.util.Timer, whose background thread runs
        // FinishAfterDelayTask once after delayMs milliseconds.
        FinishAfterDelayTask delayedFinish = new FinishAfterDelayTask();
        Timer timer = new Timer("delayedSignUpProgressFinish");
        timer.schedule(delayedFinish, delayMs); 
    }
    
    /**
     * Maps a server error message to a sign-up result code and finishes.
     * 
     * @param message the response message from the server when a 400 is received
     */
    private void finishWithErrorFromResponse(String message) {
    	String sign_up_progress_error_first_name = "Please specify a first name for yourself.";
    	String sign_up_progress_error_boo_name = "Please specify a first name for your boo.";
    	String sign_up_progress_error_email = "We can't understand your e-mail address.";
    	String sign_up_progress_error_long_email = "We can't understand their e-mail address.";
    	String sign_up_progress_short_password = "Password must be at least 6 characters long.";
    	String sign_up_progress_password_mismatch = "Password and confirmation must match.";
    	
    	// Checks run in order and the first case-insensitive match wins; for example, 'PASSWORD
    	// MUST BE AT LEAST 6 CHARACTERS LONG.' gives 3. Any text outside these six strings,
    	// including different server wording, gives SIGNUP_RESULT_UNKNOWN_ERROR (7).
    	if (message.equalsIgnoreCase(sign_up_progress_error_first_name)) {
    		setResult(SIGNUP_RESULT_MISSING_FIRST_NAME_YOURS);
    	} else if (message.equalsIgnoreCase(sign_up_progress_error_boo_name)) {
    		setResult(SIGNUP_RESULT_MISSING_FIRST_NAME_THEIRS);
    	} else if (message.equalsIgnoreCase(sign_up_progress_error_email)) {
    		setResult(SIGNUP_RESULT_INVALID_EMAIL_YOURS);
    	} else if (message.equalsIgnoreCase(sign_up_progress_error_long_email)) {
    		setResult(SIGNUP_RESULT_INVALID_EMAIL_THEIRS);
    	} else if (message.equalsIgnoreCase(sign_up_progress_short_password)) {
    		setResult(SIGNUP_RESULT_PASSWORD_TOO_SHORT);
    	} else if (message.equalsIgnoreCase(sign_up_progress_password_mismatch)) {
    		setResult(SIGNUP_RESULT_PASSWORDS_DONT_MATCH);
    	} else {
    		setResult(SIGNUP_RESULT_UNKNOWN_ERROR);
    	}
    	// Reached after every branch above, so this path always ends with one of codes 1 to 7.
    	finish();
    }
    
    private void continueToLogin() {
    	Intent loginProgressIntent = new Intent(this, LoginProgressActivity.class);
    	// Login uses the same own e-mail and password that were just sent to sign-up.
    	loginProgressIntent.putExtra("email", ourEmail);
    	loginProgressIntent.putExtra("password", password);
    	startActivityForResult(loginProgressIntent, kLoginProgressActivityId);
    }
    
    
    /**
     * @param requestCode kLoginProgressActivityId or kHangOnActivityId
     * @param resultCode  result of the started activity
     * @param data        result data of the started activity
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("AvocadoApp", "SignUpProgress onActivityResult req: " + requestCode + " result: " + resultCode);
    	if (requestCode == kLoginProgressActivityId) {
    		// Any login result other than RESULT_OK, whatever its code, becomes RESULT_CANCELED
    		// for the parent; the activity finishes in both cases.
    		if (resultCode == RESULT_OK) {
            	// tell the parent Activity that we are good
                setResult(RESULT_OK);
    		} else {
                setResult(RESULT_CANCELED);        		
    		}
            finish();
    	} else if (requestCode == kHangOnActivityId) {
    	    // The hang-on screen's result code is forwarded unchanged.
    	    setResult(resultCode);
            finish();        		
    	} else {
            // Unrecognised request codes go to the base class handler.
            super.onActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * Performs the signup steps in an async task
     *
     */
    protected class SignUpTask extends AsyncTask<Void, Void, AvocadoAPIResponse> {
    	
    	/**
    	 * Captured at construction, so the background thread works only with these fields.
    	 */
    	String ourFirstName = null;
    	String ourEmail = null;
    	String theirFirstName = null;
    	String theirEmail = null;
    	String password = null;
    	String passwordConfirmation = null;
    	AvocadoAPIClient apiClient = null;
    	
    	public SignUpTask(
    			String ourFirstName, 
    			String ourEmail,
    			String theirFirstName,
    			String theirEmail,
    			String password,
    			String passwordConfirmation,
    			AvocadoAPIClient apiClient) {
    		this.ourFirstName = ourFirstName;
    		this.ourEmail = ourEmail;
    		this.theirFirstName = theirFirstName;
    		this.theirEmail = theirEmail;
    		this.password = password;
    		this.passwordConfirmation = passwordConfirmation;
    		this.apiClient = apiClient;
    	}

    	/**
    	 * @param params (none)
    	 * @return the API response, or null if the request failed
    	 */
        @Override
        protected AvocadoAPIResponse doInBackground(Void... params) {
        	AvocadoAPIResponse response = null;
        	try {
				response = apiClient.signUp(
						ourFirstName, 
						ourEmail,
						theirFirstName,
						theirEmail,
						password,
						passwordConfirmation);
			} catch (AvocadoAPIException e) {
        		// API errors leave the response null
			}
        	// The response, or null after an exception, is handed to onPostExecute.
        	return response;
        }
        
        @Override
        protected void onPostExecute(AvocadoAPIResponse response) {
        	// AsyncTask runs this on the UI thread, so onSignUpComplete may update views and start
        	// activities.
        	onSignUpComplete(response);
        }

    }


    /**
     * Tiny helper task used to close the activity after a delay
     *
     */
    private class FinishAfterDelayTask extends TimerTask {
        @Override
        public void run() {
            // Called on the Timer's own thread once the delay elapses; the parent receives the
            // result that was set before scheduling.
            finish();
        }
    }
}
