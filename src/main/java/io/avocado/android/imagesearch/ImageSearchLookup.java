/*
 * Lets the user type a search term, fetches up to nine image results off the UI thread, and lays
 * them out as square thumbnails in rows of three. The save button is relabeled as a search button
 * and shown only while the field has text. Pressing it or the keyboard's search action starts a
 * search, cancelling any earlier task first. Tapping a thumbnail opens ImageSearchView for that
 * result, and an OK result from it is passed straight back to this screen's caller before this
 * screen finishes.
 */
package io.avocado.android.imagesearch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.avocado.android.AvocadoApplication;
import io.avocado.android.AvocadoEditText;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;
import io.avocado.apiclient.AvocadoAPIClient;
import io.avocado.apiclient.models.AvocadoImageSearchResult;
import io.avocado.apiclient.models.AvocadoImageSearchResults;

import java.util.List;

public class ImageSearchLookup extends TitleBarActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    private AvocadoEditText searchField;
    private Context mContext;
    private LinearLayout searchResultsContainer;
    private TextView resultsByField;
    private ProgressBar progressSpinner;
    /**
     * Holds the most recent search so that a new search can cancel it before starting.
     */
    private ImageSearchTask searchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_search_lookup);

        // The save button acts as the search button; afterTextChanged shows it only once the field
        // has text.
        setCustomSaveStringResource(R.string.button_search);
        setSaveButtonHidden(true);

        searchField = (AvocadoEditText) findViewById(R.id.image_lookup_text);
        searchResultsContainer = (LinearLayout) findViewById(R.id.image_search_results);
        resultsByField = (TextView) findViewById(R.id.search_results_by);
        progressSpinner = (ProgressBar) findViewById(R.id.search_lookup_progress);

        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);

        // Kept so the inner search task can hand a Context to Picasso when loading thumbnails.
        mContext = this;

        // pop open the keyboard 250ms after we show this screen
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 250);
    }

    @Override
    public void onClick(View v) {
        hideKeyboard(searchField);
        // Only thumbnails have their tag set to a search result (in onPostExecute); any other
        // clicked view just hides the keyboard.
        if (v instanceof ImageView) {
            AvocadoImageSearchResult image = (AvocadoImageSearchResult) v.getTag();
            Intent i = new Intent(this, ImageSearchView.class);
            i.putExtra("image", image);
            startActivityForResult(i, 14);
        }
    }

    @Override
    protected void onCancelClicked() {
        hideKeyboard(searchField);
        this.setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveClicked() {
        hideKeyboard(searchField);
        doSearch();
    }

    private void doSearch() {
        String searchTerm = searchField.getText().toString();
        if (searchTask != null) {
            // With cancel(false) the running request is not interrupted, but AsyncTask then calls
            // onCancelled instead of onPostExecute. Stale results from an earlier term therefore
            // never reach the container.
            searchTask.cancel(false);
        }
        searchTask = new ImageSearchTask(searchTerm);
        searchTask.execute();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only for the search action on this field, marking the event as consumed;
        // any other action returns false and keeps its default handling.
        boolean didIt = false;
        if (v == searchField) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(searchField);
                doSearch();
                didIt = true;
            }
        }
        return didIt;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Re-evaluated on every edit, so deleting the last character hides the search button
        // again.
        setSaveButtonHidden(searchField.length() < 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is forwarded, whatever its request code, with the child's intent (which
        // carries the chosen image) and this screen closes. A cancelled child leaves the user on
        // the results.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }


    /**
     * Built on the UI thread, so the app, API client and inflater are captured there before the
     * background work starts.
     */
    private class ImageSearchTask extends AsyncTask<Void, Void, AvocadoImageSearchResults> {

        private String searchTerm;
        private AvocadoApplication app;
        private AvocadoAPIClient apiClient;
        private LayoutInflater layoutInflater;

        public ImageSearchTask(String searchTerm) {
            this.searchTerm = searchTerm;
            this.app = getAvocadoApp();
            this.apiClient = app.getApiClient();
            layoutInflater = getLayoutInflater();
        }

        @Override
        protected void onPreExecute() {
            // Clears the previous thumbnails and engine credit and shows the spinner before the
            // request runs.
            searchResultsContainer.removeAllViews();
            resultsByField.setVisibility(View.GONE);
            progressSpinner.setVisibility(View.VISIBLE);
        }

        protected AvocadoImageSearchResults doInBackground(Void... x) {
            // Nine results fill exactly three rows of three; the offset 0 asks for the first page.
            int count = 9;

            AvocadoImageSearchResults results = null;
            try {
                results = apiClient.searchWebForImages(this.searchTerm, count, 0);
            } catch (Exception e) {
                // A failure returns null, so onPostExecute only hides the spinner and the
                // container stays empty.
                e.printStackTrace();
            }

            return results;
        }

        protected void onPostExecute(AvocadoImageSearchResults results) {
            progressSpinner.setVisibility(View.GONE);
            if (results != null) {
                String searchEngine = results.getSearchEngineUsed();
                List<AvocadoImageSearchResult> imageList = results.getResults();
                if (imageList != null && imageList.size() > 0) {
                    int count = 0;
                    int resultColumnCount = 3;
                    int[] columnIds = new int[] {R.id.image_search_result_0, R.id.image_search_result_1, R.id.image_search_result_2};
                    View rowLayout = null;

                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    int screenWidth = outMetrics.widthPixels;

                    for (AvocadoImageSearchResult image: imageList) {
                        // count is reset at each multiple of three, so it always serves as the
                        // column index 0 to 2 within the current row. For example, the fourth
                        // image arrives with count 3, starts a new row, and lands in column 0.
                        if (count % resultColumnCount == 0) {
                            count = 0;
                            rowLayout = layoutInflater.inflate(R.layout.image_search_results_row, null);
                            ImageSearchLookup.this.searchResultsContainer.addView(rowLayout);
                        }
                        if (rowLayout != null) {
                            ImageView iv = (ImageView) rowLayout.findViewById(columnIds[count]);
                            iv.setTag(image);
                            iv.setOnClickListener(ImageSearchLookup.this);

                            // Each cell is (screen width minus one margin) divided by three, minus
                            // one more margin, using integer division. For example, with a
                            // 1080-pixel screen and a converted margin of 42, that gives (1080 -
                            // 42) / 3 = 346, then 346 - 42 = 304 pixels.
                            int width = screenWidth - ImageSearchLookup.this.convertPixelsInXdpToPixelsInMyDp(14);
                            width = width / 3; // 3 images per row
                            width -= ImageSearchLookup.this.convertPixelsInXdpToPixelsInMyDp(14);
                            iv.getLayoutParams().width = width;

                            // Cells are square, and Picasso resizes and center-crops each
                            // thumbnail to exactly these pixels.
                            int height = width;
                            iv.getLayoutParams().height = height;

                            Picasso.with(mContext).load(image.getThumbnailUrl().toString()).resize(width, height).centerCrop().noFade().skipMemoryCache().into(iv);
                        }
                        count++;
                    }

                    // The credit line appears only for a recognized engine; when the list is empty
                    // this block is skipped and the line stays hidden from onPreExecute.
                    String resultsByString = getSearchEngingeString(searchEngine);
                    if (!TextUtils.isEmpty(resultsByString)) {
                        resultsByField.setText(resultsByString);
                        resultsByField.setVisibility(View.VISIBLE);
                    } else {
                        resultsByField.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Matches "google" or "bing" case-insensitively to a string resource; any other name, an empty
     * string or null yields null.
     */
    private String getSearchEngingeString(String searchEngine) {
        String str = null;
        if (!TextUtils.isEmpty(searchEngine)) {
            if (searchEngine.equalsIgnoreCase("google")) {
                str = getString(R.string.google_results);
            } else if (searchEngine.equalsIgnoreCase("bing")) {
                str = getString(R.string.bing_results);
            }
        }
        return str;
    }

}
