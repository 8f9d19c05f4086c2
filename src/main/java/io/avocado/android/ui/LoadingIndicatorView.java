/*
 * Provides a compound view that inflates its layout into itself, giving a spinning image and an
 * empty-state text that both start hidden. start() hides the text and spins the image, and stop()
 * cancels the spin and hides both. showEmptyText reveals a message without touching the spinner.
 * Both constructors share construct().
 */
package io.avocado.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

public class LoadingIndicatorView extends LinearLayout {

    private ImageView mAnimatedImage;
    private RotateAnimation mSpinningAnimation;

    private View mRootView;
    private TextView mEmptyText;
    
    public LoadingIndicatorView(Context context) {
        super(context);
    
        construct(context);
    }

    public LoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        construct(context);
    }
    
    private void construct(Context context) {

        mSpinningAnimation = getSpinningAnimation();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children of this
        // LinearLayout.
        mRootView = inflater.inflate(R.layout.loading_indicator_view, this);

        mAnimatedImage = (ImageView) mRootView.findViewById(R.id.loading_image);
        mAnimatedImage.setAlpha(68); // 25% opacity           
        mAnimatedImage.setImageResource(R.drawable.loading_white);  // default
        mAnimatedImage.setVisibility(View.GONE);

        mEmptyText = (TextView) mRootView.findViewById(R.id.loading_empty_text);
        // Skipped in the layout editor preview, so the application lookup runs only on a device.
        if (!isInEditMode()) {
            Typefaces.setAppLightTypeface(getAvocadoApp(), mEmptyText);
        }
        mEmptyText.setVisibility(View.GONE);
    }

    public void start() {

        mEmptyText.setVisibility(View.GONE);

        mAnimatedImage.setVisibility(View.VISIBLE);
        mAnimatedImage.startAnimation(mSpinningAnimation);
    }

    public void stop() {

        mEmptyText.setVisibility(View.GONE);

        // Cancel, reset and clear together, so the next start() turns from 0 degrees again.
        mSpinningAnimation.cancel();
        mSpinningAnimation.reset();
        mAnimatedImage.clearAnimation();
        mAnimatedImage.setVisibility(View.GONE);
    }

    public void showEmptyText(int textStringId) {
        
        // Show a text to indicate that the list is empty.
        if (textStringId != 0) {
            mEmptyText.setVisibility(View.VISIBLE);
            mEmptyText.setText(textStringId);
        } 
    }

    public void setWithBlackBackground() {
        
        // Only the drawable changes; the alpha and any running animation stay.
        mAnimatedImage.setImageResource(R.drawable.loading_222222);
    }

    private static RotateAnimation getSpinningAnimation() {
        // Turns a full 360 degrees around the image centre at constant speed, once every 450 ms,
        // repeating until stop().
        RotateAnimation spinner = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

        spinner.setDuration(450L);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.setRepeatMode(Animation.RESTART);
        spinner.setRepeatCount(RotateAnimation.INFINITE);

        return spinner;
    }
    
    private AvocadoApplication getAvocadoApp() {
        return (AvocadoApplication) getContext().getApplicationContext();
    }
}
