/*
 * Shows a list of nearby venues for picking a message location, with a first row for the device's
 * own position. A caller passes a keyword and location to refresh, which may start two background
 * tasks. One reverse-geocodes the coordinates into an address for the first row, and the other
 * asks the API client for venues around them to fill the rows after it. Both tasks and the adapter
 * read the shared fields mLocation, mKeyword and mStringUseMyLocation. When an OnLocationListener
 * is set, it is told when a venue search starts and ends and which row was tapped.
 */
package io.avocado.android.messages;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.util.Geocoder;
import io.avocado.android.util.StringUtil;
import io.avocado.apiclient.models.AvocadoVenueLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PickLocationFragment extends SherlockFragment {

	/**
	 * Radius handed to the API client's venue search on every refresh.
	 */
	public static int RADIUS = 100;

	private ListView mLocationsListView;
	private VenueLocationsAdapter mLocationsListAdapter;
	private View mRootView;
	private SearchVenueLocationsTask mSearchVenueTask = null;
	private GeocoderTask mGeocoderTask = null;
	private Location mLocation = null;
	private String mKeyword = null;
	private String mStringUseMyLocation = null;

	private OnLocationListener mLocationListener = null;
	
	public interface OnLocationListener {
		public void onRefreshStarted();
		
		public void onRefreshCompleted();

		public void onLocationSelected(AvocadoVenueLocation loc);
	}
	
	public void setOnLocationListener(OnLocationListener listener) {
		mLocationListener = listener;
	}
	
	/**
	 * Example: with a stored location, a new one 500 meters away (Location.distanceTo) and the
	 * same keyword, force stays false and nothing is fetched. If the keyword changes, or the new
	 * point is over 4000 meters away, both tasks restart.
	 */
	public void refresh(String keyword, Location location, boolean force)
	{
		if (mLocation == null) {
			force = true; //if we never had an initial location - force the location update
		} else if (location != null && mLocation.distanceTo(location) > 4000.0f) {
			force = true; //also force update if the new location is more than 4 km away
		}
		
		// The location is stored even when it is null, so the next call sees no location and
		// forces a refresh.
		mLocation = location;
		
		// mKeyword is set before refreshLocation so that searchVenue reads the new keyword. With a
		// null location nothing is fetched, but the keyword is still recorded.
		if (force || !StringUtil.equals(mKeyword, keyword)) {
			mKeyword = keyword;
			refreshLocation(location);
		}
	}
	
	/**
	 * Starts both tasks for the same point, and each start cancels the previous task of its kind.
	 * The fragment must be attached, since this reads the activity's application context.
	 */
	public void refreshLocation (double lat, double lon) {
		reverseGeocode(getSherlockActivity().getApplicationContext(), lat, lon);
		searchVenue(lat, lon, RADIUS, mKeyword);		
	}
	
	public void refreshLocation (Location loc) {
		if (loc != null) {
		 refreshLocation(loc.getLatitude(),loc.getLongitude());
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mStringUseMyLocation = getString(R.string.use_map_location);
    	
    	mRootView = inflater.inflate(R.layout.message_pick_location_fragment, container, false);

    	mLocationsListView = (ListView) mRootView.findViewById(R.id.locations_list);
    	mLocationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                // Taps are ignored while no listener is set.
                if (mLocationListener != null) {
                	AvocadoVenueLocation loc = (AvocadoVenueLocation)mLocationsListAdapter.getItem(position);
                	// Row 0 is the "use my location" row. The listener gets a new location with an
                	// empty name that carries the row's vicinity and geometry, so the label text
                	// is not passed on as a venue name.
                	if (position == 0) {
                		loc = new AvocadoVenueLocation("", loc.vicinity);
                		loc.geometry = ((AvocadoVenueLocation)mLocationsListAdapter.getItem(position)).geometry;
                	}
                    mLocationListener.onLocationSelected(loc);
                }				
			}
		});
    	
    	// The adapter is created only once. Because the instance is retained, a view rebuilt after
    	// activity recreation reuses it with its current rows.
    	if (mLocationsListAdapter == null) {
    		mLocationsListAdapter = new VenueLocationsAdapter(getSherlockActivity().getApplicationContext());
    	}
    	
    	mLocationsListView.setAdapter(mLocationsListAdapter);
    	
    	return mRootView;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Keeps this instance, with its adapter, tasks, location and keyword, when the activity is
    	// recreated.
    	this.setRetainInstance(true);
    }
    
    /**
     * Fetches venues off the main thread and puts them into the adapter after the first row.
     */
    private class SearchVenueLocationsTask extends AsyncTask<Void, Void, ArrayList<AvocadoVenueLocation>>  {
    	private String keyword;
        private int radius;
		private double lat, lon;
		
        public SearchVenueLocationsTask(double lat, double lon, int radius, String keyword) {
        	super();
        	this.lat = lat;
        	this.lon = lon;
        	this.radius = radius;
        	this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            if (mLocationListener != null) {
            	mLocationListener.onRefreshStarted();
            }
        }
        
        /**
         * Returns null when the fragment has no activity (no application) or when the API call
         * throws. The exception is only printed.
         */
        @Override
		protected ArrayList<AvocadoVenueLocation> doInBackground(Void... params) {
	    	ArrayList<AvocadoVenueLocation> list = null;
			try {
		    	AvocadoApplication app = getAvocadoApp();
		    	if (app != null) {
		    		list = app.getApiClient().searchVenueLocations(lat, lon, radius, keyword);
		    	}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(ArrayList<AvocadoVenueLocation> result) {
            if (mLocationListener != null) {
            	mLocationListener.onRefreshCompleted();
            }
            if (result != null) {
            	updateVenueLocations(result);
            }
		}
    }
    
    /**
     * Resolves coordinates to an address whose feature name becomes the first row's description.
     */
    private class GeocoderTask extends AsyncTask<Void, Void, List<Address>>  {
		private double lat, lon;
		private Context context;
		
        public GeocoderTask(Context ctx, double lat, double lon) {
        	super();
        	this.context = ctx;
        	this.lat = lat;
        	this.lon = lon;
        }
		@Override
		protected List<Address> doInBackground(Void... params) {
			List<Address> list = null;
            Geocoder geoCoder = new Geocoder(context);
			try {
				list = geoCoder.getFromLocation(lat, lon, 1);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Geocoder.LimitExceededException e) {
				e.printStackTrace();
			}
			return list;
		}
		@Override
		protected void onPostExecute(List<Address> result) {
			// A null or empty result leaves the first row unchanged.
			if (result != null) {
	            if (result.size() > 0) {
	            	mLocationsListAdapter.setCurrentAddress(lat, lon, result.get(0).getFeatureName());
	            }
			}
		}
    }      
    
    private void searchVenue(double lat, double lon, int radius, String keyword) {
    	// Resets the list to just the first row before searching, so venues from an earlier search
    	// are not shown while the new one runs.
    	mLocationsListAdapter.initData(null);
    	
    	// Cancels the running search so that a late result cannot overwrite newer rows.
    	if (mSearchVenueTask != null) {
    		mSearchVenueTask.cancel(true);
    	}
		mSearchVenueTask = new SearchVenueLocationsTask(lat, lon, radius, keyword);
		mSearchVenueTask.execute();
    }
    
    private void reverseGeocode(Context ctx, double lat, double lon) {
		if (mGeocoderTask != null) {
			mGeocoderTask.cancel(true);
		}
		mGeocoderTask = new GeocoderTask(ctx, lat, lon);
		mGeocoderTask.execute();
    }
    
    /**
     * Returns null when the fragment is not attached to an activity; doInBackground checks for
     * that case.
     */
    public AvocadoApplication getAvocadoApp() {
    	AvocadoApplication app = null;
    	FragmentActivity activity = this.getSherlockActivity();
    	if (activity != null) {
    		Context context = activity.getApplicationContext();
    		if (context != null) {
    			app = (AvocadoApplication)context;
    		}
    	}
    	return app;
    }
    
    private void updateVenueLocations(ArrayList<AvocadoVenueLocation> result) {
    	mLocationsListAdapter.updateData(result);
    }
    
    
    /**
     * Element 0 of data is always a built row named mStringUseMyLocation. It sits at mLocation's
     * coordinates (0, 0 when there is none) and holds the last known address. Venue results follow
     * it.
     */
    public class VenueLocationsAdapter extends BaseAdapter {
    	
    	Context context;
    	ArrayList<AvocadoVenueLocation> data;
        /**
         * Last geocoded address, kept so that initData rebuilds row 0 with it instead of an empty
         * description.
         */
        String vicinity = "";
    	int layoutResourceId;
    	
    	public VenueLocationsAdapter(Context context) {
    		this.context = context;
    		initData(null);
    	}
    	
    	/**
    	 * Rebuilds the list from scratch, so each call drops all earlier venues. A null newData
    	 * yields exactly one row.
    	 */
    	private void initData(ArrayList<AvocadoVenueLocation> newData) {
    		data = new ArrayList<AvocadoVenueLocation>();
    		double lat = 0;
    		double lon = 0;
    		if (mLocation != null) {
    			lat = mLocation.getLatitude();
    			lon = mLocation.getLongitude();
    		}
    		data.add(new AvocadoVenueLocation(mStringUseMyLocation, vicinity, lat, lon));
    		if (newData != null) {
    			data.addAll(newData);
    		}
    		notifyDataSetChanged();
    	}
    	
    	/**
    	 * Edits row 0 in place. This relies on data never being empty, which initData guarantees.
    	 */
    	public void setCurrentAddress(double lat, double lon, String address) {
    		vicinity = address;
    		AvocadoVenueLocation loc = data.get(0);
    		loc.vicinity = address;
    		loc.geometry.lat = lat;
    		loc.geometry.lon = lon;
    		notifyDataSetChanged();
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View row = convertView;
    		VenueLocationHolder holder = null;
    		
    		// Inflates the row and caches its text views on first use; recycled rows reuse the
    		// holder stored in their tag.
    		if(row == null)
    		{
    			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			row = inflater.inflate(R.layout.message_pick_location_list_item, parent, false);
    			
    			holder = new VenueLocationHolder();
    			holder.txtName = (TextView) row.findViewById(R.id.location_name);
    			holder.txtDescription = (TextView) row.findViewById(R.id.location_description);
    			
    			row.setTag(holder);
    		}
    		else
    		{
    			holder = (VenueLocationHolder)row.getTag();
    		}

			AvocadoVenueLocation location = data.get(position);
			holder.txtName.setText(location.name);
			holder.txtDescription.setText(location.vicinity);
			// Typefaces are applied on every bind, to new and recycled rows alike.
			Typefaces.setAppListTypeface(getAvocadoApp(), holder.txtName);
			Typefaces.setAppLightTypeface(getAvocadoApp(), holder.txtDescription);
    		
    		return row;
    	}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids change whenever the data is rebuilt.
			return position;
		}
		
		public void updateData(ArrayList<AvocadoVenueLocation> newData) {
			initData(newData);
		}

		class VenueLocationHolder
		{
			TextView txtName;
			TextView txtDescription;
		}
    }



}
