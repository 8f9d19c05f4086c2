package io.avocado.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * A {@link ResultReceiver} that hands results on to a {@link Receiver} which can be set and
 * cleared, so an Activity or Fragment can detach itself while a service call is running.
 */
public class DetachableResultReceiver extends ResultReceiver {
    private static final String LOG_TAG = LogUtils.makeLogTag(DetachableResultReceiver.class);

    private Receiver mReceiver;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    public void clearReceiver() {
        mReceiver = null;
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        public void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        } else {
            Log.w(LOG_TAG, "Dropping result on floor for code " + resultCode + ": " + resultData);
        }
    }
}
