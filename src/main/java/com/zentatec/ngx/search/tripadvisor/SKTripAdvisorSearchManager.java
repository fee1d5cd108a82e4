package com.zentatec.ngx.search.tripadvisor;

import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchResult;
import com.zentatec.ngx.search.SKSearchStatus;
import com.zentatec.ngx.util.SKLogging;

/**
 * SKTripAdvisorSearchManager class to provide local search and POI details using TripAdvisor
 * @see SKTripAdvisorSearchObject
 * @see SKTripAdvisorSortOrder
 * @see SKTripAdvisorPoiType
 */
public final class SKTripAdvisorSearchManager {

    /**
     * The listener that will be notified about the status of the search process.
     */
    SKSearchListener listener;

    /**
     * Sort order of the search results
     */
    public enum SKTripAdvisorSortOrder {
        /**
         * The int codes are what localSearch passes to the native search as the sort order, so
         * changing a number changes the request that gets sent.
         */
        DISTANCE(0),
        POPULARITY(1);

        private int value;

        private SKTripAdvisorSortOrder(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    /**
     * Types of POIs that can be searched
     */
    public enum SKTripAdvisorPoiType {
        /**
         * localSearch never sends these codes. It maps the type to a category string instead, so a
         * new constant also needs a case in that switch.
         */
        HOTEL(0),
        RESTAURANT(1),
        THINGS_TO_DO(2),
        ALL(3);

        private int value;

        private SKTripAdvisorPoiType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }
    }

    static {
        // Loads the native library when the class is loaded, before any native method here can be
        // called.
        System.loadLibrary("ngnative");
    }

    /**
     * Constructor
     * @param listener
     *            the listener that will be notified about the status of the search process
     */
    public SKTripAdvisorSearchManager(final SKSearchListener listener) {
        this.listener = listener;
        // The class name is written in slash-separated JNI form. Moving or renaming this class
        // means updating this string to match.
        settripadvisorsearchcallback("com/zentatec/ngx/search/tripadvisor/SKTripAdvisorSearchManager", "searchfinishcallback");
        new Handler(Looper.getMainLooper());
    }

    /**
     * Performs a local search around a location, within a given radius.
     * @param localSearchObject
     *            - the actual objects containing the details of the search (location, radius, type, paging, sort order)
     * @return the status of the search operation
     */
    public final SKSearchStatus localSearch(final SKTripAdvisorSearchObject localSearchObject) {
        SKLogging.writeLog("SKTripAdvisorSearchManager", "TRIP ADVISOR LOCAL SEARCH ", 0);
        // localSearchObject and its location must be non-null, or this throws
        // NullPointerException.
        double longitude = localSearchObject.getLocation().getLongitude();
        double latitude = localSearchObject.getLocation().getLatitude();
        int radius = localSearchObject.getRadius();
        // Starts as "all" so that a constant with no case still sends a non-null category.
        String category = "all";
        // A null type throws NullPointerException here, because Java switches on an enum by
        // calling ordinal().
        switch (localSearchObject.getType()) {
            case ALL:
                category = "all";
                break;
            case HOTEL:
                category = "hotels";
                break;
            case THINGS_TO_DO:
                category = "attractions";
                break;
            case RESTAURANT:
                category = "restaurants";
                break;
            default:
                break;
        }
        // The native call takes longitude before latitude. Page index and items per page go
        // through unchanged, and a null sort order throws.
        int searchStatus = tripadvisorlocalsearch(longitude, latitude, radius, category, localSearchObject.getPageIndex(), localSearchObject.getItermsPerPage(),
                localSearchObject.getSortOrder()
                        .getValue());
        // The number logged is the status code returned by the native call.
        SKLogging.writeLog("SKTripAdvisorSearchManager", "RESULTS FOUND " + searchStatus, 0);
        // The native int is turned into an SKSearchStatus by forInt.
        return SKSearchStatus.forInt(searchStatus);
    }

    /**
     * Requests the details of the POI with the given TripAdvisor location id.
     * @param tripAdvisorLocationId
     *            the TripAdvisor location id of the POI
     * @return the status of the request
     */
    public final SKSearchStatus getPoiDetails(long tripAdvisorLocationId) {
        // The id goes to the native call unchanged. The return value is a status code, not the
        // details themselves.
        int searchStatus = tripadvisorresultinfo(tripAdvisorLocationId);
        SKLogging.writeLog("SKTripAdvisorSearchManager", "RESULTS FOUND " + searchStatus, 0);
        return SKSearchStatus.forInt(searchStatus);
    }

    /**
     * Native method which will perform the actual search.
     * @param longitude
     *            longitude around which the search will be performed
     * @param latitude
     *            latitude around which the search will be performed
     * @param radius
     *            radius of search relative to the longitude/latitude
     * @param category
     *            POI category
     * @param pageIndex
     *            index of the requested page
     * @param itemsPerPage
     *            number of items per page
     * @param sortBy
     *            sort order value
     * @return the status of the search
     */
    private native int tripadvisorlocalsearch(double longitude, double latitude, int radius, String category, int pageIndex, int itemsPerPage, int sortBy);

    private native int tripadvisorresultinfo(long TripAdvisorLocationID);

    private native void settripadvisorsearchcallback(final String managerinstance, final String managercallbackmethod);

    private native SKSearchResult[] getsearchresults();

    /**
     * Method used to cancel the current search, if such a search is in progress.
     */
    public final void cancelSearch() {
        cancelsearch();
    }

    /*
     * Native call used to cancel the current search
     */
    private native void cancelsearch();
}
