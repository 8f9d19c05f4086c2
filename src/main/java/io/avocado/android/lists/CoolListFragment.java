/*
 * Shows the items of one list in a ListView backed by two CursorLoaders. The item query's result
 * force-loads the list query, and that result rebuilds mList and the per-row ListItem wrappers in
 * refreshList. ListAdapter draws rows from the listItems field. A long-press drag, the checkbox,
 * the star and a tap to expand each reorder listItems locally and redraw first, then send the
 * change through AvocadoServiceHelper with the item's new index. App notifications arriving at two
 * BroadcastReceivers apply edits, deletions, temporary additions, renames and list switches. The
 * service's fetch result and the content observers on the list and item URIs call reload, which
 * force-loads the item query again.
 */
package io.avocado.android.lists;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.lightbox.ListLightboxActivity;
import io.avocado.android.provider.AvocadoContract;
import io.avocado.android.service.AvocadoService;
import io.avocado.android.service.AvocadoServiceHelper;
import io.avocado.android.util.DetachableResultReceiver;
import io.avocado.android.util.StringUtil;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;
import io.avocado.apiclient.AvocadoUser;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fragment that represents a single individual list. This version supports touch drag and drop re-ordering.
 */
public class CoolListFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Query for the single list row selected by sid, read from the items-count URI. Each int
	 * constant is a column position in PROJECTION, so adding or reordering a column must shift
	 * them. _TOKEN is also the loader id that onCreateLoader and onLoadFinished switch on.
	 */
	interface ListsQueryWithCount {
        final static int _TOKEN = 0x1000;

        final static String[] PROJECTION = {
            "_id",
            "sid",
            "name",
            "time_created",
            "time_updated",
            "items_count",
        };

        final static int SID = 1;
        final static int NAME = 2;
        final static int TIME_CREATED = 3;
        final static int TIME_UPDATED = 4;
        final static int ITEMS_COUNT = 5;
    }

    /**
     * Query for every item whose list_sid equals listId. As above, each int is the column's
     * position in PROJECTION. _TOKEN is the loader id that reload and the fetch receiver use to
     * look this loader up.
     */
    private interface ListItemsQuery {
        final static int _TOKEN = 0x2000;

        final static String[] PROJECTION = {
        	"_id",
            "list_id",
            "sid",
            "list_sid",
            "name",
            "position",
            "complete",
            "important",
            "user_sid",
            "update_time",
            "image_url_tiny",
            "image_url_small",
            "image_url_medium",
            "image_url_large"
        };

        int LIST_ID = 1;
        int SID = 2;
        int LIST_SID = 3;
        int NAME = 4;
        int POSITION = 5;
        int COMPLETE = 6;
        int IMPORTANT = 7;
        int USER_ID = 8;
        int UPDATE_TIME = 9;
        int IMAGE_URL_TINY = 10;
        int IMAGE_URL_SMALL = 11;
        int IMAGE_URL_MEDIUM = 12;
        int IMAGE_URL_LARGE = 13;
    }

	/**
	 * Pairs an AvocadoListItem with the row state this fragment keeps for it. It is Serializable
	 * because instances travel as the "item" extra in dialog arguments and notification intents.
	 * The two bitmaps are transient, so Java serialization leaves them out.
	 */
	static class ListItem implements Serializable
	{
		private static final long serialVersionUID = 0L;
		AvocadoListItem avocadoListItem;
		/**
		 * True for the one row shown expanded. selectListItem sets it, and refreshList uses it to
		 * find the expanded row again after a rebuild.
		 */
		boolean isExpanded = false;
		/**
		 * False only for the row being dragged, from the long click until onDrop, so setView draws
		 * an empty placeholder instead of its contents.
		 */
		boolean renderContents = true;
		/**
		 * Measured height of the row at long-click time. The placeholder is sized to it so the
		 * other rows keep their places while dragging.
		 */
		int itemHeight = 0;
		int preCompletedIndex = 0;
		
		/**
		 * Local images that setViewContents shows when no remote URL is available. They are filled
		 * from the LIST_EDITED_PRE notification.
		 */
		private transient Bitmap expandedThumbnail;
		private transient Bitmap tinyThumbnail;

	    public ListItem()
	    {
	    }
	    
	    /** Called when the serialized stream holds no data for this class. */  
	    private void readObjectNoData() 
	    throws ObjectStreamException 
	    {  
	    }
	    
	    public boolean hasExpandedThumbnail()
	    {
	    	return this.expandedThumbnail != null;
	    }
	    public Bitmap getExpandedThumbnail()
	    {
	    	return this.expandedThumbnail;
	    }
	    public boolean hasTinyThumbnail()
	    {
	    	return this.tinyThumbnail != null;
	    }
	    public Bitmap getTinyThumbnail()
	    {
	    	return this.tinyThumbnail;
	    }
	    public void setExpandedThumbnail(Bitmap bmp)
	    {
	    	this.expandedThumbnail = bmp;
	    }
	    public void setTinyThumbnail(Bitmap bmp)
	    {
	    	this.tinyThumbnail = bmp;
	    }
	}
    
    private final String LOG_TAG = "AvocadoListActivity";
    /**
     * Built anew in onLoadFinished for each list-query result, with mListItems as its item list.
     * It stays null until the first such result, which is why the rename dialog, the temporary-add
     * handler and refreshList check it.
     */
    private AvocadoList mList = null;
    /**
     * Items parsed from the latest item-query cursor. The list-query result passes this reference
     * into the new AvocadoList.
     */
    private List<AvocadoListItem> mListItems = null;
    
    /**
     * ListView widget that shows the items of the list
     */
    private CoolListView listView;
    /**
     * Adapter which converts listItems to row views inside the listView
     */
    private ListAdapter adapter;
    
    /**
     * Contains the current set of states present in the current list.
     */
    private List<ListItem> listItems;
    /**
     * View we can use as a drag target.
     */
    private View draggableView;
    /**
     * Absolute position and size of draggableView inside dragHolder. It is created on long click
     * and moved by positionDragView.
     */
    private AbsoluteLayout.LayoutParams draggableViewLayoutParams;
    private ViewGroup dragHolder;
    /**
     * Offset of listView inside its window, cached by getStatusBarHeight. It is subtracted from
     * global rectangles so the drag view lines up with the pressed row.
     */
    private int windowTopChromeWidth;
    
    private int windowTopChromeHeight;
    /**
     * The list item that is currently expanded
     */
    private ListItem expandedItem = null;
    /**
     * Bitmap reused for the expanded row's image while it stays expanded. It is cleared whenever
     * the selection changes or the list is rebuilt.
     */
    private Bitmap expandedBitmap;
    
    /* Meta information about the state of the drag in progress */
    private int dragFirstPointY;
    /**
     * dragFirstPointY is the finger's Y at the long click, dragStartY is the drag view's top at
     * that moment, and dragMidPointY is the row's vertical middle. The move handlers offset each
     * of them by the finger's travel.
     */
    private int dragStartY;
    private int dragMidPointY;
    /**
     * Current index of the dragged item in listItems, updated as it swaps rows.
     * startingLongClickItemIndex keeps the index it began at, so onDrop can tell whether it moved.
     */
    private int longClickItemIndex;
    private int startingLongClickItemIndex;
    
    /* Animation for the loader */
    private Animation loadingAnimation;
    
  	Typeface listTypeface;
  	
  	/**
  	 * sid of the shown list, used as the selection argument of both loaders. It comes from the
  	 * arguments, the saved state, or a NEW_ITEM_ID notification.
  	 */
  	private String listId = null;
  	private ListIdReceiver listIdReceiver = new ListIdReceiver();
  	/**
  	 * Set once the loaders have been started, so a later list switch knows it must destroy them
  	 * before starting new ones.
  	 */
  	private boolean loaderInitialized = false;
  	private DialogFragment renameListDialog;
  	
  	private CoolListDialogReceiver dialogReceiver;
  	
  	private AvocadoServiceHelper mServiceHelper;
  	/**
  	 * Holds the fetch receiver, which the activity keeps across configuration changes as its last
  	 * custom non-configuration instance.
  	 */
  	private State mState;
  	/**
  	 * List id to announce on the next onResume, once the notification receivers are registered.
  	 */
  	private String pendingListId;
  	
  	Handler newItemDialogHandler = new Handler();
  	private DialogFragment newItemDialog;
  	/**
  	 * Builds and shows the add-item dialog for mList. It is posted through newItemDialogHandler so
  	 * showNewItemInput can delay or replace it. It uses EDIT_DIALOG_TAG, so that method sees it as
  	 * showing.
  	 */
  	Runnable newItemDialogRunnable = new Runnable() {
  		public void run() {
  			Bundle newArgs = new Bundle();
  			newArgs.putSerializable("list", mList);
  			newArgs.putInt("mode", CoolListAddEditDialog.MODE_ADD);

  			newItemDialog = new CoolListAddEditDialog();
  			newItemDialog.setArguments(newArgs);
  			newItemDialog.show(getSherlockActivity().getSupportFragmentManager(), EDIT_DIALOG_TAG);
  		}
  	};

  	final static int MENU_ID_EDIT = 0;
  	final static int MENU_ID_ADD = 1;
  	final static int MENU_ID_DELETE = 2;
	
	private View mInflatedView;

	/** True when the layout has its own list title view (two-column layout) */
	private boolean mTwoColumnMode;
	
	private CoolListAddEditDialog coolListAddEditDialog;
  	
	public static final String EDIT_DIALOG_TAG = "list_edit_dialog";
  	/** Action to rename the current list */
	public static final String RENAME_ITEM_ID = "io.avocado.android.lists.rename_list_id";
	public static final String ADD_ITEM_ID = "io.avocado.android.lists.add_list_id";
	public static final String NEW_ITEM_ID = "io.avocado.android.lists.new_list_id";
	public static final String REFRESH_LIST_ID = "io.avocado.android.lists.refresh_list_id";
	
	/**
	 * Forces the item loader to query again, and its result then force-loads the list loader, so
	 * both refresh. Does nothing while detached or before the item loader exists.
	 */
	private void reload() {
		if (getSherlockActivity() != null) {
			Loader<Cursor> loader = getSherlockActivity().getSupportLoaderManager().getLoader(ListItemsQuery._TOKEN);
			if (loader != null) {
				loader.forceLoad();
			}
		}
	}

	/**
	 * Registered in onResume on both content URIs. Any change below them triggers reload through a
	 * Handler created with this observer.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			reload();
		}
	};

	/**
	 * Callback that mState's receiver forwards service results to. Only STATUS_FINISHED matters:
	 * it re-reads the local data the service has written.
	 */
	private DetachableResultReceiver.Receiver mFetchResultReceiver = new DetachableResultReceiver.Receiver() {
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
	          case AvocadoService.STATUS_FINISHED: {
	        	  reload();
	              break;
	          }
	          default:
	              break;
	        }
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		// Get the list id if it exists
		if (getArguments() != null && getArguments().containsKey("listId")) {
			listId = getArguments().getString("listId");
		}
		// Saved state is read after the arguments. A list chosen later, for instance through
		// NEW_ITEM_ID, therefore survives recreation over the original argument.
		if (savedInstanceState != null) {
			listId = savedInstanceState.getString("listId");
		}
		
		mServiceHelper = AvocadoServiceHelper.getServiceHelper(getSherlockActivity().getApplicationContext());
		// Reuses the State kept by the activity across a configuration change when there is one,
		// so a fetch still in flight reports to this new fragment.
		mState = (State) getSherlockActivity().getLastCustomNonConfigurationInstance();
		if (mState == null) {
			// Create all helper receivers and pass references along
			mState = new State();
		}
		
		// Points the shared receiver at this instance's callback; onDestroy clears it again.
		mState.mFetchReceiver.setReceiver(mFetchResultReceiver);
		
	    dialogReceiver = new CoolListDialogReceiver();
		// These app notifications stay registered from onCreate to onDestroy. The list-id
		// notifications, by contrast, only listen between onResume and onPause.
		getAvocadoApp().addObserverForNotification("LIST_EDITED_PRE", dialogReceiver);
		getAvocadoApp().addObserverForNotification("LIST_EDITED", dialogReceiver);
		getAvocadoApp().addObserverForNotification("LIST_ITEM_DELETED", dialogReceiver);
		getAvocadoApp().addObserverForNotification("LIST_TEMP_ITEM_ADDED", dialogReceiver);
		getAvocadoApp().addObserverForNotification("LIST_ITEM_UPDATED", dialogReceiver);
		getAvocadoApp().addObserverForNotification("LIST_RENAMED", dialogReceiver);

		
		// Register for options menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		// An edit option menu
		menu.add(Menu.NONE, MENU_ID_EDIT, Menu.NONE, getString(R.string.edit))
	        .setIcon(R.drawable.ic_action_edit)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Option to add a new item
	    menu.add(Menu.NONE, MENU_ID_ADD, Menu.NONE, getString(R.string.button_add))
	        .setIcon(R.drawable.ic_action_new)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Starts true, so only the default branch reports the item as unhandled.
		boolean handled = true;
		
        // Let super handle actions from home icon and wrapped fragment view.
        if (super.onOptionsItemSelected(item)) {
            handled = true;
        }
        else {
        	switch (item.getItemId()) {
        		case MENU_ID_EDIT:
        			// Editing and adding need the network. Without it an error dialog is shown
        			// instead.
        			if (getAvocadoApp().hasConnectivity()) {
        				showRenameListDialog();
        			}
        			else {
        				showErrorDialog(R.string.list_noconnection_rename_title,
                	    		R.string.list_noconnection_rename_message);
        			}
            	    break;
            	case MENU_ID_ADD:
            		if (getAvocadoApp().hasConnectivity()) {
            			showNewItemInput(0);
            		}
            	    else {
            	    	showErrorDialog(R.string.list_noconnection_add_title,
                	    		R.string.list_noconnection_add_message);
            	    }
            		break;
            	default:
            		handled = false;
            		break;
            }
        }
        
        return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		// Only a non-empty id is saved, so an empty id leaves listId as the arguments set it on
		// restore.
		if (!TextUtils.isEmpty(listId)) {
			outstate.putString("listId", listId);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters the dialog receiver and detaches the fetch receiver before dropping view and
		// data references, so late notifications and results no longer reach this fragment.
		getAvocadoApp().removeObserverForNotification(dialogReceiver);
		mState.clearReceivers();
		/* Cleanup */
		if (this.listView != null) {
			this.listView.setDragEventListener(null);
		}
		this.listView = null;
		this.expandedItem = null;
		this.expandedBitmap = null;
		if (adapter != null)
		{
			adapter.clear();
		}
		this.adapter = null;
		
		this.draggableView = null;
		this.draggableViewLayoutParams = null;
		this.dragHolder = null;
		
		this.listTypeface = null;
		
		if (this.listItems != null)
		{
			this.listItems.clear();
		}
		this.listItems = null;
		this.mList = null;
		
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates the layout and prepares the floating drag row and the adapter. It wires the
		// long-click and drag listeners, and starts both loaders when a list id is already known.
		mInflatedView = inflater.inflate(R.layout.cool_list_content, container, false);
		
		/* Setup automatic updates */
		CoolListView listView = (CoolListView)mInflatedView.findViewById(R.id.individual_list_view);
		this.listView = listView;

        // In normal transcript mode the ListView scrolls to the bottom on data changes only when
        // the last row was already visible.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        /* Initialize our list of items for this list */
		this.listItems = new ArrayList<ListItem>();

        /* Setup the View to use as a dragable element */
		LayoutInflater inflaterSetup = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A standalone row, not part of the ListView, that floats in dragHolder under the finger
		// while a row is dragged. It gets its own ViewHolder so setViewContents can fill it like
		// any row.
		this.draggableView = (View) inflaterSetup.inflate(R.layout.cool_list_row, null);
		this.draggableView.setBackgroundResource(R.drawable.cool_list_drag_effect);
		ViewHolder vh  = new ViewHolder();
	    vh.assignViews(this.draggableView);
	    this.draggableView.setTag(vh);
	    this.dragHolder = (ViewGroup)mInflatedView.findViewById(R.id.drag_view_holder);

		TextView listTitle = (TextView)mInflatedView.findViewById(R.id.list_title);
		// Two-column mode is chosen when the list_title view is in the layout and the platform is
		// Honeycomb or later. Otherwise the title goes to the action bar.
		if (listTitle != null && AvocadoApplication.isHoneycombAndUp()) {
			mTwoColumnMode = true;
			listTitle.setTypeface(listTypeface);
			listTitle.setVisibility(View.VISIBLE);
		} else {
			mTwoColumnMode = false;
		}
		
		/* Initialize list adapter */
        this.adapter = new ListAdapter(getSherlockActivity(), android.R.layout.simple_list_item_1);
        // The adapter reads the listItems field directly, so listItems must be assigned before
        // this point.
        listView.setAdapter(this.adapter);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				/* Grab index of the list, minus the number of the headers above the list */
				int numHeaders = listView.getHeaderViewsCount();
				// Converts the ListView position to an index in listItems. Header rows and
				// positions past the end are refused by returning false, which does not consume
				// the long click.
				if (position < numHeaders) {
					return false;
				} else {
					position = position - numHeaders;
				}
				
				if (position >= listItems.size()) {
					return false;
				}
				
				/* Mark that a long click is being executed inside the ListView */
				listView.setExecutingLongClick(true);
				
				/* Plan on starting the editing interface items hidden */
				listItems.get(position).renderContents = false;
				// The pressed row will be drawn as an empty gap of its measured height until the
				// drop.
				listItems.get(position).itemHeight = view.getMeasuredHeight();
				
				/* Save this index, but assume a pending re-ordering */
				longClickItemIndex = position;
				// Both indices start equal; onDrop only sends a move when they differ.
				startingLongClickItemIndex = position;
				
				/* Get the offset of the window */
				getStatusBarHeight();
				
		        /* Position the drag view where the long clicked row is */
				Rect hit = new Rect();
				// Global rectangle of the pressed row. Below, the cached list offset is subtracted
				// to convert it into dragHolder coordinates.
				view.getGlobalVisibleRect(hit);
				hit.left = hit.left - windowTopChromeWidth;
				// The drag view takes the row's width and its height plus 15, placed at the row's
				// top.
				draggableViewLayoutParams = new AbsoluteLayout.LayoutParams(
						view.getWidth(), view.getHeight() + 15, 0, hit.top - windowTopChromeHeight);
				
				//Populate draggableView with contents of associated listItem for row long tapped
				ListItem item = listItems.get(position);
				setDraggableViewFromView(view, item);
				positionDragView(hit.left, hit.top - windowTopChromeHeight);
				
				/* Save the drag object that was presented at touch down */
				dragStartY = hit.top - windowTopChromeHeight;
				dragFirstPointY = listView.getLastYPosition();
				// Vertical middle of the row in the same coordinates. For a row whose global top
				// is 300 and bottom 360, with a list offset of 100, dragStartY is 200 and
				// dragMidPointY is 200 + (260 - 200) / 2 = 230.
				dragMidPointY = hit.top - windowTopChromeHeight + ((hit.bottom - windowTopChromeHeight) - (hit.top - windowTopChromeHeight)) / 2;
				
				/* Collapse the editing view, if it exists */
				if (expandedItem != item && expandedItem != null) {
					 // Any other expanded row is collapsed, so the other rows do not change height
					 // during the drag.
					 expandedItem.isExpanded = false;
					 expandedItem = null;
					 expandedBitmap = null;
				 }
				
				/* Redraw the rows so the dragged row is shown empty */
				adapter.notifyDataSetChanged();
				// Returning true consumes the long click.
				return true;
			}
			
		});
		
		setupEmptyView();
		
		/* Listen for drag events to re-order the rows */
		listView.setDragEventListener(new CoolListView.DragEventListener() {
			// Finger moving up. The drag view follows the finger, and the row under its middle
			// becomes the dragged item's new index. For dragFirstPointY 250 and y 210, deltaY is
			// 40. With dragStartY 200 and dragMidPointY 230, the view moves to 160 and the row at
			// Y 190 is tested.
			public void onMoveUp(float x, float y, float delta) {
		        /* Move the list row element underneath the new point */
				int deltaY = dragFirstPointY - (int)y;
				int newPos = dragStartY - deltaY;
				
				/* Use middle of new text box to detect collisions */
				int newPointY = dragMidPointY - deltaY;
				// Row id of the child under the point. The code uses it directly as an index into
				// listItems.
				int currentRowID = (int)listView.pointToRowId((int)x, newPointY);
				if (currentRowID != AdapterView.INVALID_POSITION && currentRowID != AdapterView.INVALID_ROW_ID)
				{
					// Row 0 is only taken when the dragged item is already at index 0 or 1.
					// Otherwise this move is ignored and the drag view stays put.
					if (currentRowID != 0 || longClickItemIndex <= 1) {
						/* Move the dragged item to the row under the new position */
						if (currentRowID != longClickItemIndex) {
							// The item is removed and reinserted at the target, shifting the rows
							// in between by one. The adapter then redraws so the gap follows the
							// finger.
							ListItem item = listItems.remove(longClickItemIndex);
							listItems.add(currentRowID, item);
							adapter.notifyDataSetChanged();
							longClickItemIndex = currentRowID;
						}
						// -1 keeps the drag view's X as it was.
						positionDragView(-1, newPos);
					}
				}
			}
			// Finger moving down. This mirrors onMoveUp, with the travel added instead of
			// subtracted.
			public void onMoveDown(float x, float y, float delta) {
		        /* Move the list row element underneath the new point */
				int deltaY = (int)y - dragFirstPointY;
				int newPos = dragStartY + deltaY;
			
				/* Use middle of new text box to detect collisions */
				int newPointY = dragMidPointY + deltaY;
				int currentRowID = (int)listView.pointToRowId((int)x, newPointY);
				if (currentRowID != AdapterView.INVALID_POSITION && currentRowID != AdapterView.INVALID_ROW_ID)
				{
					// Here row 0 is only taken while the dragged item is itself at index 0.
					if (currentRowID != 0 || longClickItemIndex == 0) {
						/* Move the dragged item to the row under the new position */
						if (currentRowID != longClickItemIndex) {
							ListItem item = listItems.remove(longClickItemIndex);
							listItems.add(currentRowID, item);
							adapter.notifyDataSetChanged();
							longClickItemIndex = currentRowID;
						}
						positionDragView(-1, newPos);
					}
				}
			}
			// Ends the drag. It hides the floating view, draws the item's contents again at its
			// final index, and reports the new index only if it changed.
			public void onDrop() {
		        /* Remove fake row view from listview */
				removeDraggableView();
				
				/* Set list item as having contents rendered */
				ListItem item = listItems.get(longClickItemIndex);
				item.renderContents = true;
				adapter.notifyDataSetChanged();
				
				/* Notify backend of list item re-order if the longClickIndex has changed */
				if (startingLongClickItemIndex != longClickItemIndex) {
					moveItem(item);
				}
			}
		});
		
		// Requests a fresh copy from the service and starts both loaders. Without an id nothing
		// loads until a NEW_ITEM_ID notification supplies one.
		if (!TextUtils.isEmpty(listId)) {
			mServiceHelper.getListById(listId, mState.mFetchReceiver);
			getSherlockActivity().getSupportLoaderManager().initLoader(ListItemsQuery._TOKEN, null, this);
			getSherlockActivity().getSupportLoaderManager().initLoader(ListsQueryWithCount._TOKEN, null, this);
			loaderInitialized = true;
		}

		return mInflatedView;
	}
	
	/**
	 * Stores an id to be announced from onResume.
	 */
	void setPendingListId(String id) {
		pendingListId = id;
	}
	
	/**
	 * Resets the view to show no list, but only in two-column mode with the title view present. It
	 * hides the title, empties both item lists, hides the empty view and forgets listId.
	 */
	void listDeleted() {
		if (!mTwoColumnMode) {
			return;
		}
		TextView listTitle = (TextView)mInflatedView.findViewById(R.id.list_title);
		if (listTitle != null && AvocadoApplication.isHoneycombAndUp()) {
			listTitle.setVisibility(View.GONE);
			adapter.clear();
			listItems = new ArrayList<ListItem>();
			mListItems = new ArrayList<AvocadoListItem>();
			hideEmptyView();
			listId = null;
		}
	}
	
	 @Override
	 public void onResume() {
		super.onResume();
		// Observers are registered with descendants included, so changes to any list or item URI
		// below these roots also trigger reload.
		getSherlockActivity().getContentResolver().registerContentObserver(
                AvocadoContract.Lists.CONTENT_URI, true, mObserver);
		getSherlockActivity().getContentResolver().registerContentObserver(
                AvocadoContract.ListItems.CONTENT_URI, true, mObserver);
		getAvocadoApp().addObserverForNotification(NEW_ITEM_ID, listIdReceiver);
		getAvocadoApp().addObserverForNotification(ADD_ITEM_ID, listIdReceiver);
		getAvocadoApp().addObserverForNotification(RENAME_ITEM_ID, listIdReceiver);
		getAvocadoApp().addObserverForNotification(REFRESH_LIST_ID, listIdReceiver);
		
		/* React early to create of a new list */
		if (pendingListId != null) {
			// Announces the pending list through the app's notifications only after listIdReceiver
			// has been registered above. It is then cleared so it is announced once.
			Intent listLeafIntent = new Intent(getSherlockActivity(), CoolListActivity.class);
			listLeafIntent.putExtra("listId", pendingListId);
			listLeafIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			listLeafIntent.setAction(NEW_ITEM_ID);
			getAvocadoApp().postNotification(listLeafIntent);
			pendingListId = null;
		}
		
	 }
	 
	 @Override
	 public void onPause() {
			// Undoes the registrations made in onResume. One unregister call removes the observer
			// from both URIs.
			getSherlockActivity().getContentResolver().unregisterContentObserver(mObserver);
			getAvocadoApp().removeObserverForNotification(listIdReceiver);
			if (renameListDialog != null) {
				try {
					// State may already be saved by now, so the dialog is dismissed allowing state
					// loss, and any exception is ignored.
					renameListDialog.dismissAllowingStateLoss();
				}
				catch(Exception e) {}
			}
		 super.onPause();
	 }
	 
	private void setupEmptyView() {

		/* Set the typeface for the empty view */
		TextView emptyContentPsst = (TextView)mInflatedView.findViewById(R.id.cool_list_empty_text_psst);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), emptyContentPsst);
		TextView emptyContent = (TextView)mInflatedView.findViewById(R.id.cool_list_empty_text);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), emptyContent);
	}
	
	private void showEmptyView()
	{
		// The empty placeholder is only shown when a list is selected; with no list id the frame
		// stays as it is.
		if (!TextUtils.isEmpty(listId)) {
			mInflatedView.findViewById(R.id.list_frame).setVisibility(View.GONE);
			mInflatedView.findViewById(R.id.cool_list_empty_view).setVisibility(View.VISIBLE);
		}
	}
	
	private void hideEmptyView()
	{
		mInflatedView.findViewById(R.id.list_frame).setVisibility(View.VISIBLE);
		mInflatedView.findViewById(R.id.cool_list_empty_view).setVisibility(View.GONE);
	}
	
	private void refreshList(boolean updateUI)
	{
		// Rebuilds listItems in the order of mList's items, reusing the existing ListItem for each
		// id. This keeps expansion, thumbnails and drag state through a reload. Items no longer in
		// mList are dropped, and new ones get fresh wrappers. With updateUI false, the caller must
		// notify the adapter itself.
		if (listItems != null) {
			List<ListItem> copyOfListItems = new ArrayList<ListItem>(listItems.size());
			for (ListItem item : listItems) {
				// Marks the expanded row before clearing, so the flag can be found again on the
				// reused wrapper below.
				if (item == expandedItem) {
					item.isExpanded = true;
				} else {
					item.isExpanded = false;
				}
				copyOfListItems.add(item);
			}
			// listItems is emptied in place, keeping the reference the adapter reads. If mList is
			// null it stays empty until the list loads.
			listItems.clear();	
			expandedItem = null;
			expandedBitmap = null;
	
			if (mList != null) {
				
		 		if (mList.getItems().size() == 0) {
		 			showEmptyView();
		 		} else {
		 			hideEmptyView();
		 			// Linear search for each item, so a list of n items costs about n squared
		 			// comparisons.
		 			for (AvocadoListItem item : mList.getItems()) {
		 				boolean foundItem = false;
		 				for (ListItem itemInList : copyOfListItems) {
		 					if (itemInList.avocadoListItem.getId().equals(item.getId())) {
		 						itemInList.avocadoListItem = item;
		 						listItems.add(itemInList);
		 						if (itemInList.isExpanded == true) {
		 							expandedItem = itemInList;
		 							expandedBitmap = itemInList.getExpandedThumbnail();
		 						}
		 						foundItem = true;
		 						break;
		 					}
		 				}
		 				// No wrapper had this id, so the item gets a new, collapsed one.
		 				if (foundItem == false)
		 				{
		 					ListItem li = new ListItem();
		 					li.avocadoListItem = item;
		 					listItems.add(li);
		 				}
		 			}
		 		}
		 		
				String listName = mList.getName();
				setListNameAndMetadata(listName);
			}
			if (updateUI) {
				adapter.notifyDataSetChanged();
			}
	
		}
	}
	
	void showRenameListDialog() {
		// Needs a loaded list for its current name. It passes the name and listId to the rename
		// dialog under EDIT_DIALOG_TAG.
		if (mList == null) {
			return;
		}
		String listName = mList.getName();

		Bundle args = new Bundle();
		args.putString("list_name", listName);
		args.putString("list_id", listId);
		renameListDialog = new CoolListRenameDialog();
		renameListDialog.setArguments(args);
		renameListDialog.show(getSherlockActivity().getSupportFragmentManager(), EDIT_DIALOG_TAG);
	}
	
	void showNewItemInput(int delayMillis) {
		// Only show the dialog if no edit dialog is already showing
		if (getSherlockActivity().getSupportFragmentManager().findFragmentByTag(EDIT_DIALOG_TAG) == null) {
			// Any pending post is removed first, so calls made within the delay result in a single
			// dialog, shown when the last delay ends. Nothing is posted while another dialog with
			// EDIT_DIALOG_TAG is shown.
			newItemDialogHandler.removeCallbacks(newItemDialogRunnable);
			newItemDialogHandler.postDelayed(newItemDialogRunnable, delayMillis);
		}
	}

	private void setListNameAndMetadata(String listName) {
		// In two-column layouts the title view shows the name. Otherwise the action bar gets the
		// name as its title, and a subtitle with the item count and the list's relative creation
		// time.
		TextView listTitleView = (TextView)mInflatedView.findViewById(R.id.list_title);
		// If we can't find the title view, this is probably a one-column layout
		// So update the action bar instead
		if (listTitleView != null) {
			listTitleView.setVisibility(View.VISIBLE);
			listTitleView.setText(listName);
		} else if (listItems != null) {
			String subtitle = getString(R.string.list_info, listItems.size(), ListUtils.getRelativeTimeCreated(mList));
			getSherlockActivity().getSupportActionBar().setTitle(listName);
			getSherlockActivity().getSupportActionBar().setSubtitle(subtitle);
		}
	}
	
	/**
	 * Populate draggableView with info from a provided row view
	 * @param source Source row to set the draggableView based off of
	 * @param item Associated item for the row to get the full contents
	 */
	private void setDraggableViewFromView(View source, ListItem item) {
		// Copies the metadata line and its visibility from the pressed row, then fills the rest
		// through setViewContents. That call sets the line's visibility again for incomplete
		// items, so the copied visibility stands only for completed ones.
		ViewHolder sourceHolder = (ViewHolder)source.getTag();
		ViewHolder destHolder = (ViewHolder)draggableView.getTag();
		String metadata = sourceHolder.expandedBiLineText.getText().toString();
		destHolder.expandedBiLineText.setText(metadata);
		destHolder.expandedBiLineText.setVisibility(sourceHolder.expandedBiLineText.getVisibility());
		
		setViewContents(destHolder, item);
	}

	/**
	 * Position the drag view inside the drag holder */
	private void positionDragView(int x, int y) {
		// -1 for either coordinate leaves that coordinate unchanged.
		if (x != -1) {
			draggableViewLayoutParams.x = x;
		}
		if (y != -1) {
			draggableViewLayoutParams.y = y;
		}
		draggableView.setLayoutParams(draggableViewLayoutParams);
		// The drag view is removed and added again, so the holder lays it out with the new
		// parameters. removeDraggableView clears every child of dragHolder.
		removeDraggableView();
		dragHolder.addView(draggableView);
	}
	
	/**
	 * Stores the offset between the list view and the top left of its window
	 */
	private void getStatusBarHeight()
	{
		// Measured once: the offset is read only while the cached height is 0, and later long
		// clicks reuse it.
		if (windowTopChromeHeight == 0) {
			int[] point  = new int[2];
			listView.getLocationInWindow(point);
			windowTopChromeWidth = point[0];
			windowTopChromeHeight = point[1];
		}
	}
	
	/**
	 * Removes the drawable view from the drag holder if its potentially added
	 */
	private void removeDraggableView()
	{
		dragHolder.removeAllViews();
	}

	/**
	 * Binds one row: its real contents normally, or an invisible placeholder of the saved height
	 * for the row being dragged. Listeners are attached last, after setViewContents has cleared
	 * the checkbox listener.
	 */
	private void setView(View v, int position) {
		ViewHolder vh = (ViewHolder) v.getTag();
		
		// Clamps a position past the end to the last item.
		if (position >= listItems.size()) {
			position = listItems.size() - 1;
		}
		
		ListItem li = listItems.get(position);
		if (li.renderContents == true) {
			setViewContents(vh, li);
			// Recorded so toggleImportant can find the item from the row's holder. Placeholder
			// rows keep whatever index they had.
			vh.listItemIndex = position;
		} else {
			/* We only need to set the div contents as empty and re-size the view */
			vh.wrapper.setVisibility(View.INVISIBLE);
			vh.wrapper.setBackgroundColor(Color.WHITE);
			
			/* Resize the list item to be a specific pre-determined height */
			ViewGroup.LayoutParams params = vh.wrapper.getLayoutParams();
			// A fixed height keeps the gap the size of the lifted row.
			params.height = li.itemHeight;
			vh.wrapper.setLayoutParams(params);
			
		}
		
		/* Add the various listeners to the views with position included */
		setHandler(v, position);
	}
	
	/**
	 * Fills a row's views from a ListItem, resetting every view it touches, since recycled rows
	 * may have shown another item. Height is wrap-content for the expanded row and 52 dp
	 * otherwise.
	 */
	private void setViewContents(ViewHolder vh, ListItem li) {
		/* Ensure we show the view if it was hidden during the drag */
		ViewGroup.LayoutParams params = vh.wrapper.getLayoutParams();
		if (li.isExpanded) {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			params.height = getAvocadoApp().convertDpToPixels(52.0f);
		}
		vh.wrapper.setLayoutParams(params);
		vh.wrapper.setVisibility(View.VISIBLE);
		
		vh.listText.setText(li.avocadoListItem.getText());
		vh.listText.setTextColor(0xFF333333);
		vh.listText.setPaintFlags(vh.listText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		vh.listText.setTypeface(listTypeface);

		if (li.isExpanded) {
		    // Items without a user id get the generic metadata text. Otherwise the author is the
		    // current user when the ids match, or else the other user, with the fixed name used
		    // when that user is null.
		    if (li.avocadoListItem.getUserId() == null || li.avocadoListItem.getUserId().equalsIgnoreCase(""))
		    {
		    	vh.expandedBiLineText.setText(getString(R.string.list_item_metadata_empty_template));
		    }
		    else
		    {
			    AvocadoUser user = getAvocadoApp().getCouple().getCurrentUser();
				if (!user.getId().equalsIgnoreCase(li.avocadoListItem.getUserId())) {
					user = getAvocadoApp().getCouple().getOtherUser();
				}
				String name = "your boo";
				if (user != null) {
					name = user.getFirstName();
				}
			    vh.expandedBiLineText.setText(getString(R.string.list_item_metadata_template, name, ListUtils.getRelativeTimeCreated(li.avocadoListItem)));
		    }
		}
		
		// Don't show an edit icon unless this is an expanded list
		vh.editIcon.setVisibility(View.GONE);
		// Don't show a delete icon for completed items unless this list is expanded
		vh.completedDeleteIcon.setVisibility(View.GONE);
		
		vh.expandedBiLineText.setTypeface(listTypeface);
		
		// Set elements to default aesthetics
		vh.completedCheckbox.setOnCheckedChangeListener(null);
		// The listener is removed before setChecked, so rebinding a recycled row does not fire
		// toggleCompleted. setHandler adds it back.
		vh.completedCheckbox.setChecked(false);
		vh.importantIcon.setEnabled(true);
		vh.importantIcon.setOnCheckedChangeListener(null);
		vh.importantIcon.setChecked(li.avocadoListItem.getIsImportant());
		
		// Do we have an image?
		boolean hasImage = (li.avocadoListItem.hasImage() || li.hasExpandedThumbnail()) ? true : false;
		
		// An item has an image if the remote item says so or a local expanded thumbnail exists.
		if (hasImage == false) {
			vh.tinyThumbnail.setVisibility(View.GONE);
		}
		
		boolean completed = li.avocadoListItem.getIsComplete();

		// Completed rows hide the star and images and show the delete icon, styled by
		// renderItemCompleted. The expanded branch below is only reached for incomplete items.
		if (completed) {
			vh.tinyThumbnail.setVisibility(View.GONE);
			vh.importantIcon.setVisibility(View.GONE);
			vh.expandedImageThumbnail.setVisibility(View.GONE);
			// We show a delete icon on completed items
			vh.completedDeleteIcon.setVisibility(View.VISIBLE);
			
			// Render the item as completed
			this.renderItemCompleted(vh);
		}
		else {
			
			vh.importantIcon.setVisibility(View.VISIBLE);
			if (li.isExpanded) {
				/* A list item has been expanded to show detailed options */
				vh.expandedBiLineText.setVisibility(View.VISIBLE);
				// Show the edit icon to expand the list to edit mode
				vh.editIcon.setVisibility(View.VISIBLE);
				// Don't show tiny thumbnail if this item is expanded
				vh.tinyThumbnail.setVisibility(View.GONE);
				// Don't show delete icon on non completed items
				vh.completedDeleteIcon.setVisibility(View.GONE);
				
				if (hasImage) {
					vh.expandedImageThumbnail.setVisibility(View.VISIBLE);
					// The image is cleared first, so a recycled view does not show another item's
					// picture while the new one loads.
					vh.expandedImageThumbnail.setImageBitmap(null);
					vh.expandedImageThumbnail.setAnimation(null);
					Map<String, URL> urls = li.avocadoListItem.getImageUrls();
					URL thumbnailURL = urls.get("small");
					
					// Without a remote thumbnail, use a local image that may be pending upload
	        		if (thumbnailURL == null) {
	        			// Without a "small" URL the local bitmap is used if present; otherwise the
	        			// image view stays empty.
	        			if (li.hasExpandedThumbnail()) {
	        				vh.expandedImageThumbnail.setImageBitmap(li.getExpandedThumbnail());
	        			}
	            	}
	            	
	            	else {
	            		
	            		// A bitmap kept in expandedBitmap is shown directly. Otherwise Picasso
	            		// loads the small URL, with a loading placeholder.
	            		if (expandedBitmap != null)
	            		{
	            			vh.expandedImageThumbnail.setImageBitmap(expandedBitmap);
	            			int animDP = 10;
	            			getAvocadoApp().convertDpToPixels(animDP);
	            		}
	            		else
	            		{
		            		Picasso.with(getSherlockActivity())
		            			.load(thumbnailURL.toString())
		            			.placeholder(R.drawable.loading_list)
		            			.noFade()
		            			.into(vh.expandedImageThumbnail);
	            		}
	            	}
				} else {
					vh.expandedImageThumbnail.setVisibility(View.GONE);
				}
			}
			
			else {
				vh.expandedBiLineText.setVisibility(View.GONE);
				vh.expandedImageThumbnail.setVisibility(View.GONE);
				vh.editIcon.setVisibility(View.GONE);
				vh.completedDeleteIcon.setVisibility(View.GONE);
				if (hasImage) {
					vh.tinyThumbnail.setVisibility(View.VISIBLE);
	            	int w = 28;
	            	int h = 28;
	            	
	            	Map<String, URL> urls = li.avocadoListItem.getImageUrls();
	            	// A local tiny bitmap takes precedence over the remote image. Otherwise the
	            	// "tiny" URL is loaded at 28 by 28, and nothing is set when neither exists.
	            	if (li.hasTinyThumbnail()) {
	            		vh.tinyThumbnail.setImageBitmap(li.getTinyThumbnail());
	            	}
	            	else {
	            		URL tinyThumbnailURL = urls.get("tiny");
	            		if (tinyThumbnailURL != null) {
	            			Picasso.with(getSherlockActivity())
	            				.load(tinyThumbnailURL.toString())
	            				.resize(w, h)
	            				.noFade()
	            				.into(vh.tinyThumbnail);
	            		}
	            		
	            	}
				}
			}
		}
	}
	
	/**
	 * Gray strikethrough text, a checked box, and a cleared, disabled star. The checkbox listener
	 * is removed first, so checking the box does not call toggleCompleted again.
	 */
	private void renderItemCompleted(ViewHolder vh)
	{
		/* Style list item gray with a strikethrough */
		vh.listText.setTextColor(0xFFCCCCCC);
		vh.listText.setPaintFlags(vh.listText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		vh.completedCheckbox.setOnCheckedChangeListener(null);
		vh.completedCheckbox.setChecked(true);
		vh.importantIcon.setChecked(false);
		vh.importantIcon.setEnabled(false);
	}
	
	/**
	 * Expands the given item, or collapses it if it is already the expanded one. Completed items
	 * and null are ignored. Only one item is expanded at a time, since the previous one is
	 * collapsed first.
	 */
	private void selectListItem(ListItem itemToSelect)
    {
		if (itemToSelect == null) {
			return;
		}
		
		if (itemToSelect.avocadoListItem.getIsComplete() == true) {
			return;
		}
		
		expandedBitmap = null;
		if (expandedItem != null) {
			expandedItem.isExpanded = false;
		}
		
		if (expandedItem != itemToSelect) {
			expandedItem = itemToSelect;
			itemToSelect.isExpanded = true;
		}
		else {
			expandedItem = null;
		}
		
		adapter.notifyDataSetChanged();
    }
	
	/**
	 * Attaches all listeners of a row for the item at position. Each closure captures that
	 * position, which holds only until the row is rebound, so setView calls this on every bind.
	 */
	private void setHandler(final View v, final int position) {
	      
		final ViewHolder vh = (ViewHolder) v.getTag();
        v.setLongClickable(true);
        
        final PointF touchLoc = new PointF();
        v.setOnTouchListener(new View.OnTouchListener() {
            
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Records where the finger touched in the row. Returning false lets click and
				// long-click handling go on.
				touchLoc.set(event.getX(), event.getY());
				return false;
			}
        });
        
        // A tap left of the checkbox's right edge toggles the checkbox; any other tap expands or
        // collapses the item.
        v.setOnClickListener(
        		new View.OnClickListener() {
        		
        			@Override
        			public void onClick(View view) {
        				
        				/* Check if this click was on the checkbox area */
        				if (touchLoc.x < vh.completedCheckbox.getRight()) {
        					// Simulate a click on the complete button
        					vh.completedCheckbox.performClick();
        				} else if (position < listItems.size()) {
        					
        					ListItem li = listItems.get(position);
        					selectListItem(li);
        				} else {
        					Log.e(LOG_TAG, "Error, clicking a list item that is beyond the number of list items");
        				}
        			}
        		});
        
        vh.completedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
        	public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Completing needs the network. The change goes through toggleCompleted only while
				// listItems exists and the position is in range.
				if (getAvocadoApp().hasConnectivity()) {
        			/*
        			 * Use the checked state as dictating if the element should be marked natively completed
        			 */
        			if (listItems != null) {
        						
        				if (position < listItems.size()) {
        					ListItem li = listItems.get(position);
        					if (li != null && v != null) {
        						toggleCompleted(li, v, isChecked);
        					}
        				} else {
        					Log.e(LOG_TAG, "Error, clicking a list item that is beyond the number of list items");
        				}
        			}
        		}
        		else {
        				showErrorDialog(R.string.list_noconnection_complete_title, R.string.list_noconnection_complete_message);
          				// Without the network the box is set back to its previous state.
          				vh.completedCheckbox.setChecked(!isChecked);
        		}
			}
		});
        		
        vh.importantIcon.setOnClickListener(new View.OnClickListener() {
         					
				public void onClick(View view) {
						
					// A CheckBox flips itself on click, so both branches flip it back. Offline
					// this undoes the tap; online it leaves the fade animation in toggleImportant
					// to show the new state.
					if (!getAvocadoApp().hasConnectivity()) {
	        			showErrorDialog(R.string.list_noconnection_star_title, R.string.list_noconnection_star_message);
	        			vh.importantIcon.setChecked(vh.importantIcon.isChecked() ? false : true);
	        		}
	        		else {
	        			
						// This holder is read from the row view again, shadowing the captured one;
						// both come from the same tag.
						ViewHolder vh = (ViewHolder) v.getTag();
						
						/* Stop checkbox button from looking like it was selected
						 * since it might be false or animated */
						vh.importantIcon.setChecked(vh.importantIcon.isChecked() ? false : true);
				
						toggleImportant(v);
					}
				}
			});
				
			/* Initialize listener for edit icon of each row element */
			vh.editIcon.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					if (!getAvocadoApp().hasConnectivity()) {
	        			showErrorDialog(R.string.list_noconnection_updating_title, R.string.list_noconnection_updating_message);
	        		}
	        		else {
	        			// Items with a local image that is not yet on the server cannot be edited.
	        			// A toast says so instead of opening the edit dialog.
	        			ListItem listItem = listItems.get(position);
	        			if (listItem.hasExpandedThumbnail() && listItem.avocadoListItem.hasImage() == false) {
	        				showImageNotUploaded();
	        			} else {
	        				Bundle args = new Bundle();
	        				args.putSerializable("list", mList);
	        				args.putSerializable("item", listItem);
	        				args.putInt("mode", CoolListAddEditDialog.MODE_EDIT);
	        				coolListAddEditDialog = new CoolListAddEditDialog();
	        				coolListAddEditDialog.setArguments(args);
	        				coolListAddEditDialog.show(getSherlockActivity().getSupportFragmentManager(), EDIT_DIALOG_TAG);
	        			}
	        		}
				}
			});
				
			/* Initialize listener for delete icon in completed list rows */
			vh.completedDeleteIcon.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					// The item is deleted from this icon only when it is completed, which is when
					// the icon is shown.
					ListItem listItem = listItems.get(position);
					if (listItem.avocadoListItem.getIsComplete()) {
						apiDeleteItem(listItem.avocadoListItem);
					}
				}
			});
				
			/* Expanded image focused listener */
			vh.expandedImageThumbnail.setOnClickListener(new View.OnClickListener() {
	        		
				public void onClick(View view) {
					ListItem listItem = listItems.get(position);
					onExpandedPhotoThumbnailClicked(listItem.avocadoListItem);
				}
			});
	}
	
	/**
	 * Counts incomplete important items from the start of listItems up to the first item that
	 * breaks the run. With the query's ordering, this is the starred block at the top.
	 */
	private int numberOfContiguousImportantItemsAtBeginningOfList() {
		int position = 0;
		
		for (ListItem item : listItems) {
			if (item.avocadoListItem.getIsImportant() == true &&
					item.avocadoListItem.getIsComplete() == false) {
				position += 1;
			} else {
				break;
			}
		}
		
		return position;
	}
	
	/**
	 * Counts completed items from the end of listItems back to the first incomplete one.
	 */
	private int numberOfContiguousCompletedItemsAtEndOfList() {
		int position = 0;

		for (int i = listItems.size() - 1; i > -1; i--) {
			ListItem item = listItems.get(i);
			if (item.avocadoListItem.getIsComplete() == true) {
				position += 1;
			} else {
				break;
			}
		}
		
		return position;
	}
	
	/**
	 * Restyles the row at once, then after 300 ms moves the item and reports it. The list view is
	 * disabled during the wait, so no other row action runs meanwhile. Both counts are taken
	 * before the delay, so they describe the list before the move.
	 */
	private void toggleCompleted(final ListItem item, View v, final boolean completed) {
		
		final ViewHolder vh = (ViewHolder) v.getTag();

		if (vh != null) {
						
			/* We are only interacting with non-complete list items, in the top block */
			final int numItemsInList = listItems.size();
			// Index where the trailing run of completed items starts; it equals the size when none
			// are completed.
			final int numberOfContiguousCompletedItems = numberOfContiguousCompletedItemsAtEndOfList();
			final int indexOfFirstContiguousCompletedItem = numItemsInList - numberOfContiguousCompletedItems;
			
			/* Instantly toggle the viewing mode */
			if (completed) {
				/* Style list item gray with a strikethrough */
				renderItemCompleted(vh);
				
				// Show complementary message
				Resources res = getResources();
				String[] compliments = res.getStringArray(R.array.cool_list_compliments);
				Random rand = new Random();
				// A random compliment from the string array is shown as a toast at the screen
				// center.
				int r = rand.nextInt(compliments.length);
				Toast toast = Toast.makeText(getSherlockActivity(), compliments[r], Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
				
				listView.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						/* Update user, reorder in list, hit api */
						if (item != null && item.avocadoListItem != null && listItems != null && listView != null && adapter != null) {
							item.avocadoListItem.setIsComplete(true);
							
							int itemIndex = listItems.indexOf(item);
							item.preCompletedIndex = 0;
							
							int positionToInsertItem = itemIndex;
							// While some items are still incomplete, the item goes just before the
							// completed block once it has been removed. For five items with the
							// last two completed, completing the first removes it and reinserts it
							// at 3 - 1 = 2, right before the completed pair.
							if (numberOfContiguousCompletedItems < numItemsInList) {
								positionToInsertItem = indexOfFirstContiguousCompletedItem - 1;
							}
							
							item.isExpanded = false;
							ListItem removedItem = listItems.remove(itemIndex);
							
							// The index is clamped into range before insertion.
							if (positionToInsertItem < 0) {
								positionToInsertItem = 0;
							}
							if (positionToInsertItem > listItems.size()) {
								positionToInsertItem = listItems.size();
							}
							listItems.add(positionToInsertItem, removedItem);
							listView.setEnabled(true);
							adapter.notifyDataSetChanged();
							// The service receives the item's new index.
							apiMarkItemComplete(removedItem, completed);
						}
					}
				}, 300L);

			}
			
			else {
				/* Style list item black in a regular face */
				vh.listText.setTextColor(0xFF333333);
				vh.listText.setPaintFlags(vh.listText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				
				listView.setEnabled(false);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						/* Update user, reorder in list, hit api */
						if (item != null && item.avocadoListItem != null && listItems != null && listView != null && adapter != null) {
							
							item.avocadoListItem.setIsComplete(false);
							/* Move the list item to the top of the uncompleted section of the list */
							int destinationIndex = listItems.indexOf(item);
							// A reopened plain item goes to the start of the completed block; a
							// reopened important one goes right after the starred block at the
							// top. For A, B, C done, D done, reopening D gives destination 2 and
							// the order A, B, D, C.
							if (!item.avocadoListItem.getIsImportant()) {
								if (numberOfContiguousCompletedItems > 0) {
									destinationIndex = indexOfFirstContiguousCompletedItem;
								}
							} else {
								destinationIndex = numberOfContiguousImportantItemsAtBeginningOfList();
								}
	
							int itemIndex = listItems.indexOf(item);
							if (itemIndex != destinationIndex) {
								if (listItems.size() > 0) {
									listItems.remove(item);

									if (destinationIndex < 0) {
										destinationIndex = 0;
									}
									
									if (destinationIndex > listItems.size()) {
										destinationIndex = listItems.size();
									}
									
									listItems.add(destinationIndex, item);
								} else {
									listItems.add(item);
								}
							}
							
							listView.setEnabled(true);
							adapter.notifyDataSetChanged();
							apiMarkItemComplete(item, completed);
						}
					}
				}, 300L);
			}
		}
	}
	
	/**
	 * Asks the service to delete the item from mList; no result receiver is passed.
	 */
	private void apiDeleteItem(AvocadoListItem item) {
		mServiceHelper.deleteListItem(mList.getId(), item.getId(), null);
	}
	
	private void apiMarkItemComplete(ListItem item, boolean state) {
		if (item != null && listItems != null) {
			// The index sent is the item's place in listItems at call time, after any local
			// reordering.
			mServiceHelper.setListItemComplete(mList.getId(), item.avocadoListItem.getId(), state, listItems.indexOf(item), null);
		}
	}
	
	private void apiMarkItemImportant(ListItem item, boolean state) {
		if (item != null && listItems != null) {
			mServiceHelper.setListItemImportant(mList.getId(), item.avocadoListItem.getId(), state, listItems.indexOf(item), null);
		}
	}

	private void moveItem(ListItem item) {
		if (item != null && listItems != null) {
			// Sends the index the item was dropped at.
			int newIndex = listItems.indexOf(item);
			mServiceHelper.moveListItemToIndex(mList.getId(), item.avocadoListItem.getId(), newIndex, null);
		}
	}
	
	private void renameList(String newName) {
		mServiceHelper.updateListName(mList.getId(), newName, null);
	}
	
	/* Styles the view and updates the item's state, along with the real reordered state of listItems */
	private void toggleImportant(View v) {
    	// Finds the item through the index setView recorded in the holder, so the row must have
    	// been bound with its contents shown.
    	final ViewHolder vh = (ViewHolder)v.getTag();

		/* View our current item state */
		final int itemIndex = vh.listItemIndex;
		final ListItem listItem = listItems.get(itemIndex);
		boolean nowImportant = false;
		if (listItem.avocadoListItem.getIsImportant() == false) {
			nowImportant = true;
		}
		
		long fadeOutDuration = 150;
		long fadeInDuration = 200;
		// Fades out to 0.2 over 150 ms, then back in over 200 ms starting at 150 ms. The set lasts
		// 350 ms and leaves the icon at full opacity.
		Animation disapear = new AlphaAnimation(1.0f, 0.2f);
		disapear.setInterpolator(new DecelerateInterpolator());
		disapear.setFillEnabled(true);
		disapear.setFillBefore(false);
		disapear.setFillAfter(false);
		disapear.setDuration(fadeOutDuration);

		Animation appear = new AlphaAnimation(0.2f, 1.0f);
		appear.setInterpolator(new AccelerateInterpolator());
		appear.setFillEnabled(true);
		appear.setFillBefore(false);
		appear.setFillAfter(false);
		appear.setStartOffset(fadeOutDuration);
		appear.setDuration(fadeInDuration);

		final AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(disapear);
		animation.addAnimation(appear);
		animation.setFillEnabled(true);
		animation.setFillBefore(false);
		animation.setFillAfter(false);
		
		final boolean important = nowImportant;
		
		/* Set the final toggled state as the fade in starts */
		appear.setAnimationListener(new Animation.AnimationListener() {

			// Runs as the fade-in starts, at the dimmest point, so the star changes state when it
			// is least visible.
			public void onAnimationStart(Animation animation) {
				if (important) {
					vh.importantIcon.setChecked(true);
				} else {
					vh.importantIcon.setChecked(false);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {} 
				
		});

		// Starring disables the list for the animation. Once the animation ends, the item is moved
		// to index 0 and reported.
		if (nowImportant) {
					
			/* Disable the listview and then starts a subtle animation */
			listView.setEnabled(false);
				
			/* Once the animation is complete, update the data */
			animation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation anim) {}
				public void onAnimationEnd(Animation anim) {
					// The data change is posted to run after the animation callback returns rather
					// than inside it.
					new Handler().post(new Runnable() {
						public void run() {
							/* Update user, reorder in list, hit api */
							listItem.avocadoListItem.setIsImportant(true);
							int itemIndex = listItems.indexOf(listItem);
							ListItem item = listItems.remove(itemIndex);
							listItems.add(0, item);
							listView.setEnabled(true);
							adapter.notifyDataSetChanged();
							apiMarkItemImportant(item, important);
						}
					});
				}

				public void onAnimationRepeat(Animation anim) {}
			});

			vh.importantIcon.startAnimation(animation);
		} else {
				

			/* Once the animation is complete, update the data */
			animation.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation anim) {}

				public void onAnimationEnd(Animation anim) {
					new Handler().post(new Runnable() {
						public void run() {
							/* Update user, reorder in list, hit api */
							int currentIndex = listItems.indexOf(listItem);
							int destinationIndex = currentIndex;
							int numberOfContiguousImportantItems = numberOfContiguousImportantItemsAtBeginningOfList();
							if (numberOfContiguousImportantItems > 0) {
								destinationIndex = numberOfContiguousImportantItems - 1;
								if (currentIndex >= destinationIndex) {
									destinationIndex = currentIndex;
								}
							}
							if (currentIndex != destinationIndex) {
								listItems.remove(listItem);
								if (destinationIndex < 0) {
									destinationIndex = 0;
								}
								listItems.add(destinationIndex, listItem);
							}
							adapter.notifyDataSetChanged();
							listItem.avocadoListItem.setIsImportant(false);
							apiMarkItemImportant(listItem, important);
						}
					});
				}

				public void onAnimationRepeat(Animation anim) {}
			});

			vh.importantIcon.startAnimation(animation);
		}
	}
	
	/** Holds the views of a list row */
	private static class ViewHolder {
        View wrapper;
        TextView listText;
        CheckBox completedCheckbox;
        CheckBox importantIcon;
        TextView expandedBiLineText;
        ImageView tinyThumbnail;
        ImageView expandedImageThumbnail;
        ImageView editIcon;
        /** Index of this row's item in listItems */
        int listItemIndex;
        /** A delete icon for complete list items */
        ImageView completedDeleteIcon;

        /**
         * Looks up each child view of a cool_list_row layout once, so binding does not search the
         * view tree again.
         */
        public void assignViews(View valueView)
        {
        	wrapper = (View)valueView.findViewById(R.id.content_wrapper);
            listText = (TextView)valueView.findViewById(R.id.list_text);
            completedCheckbox = (CheckBox)valueView.findViewById(R.id.completedCheckbox);
            importantIcon = (CheckBox)valueView.findViewById(R.id.important_icon);
            expandedBiLineText = (TextView)valueView.findViewById(R.id.expanded_biline);
            editIcon = (ImageView)valueView.findViewById(R.id.edit_icon);
            tinyThumbnail = (ImageView)valueView.findViewById(R.id.thumbnail_small);
            completedDeleteIcon = (ImageView)valueView.findViewById(R.id.completed_delete_icon);
            expandedImageThumbnail = (ImageView)valueView.findViewById(R.id.expanded_image_thumb);
        }
	}
	
	// Adapter that maps listItems to cool_list_row views
    private class ListAdapter extends ArrayAdapter<ListItem> {
        
    	public ListAdapter(Context context, int textViewResourceId)
    	{
            super(context, textViewResourceId);
        }
    	
        /**
         * The row count comes from the listItems field, not from ArrayAdapter's own storage.
         * getView binds from the same field through setView.
         */
        @Override
        public int getCount() {
             return listItems.size();
        }
             
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
             View v = convertView;
             
             // Inflates and tags a new row only when the ListView has none to recycle.
             if (v == null)
             {
                   LayoutInflater vi = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                   v = vi.inflate(R.layout.cool_list_row, null);
            	   ViewHolder vh  = new ViewHolder();
            	   vh.assignViews(v);
                   v.setTag(vh);
             }
             
             setView(v, position);
             return v;
        }
    }
    
    /**
     * Handles the app notifications registered in onCreate. Each branch updates the local lists
     * and redraws without waiting for the loaders.
     */
    private class CoolListDialogReceiver extends BroadcastReceiver 
	{ 
		@Override 
		public void onReceive(Context context, Intent intent) 
		{
			if (intent != null) {
				String action = intent.getAction();
				
				// Copies new thumbnails and item data from the edited item into the wrapper with
				// the same id, so a local image shows before any upload finishes.
				if (action.equals("LIST_EDITED_PRE")) {
					/* Handle the case where the image thumbnails were updated */
					ListItem item = (ListItem)intent.getSerializableExtra("item");
					if (item != null) {
							for (ListItem listItem : listItems) {
								if (listItem.avocadoListItem.getId().equals(item.avocadoListItem.getId())) {
									listItem.setExpandedThumbnail(item.getExpandedThumbnail());
									listItem.setTinyThumbnail(item.getTinyThumbnail());
									listItem.avocadoListItem = item.avocadoListItem;
									break;
								}
							}
						adapter.notifyDataSetChanged();
					}
					
				} else if (action.equals("LIST_EDITED")) {
					// Nothing to do once the edit has finished
				} else if (action.equals("LIST_ITEM_DELETED")) {
					// Closes the edit dialog if this fragment opened one, removes the item from
					// mList and listItems, redraws, and asks the service to delete it.
					if (coolListAddEditDialog != null) {
						coolListAddEditDialog.dismiss();
					}
					ListItem item = (ListItem)intent.getSerializableExtra("item");
					if (item != null) {
						mList.getItems().remove(item.avocadoListItem);
						listItems.remove(item);
						adapter.notifyDataSetChanged();
						apiDeleteItem(item.avocadoListItem);
					}
				} else if (action.equals("LIST_TEMP_ITEM_ADDED")) {
					if (mList == null) {
						Toast.makeText(getSherlockActivity(), getString(R.string.lists_failed_to_retrieve), Toast.LENGTH_SHORT).show();
					} else {
						ListItem fakeItem = (ListItem)intent.getSerializableExtra("item");
						AvocadoListItem newItem = fakeItem.avocadoListItem;
						if (newItem != null) {
							// The temporary item is inserted at the given index in both mList and
							// listItems, or at 0 when no index is given. refreshList then rebuilds
							// while keeping its wrapper, and the item is expanded and scrolled to.
							int newIndex = intent.getIntExtra("index", 0);
							mList.getItems().add(newIndex, newItem);
							listItems.add(newIndex, fakeItem);
							refreshList(false);
							// selectListItem also notifies the adapter, which is why refreshList
							// was called without updating the UI.
							selectListItem(fakeItem);
							listView.setSelection(newIndex);
						}
					}
				} else if (action.equals("LIST_ITEM_UPDATED")) {

					// The server copy replaces the item whose id equals tempid, at the same index.
					// refreshList matches wrappers by id, so the temporary wrapper is dropped and
					// the new item gets a fresh one.
					AvocadoListItem newItem = (AvocadoListItem)intent.getSerializableExtra("item");
					String tempId = intent.getStringExtra("tempid");
					if (newItem != null) {
						int tempItemIndex = -1;
						List<AvocadoListItem> items = mList.getItems();
						for (int i = 0; i < items.size(); ++i) {
							if (items.get(i).getId().equals(tempId)) {
								tempItemIndex = i;
								break;
							}
						}
						if (tempItemIndex > -1) {
							items.remove(tempItemIndex);
							items.add(tempItemIndex, newItem);
						}
						refreshList(true);
					} else {
						// Without an item, the list extra replaces mList as a whole.
						AvocadoList newList = (AvocadoList)intent.getSerializableExtra("list");
						mList = newList;
						refreshList(true);
					}
				} else if (action.equals("LIST_RENAMED")) {
					String newListName = intent.getStringExtra("list_name");
					setListNameAndMetadata(newListName);
					ContentValues values = new ContentValues();
					values.put("name", newListName);
					// Writes the new name to the local lists row whose sid equals listId.
					getSherlockActivity().getContentResolver().update(AvocadoContract.Lists.CONTENT_URI,
							values, "sid=?", new String[] { listId });
				}
			}
		}
	}
	
	/**
	 * Opens the lightbox for the clicked item's sid within this list.
	 */
	public void onExpandedPhotoThumbnailClicked(AvocadoListItem clickedItem) {
	    
		Intent lightboxIntent = new Intent(getSherlockActivity(), ListLightboxActivity.class);
		lightboxIntent.putExtra("selectedSid", clickedItem.getId());
		lightboxIntent.putExtra("listSid", mList.getId());
		startActivity(lightboxIntent);
	}
	
	private void showImageNotUploaded() {

		Toast.makeText(getSherlockActivity(), getString(R.string.list_no_image), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both loaders filter by the listId current at their creation, so a list switch must destroy
	 * and recreate them, as ListIdReceiver does. Unknown ids return null.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		Uri listUri;
		Loader<Cursor> loader = null;
		
		switch (id) {
			case ListItemsQuery._TOKEN:
				listUri = AvocadoContract.ListItems.CONTENT_URI;
				// Sorts incomplete items first, starred before plain within each group, then by
				// stored position. The reorder methods above keep listItems in this same shape.
				loader = new CursorLoader(getSherlockActivity(), listUri,
						ListItemsQuery.PROJECTION, "list_sid=?", new String[] { listId },
						"complete ASC, important DESC, position ASC ");
				break;
			case ListsQueryWithCount._TOKEN:
				listUri = AvocadoContract.Lists.CONTENT_WITH_ITEMS_COUNT_URI;
				loader = new CursorLoader(getSherlockActivity(), listUri,
						ListsQueryWithCount.PROJECTION, "sid=?", new String[] { listId }, null);
				break;
		}
		return loader;
	}

	/**
	 * Item results are parsed into mListItems and then force the list loader. List results build
	 * mList around mListItems and call refreshList, so a data change shows once the list query
	 * returns.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		switch (id) {
			case ListsQueryWithCount._TOKEN:
				
	 			// An empty cursor leaves mList and the view unchanged.
	 			if (cursor.getCount() > 0) {
	 				Date timeCreated = null;
	 				Date timeUpdated = null;
					hideEmptyView();
	 				if (cursor.moveToFirst()) {
	 					
	 					if (cursor.isNull(ListsQueryWithCount.TIME_CREATED) == false) {
							timeCreated = new Date(cursor.getLong(ListsQueryWithCount.TIME_CREATED));
						} 
	 					
	 					if (cursor.isNull(ListsQueryWithCount.TIME_UPDATED) == false) {
							timeUpdated = new Date(cursor.getLong(ListsQueryWithCount.TIME_UPDATED));
						}
	 					
	 					mList = new AvocadoList(
								cursor.getString(ListsQueryWithCount.SID),
								cursor.getString(ListsQueryWithCount.NAME),
								mListItems, timeCreated, timeUpdated);
	 					setListNameAndMetadata(mList.getName());
	 					
	 					boolean refreshListItems = true;
	 					// While no item result has arrived, the rows are not rebuilt, and
	 					// mListItems starts as an empty list for later item results.
	 					if (mListItems == null) {
	 						refreshListItems = false;
	 						mListItems = new ArrayList<AvocadoListItem>();
	 					}
	 					
	 					// Only refresh the list items if we have some
	 					if (refreshListItems) {
	 						refreshList(true);
	 					}
	 					
		 				// The empty view follows the items count from the query, not listItems.
		 				if (cursor.getLong(ListsQueryWithCount.ITEMS_COUNT) == 0) {
		    				showEmptyView();
		    			} else {
		    				hideEmptyView();
		    			}
	 				}
	 			}

				break;
			case ListItemsQuery._TOKEN:

				// Shadows the listItems field: these are AvocadoListItem objects, not row
				// wrappers.
				ArrayList<AvocadoListItem> listItems = new ArrayList<AvocadoListItem>();
				// The cursor is rewound first, since a redelivered cursor may already be
				// positioned past its first row.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					HashMap<String, URL> imageUrls = new HashMap<String, URL>();

					String strUrlTiny = cursor.getString(ListItemsQuery.IMAGE_URL_TINY);
					String strUrlSmall = cursor.getString(ListItemsQuery.IMAGE_URL_SMALL);
					String strUrlMedium = cursor.getString(ListItemsQuery.IMAGE_URL_MEDIUM);
					String strUrlLarge = cursor.getString(ListItemsQuery.IMAGE_URL_LARGE);

					// Each non-empty URL column is stored under the size key that setViewContents
					// reads. Strings that do not parse as URLs are skipped.
					if (!StringUtil.isNullOrEmpty(strUrlTiny)) {
						try {
							URL url = new URL(strUrlTiny);
							imageUrls.put("tiny", url);
						} catch (MalformedURLException e) {
						}
					}
					if (!StringUtil.isNullOrEmpty(strUrlSmall)) {
						try {
							URL url = new URL(strUrlSmall);
							imageUrls.put("small", url);
						} catch (MalformedURLException e) {
						}
					}
					if (!StringUtil.isNullOrEmpty(strUrlMedium)) {
						try {
							URL url = new URL(strUrlMedium);
							imageUrls.put("medium", url);
						} catch (MalformedURLException e) {
						}
					}
					if (!StringUtil.isNullOrEmpty(strUrlLarge)) {
						try {
							URL url = new URL(strUrlLarge);
							imageUrls.put("large", url);
						} catch (MalformedURLException e) {
						}
					}

					Date updateTime = null;
					if (cursor.isNull(ListItemsQuery.UPDATE_TIME) == false) {
						updateTime = new Date(cursor.getLong(ListItemsQuery.UPDATE_TIME));
					}

					// Any positive value in the complete or important column counts as true.
					AvocadoListItem listItem = new AvocadoListItem(
							cursor.getString(ListItemsQuery.SID),
							cursor.getString(ListItemsQuery.NAME),
							cursor.getString(ListItemsQuery.USER_ID),
							cursor.getInt(ListItemsQuery.COMPLETE) > 0 ? true : false,
							cursor.getInt(ListItemsQuery.IMPORTANT) > 0 ? true : false,
							imageUrls, updateTime);
					
					listItems.add(listItem);
				}
				/* Update the items in the list so they reflect the current state */
				if (mList != null && mList.getItems() != null) {
					// Doing it this way ensures that new items will appear. If
					// list just gets set to new list of items and mList has
					// reference to old list, it doesn't update.
					mList.getItems().clear();
					// Replaces the contents of the list mList holds, so mList's items change in
					// place before the list query returns.
					mList.getItems().addAll(listItems);
				}
				mListItems = listItems;
				// Forcing the list query makes it rebuild mList and the rows from the items just
				// read.
				Loader<Cursor> listLoader = getSherlockActivity().getSupportLoaderManager().getLoader(ListsQueryWithCount._TOKEN);
				if (listLoader != null) {
					listLoader.forceLoad();
				}
				break;
			default:
				// Cursors for unknown loaders are closed here.
				cursor.close();
		}
	}

	/**
	 * The cursors are not held outside onLoadFinished, so there is nothing to release.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Shows a simple alert with the given title and message; the OK button only closes it.
	 */
	private void showErrorDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// Add the buttons
		builder.setMessage(messageId)
				.setTitle(titleId);
				builder.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int id) {
           			// User clicked OK button
           			}
       			});
       			
       			// Create the AlertDialog
       			AlertDialog dialog = builder.create();
				
				dialog.show();
	}
	
	/**
	 * Receives the list-level notifications registered while resumed. They switch to another list,
	 * open the add dialog, open the rename dialog, or redraw from mList.
	 */
	private class ListIdReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(NEW_ITEM_ID)) {
				listId = intent.getStringExtra("listId");
				getListById(listId);
			} else if (action.equals(ADD_ITEM_ID)) {
				showNewItemInput(0);
			} else if (action.equals(RENAME_ITEM_ID)) {
				showRenameListDialog();
			} else if (action.equals(REFRESH_LIST_ID)) {
				refreshList(true);
			}
		}
		
		/**
		 * Asks the service for the list, then restarts both loaders for the new listId. Both must
		 * be destroyed first, because initLoader reuses an existing loader with the same id and
		 * its old selection.
		 */
		public void getListById(String listId) {
			mServiceHelper.getListById(listId, mState.mFetchReceiver);
			if (loaderInitialized) {
				// New List, have to load new CursorLoaders. Otherwise,
				// it will just return what's already there
				getSherlockActivity().getSupportLoaderManager().destroyLoader(ListItemsQuery._TOKEN);
				getSherlockActivity().getSupportLoaderManager().destroyLoader(ListsQueryWithCount._TOKEN);
			}
			
			loaderInitialized = true;
			getSherlockActivity().getSupportLoaderManager().initLoader(ListItemsQuery._TOKEN, null, CoolListFragment.this);
			getSherlockActivity().getSupportLoaderManager().initLoader(ListsQueryWithCount._TOKEN, null, CoolListFragment.this);
	    }
	}
	
	/**
	 * Null when the fragment is not attached to an activity.
	 */
	public AvocadoApplication getAvocadoApp() {
		FragmentActivity fragment = getSherlockActivity();
		return (fragment != null ? (AvocadoApplication) fragment.getApplicationContext() : null);
	}
	
	/**
	 * onCreate looks for an instance kept by the activity and creates a new one otherwise.
	 */
	private static class State {
		/** 
		 * We need an object to contain the receiver that is not 
		 * a member of the fragment to prevent a circular 
		 * reference from a detached receiver. 
		 */ 
		public DetachableResultReceiver mFetchReceiver; 
		
		private State() { 
			Handler handler = new Handler();
			mFetchReceiver = new DetachableResultReceiver(handler);
		}
		
		/**
		 * Detaches the callback so results arriving later are dropped.
		 */
		private void clearReceivers() {
			mFetchReceiver.clearReceiver();
		}
	}
}
