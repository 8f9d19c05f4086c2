package io.avocado.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The phone's part, for tests and the launcher: it starts the activities and services the app asks
 * for, keeps the activity stack, hands results back, and lets time pass on the main thread while
 * the app's background work talks to the stand-in service.
 */
public class Host {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Activity caller;

        Entry(ActivityController<? extends Activity> controller, int requestCode, Activity caller) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<Entry>();

    /** Another app's screen that the app opened for a result (the chooser, a camera, a gallery). */
    private Entry outside;

    /** The last intent that one of the phone's own apps was asked to handle. */
    private Intent asked;

    private final ShadowPackageManager phone =
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager());

    public Host() {
        // As on a phone, the app can start only screens that a manifest declares, and the phone's
        // own apps: a chooser, a camera, a browser, maps, the store, a video player and contacts.
        // Its media store serves files at content://media/NAME.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String action : new String[] {Intent.ACTION_CHOOSER, MediaStore.ACTION_IMAGE_CAPTURE,
                MediaStore.ACTION_VIDEO_CAPTURE}) {
            declare(action, new IntentFilter(action));
        }
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        browser.addDataScheme("https");
        declare("browser", browser);
        IntentFilter maps = new IntentFilter(Intent.ACTION_VIEW);
        maps.addDataScheme("geo");
        declare("maps", maps);
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        declare("store", store);
        declare("video player", IntentFilter.create(Intent.ACTION_VIEW, "video/mp4"));
        IntentFilter contacts = new IntentFilter(Intent.ACTION_PICK);
        contacts.addDataScheme("content");
        contacts.addDataAuthority(ContactsContract.AUTHORITY, null);
        declare("contacts", contacts);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    private void declare(String app, IntentFilter filter) {
        ComponentName screen = new ComponentName("phone", app);
        phone.addActivityIfNotPresent(screen);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        phone.addIntentFilterForActivity(screen, filter);
    }

    /** A provider of the phone's own data: what the app does not ask of it answers nothing. */
    public abstract static class PhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The phone's media store: content://media/NAME is the file NAME in the app's cache folder, or
     * a file it was asked to scan (a camera's output), which it serves for reading and writing.
     */
    public static class MediaStoreProvider extends PhoneProvider {
        private final Map<String, File> scanned = new HashMap<String, File>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = scanned.get(uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file != null ? file : new File(getContext().getCacheDir(),
                    uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // MediaStore.scanFile(file): arg is the file's path; the answer is its content:// address.
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                File file = new File(arg);
                scanned.put(file.getName(), file);
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/" + file.getName()));
            }
            return out;
        }
    }

    public Activity launch(Class<? extends Activity> activityClass) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public Activity launch(Intent intent) {
        start(intent, -1);
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Runs the app for up to maxMillis of real time, or until it has been quiet for a while. */
    public Activity settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 10) {
            boolean changed = step();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            layOut();
            changed |= step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = changed ? 0 : quiet + 1;
        }
        return current();
    }

    /** Waits until an activity of this class is on top, or fails after maxMillis. */
    public <T extends Activity> T waitFor(Class<T> activityClass, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            settle(200);
            if (activityClass.isInstance(current())) {
                return activityClass.cast(current());
            }
        }
        throw new AssertionError("Expected " + activityClass.getSimpleName() + " but the screen is "
                + (current() == null ? "none" : current().getClass().getSimpleName()) + "\n" + screen());
    }

    /** The app's process ends: its screens are destroyed, top first, so none reports into the next test. */
    public void close() {
        if (!stack.isEmpty() && outside == null) {
            stack.peek().controller.pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.pop().controller.destroy();
        }
    }

    /** The home button, then back to the app a while later, as a user switching apps. */
    public void leaveAndReturn() {
        Entry top = stack.peek();
        top.controller.pause().stop();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        top.controller.restart().resume();
        settle(1000);
    }

    /** The phone turns: the top screen is recreated, as a rotation does. */
    public void rotate() {
        stack.peek().controller.recreate();
        settle(1000);
    }

    /** The phone reclaims the app while it is away: the top screen comes back from its saved state. */
    public void restore() {
        Entry top = stack.pop();
        Bundle state = new Bundle();
        top.controller.pause().saveInstanceState(state).stop().destroy();
        stack.push(new Entry(Robolectric.buildActivity(top.controller.get().getClass(), top.controller.getIntent())
                .setup(state), top.requestCode, top.caller));
        settle(1000);
    }

    /**
     * Lays the top screen out again when its views changed, as the phone's next frame would
     * (Robolectric's windows are not marked visible, so it does not).
     */
    void layOut() {
        Activity activity = current();
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        if (decor != null && decor.isLayoutRequested() && decor.getWidth() > 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom());
            decor.getViewTreeObserver().dispatchOnGlobalLayout();
        }
    }

    /** The other app the app is waiting on (a camera, a gallery) hands back the user's pick. */
    public void answer(Intent data) {
        settle(500);
        shadowOf(outside.caller).callOnActivityResult(outside.requestCode, Activity.RESULT_OK, data);
        outside = null;
        stack.peek().controller.restart().resume();
        settle(1000);
    }

    /** The last intent that one of the phone's own apps was asked to handle, or null. */
    public Intent asked() {
        return asked;
    }

    public void back() {
        current().onBackPressed();
        settle(1000);
    }

    private boolean step() {
        boolean changed = false;
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric hands back the newest start first: the app started them oldest first.
        List<IntentForResult> started = new ArrayList<IntentForResult>();
        IntentForResult next;
        while (current() != null && (next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            application.getNextStartedActivity();
            started.add(0, next);
        }
        for (IntentForResult intent : started) {
            start(intent.intent, intent.requestCode);
            changed = true;
        }
        Intent service;
        while ((service = application.getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        // Finished activities leave the stack, handing their result to the one below.
        List<Entry> finished = new ArrayList<Entry>();
        for (Entry entry : stack) {
            if (entry.controller.get().isFinishing()) {
                finished.add(entry);
            }
        }
        for (Entry entry : finished) {
            boolean wasTop = stack.peek() == entry;
            stack.remove(entry);
            Activity activity = entry.controller.get();
            if (wasTop) {
                entry.controller.pause().stop();
            }
            entry.controller.destroy();
            if (entry.requestCode >= 0 && isOpen(entry.caller)) {
                shadowOf(entry.caller).callOnActivityResult(entry.requestCode, shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
            }
            if (wasTop && current() != null) {
                stack.peek().controller.restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        if (RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null) {
            throw new ActivityNotFoundException("Not declared in the manifest: " + intent);
        }
        Activity caller = current();
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            // Another app's screen: the app waits for answer() when it asked for a result.
            asked = intent;
            if (requestCode >= 0 && caller != null) {
                stack.peek().controller.pause().stop();
                outside = new Entry(null, requestCode, caller);
            }
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                Entry entry = stack.pop();
                entry.controller.get().finish();
                if (entry.controller.get() == caller) {
                    entry.controller.pause().stop();
                }
                entry.controller.destroy();
            }
            caller = null;
        } else if (caller != null) {
            stack.peek().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        stack.push(new Entry(controller, requestCode, caller));
        controller.setup();
    }

    private boolean isOpen(Activity activity) {
        for (Entry entry : stack) {
            if (entry.controller.get() == activity) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return; // another app's service, such as push registration
        }
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            // not the app's own service
        }
    }

    /** What the top screen shows: its title and each visible text, button and field. */
    public String screen() {
        Activity activity = current();
        if (activity == null) {
            return "(no screen)";
        }
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            out.append(" \"").append(activity.getTitle()).append('"');
        }
        out.append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() > 0 ? safeName(view) : "";
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            CharSequence shown = text.getText();
            if (shown.length() > 0 || (view instanceof EditText)) {
                out.append("  [").append(kind).append(id.isEmpty() ? "" : " " + id).append("] ").append(shown);
                if (view instanceof EditText && text.getHint() != null) {
                    out.append(" (").append(text.getHint()).append(')');
                }
                out.append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** The visible view whose id name or text is this, or null. */
    public View find(String idOrText) {
        return find(current().getWindow().getDecorView(), idOrText);
    }

    private View find(View view, String idOrText) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() > 0 && idOrText.equals(safeName(view))) {
            return view;
        }
        if (view instanceof TextView && (idOrText.equalsIgnoreCase(((TextView) view).getText().toString())
                || idOrText.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void tap(String idOrText) {
        View view = find(idOrText);
        if (view == null) {
            throw new AssertionError("Nothing to tap: " + idOrText + "\n" + screen());
        }
        // A finger's touch goes to the nearest clickable view that holds the point.
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.isClickable() ? target : view).performClick();
        settle(1000);
    }

    public void type(String idOrText, String text) {
        View view = find(idOrText);
        if (!(view instanceof EditText)) {
            throw new AssertionError("No field: " + idOrText + "\n" + screen());
        }
        ((EditText) view).setText(text);
    }
}
