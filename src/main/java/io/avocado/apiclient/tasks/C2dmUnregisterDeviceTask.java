/*
 * Unregisters a device id through unregisterC2dmDevice in the background and gives the Boolean
 * outcome to the subclass.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class C2dmUnregisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

    String deviceId = null;
    AvocadoAPIClient apiClient = null;

    public C2dmUnregisterDeviceTask(String deviceId, AvocadoAPIClient apiClient) {
        this.deviceId = deviceId;
        this.apiClient = apiClient;
    }

    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        // A null deviceId skips the request and yields false, the same value that a silently
        // swallowed AvocadoAPIException leaves.
        if (!(deviceId==null)) {
            try {
                bool = apiClient.unregisterC2dmDevice(deviceId);
            } catch(AvocadoAPIException e) {}
        }
        return bool;
    }

    protected abstract void onPostExecute(Boolean result);

}
