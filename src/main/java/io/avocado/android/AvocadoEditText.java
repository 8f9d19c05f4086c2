/*
 * Extends EditText with soft-keyboard helpers that show, force, toggle or hide the keyboard, a
 * flag for whether it was last opened by these helpers, a clickable right compound drawable and a
 * paste callback. The open methods request focus, then after a delay set the flag, notify the
 * KeyboardListener and ask the input method manager to show input. useTouchToOpenKeyboard reads
 * that same flag to decide whether to consume touches. Every listener is optional and is
 * null-checked before use.
 */
package io.avocado.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class AvocadoEditText extends EditText {

    static final String LOG_TAG = "AvocadoApp";
    /*
     * Tracks whether the keyboard is open. This does not get reset when, for example,
     * the user hides the keyboard by hitting the back button.
     */

    public AvocadoEditText(Context context) {
        super(context);
    }

    public AvocadoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public AvocadoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface KeyboardListener {
        public void onKeyboardOpened();
        public void onKeyboardClosed();
    }

    public interface OnDrawableClickListener {
        public void OnDrawableClick(View v);
    }

    public interface OnPasteListener {
        public void onPaste();
    }

    public interface TouchListener {
        public void onKeyboardWillOpenByTouch();
    }

    /**
     * Each listener below stays null until its setter is called, and every call site skips a null
     * one.
     */
    private KeyboardListener keyboardListener = null;
    private TouchListener touchListener = null;
    /**
     * Set by notifyKeyboardOpened and cleared by closeKeyboard; the touch listener from
     * useTouchToOpenKeyboard reads it.
     */
    private boolean isKeyboardShown = false;
    private Drawable rightDrawable = null;
    private OnDrawableClickListener drawableClickListener = null;
    private OnPasteListener onPasteListener = null;

    public void setOnDrawableClickListener(OnDrawableClickListener onDrawableClickListener) {
        drawableClickListener = onDrawableClickListener;
    }

    public void setOnPasteListener(OnPasteListener onPasteListener) {
        this.onPasteListener = onPasteListener;
    }

    /**
     * Collapses the selection at index length(), placing the cursor after the last character.
     */
    public void moveCursorToEnd() {
        int position = length();

        Editable etext = getText();
        Selection.setSelection(etext, position);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    private boolean safeForSoftKeyboardActions() {
        // Returns true, so every action it guards runs.
        return true;
    }

    /**
     * The toggle is posted on a new Handler for the current thread's looper with a 1 ms delay
     * rather than run immediately.
     */
    public void toggleKeyboard() {
        if (safeForSoftKeyboardActions()) {
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getInputMethodManager().toggleSoftInput(0, 0);
                }
            }, 1);
        }
    }

    /**
     * A TouchListener, when set, takes over the decision and openKeyboard is not called.
     */
    protected void maybeOpenKeyboardFromTouch() {
        if (touchListener != null) {
            touchListener.onKeyboardWillOpenByTouch();
        } else {
            openKeyboard();
        }
    }

    public void openKeyboard() {
        // Uses a 10 ms delay after requesting focus.
        openKeyboard(10);
    }

    /**
     * Focus is requested first; after the delay the flag and listener are updated before the show
     * request, so the listener is notified even if the input method does not show the keyboard.
     */
    public void openKeyboard(int delay) {
        if (safeForSoftKeyboardActions()) {
            requestFocus();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyKeyboardOpened();
                    getInputMethodManager().showSoftInput(AvocadoEditText.this, InputMethodManager.SHOW_IMPLICIT);
                }
            }, delay);
        }
    }

    /**
     * Same sequence as openKeyboard but with SHOW_FORCED instead of SHOW_IMPLICIT.
     */
    public void forceOpenKeyboard(int delay) {
        if (safeForSoftKeyboardActions()) {
            requestFocus();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyKeyboardOpened();
                    getInputMethodManager().showSoftInput(AvocadoEditText.this, InputMethodManager.SHOW_FORCED);
                }
            }, delay);
        }
    }

    /**
     * Hides at once, without delay, and clears the flag without calling the KeyboardListener.
     */
    public void closeKeyboard() {
        if (safeForSoftKeyboardActions()) {
            requestFocus();
            getInputMethodManager().hideSoftInputFromWindow(getWindowToken(), 0);
            isKeyboardShown = false;
        }
    }

    private void notifyKeyboardOpened() {
        isKeyboardShown = true;
        if (keyboardListener != null) {
            keyboardListener.onKeyboardOpened();
        }
    }

    private void notifyKeyboardDismissed() {
        isKeyboardShown = false;
        if (keyboardListener != null) {
            keyboardListener.onKeyboardClosed();
        }
    }

    /**
     * While the flag is false, the listener returns true for every event, so EditText's own touch
     * handling never runs, and only ACTION_DOWN tries to open the keyboard. Once the flag is true
     * it returns false and normal editing touches go through.
     */
    public void useTouchToOpenKeyboard() {
        if (safeForSoftKeyboardActions()) {
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent me) {
                    if (isKeyboardShown) {
                        return false;
                    }
                    if (me.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!isKeyboardShown) {
                            maybeOpenKeyboardFromTouch();
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (right != null) {
            // Only a non-null right drawable replaces the remembered one.
            rightDrawable = right; // remembered for click detection in onTouchEvent
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (rightDrawable != null) {
                int x = (int) event.getX();
                Rect bounds = rightDrawable.getBounds();
                // The hit area is the rightmost strip as wide as the drawable's bounds; with a
                // width of 400 and a 48-pixel drawable, x from 352 to 400 counts as a click.
                if (x >= (this.getWidth() - bounds.width())
                        && x <= (this.getWidth())) {
                    if (drawableClickListener != null) {
                        drawableClickListener.OnDrawableClick(this);
                    }
                    // Returning false on ACTION_DOWN skips EditText's handling, and Android then
                    // sends this view no further events for that gesture.
                    return false;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // super runs first, so on a paste the text has already changed when onPaste is called; its
        // return value is passed back unchanged.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.paste:
                if (onPasteListener != null) {
                    onPasteListener.onPaste();
                }
                break;
        }
        return consumed;
    }
}
