/*
 * A sound picker list preference. Tapping an item plays that sound and keeps it highlighted, but
 * the stored value changes only on Done. selectedIndex is reset from the stored value each time
 * the dialog is built.
 */
package io.avocado.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.util.AttributeSet;

import io.avocado.android.R;

public class SoundPreference extends ListPreference
{
private static final String LOG_TAG = "AvocadoApp";
private int selectedIndex = 0;
public SoundPreference(Context context, AttributeSet attrs)
{
    super(context, attrs);
}

@Override
protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
{
	super.onPrepareDialogBuilder(builder);

	builder.setNegativeButton(R.string.button_cancel, this);
	builder.setPositiveButton(R.string.button_done, this);
	builder.setTitle(R.string.settings_sounds_dialog_title);
	// Gives -1 when the stored value is not among the entry values, and then no item starts
	// checked.
	selectedIndex = findIndexOfValue(getValue());
	builder.setSingleChoiceItems(getEntries(), selectedIndex, this);
}

private void playSelection() {
	// Only values found in PreferencesLeaf.nameToNotification are played, each on its own thread.
	// The player releases itself once playback completes.
	final String val = (String) getEntryValues()[selectedIndex];
	
	if(PreferencesLeaf.nameToNotification.containsKey(val)){
		Thread t = new Thread(new Runnable() {
            public void run()
            {
            	int id = PreferencesLeaf.nameToNotification.get(val);
                MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), id);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }
        });
        t.start();
	}
}

@Override
public void onClick(DialogInterface dialog, int which)
{
    // Item taps arrive as indexes of 0 or more, buttons as negative constants. Cancel closes the
    // dialog without saving.
    if (which >= 0) {
    	selectedIndex = which;
        playSelection();
    } else {
	    if(which == DialogInterface.BUTTON_POSITIVE){
	    	setValueIndex(selectedIndex);
	    }
	    getDialog().dismiss();
    }
}
}
