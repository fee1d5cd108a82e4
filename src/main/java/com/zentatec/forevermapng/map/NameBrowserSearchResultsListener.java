package com.zentatec.forevermapng.map;

import com.zentatec.forevermapng.model.Place;

import java.util.ArrayList;

/**
 * Interface for name browser search results
 * 
 * 
 */
public interface NameBrowserSearchResultsListener {

    /**
     * Sends the search results for further processing
     * 
     * @param searchResults
     *            the search results
     */
    void notifyReceivedSearchResults(ArrayList<Place> searchResults);
}
