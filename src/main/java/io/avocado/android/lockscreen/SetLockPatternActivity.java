/*
 * Lets the user choose an unlock pattern in two steps: record it, then confirm it by drawing it
 * again. The state field drives both the pattern listener and onSaveClicked. In INITIAL, a drawing
 * is encoded with patternToString and Continue is shown; pressing Continue switches to VERIFY and
 * clears the grid. In VERIFY, a matching redraw shows Continue again, and a second press writes
 * the pattern to preferences and closes. A mismatch during verification is shown as wrong and
 * cleared after 750 ms.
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

public class SetLockPatternActivity extends TitleBarActivity
{
    /**
     * INITIAL records the first drawing. VERIFY expects the same drawing again before anything is
     * saved.
     */
    private enum PATTERN_STATE {INITIAL, VERIFY};
    private LockPatternView lockPatternView;
    private TextView title;
    private String userPattern;
    private PATTERN_STATE state = PATTERN_STATE.INITIAL;


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.set_unlock_pattern);
        setSaveButtonHidden (true);
        setCustomSaveStringResource (R.string.button_continue);

        lockPatternView = (LockPatternView) findViewById (R.id.lock_pattern);
        lockPatternView.setOnPatternListener (new LockPatternView.OnPatternListener() {
            
            @Override
            public void onPatternStart()
            {
                title.setText (getString (R.string.set_unlock_start_pattern_title));
            }
            
            @Override
            public void onPatternDetected (List<LockPatternView.Cell> pattern)
            {
                switch (state) {
                    case INITIAL:
                        // Drawing again while still in INITIAL overwrites the recorded pattern, so
                        // the last drawing before Continue is the one that must be confirmed.
                        userPattern = LockPatternView.patternToString (pattern);
                        title.setText (getString (R.string.set_unlock_pattern_recorded_title));
                        setSaveButtonHidden (false);
                        break;
                        
                    case VERIFY:
                        if (LockPatternView.patternMatchesString (pattern, userPattern)) {
                            // On a match the encoding of the confirmed drawing is stored. The
                            // copied cells are handed back to the view in Animate mode.
                            userPattern = LockPatternView.patternToString (pattern);
                            title.setText (getString (R.string.set_unlock_new_pattern_title));
                            setSaveButtonHidden (false);
                            ArrayList<LockPatternView.Cell> copyPattern = new ArrayList<LockPatternView.Cell> (9);
                            copyPattern.addAll (pattern);
                            lockPatternView.setPattern (LockPatternView.DisplayMode.Animate, copyPattern);
                        }
                        else {
                            ArrayList<LockPatternView.Cell> copyPattern = new ArrayList<LockPatternView.Cell> (9);
                            copyPattern.addAll (pattern);
                            lockPatternView.setPattern (LockPatternView.DisplayMode.Wrong, copyPattern);
                            // The button stays hidden here, so the user cannot save until a
                            // matching redraw reveals it.
                            title.setText (R.string.set_unlock_try_again_title);
                            new Handler ().postDelayed (new Runnable () {

                                @Override
                                public void run ()
                                {
                                    lockPatternView.clearPattern ();
                                }
                            }, 750);

                        }
                        break;
                    default:
                        break;
                }
            }
            
            @Override
            public void onPatternCleared()
            {
                
            }
            
            @Override
            public void onPatternCellAdded (List<LockPatternView.Cell> pattern)
            {
                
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
        // The same button serves both steps. In INITIAL it advances to confirmation; in VERIFY it
        // saves.
        switch (state) {
            case INITIAL:
                state = PATTERN_STATE.VERIFY;
                // setupForVerifyState hides the button again and clears the grid, so a stale first
                // drawing cannot be saved without a matching redraw.
                setupForVerifyState ();
                break;

            case VERIFY:
                Preferences prefs = getAvocadoApp ().getPrefs ();
                // The stored value is the patternToString encoding. The unlock and remove screens
                // compare drawings against it with patternMatchesString.
                prefs.setUnlockPattern (userPattern);
                finish ();
                break;

            default:
                break;
        }
    }


    private void setupForVerifyState ()
    {
        setSaveButtonHidden (true);
        lockPatternView.clearPattern ();
        title.setText (getString (R.string.set_unlock_confirm_title));
        state = PATTERN_STATE.VERIFY;
    }

    
    private void setFonts ()
    {
        AvocadoApplication application = getAvocadoApp ();
        Typefaces.setAppDefaultTypeface (application, (TextView) findViewById (R.id.set_unlock_title));
    }
}
