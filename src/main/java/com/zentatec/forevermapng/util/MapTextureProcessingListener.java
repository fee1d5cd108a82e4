package com.zentatec.forevermapng.util;

/**
 * Listener notified when the map textures processing has finished.
 */
public interface MapTextureProcessingListener {

    /**
     * Called when the map textures processing has finished.
     */
    public void notifyMapTextureFinished();

}
