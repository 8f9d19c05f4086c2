/*
 * A dialog with one text field and a done button that hands the edited text to the subclass's
 * textCommitted. The done button and the Enter key both call finish, which commits only non-empty
 * text that differs from initialText and otherwise dismisses. Closing the keyboard also dismisses.
 * The views are set up in onCreateDialogView, after BaseDialog inflates the layout.
 */
package io.avocado.android;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class ItemInputDialog extends BaseDialog implements AvocadoEditText.KeyboardListener, View.OnClickListener, View.OnKeyListener {

	private String initialText = null;

	private String inputPlaceholderText = null;

	private String doneButtonText = null;

	private String customTitle = null;

	private AvocadoEditText textInput;

	
	/**
	 * Any argument may be null: a null value keeps the layout's default button text, text or hint,
	 * and a null or empty title hides the title view.
	 */
	public ItemInputDialog(String initialText, String inputPlaceholderText, String doneButtonText, String customTitle) {
		this.initialText = initialText;
		this.inputPlaceholderText = inputPlaceholderText;
		this.doneButtonText = doneButtonText;
		this.customTitle = customTitle;
	}

	@Override
	protected void onCreateDialogView() {
		Button doneButton = (Button) baseView.findViewById(R.id.item_input_dialog_ok_button);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), doneButton);
		if (this.doneButtonText != null) {
			doneButton.setText(this.doneButtonText);
		}
		doneButton.setOnClickListener(this);

		this.textInput = (AvocadoEditText) baseView.findViewById(R.id.item_input_dialog_input);
		if (initialText != null) {
			this.textInput.setText(initialText);
			// Places the cursor after the prefilled text.
			this.textInput.moveCursorToEnd();
		}

		if (this.inputPlaceholderText != null) {
			this.textInput.setHint(inputPlaceholderText);
		}
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), textInput);
		this.textInput.setKeyboardListener(this);
		this.textInput.setOnKeyListener(this);
		this.textInput.requestFocus();
		this.textInput.openKeyboard();
		
		TextView customTitleView = (TextView) baseView.findViewById(R.id.item_input_dialog_title);
		Typefaces.setAppDefaultTypeface(getAvocadoApp(), customTitleView);
		if (customTitle != null && customTitle.length() > 0) {
			customTitleView.setText(customTitle);
			customTitleView.setVisibility(View.VISIBLE);
		} else {
			customTitleView.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.item_input_dialog;
	}

	private void finish() {
		String newText = this.textInput.getText().toString();
		// For example, initialText "Milk" left as "Milk" just dismisses, while "Eggs" commits.
		// Empty text always dismisses.
		if (!TextUtils.isEmpty(newText) && (initialText == null || !newText.equals(initialText))) {
			// On commit this method does not dismiss; closing the dialog is left to textCommitted.
			textCommitted(newText);
		} else {
			dismiss();
		}
	}

	protected abstract void textCommitted(String text);

	@Override
	public void onKeyboardClosed() {
		// Closing the keyboard dismisses without committing, so typed text is dropped unless done
		// or Enter came first.
		dismiss();
	}

	@Override
	public void onKeyboardOpened() {
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the key-down of Enter calls finish, so the matching key-up does not commit twice.
		// Other keys return false and reach the field as usual.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER){
				handled = true;
				finish();
			}
		} 
		return handled;
	}
}
