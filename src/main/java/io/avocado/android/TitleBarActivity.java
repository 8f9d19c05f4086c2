/*
 * Base for activities whose layouts hold optional cancel and save buttons with text labels. On
 * each onStart, the buttons found by id are wired to the abstract onCancelClicked and
 * onSaveClicked, and their labels get the default typeface. A view missing from the layout is
 * simply skipped. Subclasses can relabel the buttons or hide the save button through protected
 * helpers, which also tolerate layouts without those ids.
 */
package io.avocado.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A base class for activities that follow the avocado titleBar pattern
 */

abstract public class TitleBarActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before setting their layout, because Android rejects
        // window features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Wiring happens here rather than in onCreate, so the subclass layout set in its own
        // onCreate is already in place. The listeners are set again on every restart.
        setupTitleBar();
    }

//////////////////////////////
// Abstract API
//
/////////////////////////////

    /**
     * called when 'save' button is clicked
     */
    abstract protected void onSaveClicked();


    /**
     * called when 'cancel' button is clicked
     */
    abstract protected void onCancelClicked();


/////////////////////////////
    /**
     * here we wire up our actions to various titlebar buttons
     */
    private void setupTitleBar() {

        // Each lookup is null-checked, so a layout may contain any subset of the four ids.
        View cancelButton = getCancelButton();
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked();
                }
            });
        }

        TextView cancelText = getCancelTextView();
        if (cancelText != null) {
            setDefaultTypeface(cancelText);
        }

        View saveButton = getSaveButton();
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSaveClicked();
                }
            });
        }

        TextView saveText = getSaveTextView();
        if (saveText != null) {
            setDefaultTypeface(saveText);
        }
    }



    /**
     * The resource variants resolve the string id and delegate to the setters below, which do
     * nothing when the label view is absent.
     */
    protected void setCustomCancelStringResource(int cancelStringResourceId) {
        setCustomCancelString(getResources().getString(cancelStringResourceId));
    }

    protected void setCustomSaveStringResource(int saveStringResourceId) {
        setCustomSaveString(getResources().getString(saveStringResourceId));
    }

    /**
     * lets a subclass set its own strings for the save and cancel buttons
     */
    protected void setCustomCancelString(String title) {
        TextView cancelText = getCancelTextView();
        if (cancelText != null) {
            cancelText.setText(title);
        }
    }

    protected void setCustomSaveString(String title) {
        TextView saveText = getSaveTextView();
        if (saveText != null) {
            saveText.setText(title);
        }
    }

    private View getCancelButton() {
        return findViewById(R.id.cancel_button);
    }

    private View getSaveButton() {
        return findViewById(R.id.save_button);
    }

    private TextView getCancelTextView() {
        return (TextView) findViewById(R.id.cancel_text);
    }

    private TextView getSaveTextView() {
        return (TextView) findViewById(R.id.save_text);
    }

    protected void setSaveButtonHidden(boolean hidden) {
        View saveButton = getSaveButton();
        if (saveButton != null) {
            // Uses GONE rather than INVISIBLE, so a hidden save button takes no layout space.
            saveButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }


}
