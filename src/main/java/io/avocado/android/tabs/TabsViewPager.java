/*
 * Provides a ViewPager whose swiping can be switched off.
 */
package io.avocado.android.tabs;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TabsViewPager extends ViewPager {

	private boolean swipeEnabled = true;
	
	public TabsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // When swiping is disabled, both touch hooks return false without calling the pager's own
        // handling, so drags neither turn pages nor are taken from child views.
        return swipeEnabled ? super.onInterceptTouchEvent(event) : false;       
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	return swipeEnabled ? super.onTouchEvent(event) : false;		
    }
	    
	public void setSwipeEnabled(boolean flag) {
		this.swipeEnabled = flag;
	}
	
	public boolean getSwipeEnabled() {
		return this.swipeEnabled;
	}
	
}
