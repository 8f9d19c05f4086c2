/*
 * Fetches the list of couple info entries for a kind and label in the background and passes it to
 * the subclass. A swallowed AvocadoAPIException gives null instead of a list.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoCoupleInfo;

import java.util.List;

public abstract class CoupleInfoGetTask extends AsyncTask<Void, Void, List<AvocadoCoupleInfo>> {

    AvocadoAPIClient apiClient = null;
    AvocadoCoupleInfo.Kind kind = AvocadoCoupleInfo.Kind.SYSTEM;
    String label = null;

    public CoupleInfoGetTask(AvocadoAPIClient apiClient, AvocadoCoupleInfo.Kind kind, String label) {
        this.apiClient = apiClient;
        this.kind = kind;
        this.label = label;
    }

    /**
     * A null return here means only that the request threw, because nothing else assigns null
     * after the call.
     */
    protected List<AvocadoCoupleInfo> doInBackground(Void... voids) {
        List<AvocadoCoupleInfo> info = null;
        try {
            info = apiClient.getCoupleInfo(kind, label);
        } catch(AvocadoAPIException e) {}
        return info;
    }

    protected abstract void onPostExecute(List<AvocadoCoupleInfo> info);
	
}
