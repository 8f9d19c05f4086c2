/*
 * Confirmation dialog for deleting the AvocadoActivity passed in its arguments. Cancel just closes
 * it, while Delete posts a DELETE_ACTIVITY notification carrying that activity through the
 * application and then closes it. onCreate reads the activity, and onCreateView inflates the
 * layout into baseView before the buttons are wired.
 */
package io.avocado.android.messages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.apiclient.AvocadoActivity;

public class DeleteActivityDialog extends BaseDialog {
    private static String LOG_TAG = "AvocadoApp";

    public static enum ARGUMENTS {
        AVOCADO_ACTIVITY
    }

    private AvocadoActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The value must be stored under ARGUMENTS.AVOCADO_ACTIVITY.name(). With no arguments
            // or no entry, the field stays null and Delete posts nothing.
            activity = (AvocadoActivity) args.getSerializable(ARGUMENTS.AVOCADO_ACTIVITY.name());
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.message_delete_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseView = inflater.inflate(getMainLayoutId(), container, false);
        // baseView must be set first, because onCreateDialogView looks the buttons up on it.
        onCreateDialogView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onCreateDialogView() {
        Button cancelButton = (Button) baseView.findViewById(R.id.cancel);
        Button deleteButton = (Button) baseView.findViewById(R.id.delete);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    Intent notificationIntent = new Intent("DELETE_ACTIVITY");
                    // The activity travels as the "activity" extra of the posted intent.
                    notificationIntent.putExtra("activity", activity);
                    getAvocadoApp().postNotification(notificationIntent);
                } else {
                    Log.i(LOG_TAG, "Activity is null, not calling delete");
                }
                // The dialog closes whether or not a notification was posted.
                dismiss();
            }
        });

        Typefaces.setAppButtonTypeface(getAvocadoApp(), cancelButton);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);
    }
}
