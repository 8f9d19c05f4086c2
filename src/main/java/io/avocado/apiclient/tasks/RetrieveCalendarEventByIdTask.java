/*
 * Looks up one calendar event by the id given at construction. The API call runs on a background
 * thread, and the event, or null, goes to the subclass's onPostExecute on the UI thread.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoCalendarEvent;

public abstract class RetrieveCalendarEventByIdTask extends AsyncTask<Void, Void, AvocadoCalendarEvent> {
    /**
     * Both fields are private and set only in the constructor, and only doInBackground reads them.
     */
    private AvocadoAPIClient apiClient;
    private String eventId;

    public RetrieveCalendarEventByIdTask(AvocadoAPIClient apiClient, String eventId) {
        this.apiClient = apiClient;
        this.eventId = eventId;
    }

    @Override
    protected AvocadoCalendarEvent doInBackground(Void... params) {
        AvocadoCalendarEvent avocadoCalendarEvent = null;
        try {
            // When the client throws AvocadoAPIException, the trace is printed and the null
            // initial value is returned.
            avocadoCalendarEvent = apiClient.getCalendarEventById(this.eventId);
        } catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return avocadoCalendarEvent;
    }

    @Override
    abstract protected void onPostExecute(AvocadoCalendarEvent event);
}
