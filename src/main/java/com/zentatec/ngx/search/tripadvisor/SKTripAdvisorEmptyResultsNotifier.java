/*
 * Runnable that, when run, reads the manager's listener at that moment and, if set, calls
 * onReceivedSearchResults with null results and false.
 */
package com.zentatec.ngx.search.tripadvisor;

class SKTripAdvisorEmptyResultsNotifier implements Runnable {

    private final SKTripAdvisorSearchManager manager;

    SKTripAdvisorEmptyResultsNotifier(SKTripAdvisorSearchManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.listener != null) {
            manager.listener.onReceivedSearchResults(null, false);
        }
    }
}
