/*
 * Sends a typing state to the API client on a background thread and reports whether it succeeded
 * to the subclass's onPostExecute. getTypingState exposes the state as text.
 */
package io.avocado.apiclient.tasks;

import android.os.AsyncTask;

import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.AvocadoAPIException;
import io.avocado.apiclient.models.AvocadoTypingState;

public abstract class TypingStateSetTask extends AsyncTask<Void, Void, Boolean> {
    AvocadoAPIClient apiClient;
    AvocadoTypingState typingState;

    public TypingStateSetTask(AvocadoAPIClient apiClient, AvocadoTypingState typingState) {
        this.apiClient = apiClient;
        this.typingState = typingState;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // success starts as false, so a thrown AvocadoAPIException reports failure instead of null
        // after its stack trace is printed.
        Boolean success = false;

        try {
            success = apiClient.setTypingState(this.typingState);
        } catch (AvocadoAPIException e) {
            e.printStackTrace();
        }
        return success;
    }

    public String getTypingState() {
        // Relies on the state's toString, and throws NullPointerException if the task was built
        // with a null state.
        return this.typingState.toString();
    }

    @Override
    abstract protected void onPostExecute(Boolean success);
}
