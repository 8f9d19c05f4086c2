/*
 * Renames an item within a list through renameListItem in the background and passes the returned
 * AvocadoList to the subclass. On failure the result is null, and the AvocadoAPIException is
 * logged and kept in the protected exception field. onPostExecute can read that field because
 * AsyncTask runs it on the UI thread after doInBackground has written it.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;
import android.util.Log;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoList;
import io.avocado.apiclient.AvocadoListItem;

public abstract class ListItemRenameTask extends AsyncTask<Void, Void, AvocadoList> {

    AvocadoList list = null;
    AvocadoListItem item = null;
    String newName = null;
    AvocadoAPIClient apiClient = null;
    protected AvocadoAPIException exception = null;

    public ListItemRenameTask(AvocadoList list, AvocadoListItem item, String newName, AvocadoAPIClient apiClient) {
        this.list = list;
        this.item = item;
        this.newName = newName;
        this.apiClient = apiClient;
    }

    @Override
    protected AvocadoList doInBackground(Void... voids) {
        AvocadoList renamedList = null;
        try {
            renamedList = apiClient.renameListItem(list, item, newName);
        } catch(AvocadoAPIException e) {
            exception = e;
            Log.e("ListItemRenameTask", "renameListItem failed", e);
        }
        return renamedList;
    }

    @Override
    abstract protected void onPostExecute(AvocadoList renamedList);
    
}
