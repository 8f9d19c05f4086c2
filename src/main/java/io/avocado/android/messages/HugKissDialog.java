/*
 * Dialog that offers a hug or a kiss to the other member of the current couple. Each button opens
 * HugActivity or KissActivity for a result and then closes the dialog. The buttons get the
 * partner's first name and click handlers only when the application and its couple are available.
 * Otherwise they keep their layout text and do nothing when tapped.
 */
package io.avocado.android.messages;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.android.hug.HugActivity;
import io.avocado.android.kiss.KissActivity;
import io.avocado.apiclient.AvocadoCouple;
import io.avocado.apiclient.AvocadoUser;

public class HugKissDialog extends BaseDialog {
    @Override
    protected int getMainLayoutId() {
        return R.layout.hug_kiss_dialog;
    }

    @Override
    protected void onCreateDialogView() {
        getDialog().setTitle(R.string.hug_kiss_dialog_title);

        Button hugButton = (Button) findViewById(R.id.hug_kiss_hug_button);
        Button kissButton = (Button) findViewById(R.id.hug_kiss_kiss_button);

        Typefaces.setAppButtonTypeface(getAvocadoApp(), hugButton);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), kissButton);

        AvocadoApplication app = getAvocadoApp();
        if (app != null) {
            AvocadoCouple couple = app.getCouple();
            if (couple != null) {
                AvocadoUser otherUser = couple.getOtherUser();
                // Each label is the string resource, one space, then the first name.
                hugButton.setText(String.format("%s %s", getString(R.string.hug_text), otherUser.getFirstName()));
                kissButton.setText(String.format("%s %s",getString(R.string.kiss_text), otherUser.getFirstName()));

                findViewById(R.id.hug_kiss_hug_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hug();
                    }
                });

                findViewById(R.id.hug_kiss_kiss_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        kiss();
                    }
                });
            }
        }
    }

    /**
     * Shows the dialog on the activity returned by getSherlockActivity.
     */
    public void start() {
        this.showDialog(getSherlockActivity());
    }

    private void hug () {
        Intent intent = new Intent(getSherlockActivity(), HugActivity.class);
        // Both launches set launched_in_app to true; request code 5 marks the hug result and 6 the
        // kiss result.
        intent.putExtra("launched_in_app", true);
        startActivityForResult(intent, 5);
        dismiss();
    }

    private void kiss () {
        Intent intent = new Intent(getSherlockActivity(), KissActivity.class);
        intent.putExtra("launched_in_app", true);
        startActivityForResult(intent, 6);
        dismiss();
    }
}
