package io.avocado.android.kiss;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoUser;
import io.avocado.apiclient.models.AvocadoKissActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Kiss screen. The other user's photo is shown; each tap on it leaves a kiss at that spot with a
 * small random tilt, and Send publishes the kisses with the photo. Positions are sent as fractions
 * of the photo's width and height, and the tilt as clockwise radians, which is how message rows
 * place them again.
 */
public class KissActivity extends TitleBarActivity {

    private static final String LOG_TAG = "AvocadoKissActivity";

    /**
     * Kisses lean at most this far either way.
     */
    private static final double MAX_TILT_RADIANS = Math.toRadians(30);
    private final int DELAY_AFTER_KISS_TO_CLOSE_MS = 1500;

    private final List<AvocadoKissActivity.Kiss> kisses = new ArrayList<AvocadoKissActivity.Kiss>();
    private final Random random = new Random();
    private boolean launchedWithinApp = true;
    private boolean didKiss = false;
    private URL photoUrl;
    private ImageView kissImage;
    private ViewGroup kissImageWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kiss_activity);
        // Send appears once there is a kiss to send.
        setSaveButtonHidden(true);

        Intent caller = getIntent();
        if (caller != null) {
            // As with hugs, a launch without the extra counts as in-app.
            launchedWithinApp = caller.getBooleanExtra("launched_in_app", true);
        }

        kissImageWrapper = (ViewGroup) findViewById(R.id.kiss_image_wrapper);
        kissImage = (ImageView) findViewById(R.id.kiss_image);

        AvocadoUser otherUser = getAvocadoApp().getCouple().getOtherUser();
        TextView subtitle = (TextView) findViewById(R.id.kiss_subtitle_text);
        subtitle.setText(getString(R.string.kiss_subtitle_text, otherUser.getFirstName()));

        if (otherUser.hasMediumAvatarImageUrl()) {
            photoUrl = otherUser.getMediumAvatarImageUrl();
        } else if (otherUser.hasAvatarUrl()) {
            photoUrl = otherUser.getAvatarUrl();
        }
        if (photoUrl != null) {
            Picasso.with(this).load(photoUrl.toString()).placeholder(R.drawable.default_avatar_right).into(kissImage);
        } else {
            kissImage.setImageResource(R.drawable.default_avatar_right);
        }

        kissImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    addKiss(event.getX(), event.getY());
                }
                return true;
            }
        });

        setThinTypefaceByViewId(R.id.kiss_title_text);
        setDefaultTypefaceByViewId(R.id.kiss_subtitle_text);
        setDefaultTypefaceByViewId(R.id.kiss_you_kissed_text);
    }

    /**
     * Taps outside the drawn photo (in the bands fitCenter leaves) are ignored.
     */
    private void addKiss(float viewX, float viewY) {
        Drawable drawable = kissImage.getDrawable();
        if (didKiss || drawable == null) {
            return;
        }
        RectF photoRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        kissImage.getImageMatrix().mapRect(photoRect);
        photoRect.offset(kissImage.getPaddingLeft(), kissImage.getPaddingTop());
        if (photoRect.width() <= 0 || photoRect.height() <= 0 || !photoRect.contains(viewX, viewY)) {
            return;
        }

        double x = (viewX - photoRect.left) / photoRect.width();
        double y = (viewY - photoRect.top) / photoRect.height();
        double rotation = (random.nextDouble() * 2 - 1) * MAX_TILT_RADIANS;
        kisses.add(new AvocadoKissActivity.Kiss(x, y, rotation));

        // The icon is centred on the tap.
        RotatedImageView kissIcon = new RotatedImageView(this);
        kissIcon.setImageResource(R.drawable.kiss_icon);
        Drawable icon = kissIcon.getDrawable();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) (kissImage.getLeft() + viewX) - icon.getIntrinsicWidth() / 2;
        params.topMargin = (int) (kissImage.getTop() + viewY) - icon.getIntrinsicHeight() / 2;
        kissIcon.setRotationZDegrees((float) Math.toDegrees(rotation));
        kissIcon.setLayoutParams(params);
        kissImageWrapper.addView(kissIcon);

        setSaveButtonHidden(false);
    }

    @Override
    protected void onCancelClicked() {
        // Opened from outside the app, closing lands in the tab host rather than leaving the app.
        if (!launchedWithinApp) {
            startActivity(getIntentForTabHost());
        }
        finish();
    }

    @Override
    protected void onSaveClicked() {
        // Sent once per screen, unless publishing fails.
        if (!didKiss && !kisses.isEmpty()) {
            didKiss = true;
            setSaveButtonHidden(true);
            new KissTask(new ArrayList<AvocadoKissActivity.Kiss>(kisses)).execute();
        }
    }

    /**
     * Publishes the kisses with the photo's URL, or with the default photo's image when the other
     * user has none. Returns null when publishing throws; the screen then stays open and Send
     * shows again.
     */
    private class KissTask extends AsyncTask<Void, Void, AvocadoKissActivity> {
        private final List<AvocadoKissActivity.Kiss> kissesToSend;

        KissTask(List<AvocadoKissActivity.Kiss> kissesToSend) {
            this.kissesToSend = kissesToSend;
        }

        @Override
        protected AvocadoKissActivity doInBackground(Void... params) {
            AvocadoKissActivity kiss = null;
            InputStream defaultPhoto = null;
            try {
                if (photoUrl != null) {
                    kiss = getAvocadoApp().getApiClient().publishKiss(kissesToSend, photoUrl);
                } else {
                    defaultPhoto = getResources().openRawResource(R.drawable.default_avatar_right);
                    kiss = getAvocadoApp().getApiClient().publishKiss(kissesToSend, defaultPhoto);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Couldn't publish the kiss.", e);
            } finally {
                if (defaultPhoto != null) {
                    try {
                        defaultPhoto.close();
                    } catch (Exception e) {
                        // nothing more to do
                    }
                }
            }
            return kiss;
        }

        @Override
        protected void onPostExecute(final AvocadoKissActivity newKiss) {
            if (newKiss == null) {
                // Nothing was sent; the kisses can be sent again.
                didKiss = false;
                setSaveButtonHidden(false);
                return;
            }
            AvocadoApplication app = getAvocadoApp();
            if (app != null) {
                TextView text = (TextView) findViewById(R.id.kiss_you_kissed_text);
                text.setText(String.format("%s %s!", getString(R.string.kiss_kissed),
                        app.getCouple().getOtherUser().getFirstName()));
                text.setVisibility(View.VISIBLE);
                findViewById(R.id.kiss_subtitle_text).setVisibility(View.GONE);

                // The confirmation stays for 1500 ms before the screen closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getIntentForTabHost();
                        intent.putExtra("activity", newKiss);
                        if (launchedWithinApp) {
                            setResult(RESULT_OK, intent);
                        } else {
                            startActivity(intent);
                        }
                        KissActivity.this.finish();
                    }
                }, DELAY_AFTER_KISS_TO_CLOSE_MS);
            }
        }
    }

    private Intent getIntentForTabHost() {
        Intent intent = new Intent(this, TabBarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
