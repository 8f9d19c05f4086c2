/*
 * Lets the user name a custom photocon made from an image handed in through the launching Intent.
 * It shows a circular preview of that image and validates the typed name. It then passes the name
 * and the uncropped bitmap to an EmoticonUploader. onCreate reads the extras and the saved
 * photocon order, onSaveClicked checks and starts the upload, and onPhotoconsFetched returns the
 * cleaned name as the activity result and closes. The original name from the Intent is kept so
 * that renaming checks can let the photocon keep its own name.
 */
package io.avocado.android.messages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.android.imageutils.BitmapUtils;
import io.avocado.apiclient.AvocadoEmoticon;

import java.util.Map;
import java.util.Set;

public class PhotoconCustomFaceLeaf extends TitleBarActivity implements EmoticonUploader.Listener {

    private EmoticonUploader photoconUploader = null;
    private Bitmap bitmapToUpload;
    private AvocadoEmoticon selectedEmoticon;
    private Map<String, Integer> currentPhotocons;
    private String emoticonText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photocon_custom_face);
        final EditText emoticonEditText = (EditText)findViewById(R.id.photocon_edit_input);
        
        // Keys of this map are the existing photocon names and are used later for the
        // duplicate-name check. A null map turns that check off.
        currentPhotocons = getAvocadoApp().getPrefs().getPhotoconOrder();
        
        setFonts();

        Intent data = getIntent();
        if(data != null) {
            Bitmap bmpFromCropper = data.getParcelableExtra("data");
            // The full bitmap is kept for upload, and only the preview below is scaled and
            // cropped.
            bitmapToUpload = bmpFromCropper;

            // Scale to photocon size and crop to a circle for the preview
            if (bitmapToUpload != null) {
            // The preview is sized as one photocon in a row of four.
            int photoconSize = calculatePhotoconWidth(4);                                             
            Bitmap avatarBitmap = Bitmap.createBitmap(bitmapToUpload);
            Bitmap resizedBmp = BitmapUtils.scaleCenterCrop(avatarBitmap, photoconSize, photoconSize);            
            Bitmap circleBmp = BitmapUtils.getCircleBitmap(resizedBmp);
            ImageView photoconView = (ImageView) findViewById(R.id.photocon_edit_thumbnail);
            photoconView.setImageBitmap(circleBmp);
            }

            // When this extra is present, the photocon already has this name. savePhotocon
            // compares against it so an unchanged name is not reported as a duplicate.
            emoticonText = data.getStringExtra("emoticonText");
            if (!TextUtils.isEmpty(emoticonText)) {
                emoticonEditText.setText(emoticonText);    
            }
            
            this.selectedEmoticon = data.getParcelableExtra("selectedEmoticon");
        }

        // Focus the input and bring up the keyboard after a short delay
        Handler handler = new Handler();
        // Runs 250 ms later on the thread that created the Handler. It looks the field up again,
        // moves the cursor to the end of any prefilled text and then raises the keyboard.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText emoticonEditText = (EditText)findViewById(R.id.photocon_edit_input);
                emoticonEditText.requestFocus();
                Selection.setSelection(emoticonEditText.getText(), emoticonEditText.length());
                forceKeyboardUpForInput(emoticonEditText);
            }
        }, 250);
    }
    
    @Override
    protected void onCancelClicked() {        
        finish();
    }

    @Override
    protected void onSaveClicked() {
        savePhotocon();
    }

    /**
     * Spaces are stripped before validation. A name of only spaces then counts as empty and shows
     * the empty error. With no bitmap and a non-empty name, nothing happens.
     */
    private void savePhotocon() {
        EditText emoticonEditText = (EditText)findViewById(R.id.photocon_edit_input);
        String emoticonText = emoticonEditText.getText().toString();
        emoticonText = fixupPhotoconText(emoticonText);

        if (TextUtils.isEmpty(emoticonText)) {
            showErrorMessage(R.string.photocon_error_empty);
        } else if (bitmapToUpload != null) {
            // The duplicate check is skipped when the name matches the original name ignoring
            // case. If the original is null, equalsIgnoreCase returns false and the check runs.
            // For example, renaming "Cat" to "dog" fails when "Dog" already exists.
            if (currentPhotocons != null && 
                    !emoticonText.equalsIgnoreCase(this.emoticonText) && 
                    containsKeyIgnoreCase(currentPhotocons.keySet(), emoticonText)) {
                showErrorMessage(R.string.photocon_error_exists);  
            } else {
                // The activity is passed both as the context and as the listener, so the
                // uploader's callbacks come back to the methods below.
                photoconUploader = new EmoticonUploader(this, selectedEmoticon, this);
                photoconUploader.setEmoticonText(emoticonText);                
                photoconUploader.uploadImage(bitmapToUpload);
            }
        }
    }
    
    private boolean containsKeyIgnoreCase(Set<String> set, String otherKey) {
        for (String key : set) {
            if (key.equalsIgnoreCase(otherKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The error text stays visible until the activity closes. A later successful save does not
     * hide it.
     */
    private void showErrorMessage(int errorID) {
        final TextView editableEditText = (TextView)findViewById(R.id.photocon_error_message);
        editableEditText.setText(errorID);
        editableEditText.setVisibility(View.VISIBLE);
    }
    

    private void setFonts() {
        setThinTypefaceByViewId(R.id.photocon_title_text);
        setDefaultTypefaceByViewId(R.id.photocon_subtitle_text);
        setDefaultTypefaceByViewId(R.id.photocon_edit_input);
        setDefaultTypefaceByViewId(R.id.photocon_edit_input_info);
        setDefaultTypefaceByViewId(R.id.photocon_error_message);
    }
    
    @Override
    public void onPhotoconsFetched() {
        // Reads the field again instead of using the text from savePhotocon, and cleans it the
        // same way, so the caller gets the name without spaces.
        EditText emoticonEditText = (EditText)findViewById(R.id.photocon_edit_input);
        String emoticonText = emoticonEditText.getText().toString();
        emoticonText = fixupPhotoconText(emoticonText);
        Intent data = new Intent();
        data.putExtra("emoticonText", emoticonText);
        setResult(Activity.RESULT_OK, data);
        finish();        
    }
    
    @Override
    public void onPhotoconUploadStarted(Uri imageUri) {        
    }

    @Override
    public void onPhotoconUploadProgress(Integer progress) {
    }
    
    @Override
    public void onPhotoconUploaded(final AvocadoEmoticon emoticon) {
    }

    private String fixupPhotoconText(String emoticonText) {        
        emoticonText = emoticonText.replace(" ", ""); // remove all spaces
        return emoticonText;
    }

    private int calculatePhotoconWidth(int numberOfPhotoconsPerRow)
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        float scrWidth = dm.widthPixels;

        // horizontal space between photocon images        
        int spaceBetweenImagesDp = 3;

        // LinearLayout margins (2 dp on each side)
        int linearLayoutMarginDp = 2;

        // Multiplication happens first, so this is n times the gap minus 1. Suppose
        // convertDpToPixels gives 6 for 3 dp and 4 for 2 dp. A 1080-pixel screen with 4 per row
        // then gives 6*4-1=23, margins 4*2=8, and 1080/4=270, so the size is 270-23-8=239.
        int spaceWidthPx = (getAvocadoApp().convertDpToPixels(spaceBetweenImagesDp)) * numberOfPhotoconsPerRow-1;

        // linear layout margin
        int linearLayoutWidthPx = (getAvocadoApp().convertDpToPixels(linearLayoutMarginDp)) * 2;

        // per photocon
        float avatarSize = ((int) (scrWidth/numberOfPhotoconsPerRow) - spaceWidthPx - linearLayoutWidthPx);

        return (int) avatarSize;
    }
}
