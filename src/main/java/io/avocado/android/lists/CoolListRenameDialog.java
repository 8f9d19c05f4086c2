/*
 * Provides a dialog for renaming a list. onCreate reads the original name and id from the fragment
 * arguments, and the edit box is filled with that name once the view is built. The done button
 * either closes the dialog at once or starts a RenameTask. The task shows a progress dialog, calls
 * the API client's updateListName off the UI thread, and then either re-enables the button or
 * posts a LIST_RENAMED notification and closes the dialog. The click handler and the task share
 * the done button, the edit box and the progress dialog through fields.
 */
package io.avocado.android.lists;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.apiclient.AvocadoAPIResponse;

public class CoolListRenameDialog extends BaseDialog {

    private String listName;
    private String listId;
    private Button doneButton;
    private EditText listNameView;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The arguments bundle must be set before the dialog is created, and it must hold
        // list_name, since onCreateDialogView calls length() on it.
        Bundle bundle = this.getArguments();

        listName = bundle.getString("list_name");
        listId = bundle.getString("list_id");
    }

    @Override
    protected int getMainLayoutId(){
        return R.layout.cool_list_rename_dialog;
    }

    @Override
    protected void onCreateDialogView(){

        listNameView = (EditText)findViewById(R.id.list_rename_edit_text);
        listNameView.setText(listName);
        // Puts the cursor after the last character, for example at index 6 for a six-letter name,
        // so typing appends to the name.
        listNameView.setSelection(listName.length());
        Typefaces.setAppDefaultTypeface(getAvocadoApp(),(TextView)findViewById(R.id.title));
        Typefaces.setAppDefaultTypeface(getAvocadoApp(),(TextView)findViewById(R.id.list_rename_edit_text));
        Typefaces.setAppButtonTypeface(getAvocadoApp(),(Button)findViewById(R.id.list_rename_done));

        doneButton = (Button)findViewById(R.id.list_rename_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go ahead and rename.

                boolean doingRename = false;

                // This local shadows the field, which keeps the name the dialog opened with. The
                // comparison below is exact and case-sensitive, so only a real change reaches the
                // server; an empty entry or the unchanged name just closes the dialog.
                String listName = listNameView.getText().toString();

                if(!TextUtils.isEmpty(listName)){
                    if(listName.compareTo(CoolListRenameDialog.this.listName) != 0){
                        // Stays disabled while the task runs so a second tap cannot start a second
                        // rename; onPostExecute re-enables it when the rename fails.
                        doneButton.setEnabled(false);
                        new RenameTask(listId, listName).execute();
                        doingRename = true;
                    }
                }

                if(!doingRename){
                    CoolListRenameDialog.this.dismiss();

                }
            }
        });


        // Shows the soft keyboard 250 ms later, once the dialog is on screen. The null check skips
        // this if the fragment has no activity by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Show keyboard
                SherlockFragmentActivity activity = CoolListRenameDialog.this.getSherlockActivity();

                if(activity != null){
                    InputMethodManager mgr = (InputMethodManager)CoolListRenameDialog.this.getSherlockActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(listNameView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 250);

    }

    /**
     * Sends the rename off the UI thread; on success posts "LIST_RENAMED" with the new name and id
     * and closes the dialog, otherwise the dialog stays open for a retry.
     */
    private class RenameTask extends AsyncTask<Void,Void,AvocadoAPIResponse>{

        private String listId;
        private String listName;

        public RenameTask(String listId, String listName){
            super();
            this.listId = listId;
            this.listName = listName;
        }

        @Override
        protected void onPreExecute(){
            progressDialog = BaseDialog.startProgressDialog(CoolListRenameDialog.this.getSherlockActivity());
        }

        @Override
        protected AvocadoAPIResponse doInBackground(Void... voids) {

            AvocadoApplication app = getAvocadoApp();

            // Stays null when the application is unavailable or the call throws, and onPostExecute
            // treats null like an unsuccessful response.
            AvocadoAPIResponse response = null;

            if(app != null){
                try{
                    response = app.getApiClient().updateListName(listId, listName);
                }
                catch(Exception e){ e.printStackTrace(); }
            }

            return response;
        }


        @Override
        protected void onPostExecute(AvocadoAPIResponse response){
            if(progressDialog != null){
                // Errors while dismissing are ignored so the result handling below still runs.
                try { progressDialog.dismiss(); } catch(Exception e) { }
            }

            if(response == null || !response.wasSuccess()){
                // The server did not take the rename; keep the dialog open so it can be retried.
                doneButton.setEnabled(true);
                return;
            }

            AvocadoApplication app = getAvocadoApp();

            if(app != null){
                // Other screens learn the new name and id through the application's notification
                // mechanism. If the application is unavailable nothing is posted, but the dialog
                // still closes.
                Intent intent = new Intent("LIST_RENAMED");
                intent.putExtra("list_name",listName);
                intent.putExtra("list_id",listId);
                app.postNotification(intent);
            }

            CoolListRenameDialog.this.dismiss();
        }

    }


}
