/*
 * Adds a named item at a given index to the list identified by listSid on a background thread, and
 * passes the created AvocadoListItem to the subclass. Any exception is printed and yields null.
 * app is stored but not read here; subclasses can reach it because it is protected.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.android.AvocadoApplication;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoListItem;

public abstract class ListItemAddTask extends AsyncTask<Void, Void, AvocadoListItem> {

    String listSid = null;
    String name = null;
    private int index;
    protected AvocadoApplication app;
    AvocadoAPIClient apiClient = null;

    public ListItemAddTask(String listSid, String name, int index, AvocadoApplication app, AvocadoAPIClient apiClient) {
        this.listSid = listSid;
        this.name = name;
        this.index = index;
        this.apiClient = apiClient;
        this.app = app;
    }

    @Override
    protected AvocadoListItem doInBackground(Void... voids) {
        AvocadoListItem item = null;
        try {
            item = apiClient.addListItemAtIndex(listSid, name, index);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    protected abstract void onPostExecute(AvocadoListItem item);
    
}
