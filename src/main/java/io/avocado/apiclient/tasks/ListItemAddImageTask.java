/*
 * Compresses a Bitmap to JPEG in memory and uploads it as the image of an item in a given list,
 * returning the AvocadoList that addImageToListItem gives back. Unlike most sibling tasks it is
 * concrete, with an empty onPostExecute. The upload can be started as is, or a subclass can
 * override onPostExecute to use the result.
 */
package io.avocado.apiclient.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import io.avocado.android.AvocadoApplication;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ListItemAddImageTask extends AsyncTask<Void, Void, AvocadoList> {

    private AvocadoAPIClient apiClient = null;
    private Bitmap newImageBitmap = null;
    private AvocadoList list = null;
    protected AvocadoApplication app;
    protected AvocadoListItem item = null;

    public ListItemAddImageTask(Bitmap imageBitmap, AvocadoAPIClient apiClient, AvocadoList list, AvocadoListItem item) {
        this.newImageBitmap = imageBitmap;
        this.apiClient = apiClient;
        this.list = list;
        this.item = item;
    }

    @Override
    protected AvocadoList doInBackground(Void... voids) {
        if(newImageBitmap!=null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 requests the highest JPEG quality; the whole encoded image is held
                // in the byte array before being wrapped as an InputStream for the upload.
                newImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                InputStream is = new ByteArrayInputStream(baos.toByteArray());
                return apiClient.addImageToListItem(list, item, is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(AvocadoList list) {}
    
}
