/*
 * Shows a wait screen with a list of things to check, filled from the theirEmail and theirName
 * extras of the launching intent. The third item embeds the support address as a coloured link
 * that opens an email chooser. The cancel handler ends the screen with a rollback-and-stop result.
 */
package io.avocado.android.intro;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

public class HangOnActivity extends BaseActivity {
    private TextView instructionsView;
    private TextView instructionsItem1;
    private TextView instructionsItem2;
    private TextView instructionsItem3;
    private View cancelButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView, because Android requires window
        // features to be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.get_started_hang_on_a_sec);

        instructionsView = (TextView)findViewById(R.id.hang_on_instructions);

        instructionsItem1 = (TextView)findViewById(R.id.hang_on_check_item_1);
        instructionsItem2 = (TextView)findViewById(R.id.hang_on_check_item_2);
        instructionsItem3 = (TextView)findViewById(R.id.hang_on_check_item_3);

        setTypeface();

        Intent intent = getIntent();
        if (intent != null) {
            String theirEmail = intent.getStringExtra("theirEmail");
            String theirName = intent.getStringExtra("theirName");
            setupStrings(theirEmail, theirName);
        }
    }

    private void setTypeface() {
        // Each array lists the view IDs for one typeface style, and the matching loop applies that
        // style to every listed view; restyling a view means moving its ID between arrays.
        Integer[] textViewNormalStringIds = {
                R.id.hang_on_title,
                R.id.hang_on_instructions,
                R.id.hang_on_check_item_1,
                R.id.hang_on_check_item_2,
                R.id.hang_on_check_item_3
        };

        Integer[] buttonStringIds = {
                R.id.hang_on_gotcha_button
        };

        Integer[] boldStringIds = {
                R.id.hang_on_things_to_check
        };

        for (Integer i : textViewNormalStringIds) {
            Typefaces.setAppDefaultTypeface(getAvocadoApp(), (TextView)findViewById(i));
        }

        for (Integer i : buttonStringIds) {
            Typefaces.setAppButtonTypeface(getAvocadoApp(), (Button) findViewById(i));
        }

        for (Integer i : boldStringIds) {
            Typefaces.setAppBoldTypeface(getAvocadoApp(), (TextView)findViewById(i));
        }

    }


    private void setupStrings(String theirEmail, String theirName) {
        String introStringFormat = getString(R.string.hang_on_instructions);
        String introString = String.format(introStringFormat, theirEmail);
        instructionsView.setText(introString);

        String item1Format = getString(R.string.hang_on_check_item_1);
        String item1String = String.format(item1Format, theirName);
        instructionsItem1.setText(item1String);

        String item2String = getString(R.string.hang_on_check_item_2);
        instructionsItem2.setText(item2String);

        final String item3aFormat = getString(R.string.hang_on_check_item_3a);
        final String supportEmail = getString(R.string.hang_on_support_email);
        final String item3aString = String.format(item3aFormat, supportEmail);

        final String item3bString = getString(R.string.hang_on_check_item_3b);

        // Joins the two parts with two spaces between them.
        final String item3String = String.format("%s  %s", item3aString, item3bString);
        Spannable spannableEmailText = Spannable.Factory.getInstance().newSpannable(item3String);
        // The first occurrence of the address marks the link range. The address must appear in the
        // joined text, since an index of -1 would give setSpan an invalid range.
        final int indexOfEmailAddress = item3String.indexOf(supportEmail);
        // A tap on the address builds an ACTION_SEND intent addressed to the support email and
        // lets the user pick an app from a chooser.
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { supportEmail });
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "Text");

                startActivity(Intent.createChooser(intent, String.format("Email %s", supportEmail)));
            }
        };
        // Both spans cover the same range, from the start of the address to start plus its length,
        // and are exclusive at both ends, so text inserted at the edges is not included.
        spannableEmailText.setSpan(clickSpan, indexOfEmailAddress, indexOfEmailAddress + supportEmail.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableEmailText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.avocado)),
                                indexOfEmailAddress,
                                indexOfEmailAddress + supportEmail.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        instructionsItem3.setText(spannableEmailText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        instructionsItem3.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A caller that handles SignUpProgressActivity results, as GetStartedActivity does, only
     * re-enables its Continue button on this code.
     */
    public void cancelClicked(View view) {
        setResult(SignUpProgressActivity.SIGNUP_RESULT_ROLLBACK_AND_STOP);
        finish();
    }
}
