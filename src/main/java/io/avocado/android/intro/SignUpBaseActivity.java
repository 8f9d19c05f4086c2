/*
 * Shared base for the sign-up input screens; it switches between an instructions line and an error
 * box, found by fixed view ids that each layout must contain.
 */
package io.avocado.android.intro;

import android.view.View;
import android.widget.TextView;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;

public class SignUpBaseActivity extends BaseActivity {
	
	protected TextView getInstructions() {
		return (TextView) findViewById(R.id.instructions);
	}

	protected TextView getErrorText() {
		return (TextView) findViewById(R.id.error_text);
	}

	protected View getErrorContainer() {
		return (View) findViewById(R.id.error_box);
	}

	protected void showErrorText(int errorStringId) {
		// -1 means no error: the hidden error text is reset to the generic message. Any other
		// value must be a string resource id.
		if (errorStringId == -1) {
			getInstructions().setVisibility(View.VISIBLE);
			getErrorContainer().setVisibility(View.GONE);
			getErrorText().setText(getString(R.string.sign_up_progress_title_unknown_error));
		} else {
			getInstructions().setVisibility(View.GONE);
			getErrorContainer().setVisibility(View.VISIBLE);
			getErrorText().setText(getString(errorStringId));
		}
	}
}
