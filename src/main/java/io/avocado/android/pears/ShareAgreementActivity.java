/*
 * Shows a sharing-agreement screen that the caller opens with a serialized AvocadoActivity under
 * the "activity" extra. Pressing OK records acceptance in the app prefs and hands that same
 * AvocadoActivity back as a RESULT_OK result. The close button and the learn-more link both finish
 * without setting a result, so the caller gets Android's default cancelled result. The title bar's
 * save button is hidden and has no action.
 */
package io.avocado.android.pears;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.Typefaces;
import io.avocado.android.tabs.TabBarActivity;
import io.avocado.apiclient.AvocadoActivity;

public class ShareAgreementActivity extends TitleBarActivity {

    private static final String LearnMoreUrl = "https://product.example";

    /**
     * Extra key used twice: to read the incoming AvocadoActivity and to put it back into the
     * result intent.
     */
    public static final String ACTIVITY_PARAMETER_NAME = "activity";

    /**
     * Read in onCreate and kept until OK echoes it back to the caller; null when the extra is
     * absent.
     */
    private AvocadoActivity avocadoActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pears_share_dialog);

        // The title bar offers only a close button, relabelled here, because the save button is
        // hidden.
        setCustomCancelStringResource(R.string.button_close);
        setSaveButtonHidden(true);

        Intent intent = getIntent();

        if(intent != null) {
            avocadoActivity = (AvocadoActivity)intent.getSerializableExtra(ACTIVITY_PARAMETER_NAME);
        } else {

            finish();
        }

        // Each id must exist in the pears_share_dialog layout for the typeface loop below.
        int[] textIDs = new int[] { 
            R.id.title, 
            R.id.intro_text, 
            R.id.intro_share_favs, 
            R.id.intro_learn_more };

        for(int id : textIDs) {
            Typefaces.setAppDefaultTypeface(getAvocadoApp(), (TextView)findViewById(id));
        }

        TextView learnMore = (TextView)findViewById(R.id.intro_learn_more);
        // Opening the browser also closes this screen with no result, so acceptance is not
        // recorded on this path.
        learnMore.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(LearnMoreUrl));

                startActivity(browserIntent);

                finish();
            }

        });

        Button okButton = (Button)findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                getAvocadoApp().getPrefs().setPearsShareDialogAccepted(true);

                // The target class is never launched from here; this intent only carries result
                // data back to whichever activity started this one for a result.
                Intent returnData = new Intent(ShareAgreementActivity.this, TabBarActivity.class);
                returnData.putExtra(ACTIVITY_PARAMETER_NAME, avocadoActivity);

                setResult(RESULT_OK, returnData);

                finish();
            }
        });
    }

    @Override
    protected void onCancelClicked() {

        finish();
    }

    @Override
    protected void onSaveClicked() {
    }

}
