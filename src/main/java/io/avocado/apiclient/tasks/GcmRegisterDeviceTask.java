/*
 * Registers a new device id with the API on a background thread, passing the previous id alongside
 * it, and hands the Boolean result to the subclass. A thrown AvocadoAPIException is printed and
 * leaves the result false. Neither id is checked for null here.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class GcmRegisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

    String deviceId = null;
    String oldDeviceId = null;
    AvocadoAPIClient apiClient = null;

    public GcmRegisterDeviceTask(String deviceId, String oldDeviceId, AvocadoAPIClient apiClient) {
        this.deviceId = deviceId;
        this.oldDeviceId = oldDeviceId;
        this.apiClient = apiClient;
    }

    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        try {
            bool = apiClient.registerGcmDevice(deviceId, oldDeviceId);
        } catch(AvocadoAPIException e) {
            e.printStackTrace();
        }
        return bool;
    }

    protected abstract void onPostExecute(Boolean result);

}
