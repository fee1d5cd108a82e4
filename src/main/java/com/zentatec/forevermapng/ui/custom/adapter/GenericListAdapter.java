package com.zentatec.forevermapng.ui.custom.adapter;

/**
 * The search lists' adapter. Only its flag is used in this build: the map popup sits lower when
 * it was opened from the onboard search list.
 */
public class GenericListAdapter {

    /** True while the list belongs to the onboard address search. */
    public static boolean isOnBoardActivity;
}
