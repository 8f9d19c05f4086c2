/*
 * Writes a JSON info object for a couple info kind and label through setCoupleInfo in the
 * background and delivers a Boolean status to the subclass. A thrown AvocadoAPIException is turned
 * into false rather than propagated. A false status therefore covers both a false return and an
 * exception.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoCoupleInfo;

import org.json.JSONObject;

public abstract class CoupleInfoSetTask extends AsyncTask<Void, Void, Boolean> {

    AvocadoAPIClient apiClient = null;
    AvocadoCoupleInfo.Kind kind;
    String label;
    JSONObject info;

    public CoupleInfoSetTask(AvocadoAPIClient apiClient, AvocadoCoupleInfo.Kind kind, String label, JSONObject info) {
        this.apiClient = apiClient;
        this.kind = kind;
        this.label = label;
        this.info = info;
    }

    protected Boolean doInBackground(Void... voids) {
        Boolean status = false;
        try {
            status = apiClient.setCoupleInfo(kind, label, info);
        } catch(AvocadoAPIException e) {
            status = false;
        }
        return status;
    }

    protected abstract void onPostExecute(Boolean status);
	
}
