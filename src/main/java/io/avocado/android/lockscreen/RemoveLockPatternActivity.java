/*
 * Lets the user remove their saved unlock pattern, but only after drawing it correctly. onCreate
 * reads the stored pattern string from preferences, and the pattern listener compares each
 * finished drawing against it. A match reveals the Done button, and onSaveClicked then deletes the
 * stored pattern and closes. A mismatch shows the drawing in Wrong mode and clears it after 750 ms
 * so the user can retry.
 */
package io.avocado.android.lockscreen;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.Preferences;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;

import java.util.ArrayList;
import java.util.List;

public class RemoveLockPatternActivity extends TitleBarActivity
{
    private LockPatternView lockPatternView;
    private TextView title;
    private String userPattern;


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.remove_unlock_pattern);
        setCustomSaveStringResource (R.string.button_done);
        setSaveButtonHidden (true);

        // Without the application object there are no preferences to read the pattern from, so the
        // activity closes before touching any view.
        if (getAvocadoApp () == null) {
            finish ();
            return;
        }
        
        userPattern = getAvocadoApp ().getPrefs ().getUnlockPattern ();

        lockPatternView = (LockPatternView) findViewById (R.id.lock_pattern);
        lockPatternView.setOnPatternListener (new LockPatternView.OnPatternListener () {
            
            @Override
            public void onPatternStart() {
                // title is only assigned further down in onCreate. This callback fires on user
                // touches after onCreate has returned, so title is set by then.
                title.setText (getString (R.string.remove_unlock_start_pattern_title));
            }
            
            @Override
            public void onPatternDetected (List<LockPatternView.Cell> pattern) {
                
                // userPattern was read once in onCreate, so every drawing on this screen is
                // compared against that stored string.
                if (LockPatternView.patternMatchesString (pattern, userPattern)) {
                    title.setText (R.string.remove_unlock_removed_title);
                    setSaveButtonHidden (false);
                }
                else {
                    // The drawn cells are copied into a new list, so setPattern gets its own list
                    // rather than the one passed to this callback.
                    ArrayList<LockPatternView.Cell> copyPattern = new ArrayList<LockPatternView.Cell> (9);
                    copyPattern.addAll (pattern);
                    lockPatternView.setPattern (LockPatternView.DisplayMode.Wrong, copyPattern);
                    title.setText (R.string.remove_unlock_try_again_title);
                    // After 750 ms the red wrong pattern is wiped so the grid is ready for another
                    // attempt. The title keeps the try-again text.
                    new Handler ().postDelayed (new Runnable() {
                        
                        @Override
                        public void run() {
                            lockPatternView.clearPattern ();
                        }
                    }, 750);
                    
                }
            }
            
            @Override
            public void onPatternCleared() {
                
            }
            
            @Override
            public void onPatternCellAdded (List<LockPatternView.Cell> pattern) {
                
            }
        });
        
        title = (TextView) findViewById (R.id.set_unlock_title);
        
        setFonts ();
    }

    
    @Override
    protected void onCancelClicked()
    {
        finish ();
    }

    
    @Override
    protected void onSaveClicked()
    {
        // The Done button only becomes visible after a correct match, so reaching here means the
        // user has drawn the saved pattern.
        Preferences prefs = getAvocadoApp ().getPrefs ();
        prefs.removeUnlockPattern ();

        finish ();
    }


    private void setFonts ()
    {
        AvocadoApplication application = getAvocadoApp ();
        Typefaces.setAppDefaultTypeface (application, (TextView) findViewById (R.id.set_unlock_title));
    }

    
    @Override
    public boolean participateInUnlockScreen()
    {
        return false;
    }
}
