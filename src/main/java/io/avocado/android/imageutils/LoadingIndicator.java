/*
 * Swaps a placeholder LinearLayout for an inflated loading layout at the same position in its
 * parent. Inside it, the code shows either a spinning image or an empty-state text. The
 * constructor performs the swap at once, and start, stop, setWithBlackBackground and showEmptyText
 * then act on the views it found.
 */
package io.avocado.android.imageutils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

public class LoadingIndicator {
	private static final String LOG_TAG = "AvocadoApp";

	private int animatedImageId;
	private final LinearLayout layoutToReplace;
	private LinearLayout animatedLayout;
	private ImageView animatedImage;
	private TextView emptyTextView;
	private final RotateAnimation spinningAnimation;

	protected static RotateAnimation getSpinningAnimation() {
		// Rotates around the view's centre, one full turn per 450 ms at constant speed, restarting
		// forever.
		RotateAnimation spinningAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinningAnimation.setDuration(450L);
		spinningAnimation.setInterpolator(new LinearInterpolator());
		spinningAnimation.setRepeatMode(Animation.RESTART);
		spinningAnimation.setRepeatCount(Animation.INFINITE);
		return spinningAnimation;
	}

	protected static LayoutInflater getInflaterFromLayout(LinearLayout layoutToReplace) {
		return (LayoutInflater) layoutToReplace.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public LoadingIndicator(LinearLayout layoutToReplace) {
		this.layoutToReplace = layoutToReplace;
		// One animation instance per indicator, reused across start and stop.
		spinningAnimation = getSpinningAnimation();
		animatedImageId = R.drawable.loading_white;
		try {
			replaceWithAnimatedIndicator();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't create the loading indicator.", e);
		}
	}

	/**
	 * Switches to the alternate drawable. It applies immediately if the image exists, and
	 * otherwise it is still used by a later inflate.
	 */
	public void setWithBlackBackground() {
		animatedImageId = R.drawable.loading_222222;
		if (animatedImage != null) {
			animatedImage.setImageResource(animatedImageId);
		}
	}

	protected void replaceWithAnimatedIndicator() {
		// The placeholder must have a ViewGroup parent. Its index is kept so the loading view
		// takes the same slot.
		ViewGroup parent = (ViewGroup) layoutToReplace.getParent();
		int index = parent.indexOfChild(layoutToReplace);
		parent.removeView(layoutToReplace);
		// The layout is inflated against the parent for its layout params but not attached, then
		// added explicitly at the saved index.
		animatedLayout = (LinearLayout) getInflaterFromLayout(layoutToReplace).inflate(
			R.layout.loading, parent, false
		);
		parent.addView(animatedLayout, index);
		animatedImage = (ImageView) animatedLayout.findViewById(R.id.loading_image);
		// On the 0 to 255 scale, 68 is roughly 27 percent opacity.
		animatedImage.setAlpha(68);
		animatedImage.setImageResource(animatedImageId);
		animatedImage.setVisibility(View.GONE);
		
		emptyTextView = (TextView) animatedLayout.findViewById(R.id.loading_empty_text);
		Typefaces.setAppLightTypeface(getAvocadoApp(), emptyTextView);
		emptyTextView.setVisibility(View.GONE);
	}

	public AvocadoApplication getAvocadoApp() {
		return (AvocadoApplication) layoutToReplace.getContext().getApplicationContext();
	}

	public void start() {
		emptyTextView.setVisibility(View.GONE);
		animatedImage.setVisibility(View.VISIBLE);
		animatedImage.startAnimation(spinningAnimation);
	}

	public void stop() {
		emptyTextView.setVisibility(View.GONE);
		spinningAnimation.cancel();
		// Cancelling and resetting makes the next start begin again from 0 degrees.
		spinningAnimation.reset();
		animatedImage.clearAnimation();
		animatedImage.setVisibility(View.GONE);
	}

	public void showEmptyText(int text)
	{
		// A resource id of 0 is ignored. The spinner's visibility is not changed here.
		if (text != 0) {
			emptyTextView.setVisibility(View.VISIBLE);
			emptyTextView.setText(emptyTextView.getContext().getString(text));
		}
	}
}
