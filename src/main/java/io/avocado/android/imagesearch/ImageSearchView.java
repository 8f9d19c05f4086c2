/*
 * Displays one image search result, received in the "image" extra, at its reported size, with a
 * progress dialog showing until Picasso finishes. Save returns that result to the caller with
 * RESULT_OK, but only once loading has ended; cancel returns RESULT_CANCELED. On destroy, any
 * pending load is cancelled and the dialog is closed.
 */
package io.avocado.android.imagesearch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.apiclient.models.AvocadoImageSearchResult;

public class ImageSearchView  extends TitleBarActivity {
    private AvocadoImageSearchResult searchResult;
    private ImageView imageView;
    private ProgressDialog progressDialog;
    private static String LOG_TAG = "AvocadoApp";
    /**
     * Set true by both Picasso callbacks, so it means loading has ended, not that it succeeded.
     */
    private boolean imageSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_search_view);
        imageSet = false;

        Intent i = getIntent();
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                searchResult = (AvocadoImageSearchResult) extras.getSerializable("image");
                imageView = (ImageView) findViewById(R.id.search_view_image);

                Log.i(LOG_TAG, "Fetching url " + searchResult.getUrl());
                progressDialog = startProgressDialog();

                // The target size comes from the width and height stored in the search result, not
                // from the view.
                Picasso.with(this).load(searchResult.getUrl()).resize(searchResult.getWidth(), searchResult.getHeight()).noFade().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageSet = true;
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError() {
                        // Errors also set the flag, so save can still return the result even when
                        // no image was shown.
                        imageSet = true;
                        progressDialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (imageView != null) {
            // Cancelling the request here stops the callbacks from dismissing the dialog after the
            // screen is gone.
            Picasso.with(this).cancelRequest(imageView);
        }
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCancelClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveClicked() {
        // Save does nothing until a load has ended, so the caller never receives a result chosen
        // while still loading.
        if (imageSet) {
            Intent intent = new Intent();
            intent.putExtra("image", searchResult);
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

}
