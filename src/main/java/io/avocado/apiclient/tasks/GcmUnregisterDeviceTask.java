/*
 * Unregisters a device id through unregisterGcmDevice in the background and passes the Boolean
 * result to the subclass.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class GcmUnregisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

    String deviceId = null;
    AvocadoAPIClient apiClient = null;

    public GcmUnregisterDeviceTask(String deviceId, AvocadoAPIClient apiClient) {
        this.deviceId = deviceId;
        this.apiClient = apiClient;
    }

    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        // With a null deviceId the request is skipped and false is returned, matching the value
        // left by a swallowed AvocadoAPIException.
        if (!(deviceId==null)) {
            try {
                bool = apiClient.unregisterGcmDevice(deviceId);
            } catch(AvocadoAPIException e) {}
        }
        return bool;
    }

    protected abstract void onPostExecute(Boolean result);

}
