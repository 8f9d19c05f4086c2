/*
 * Confirmation dialog for deleting a photocon. Cancel closes it, and Delete calls delete() on the
 * hosting activity, treated as a PhotoconOptionsDialog.DialogListener, then closes it.
 * onCreateView inflates the layout into baseView before onCreateDialogView wires the buttons and
 * sets their typefaces.
 */
package io.avocado.android.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

/**
 * A Dialog that lets a user choose to delete a photocon.
 */
public class DeletePhotoconDialog extends BaseDialog {

    @Override
    protected int getMainLayoutId() {
        return R.layout.delete_photocon_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        baseView = inflater.inflate(getMainLayoutId(), container, false);
        // Must follow the inflation, since the button lookups in onCreateDialogView go through
        // baseView.
        onCreateDialogView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onCreateDialogView() {
        // Setup Cancel Button
        Button cancelButton = (Button) baseView.findViewById(R.id.cancel);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dismiss self
                dismiss();
            }
        });

        // Setup Delete Button
        Button deleteButton = (Button) baseView.findViewById(R.id.delete);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Grab the photocon leaf from our parent activity.
                PhotoconOptionsDialog.DialogListener photoconLeaf = (PhotoconOptionsDialog.DialogListener)getActivity();
                // The hosting activity must implement PhotoconOptionsDialog.DialogListener;
                // otherwise the cast above throws ClassCastException when Delete is tapped.
                photoconLeaf.delete();
                // The dialog is dismissed only after delete() returns.
                dismiss();
            }
        });

        // Setup Title Text
        TextView title = (TextView) findViewById(R.id.photocon_delete_dialog_title);
        Typefaces.setAppLightTypeface(getAvocadoApp(), title);
    }
}
