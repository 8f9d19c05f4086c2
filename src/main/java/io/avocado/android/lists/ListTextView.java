package io.avocado.android.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ignores requests to make it long-clickable.
 */
public class ListTextView extends TextView{

    public ListTextView(Context context){
        super(context);
    }

    public ListTextView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public ListTextView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
    }

    /**
     * Empty override: whatever long-clickable state the constructor or XML set stays unchanged
     * after later calls.
     */
    @Override
    public void setLongClickable(boolean longClickable){
        // Do not allow the parent to set long click
    }
}
