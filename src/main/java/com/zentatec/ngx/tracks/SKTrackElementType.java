package com.zentatec.ngx.tracks;

/**
 * Represents the possible types of data that can be associated with {@link SKTrackElement}.
 */
public enum SKTrackElementType {

    /**
     * Track point {@link com.zentatec.ngx.tracks.SKTracksPoint}
     */
    TRACK_POINT,
    /**
     * Order matters: SKTrackElement stores this type as an ordinal, so adding or reordering
     * constants changes the meaning of stored values.
     */
    COLLECTION;

}
