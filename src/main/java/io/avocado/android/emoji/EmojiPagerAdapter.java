/*
 * Builds the five emoji pages on demand, each a fresh eight-column grid whose adapter covers one
 * category's range of positions and carries the current emoji listener. Pages are the grid views
 * themselves, so isViewFromObject compares identity and destroyItem removes that same view.
 */
package io.avocado.android.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class EmojiPagerAdapter extends PagerAdapter {
	
	private static final int NUM_COLUMNS = 8;
	
	private EmojiKeyboard.OnEmojiSelectedListener mListener;
	
	public void setOnEmojiSelectedListener(EmojiKeyboard.OnEmojiSelectedListener listener) {
		mListener = listener;
	}
	
	private Context mContext;
	
	public EmojiPagerAdapter(Context context) {
		super();
		mContext = context;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int pagerPosition) {
		GridView gridView = new GridView(mContext);
		int[] minMaxEmojiPosition = getMinMaxEmojiPosition(pagerPosition);		
		EmojiGridAdapter gridAdapter = new EmojiGridAdapter(mContext, minMaxEmojiPosition[0], minMaxEmojiPosition[1]);
		// The listener is captured now; a later setOnEmojiSelectedListener only affects pages
		// built afterward.
		gridAdapter.setOnEmojiSelectedListener(mListener);
		gridView.setAdapter(gridAdapter);
		gridView.setNumColumns(NUM_COLUMNS);
		container.addView(gridView);
		return gridView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);		
	}

	@Override
	public int getCount() {
		return 5; // 5 page tabs
	}
	
	/**
	 * Returns inclusive zero-based bounds; each range after the first starts right after the
	 * previous one and spans the given count, for example NATURE runs 189 to 189 + 116 - 1 = 304.
	 * Any other position leaves both bounds at 0, a one-emoji page.
	 */
	private int[] getMinMaxEmojiPosition(int pagerPosition) {
		int[] minMaxEmojiPosition = new int[2];
		switch (pagerPosition) {
		case 0: // PEOPLE:
			minMaxEmojiPosition[0] = 0;
			minMaxEmojiPosition[1] = 188;
			break;
		case 1: // NATURE:
			minMaxEmojiPosition[0] = 189;
			minMaxEmojiPosition[1] = minMaxEmojiPosition[0] + 116 - 1;
			break;
		case 2: // OBJECTS:
			minMaxEmojiPosition[0] = 305;
			minMaxEmojiPosition[1] = minMaxEmojiPosition[0] + 230 - 1;
			break;
		case 3: // PLACES:
			minMaxEmojiPosition[0] = 535;		
			minMaxEmojiPosition[1] = minMaxEmojiPosition[0] + 101 - 1;	
			break;
		case 4: // SYMBOLS:
			minMaxEmojiPosition[0] = 636;		
			minMaxEmojiPosition[1] = minMaxEmojiPosition[0] + 209 - 1;
			break;
		}
		return minMaxEmojiPosition;
	}

}
