package com.zentatec.forevermapng.ui.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the settings screens; a click toggles it before its onClick handler runs.
 */
public class CustomSwitch extends Switch {

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
