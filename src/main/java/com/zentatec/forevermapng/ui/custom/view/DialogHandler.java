package com.zentatec.forevermapng.ui.custom.view;

/** Receives a DialogView's button presses: actionType 11 for the first button, 12 for the second. */
public interface DialogHandler {

    void handleDialog(byte dialogType, byte actionType, int... params);
}
