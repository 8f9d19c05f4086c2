package io.avocado.android.lists;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.apiclient.AvocadoList;

/**
 * Activity that presents a UI for adding a new list to the user's lists.
 */
public class CreateNewListActivity extends TitleBarActivity implements View.OnKeyListener,
		DetachableResultReceiver.Receiver {

	private AvocadoServiceHelper mServiceHelper;
	private DetachableResultReceiver mReceiver;

	private ListEditText listNameEditText;
	private Button listCreateButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i("AvocadoApp", "Creating NewListActivity screen.");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_list);
		
		setSaveButtonHidden(true); // hide the save button in the title bar
        
        mServiceHelper = AvocadoServiceHelper.getServiceHelper(this);
        
		// Start listening for results from the AvocadoService class
		mReceiver = new DetachableResultReceiver(new Handler());
		// Results of createList arrive in onReceiveResult through this receiver.
		mReceiver.setReceiver(this);	
		
        setDefaultTypefaceByViewId(R.id.list_create_instructions);
        setDefaultTypefaceByViewId(R.id.list_create_input);
        setButtonTypefaceByViewId(R.id.list_create_button);
		
        listNameEditText = (ListEditText) findViewById(R.id.list_create_input);
        listNameEditText.setOnKeyListener(this);
                
        listCreateButton = (Button) findViewById(R.id.list_create_button);

	}
	
	/**
	 * Override the parent class save and cancel methods as this class has its own define buttons and structure
	 */
	@Override
	protected void onSaveClicked() {
	}

	@Override
	protected void onCancelClicked() {
		finish();
	}


	/**
	 * Open the software keyboard when the activity is resumed
	 */
	@Override
	protected void onResume() {
		super.onResume();
		listNameEditText.openKeyboard(100);
	}
	
	/**
	 * Close the software keyboard when onpause called
	 */
	@Override
	protected void onPause() {
		listNameEditText.closeKeyboard();
		super.onPause();
	}
	
	/**
	 * Entry point to add list event. Takes the name from the input box
	 * and creates a new list using the online service.
	 */
	protected void createNewList() {
		// Make sure we have something to save
		String listText = listNameEditText.getText().toString().trim();
		// The name is trimmed, so whitespace-only input sends nothing.
		if (listText.length()>0) {
			// disable the button to prevent double clicking
			listCreateButton.setText(getString(R.string.list_saving));
			listCreateButton.setEnabled(false);
			listNameEditText.closeKeyboard();
			// Save the list on the server
			mServiceHelper.createList(listText, mReceiver);
		}
	}


	/**
	 * Event handler called by the "Add/Save" button in the UI
	 * @param view
	 */
	public void onAddListClicked(View view) {
		createNewList();
	}

	
	/**
	 * Handle any keyboard input events on the edit text item
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Check the event is a key down event
		boolean handled = false;
		// Only the key-down of Enter creates the list. All other keys pass through to the edit
		// text.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// if enter key, then add the list
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				createNewList();
				handled = true;
			}
		}
		return handled;
	}

	
	/**
	 * Receiver interface that handles the responses 
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		
		AvocadoList list = null;
        // Result codes other than 3 and 2 are ignored.
        switch (resultCode) {

            case AvocadoService.STATUS_FINISHED: // success
            	// The list has been created, return its id to the caller
            	list = (AvocadoList)resultData.getSerializable("io.avocado.android.extra.DATA");
				Intent data = new Intent();
				// The caller reads the new list's id under "listId", as ListAddActivityLeaf does
				// in onActivityResult.
				data.putExtra("listId", list.getId());
				setResult(RESULT_OK, data);
				finish();

                break;
                
            case AvocadoService.STATUS_ERROR: // failure
            	listCreateButton.setText(getString(R.string.list_create_button_text));
            	listCreateButton.setEnabled(true);
            	Exception ex = ((Exception)resultData.getSerializable("io.avocado.android.extra.EXCEPTION"));
            	// A failure without an exception shows no message and leaves the activity open.
            	if (ex!=null) {
            		Log.e("AvocadoApp", "Failed to add the list: "+ex.getLocalizedMessage(),ex);
            		Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            	}
                break;
        }
	}

	

}
