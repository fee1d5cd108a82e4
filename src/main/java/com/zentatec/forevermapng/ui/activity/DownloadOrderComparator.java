package com.zentatec.forevermapng.ui.activity;

import com.zentatec.forevermapng.model.DownloadResource;

import java.util.Comparator;

/**
 * Comparator used to sort the list of resources to download
 * 
 */
class DownloadOrderComparator implements Comparator<DownloadResource> {

    @Override
    public int compare(DownloadResource lhs, DownloadResource rhs) {

        // Region data (type 0) sorts before extra data (type 1). Within a type, extra data is
        // ordered by language name and region data by name.
        if (lhs.getResourceType() == 1 && rhs.getResourceType() == 1) {
            // sort according to language name in case the two items are extra data resources
            return lhs.getLanguageName().compareTo(rhs.getLanguageName());
        } else if (lhs.getResourceType() == 0 && rhs.getResourceType() == 0) {
            // sort according to name in case the two items are region data resources
            return lhs.getName().compareTo(rhs.getName());
        } else if (lhs.getResourceType() == 1 && rhs.getResourceType() == 0) {
            // filter the extra data resources to be the last resources in the list
            return 1;
        } else if (lhs.getResourceType() == 0 && rhs.getResourceType() == 1) {
            return -1;
        }
        // Any pair involving another type compares as equal.
        return 0;
    }

}
