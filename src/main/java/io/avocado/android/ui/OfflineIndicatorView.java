/*
 * Provides a FrameLayout that inflates the offline warning layout into itself and sets the app's
 * light typeface on its text. Both constructors do this through construct().
 */
package io.avocado.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

public class OfflineIndicatorView extends FrameLayout {

	private View mRootView;

	public OfflineIndicatorView(Context context) {
		super(context);
		construct(context);
	}

	public OfflineIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct(context);
	}

	private void construct(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = inflater.inflate(R.layout.offline_warning_view, this);

		TextView textView = (TextView) mRootView
				.findViewById(R.id.offline_warning_text);
		Typefaces.setAppLightTypeface(getAvocadoApp(), textView);
	}

	private AvocadoApplication getAvocadoApp() {
		// The cast requires the application object to be an AvocadoApplication.
		return (AvocadoApplication) getContext().getApplicationContext();
	}
}
