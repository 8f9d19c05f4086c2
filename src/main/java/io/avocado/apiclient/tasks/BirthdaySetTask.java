/*
 * Sends a user's birthday (year, month, day and timezone) to the API off the UI thread and passes
 * the returned AvocadoUser to the subclass. The input user and the result are separate references.
 * On an AvocadoAPIException the trace is printed and null is delivered.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.AvocadoUser;

public abstract class BirthdaySetTask extends AsyncTask<Void, Void, AvocadoUser> {

    AvocadoAPIClient apiClient = null;
    AvocadoUser user;
    int year;
    int monthOfYear;
    int dayOfMonth;
    String timezone;

    public BirthdaySetTask(AvocadoAPIClient apiClient, AvocadoUser user, int year, int monthOfYear, int dayOfMonth, String timezone) {
        this.apiClient = apiClient;
        this.user = user;
        this.year = year;
        this.monthOfYear = monthOfYear;
        this.dayOfMonth = dayOfMonth;
        this.timezone = timezone;
    }

    @Override
    protected AvocadoUser doInBackground(Void... voids) {
        // This local shadows the user field, so the call names this.user explicitly; the result is
        // returned and does not replace the field.
        AvocadoUser user = null;
        try {
            user = apiClient.setBirthdayForUser(this.user, year, monthOfYear, dayOfMonth, timezone);
        }
        catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return  user;
    }

    @Override
    abstract protected void onPostExecute(AvocadoUser user);
}
