/*
 * An EditText that catches the back key before the input method sees it and reports it to one
 * optional listener instead. Every other key goes through the normal pre-IME handling.
 */
package io.avocado.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackButtonIgnoringEditText extends EditText {

	/**
	 * Callback for the back key. The field passes itself in, so one listener can tell apart
	 * several such fields.
	 */
	public interface Listener {

		/**
		 * Handle the event that the back button was pressed when focused onto the EditText
		 */
		void onEditTextBackButtonPressed(EditText editText);
	}

	// START - LISTENER //
	// ==============================================================================================
	private Listener listener = null;

	//========================================
	// Listener: Setters
	//========================================

	public void setListener(Listener newListener) {
		if (newListener != this.listener) {
			this.listener = newListener;
		}
	}

	//========================================
	// Listener: Getters
	//========================================

	public Listener getListener() {
		return this.listener;
	}
	// ==============================================================================================
	// END - LISTENER //

	public BackButtonIgnoringEditText(Context context) {
		super(context);
	}

	public BackButtonIgnoringEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackButtonIgnoringEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Starts true, so the back key counts as consumed even when no listener is set, and the
		// event goes no further.
		boolean handled = true;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if (listener != null) {
				this.listener.onEditTextBackButtonPressed(this);
			}
		} else {
			// Only keys other than back reach the superclass; its return value decides whether
			// they are consumed.
			handled = super.onKeyPreIme(keyCode, event);
		}
		return handled;
	}

}
