package io.avocado.android.lists;

import android.os.AsyncTask;

public class CoolListAsync {

    public interface ApiEnvoke {
        void doApi();
        void onComplete();
    }

    /**
     * AsyncEvent - pass in an interface with two notifications, one to run some code in the background, and
     * one to run some code in the post background.
     */
    public static class AsyncEvent extends AsyncTask {

        private ApiEnvoke apiEnvoke;

        public AsyncEvent(ApiEnvoke apiEnvoke) {
            this.apiEnvoke = apiEnvoke;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            apiEnvoke.doApi();
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Object o) {
            if (apiEnvoke != null) {
                apiEnvoke.onComplete();
            }
        }
    }
}
