/*
 * Lets the user choose which list receives shared text. The text arrives as an intent extra, and
 * the lists come from the content provider through a CursorLoader sorted by most recent update,
 * while a refresh from the service is requested at start. The adapter puts a new-list row at
 * position 0 ahead of the cursor rows. Choosing an existing list, or creating one through
 * CreateNewListActivity, runs a ListItemAddTask behind a progress dialog and finishes the activity
 * once an item comes back. Non-subscribers at the list limit are sent to the upsell screen
 * instead. The content observer and the service receiver both reload the loader so that changes
 * appear.
 */
package io.avocado.android.lists;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.subscription.SubscriptionUpsellActivity;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.apiclient.AvocadoListItem;
import io.avocado.apiclient.tasks.ListItemAddTask;

/**
 * The activity wrapper for the shared activity
 * intents. 
 *
 */

public class ListAddActivityLeaf extends TitleBarActivity
	implements DetachableResultReceiver.Receiver, LoaderManager.LoaderCallbacks<Cursor>  {

    private ListsAdapter mAdapter;
    private DetachableResultReceiver mReceiver;
    private AvocadoServiceHelper mServiceHelper;

    /**
     * Null when the intent has no extras or nothing is stored under the list_text_id key.
     */
    private String textToShare;

    private ProgressDialog progressDialog = null;

    /**
     * Request code that onActivityResult uses to recognise the result of CreateNewListActivity.
     */
    private final int kNewListActivityId = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setup the interface for this activity
        setContentView(R.layout.share_activity_list);
        setSaveButtonHidden(true); // hide the save button in the title bar
        
        // setup communication classes
        mServiceHelper = AvocadoServiceHelper.getServiceHelper(getApplicationContext());
		// Service results arrive in onReceiveResult through this handler, which is created on the
		// UI thread; onDestroy detaches the receiver.
		mReceiver = new DetachableResultReceiver(new Handler());
		mReceiver.setReceiver(this);
 
		mAdapter = new ListsAdapter(this);
    
        Typefaces.setAppThinTypeface(getAvocadoApp(),(TextView) findViewById(R.id.title));

		final ListView listView = (ListView) findViewById(R.id.listoflists);
		listView.setAdapter(mAdapter);
        listView.setHeaderDividersEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int idx, long itemId) {

				AvocadoApplication app = getAvocadoApp();

				// re-route clicks on "new list" button
				if (idx==0) {

					// Row 0 is the new-list entry, so subtracting it gives the number of lists.
					// For example, with 3 lists the adapter count is 4, and if the non-subscriber
					// limit is 3, a user without a subscription sees the upsell.
					int numberOfLists = listView.getAdapter().getCount() - 1;

					if (!getAvocadoApp().hasSubscription()
							&& numberOfLists >= app.getNonSubscriberListCreationLimit()){

						showUpsell();
					}
					else{

						Intent newListIntent = new Intent(ListAddActivityLeaf.this, CreateNewListActivity.class);
						// The new list's id comes back in onActivityResult under the listId extra.
						startActivityForResult(newListIntent, kNewListActivityId);
					}

				} else {
					// get the item selected and extract the id of the item so we can save
					// it with the list
					Cursor cursor = (Cursor) mAdapter.getItem(idx);
					if (cursor != null) {
						// The list's current item count is passed as the task's position argument;
						// onActivityResult passes 0 for a newly created list.
						addToListAndFinish(cursor.getString(ListsQueryWithCount.SID), cursor.getInt(ListsQueryWithCount.ITEMS_COUNT));			
					}
				}
			}
		});
		
		Bundle extras = getIntent().getExtras();
		
		// A missing extras bundle throws here and leaves textToShare null.
		try{
			textToShare = (String) extras.getSerializable(getString(R.string.list_text_id));
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}

		// Start looking for changes to list data.
		getSupportLoaderManager().initLoader(ListsQueryWithCount._TOKEN, null, this);
        // The loader shows the lists already stored while the service fetches the latest ones; the
        // STATUS_FINISHED result then triggers a reload.
        mServiceHelper.getLatestLists(mReceiver);

	}


	@Override
	protected void onCancelClicked() {
		finish();
	}
	


	@Override
	protected void onSaveClicked() {
		// We are just selecting the list, so don't allow this click
	}
	
	// Watch for changes to the lists in the database( else servcie will load remote changes into the provider
	// and we will miss it!)
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

	/**
	 * Forces the existing loader to query again, and does nothing if the loader has not been
	 * created yet.
	 */
	private void reload() {
		Loader<Cursor> loader = getSupportLoaderManager().getLoader(ListsQueryWithCount._TOKEN);
		if (loader!=null) loader.forceLoad();
	}

	@Override
	protected void onResume() {
		// Registered only between onResume and onPause; passing true also matches URIs below the
		// lists URI.
		getContentResolver().registerContentObserver(AvocadoContract.Lists.CONTENT_URI, true, mObserver);
    	super.onResume();
	}
	
	@Override
	protected void onPause() {
		getContentResolver().unregisterContentObserver(mObserver);
    	super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	
        // detach the reveiver object so we do not leak acticities
        mReceiver.clearReceiver();
	}
	
	private void addToListAndFinish(String listSid, int position) {
		
		// The anonymous subclass wraps the task's own pre and post steps with the shared progress
		// dialog. The activity finishes only when an item was created; on a null result the dialog
		// closes and the user can choose again.
		ListItemAddTask addTask = new ListItemAddTask(listSid, textToShare, position,
				getAvocadoApp(), getAvocadoApp().getApiClient() ) {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				onBeforeListTask();
			}
			
			@Override
			protected void onPostExecute(AvocadoListItem itemCreated) {
				onAfterListTask();
				if (itemCreated!=null) {
					ListAddActivityLeaf.this.finish(); // finish this activity
				}			
			}			
		};
		
		addTask.execute();
		
	}
	
	private void startListProgressDialog() {
		// The dialog is created for the first task and shown again for later ones, so a single
		// instance is reused.
		if (progressDialog==null) {
			progressDialog = startProgressDialog();
		} else {
			progressDialog.show();
		}
	}
	
	private void endListProgressDialog() {
		if (progressDialog != null) {
			// Dismissed rather than discarded, so startListProgressDialog can show it again.
			progressDialog.dismiss();			
		}
	}
	
	private void onBeforeListTask() {
		startListProgressDialog();
	}
	
	private void onAfterListTask() {
		endListProgressDialog();
	}
    
    @Override
    public ProgressDialog startProgressDialog() {
    	// An indeterminate dialog with an empty title.
    	return ProgressDialog.show(this, "", getString(R.string.dialog_progress), true);
    }
	
    /** Implementation of {@link DetachableResultReceiver.Receiver} that updates the UI in
     *  response to asynchronous messages received from background
     *  operations. */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only STATUS_FINISHED is handled; other status codes are ignored.
        switch (resultCode) {
        
            case AvocadoService.STATUS_FINISHED:
       	        // refresh the list view
                reload();
                break;
        }
    }

	/**
	 * The column indices below must match positions in PROJECTION: SID 1 is sid, NAME 2 is name,
	 * TIME_UPDATED 4 is time_updated and ITEMS_COUNT 5 is items_count.
	 */
	private interface ListsQueryWithCount {
        /**
         * Loader id shared by initLoader, reload, onCreateLoader and onLoadFinished.
         */
        int _TOKEN = 0x1000;

        String[] PROJECTION = {
                "_id",
                "sid",
                "name",
                "time_created",
                "time_updated",
                "items_count",
        };

        int SID = 1;
        int NAME = 2;
        int ITEMS_COUNT = 5;
        int TIME_UPDATED = 4;
    }
	
	/**
	 * The main list adapter
	 * 
	 *
	 */
    private class ListsAdapter extends BaseAdapter {

		private static final int TYPE_ITEM = 0;
		private static final int TYPE_ADD = 1;
		
		/**
		 * Holds the loader's cursor. This outer adapter shifts every position by one to make room
		 * for the new-list row at index 0.
		 */
		private ListsCursorAdapter mCursorAdapter;
		
		public ListsAdapter(Context ctx) {
			mCursorAdapter = new ListsCursorAdapter(ctx);
		}
		
    	public Cursor swapCursor(Cursor newCursor) {
    		return mCursorAdapter.swapCursor(newCursor);
    	}
    	
    	/**
    	 * Observers are also registered on the inner cursor adapter, so its change notifications
    	 * after swapCursor reach the ListView through this wrapper.
    	 */
    	@Override
    	public void registerDataSetObserver (DataSetObserver observer) {
    		super.registerDataSetObserver(observer);
    		mCursorAdapter.registerDataSetObserver(observer);
    	}

    	@Override
    	public void unregisterDataSetObserver (DataSetObserver observer) {
    		super.unregisterDataSetObserver(observer);
    		mCursorAdapter.unregisterDataSetObserver(observer);
    	}		
    	
    	@Override
    	public int getCount () {
    		// Add one for the button item to add a new list manually
    		return mCursorAdapter.getCount() + 1; 
    	}
    	
		@Override
		public int getViewTypeCount() {
			// Separate view types keep the new-list row and the cursor rows in separate recycle
			// pools, so a convertView at position 0 always comes from the branch below.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// First item is add button, then all the rest
			return (position==0) ? TYPE_ADD : TYPE_ITEM; 
		}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		
    		View view = convertView;
    		if (position == 0) {
    			// add "Add List" button at top of list
    			ViewHolder vh = null;
    			// The ViewHolder is created only when the row is inflated; recycled views already
    			// carry it in their tag.
    			if (view==null) {
    				view = getLayoutInflater().inflate(R.layout.share_activity_list_row, parent, false);
    				vh = new ViewHolder();
    				vh.listItem = (TextView) view.findViewById(R.id.lists_item_title);
					Typefaces.setAppListTypeface(getAvocadoApp(), vh.listItem);
    				view.setTag(vh);
    			} else {
    				vh = (ViewHolder)view.getTag();
    			}

				AvocadoApplication app = (AvocadoApplication)getApplicationContext();
				// Uses the same threshold as the click handler, so the label changes exactly when
				// a click would open the upsell. For example, 3 stored lists with a limit of 3
				// shows the at-limit text.
				if (!getAvocadoApp().hasSubscription() &&
						mCursorAdapter.getCount() >= app.getNonSubscriberListCreationLimit()) {
					vh.listItem.setText(R.string.list_select_new_list_at_nonsub_limit);
				}else{
					vh.listItem.setText(R.string.list_select_new_list);
				}
    		} else {
    			// all other rows, just let the cursor adapter handle it
    			view = mCursorAdapter.getView(position-1, convertView, parent);
    		}
    		
            return view;
    	}    	    	

    	@Override
    	public boolean hasStableIds() {
    		return true;
    	}
    	
    	@Override
    	public Object getItem(int position) {
    		// Row 0 has no backing item and returns null; the click handler deals with index 0
    		// before it calls this.
    		return (position>0) ? mCursorAdapter.getItem(position-1) : null; 
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		// Row 0 reports id 0, and every other row reports the cursor adapter's id for the
    		// shifted position.
    		return (position>0) ? mCursorAdapter.getItemId(position-1) : 0; 
    	}
		
		private class ViewHolder {
			private TextView listItem;
		}
			
		private class ListsCursorAdapter extends CursorAdapter {
		
			public ListsCursorAdapter(Context ctx) {
				// Starts with no cursor and with auto-requery off; rows appear once onLoadFinished
				// swaps in a cursor.
				super(ctx, null, false);
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
		        View rowView = getLayoutInflater().inflate(R.layout.share_activity_list_row, parent, false);
		        ViewHolder vh = new ViewHolder();
		        vh.listItem = (TextView) rowView.findViewById(R.id.lists_item_title);
				Typefaces.setAppListTypeface(getAvocadoApp(), vh.listItem);
		        
		        rowView.setTag(vh);
		        return rowView;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((ViewHolder)view.getTag()).listItem.setText(cursor.getString(ListsQueryWithCount.NAME));
			}
			
		}
		
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	/*
    	 * if a result is returned, and returned from new list activity then
    	 * we store the item in the database and finish this activity, otherwise pass
    	 * it onwards
    	 */
    	if (requestCode == kNewListActivityId) {
    		// A cancelled or failed creation does nothing and leaves the picker open. On success,
    		// the returned id is used right away with position 0.
    		if (resultCode == RESULT_OK) {
				String listSid = data.getStringExtra("listId");
				addToListAndFinish(listSid, 0);
    		}
			
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

	/**
	 * Show the subscription activity as the user is not a subscriber
	 */
	private void showUpsell() {
		// Show subscription screen
		Intent subscriptionUpsell = new Intent(this, SubscriptionUpsellActivity.class);
		startActivity(subscriptionUpsell);
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Loader<Cursor> loader = null; 
		if (id == ListsQueryWithCount._TOKEN) {
			
            // Queries the lists URI that includes item counts, with no selection and the most
            // recently updated lists first.
            loader = new CursorLoader(ListAddActivityLeaf.this,   
            		AvocadoContract.Lists.CONTENT_WITH_ITEMS_COUNT_URI,
            		ListsQueryWithCount.PROJECTION, null, null,
                    "time_updated DESC ");
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == ListsQueryWithCount._TOKEN) {
            mAdapter.swapCursor(cursor);
       	} else {
       		// Cursors from any other loader id are closed, since nothing displays them.
       		cursor.close();
       	}		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
