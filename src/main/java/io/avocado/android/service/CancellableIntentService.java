package io.avocado.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Like {@link android.app.IntentService}: intents are handled one at a time on a worker thread,
 * and the service stops itself when it has run out of work. In addition, an intent with the
 * action {@link #ACTION_CANCEL_ALL} cancels every request still waiting in the queue; those are
 * handed to {@link #onHandleIntent(Intent, boolean)} with isCancelled set, so the subclass can
 * report them without doing their work.
 */
public abstract class CancellableIntentService extends Service {
    public static final String ACTION_CANCEL_ALL = "android.intent.action.CANCELL_ALL";

    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    /** Requests queued but not yet handled; touched on the main and worker threads. */
    private final List<Request> mPending = new ArrayList<Request>();

    private static class Request {
        final Intent intent;
        final boolean cancelAll;
        volatile boolean cancelled;

        Request(Intent intent, boolean cancelAll) {
            this.intent = intent;
            this.cancelAll = cancelAll;
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Request request = (Request) msg.obj;
            synchronized (mPending) {
                mPending.remove(request);
            }
            if (!request.cancelAll) {
                onHandleIntent(request.intent, request.cancelled);
            }
            stopSelf(msg.arg1);
        }
    }

    public CancellableIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CancellableIntentService[" + mName + "]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean cancelAll = intent != null && ACTION_CANCEL_ALL.equals(intent.getAction());
        Request request = new Request(intent, cancelAll);
        synchronized (mPending) {
            if (cancelAll) {
                for (Request pending : mPending) {
                    pending.cancelled = true;
                }
            }
            mPending.add(request);
        }
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = request;
        mServiceHandler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called on the worker thread for each request, in the order they were started.
     *
     * @param intent the intent given to startService
     * @param isCancelled true when a cancel-all request came in while this one was waiting
     */
    protected abstract void onHandleIntent(Intent intent, boolean isCancelled);
}
