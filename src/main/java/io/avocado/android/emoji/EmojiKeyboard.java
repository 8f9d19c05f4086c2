/*
 * Popup that hosts the emoji picker: a pager of emoji pages above a strip of six tabs. The pager
 * adapter must exist before the tabs are set up, and the two stay in sync both ways. Swiping a
 * page marks its tab selected, and clicking a tab moves the pager, except the last tab, which
 * reports a back press instead of paging. Emoji clicks reach mListener through the pager adapter,
 * which hands it to each grid page it builds.
 */
package io.avocado.android.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import io.avocado.android.R;

public class EmojiKeyboard extends PopupWindow {

	public interface OnEmojiSelectedListener {
		
		public void onEmojiSelected(Bitmap emoji, int emojiNum);
		
		public void onBackPressed();
	}
	
	private ViewPager mViewPager;
	
	private EmojiPagerAdapter mPagerAdapter;
	
	private GridView mTabs;

	private EmojiTabsAdapter mTabsAdapter;
	
	private View mEmojiView;
	
	private Context mContext;
	
	private OnEmojiSelectedListener mListener;
	
	/**
	 * Grid pages copy the listener when they are instantiated, so pages built before this call
	 * keep whatever listener they were given.
	 */
	public void setOnEmojiSelectedListener(OnEmojiSelectedListener listener) {
		mListener = listener;
		if (mPagerAdapter!=null) {
			mPagerAdapter.setOnEmojiSelectedListener(mListener);
		}
	}
	
	public EmojiKeyboard(Context context) {
		super(context);		
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEmojiView = inflater.inflate(R.layout.emoji_view, null, false);
		setContentView(mEmojiView);
		setBackgroundDrawable(null);
		setWidth(WindowManager.LayoutParams.FILL_PARENT);
		
		setupViewPager();
		
		setupTabs();
		
	}
	
	private void setupViewPager() {
		mViewPager = (ViewPager) mEmojiView.findViewById(R.id.emoji_view_pager);
		mPagerAdapter = new EmojiPagerAdapter(mContext);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			 
            @Override
            public void onPageScrollStateChanged(int state) {
            }
 
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
 
            @Override
            public void onPageSelected(int position) {
            	// Page indices 0 to 4 match the first five tab indices, so the page number is used
            	// as the tab position directly.
            	mTabsAdapter.setSelectedPosition(position);
            	mTabsAdapter.notifyDataSetChanged();
            }
 
    });
	}
	
	private void setupTabs() {
		mTabs = (GridView) mEmojiView.findViewById(R.id.tabs);
		mTabsAdapter = new EmojiTabsAdapter(mContext, 0, new Integer[] {
				R.drawable.emoji_people_icon,
				R.drawable.emoji_nature_icon,
				R.drawable.emoji_objects_icon,
				R.drawable.emoji_places_icon,
				R.drawable.emoji_symbols_icon,
				R.drawable.emoji_back_icon
		});
		mTabsAdapter.setOnTabClickedListener(new EmojiTabsAdapter.OnTabClickedListener() {
			
			@Override
			public void onTabClicked(int tabNumber) {
				
				// Six drawables make index 5 the back tab, which has no page; it calls mListener,
				// so a listener must be set before it is clicked.
				if (tabNumber==mTabsAdapter.getCount()-1) { // if this is the last tab (the back button)
		    		mListener.onBackPressed();
		    	} else {
		    		mTabsAdapter.setSelectedPosition(tabNumber);
		    		mTabsAdapter.notifyDataSetChanged();
		    		mViewPager.setCurrentItem(tabNumber, true);
		    	}				
			}
		});
		mTabs.setAdapter(mTabsAdapter);
	}
	
}
