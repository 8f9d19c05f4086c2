package io.avocado.android.hug;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoActivity;

import java.util.List;

/**
 * Hug screen. With a proximity sensor it waits for a qualifying reading; without one it shows a
 * button instead. Either way, the didHug flag lets each instance vibrate and publish only once,
 * unless publishing fails.
 */
public class HugActivity extends TitleBarActivity implements SensorEventListener  {

    private static final String LOG_TAG = "AvocadoHugActivity";

    private Handler handler = new Handler();
    private Runnable hugRunnable;
    private float lastDistance = 0;
    private boolean didHug = false;
    private SensorManager sensorManager;
    private Sensor sensor;
    private final int VIBRATE_DURATION_MS = 500;
    private final int VIBRATE_DELAY_MS = 500;
    private final int DELAY_AFTER_HUG_TO_CLOSE_MS = 1500;
    private boolean launchedWithinApp = false;

    public HugActivity() {
        super();
        launchedWithinApp = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hug_activity);
        setSaveButtonHidden(true);

        Intent caller = getIntent();

        if (caller != null) {
            // Defaults to true when the extra is absent, so an unmarked launch is treated as
            // in-app and finishing returns to the caller rather than opening the tab host.
            boolean launchedInActivity = caller.getBooleanExtra("launched_in_app", true);
            launchedWithinApp = launchedInActivity;
        }

        boolean hasSensors = false;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        // The list is checked before asking for the default sensor, and the default is still
        // null-checked below.
        if (sensors.size() > 0) { // there should only be one, but let's not take any chances
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (sensor != null) {
                hasSensors = true;
                // Seeding with the maximum range means the first reading closer than that counts
                // as a drop in distance.
                lastDistance = sensor.getMaximumRange();
                // The runnable exists only when a sensor was found; doHugBuzz posts it.
                hugRunnable = new Runnable() {
                    @Override
                    public void run() {
                        doHug();
                    }
                };
            }
        }
        // With no sensor, the button is the only way to trigger a hug.
        if (!hasSensors) { // hide the "we will detect" text, and show the "give a hug" button
            findViewById(R.id.hug_subtitle_text).setVisibility(View.GONE);
            findViewById(R.id.hug_we_wait_text).setVisibility(View.GONE);
            Button hugBtn = (Button) findViewById(R.id.hug_send_hug_button);
            hugBtn.setVisibility(View.VISIBLE);
            hugBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doHug();
                }
            });
        }
        setTitleText();
        setFonts();
        didHug = false;
    }

    @Override
    protected void onCancelClicked() {
        // When opened from outside the app, the tab host is started so the user lands in the app
        // instead of leaving it.
        if (!this.launchedWithinApp) {
            Intent intent = getIntentForTabHost();
            startActivity(intent);
        }

        this.finish();
    }

    @Override
    protected void onSaveClicked() { }

    /**
     * Do the hug buzz, and make a new Avocado Activity to publish hug
     */
    private void doHug() {
        // Every qualifying sensor reading posts another runnable, so this guard makes every later
        // call a no-op until a publish fails.
        if (!didHug) {
            didHug = true;

            // do the buzz
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION_MS);
            }

            // publish the hug
            doHugApi();
        }
    }

    private void setTitleText() {
        TextView text = (TextView) findViewById(R.id.hug_subtitle_text);
        text.setText(String.format("%s %s!", getString(R.string.hug_subtitle_text),
                getAvocadoApp().getCouple().getOtherUser().getFirstName()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause stops the sensor being polled while the
        // screen is in the background.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    /**
     * When the sensor changes, check for a hug
     * @param sensorEvent   the event
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float distance = sensorEvent.values[0];
        float maximumRange = sensor.getMaximumRange();
        float resolution = sensor.getResolution();
        Log.i(LOG_TAG, "Proximity sensor distance: " + distance + " maximumRange: " + maximumRange + " resolution: " + resolution);
        // A hug is either a drop to 3 or less, or a reading more than one resolution step past the
        // maximum range. With range 5 and resolution 1, a reading of 7 counts (7 - 1 > 5) but 6
        // does not.
        if (distance < lastDistance) {
            if (distance <= 3) {
                doHugBuzz();
            }
        } else {
            // reading beyond the maximum range also counts as a hug
            if (distance - resolution > maximumRange) {
                doHugBuzz();
            }
        }
        // Every reading is stored, so the next one is compared against the latest, not the first.
        lastDistance = distance;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }

    private void doHugBuzz() {
        // Waits 500 ms before vibrating and publishing. Repeated posts are harmless because doHug
        // checks didHug.
        handler.postDelayed(hugRunnable, VIBRATE_DELAY_MS);
    }

    /**
     * Returns null when publishing throws; the confirmation is then not shown and the screen stays
     * open so the hug can be given again.
     */
    private class HugTask extends AsyncTask<Void, Void, AvocadoActivity> {
        protected AvocadoActivity doInBackground(Void... foo) {
            AvocadoActivity hug = null;
            try {
                hug = getAvocadoApp().getApiClient().publishHug();
            } catch (Exception e) {
                // a failure leaves hug null, which onPostExecute handles
                e.printStackTrace();
            }
            return hug;
        }

        protected void onPostExecute(final AvocadoActivity newHug) {
            AvocadoApplication app = getAvocadoApp();

            if (newHug == null) {
                // publishing failed; allow the hug to be given again
                didHug = false;
                return;
            }

            if (app != null) {
                TextView text = (TextView) findViewById(R.id.hug_you_hugged_text);
                text.setText(String.format("%s %s!", getString(R.string.hug_I_hugged_text),
                        getAvocadoApp().getCouple().getOtherUser().getFirstName()));
                text.setVisibility(View.VISIBLE);

                // hide the title and complete the activity in 1.5 seconds
                findViewById(R.id.hug_title_text).setVisibility(View.GONE);
                findViewById(R.id.hug_subtitle_text).setVisibility(View.GONE);
                findViewById(R.id.hug_we_wait_text).setVisibility(View.GONE);
                findViewById(R.id.hug_send_hug_button).setVisibility(View.GONE);

                // The confirmation text stays visible for 1500 ms before the screen closes.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = getIntentForTabHost();
                        // newHug is the published hug.
                        intent.putExtra("activity", newHug);
                        // In-app launches hand the hug back as a result; external launches open
                        // the tab host with it.
                        if (launchedWithinApp) {
                            setResult(RESULT_OK, intent);
                        } else {
                            startActivity(intent);
                        }
                        HugActivity.this.finish();
                    }
                }, DELAY_AFTER_HUG_TO_CLOSE_MS);
            }
        }
    }

    /**
     * Do the hug api
     */
    private void doHugApi() {
        HugTask hugTask = new HugTask();
        hugTask.execute(null, null, null);
    }

    private void setFonts() {
        setThinTypefaceByViewId(R.id.hug_title_text);
        setDefaultTypefaceByViewId(R.id.hug_subtitle_text);
        setDefaultTypefaceByViewId(R.id.hug_we_wait_text);
        setDefaultTypefaceByViewId(R.id.hug_send_hug_button);
        setDefaultTypefaceByViewId(R.id.hug_you_hugged_text);
    }

    private Intent getIntentForTabHost() {
        Intent intent = new Intent(this, TabBarActivity.class);
        // REORDER_TO_FRONT brings an existing tab host forward, and SINGLE_TOP stops a second copy
        // being stacked on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

}
