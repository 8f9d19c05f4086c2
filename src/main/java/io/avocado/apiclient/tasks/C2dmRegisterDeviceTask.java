/*
 * Registers a device id through registerC2dmDevice on a background thread and delivers the Boolean
 * outcome to the subclass. Any AvocadoAPIException is dropped silently, leaving the result false,
 * and deviceId is passed on without a null check.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;

public abstract class C2dmRegisterDeviceTask extends AsyncTask<Void, Void, Boolean> {

    String deviceId = null;
    AvocadoAPIClient apiClient = null;

    public C2dmRegisterDeviceTask(String deviceId, AvocadoAPIClient apiClient) {
        this.deviceId = deviceId;
        this.apiClient = apiClient;
    }

    protected Boolean doInBackground(Void... voids) {
        Boolean bool = false;
        try {
            bool = apiClient.registerC2dmDevice(deviceId);
        } catch(AvocadoAPIException e) {}
        return bool;
    }

    protected abstract void onPostExecute(Boolean result);

}
