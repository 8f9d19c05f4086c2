/*
 * A two-button options dialog for a filled photocon. Change face casts the host activity to
 * DialogListener and calls changeFace, so the host has to implement that interface. Delete opens
 * DeletePhotoconDialog instead of deleting here. Both buttons close this dialog after acting.
 */
package io.avocado.android.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

public class PhotoconOptionsDialog extends BaseDialog {

	@Override
	protected int getMainLayoutId() {
		return R.layout.photocon_options_dialog;
	}
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// baseView has to be inflated before onCreateDialogView, because that method looks up both
		// buttons in it.
		baseView = inflater.inflate(getMainLayoutId(), container, false);		
		onCreateDialogView();
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
    protected void onCreateDialogView() {
    	Button changeButton = (Button)baseView.findViewById(R.id.change_face);
    	Typefaces.setAppButtonTypeface(getAvocadoApp(), changeButton);
    	
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DialogListener photoconLeaf = (DialogListener)getSherlockActivity();
            	photoconLeaf.changeFace();
            	
        		PhotoconOptionsDialog.this.dismiss();
            }
        });
    	
    	Button deleteButton = (Button)baseView.findViewById(R.id.delete);
    	Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);
    	
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	DeletePhotoconDialog deleteDialog = new DeletePhotoconDialog();
            	deleteDialog.showDialog(getSherlockActivity());

        		PhotoconOptionsDialog.this.dismiss();
            }
        });
    }
    
    
    /**
     * Callbacks the host activity provides; changeFace is called from here, while delete is left
     * to the confirm dialog's flow.
     */
    public interface DialogListener {
        void changeFace();
        void delete();
    }
}
