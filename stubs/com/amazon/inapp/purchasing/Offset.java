package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing library's Offset, which no registry serves: only what
 * PreferenceTypes uses (the starting offset of a purchase-updates request).
 */
public enum Offset {
    BEGINNING
}
