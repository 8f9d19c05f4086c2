package io.avocado.android.lists;

import android.content.Context;
import android.util.AttributeSet;

import io.avocado.android.AvocadoEditText;

/**
 * Text field for a list's name. Opening and closing the soft keyboard (openKeyboard(delay),
 * closeKeyboard()) come from AvocadoEditText.
 */
public class ListEditText extends AvocadoEditText {

    public ListEditText(Context context) {
        super(context);
    }

    public ListEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ListEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
