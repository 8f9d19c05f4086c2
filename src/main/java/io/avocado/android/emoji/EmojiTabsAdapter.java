/*
 * Draws the keyboard's tab strip from an array of drawable ids, one tab per entry, marking the
 * selected one with an indicator strip. Selection is held here but set from outside by the
 * keyboard, which must call notifyDataSetChanged for the change to be redrawn. Clicks on a tab
 * image are passed to the tab listener by index.
 */
package io.avocado.android.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import io.avocado.android.R;

public class EmojiTabsAdapter extends ArrayAdapter<Integer> {
	
	public interface OnTabClickedListener {
		
		public void onTabClicked(int tabNumber);
		
	}
	
	private OnTabClickedListener mListener;
	
	public void setOnTabClickedListener(OnTabClickedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Index of the highlighted tab; starts on the first tab, matching the pager's initial page.
	 */
	private int mSelectedPosition = 0;
	
	private Context mContext;
	
	private final int mBackgroundColor;
	
	private final int mBackBackgroundColor;
	
	private final int mTabSelectedColor;
	
	private final Integer[] mTabDrawables;

	public EmojiTabsAdapter(Context context, int textViewResourceId, Integer[] drawables) {
		super(context, textViewResourceId, drawables);
		mContext = context;
		mBackgroundColor = context.getResources().getColor(R.color.emoji_tab_background);
		mBackBackgroundColor = context.getResources().getColor(R.color.emoji_tab_back_background);
		mTabSelectedColor = context.getResources().getColor(R.color.emoji_tab_selected_indicator);
		mTabDrawables = drawables;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		// A new tab view is inflated on each call, so the background, indicator and image are all
		// set every time.
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		view = layoutInflater.inflate(R.layout.emoji_tab, null, false);
		if (view==null) {
			return null;
		}
		
		// the last tab (the back button) has its own background color
		int backgroundColor = (position == getCount() - 1) ? mBackBackgroundColor : mBackgroundColor;
		view.setBackgroundColor(backgroundColor);
		
		View selectedIndicator = view.findViewById(R.id.selected_indicator);
		// An unselected tab paints its indicator in the tab's own background color, so the
		// indicator blends in.
		selectedIndicator.setBackgroundColor((position==mSelectedPosition) ? mTabSelectedColor : backgroundColor);
		
		final ImageView tabImage = (ImageView) view.findViewById(R.id.tab_image);
		tabImage.setImageDrawable(mContext.getResources().getDrawable(mTabDrawables[position]));
		
		tabImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Passes the tab index; a listener must be set before any tab is clicked.
				mListener.onTabClicked(position);				
			}
		});
		
    	return view;
	}	
	
	public void setSelectedPosition(final int selectedPosition) {
		mSelectedPosition = selectedPosition;
	}
}
