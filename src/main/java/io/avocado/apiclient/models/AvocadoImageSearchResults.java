/*
 * Pairs a list of image search results with the name of the search engine that produced them, and
 * falls back to "bing" when no name is given.
 */
package io.avocado.apiclient.models;

import java.util.List;

public class AvocadoImageSearchResults {
    private String searchEngineUsed = "bing";
    private List<AvocadoImageSearchResult> results = null;

    public AvocadoImageSearchResults(List<AvocadoImageSearchResult> aResults, String aSearchEngineUsed) {
        this.results = aResults;
        if(aSearchEngineUsed != null)
            this.searchEngineUsed = aSearchEngineUsed;
    }

    public String getSearchEngineUsed() { return this.searchEngineUsed; }
    public List<AvocadoImageSearchResult> getResults() { return this.results; }
}
