/*
 * Lock screen that holds the user until they draw the pattern saved in preferences. Each drawing
 * is checked against the stored string. A match ends the activity through finishSuccess with
 * RESULT_OK and an "unlocked" extra for the caller, and so does onResume when the application
 * reports the lock screen is no longer needed. Wrong drawings are shown in Wrong mode and wiped
 * after 1500 ms. The back key is swallowed so the screen cannot be dismissed without unlocking.
 */
package io.avocado.android.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.Preferences;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

import java.util.ArrayList;
import java.util.List;

public class UnlockPatternActivity extends SherlockFragmentActivity
{
    private static String LOG_TAG = "Avocado";
    private TextView title;

    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.try_unlock_pattern);

        final LockPatternView lockPatternView = (LockPatternView) findViewById (R.id.lock_pattern);
        lockPatternView.setOnPatternListener (new LockPatternView.OnPatternListener ()
        {

            @Override
            public void onPatternStart ()
            {
            }


            @Override
            public void onPatternDetected (List<LockPatternView.Cell> pattern)
            {
                // The pattern is read from preferences on every attempt rather than cached, so a
                // pattern changed elsewhere takes effect here.
                Preferences prefs = getAvocadoApp ().getPrefs ();
                String unlockPattern = prefs.getUnlockPattern ();

                // With no stored pattern there is nothing to compare against, so the drawing is
                // ignored and the screen stays up. The onResume check is the way out in that case.
                if (unlockPattern == null || unlockPattern.length () == 0) {
                    return;
                }

                if (LockPatternView.patternMatchesString (pattern, unlockPattern)) {
                    Log.i (LOG_TAG, "unlock successful");
                    finishSuccess ();
                }
                else {
                    ArrayList<LockPatternView.Cell> copyPattern = new ArrayList<LockPatternView.Cell> (9);
                    copyPattern.addAll (pattern);
                    lockPatternView.setPattern (LockPatternView.DisplayMode.Wrong, copyPattern);
                    title.setText (R.string.set_unlock_try_again_title);

                    // The wrong drawing stays on screen for 1500 ms here, twice as long as on the
                    // set and remove screens, before the grid is cleared.
                    new Handler ().postDelayed (new Runnable () {

                        @Override
                        public void run ()
                        {
                            lockPatternView.clearPattern ();

                        }
                    }, 1500);

                }
            }


            @Override
            public void onPatternCleared ()
            {
            }


            @Override
            public void onPatternCellAdded (List<LockPatternView.Cell> pattern)
            {

            }
        });

        title = (TextView) findViewById (R.id.unlock_title);

        setFonts ();
    }


    @Override
    protected void onResume ()
    {
        super.onResume ();
        // The check runs on every resume, not only at creation, so returning to this screen once
        // locking is no longer required closes it at once.
        if (!getAvocadoApp ().shouldShowLockScreen ()) {
            Log.i (LOG_TAG, "don't need to show unlock screen, finishing");
            finishSuccess ();
        }
    }

    
    @Override
    public void onBackPressed ()
    {
        // The empty override does not call super, so the back key never finishes this activity.
        // The only exits are a correct pattern or the onResume check.
        return;
    }


    /**
     * A caller that started this for a result sees RESULT_OK with "unlocked" set to true only
     * through this path.
     */
    private void finishSuccess ()
    {
        Intent data = new Intent ();
        data.putExtra ("unlocked", true);
        setResult (RESULT_OK, data);
        finish ();
    }

    
    /**
     * Casts the application context, so this relies on the app's Application class being
     * AvocadoApplication.
     */
    public AvocadoApplication getAvocadoApp ()
    {
        return (AvocadoApplication) getApplicationContext ();
    }


    private void setFonts ()
    {
        AvocadoApplication application = getAvocadoApp ();
        Typefaces.setAppDefaultTypeface (application, (TextView) findViewById (R.id.unlock_title));
    }
}
