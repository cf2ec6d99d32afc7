package com.altarel.IMP.ui.viewcontroller;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;

/**
 * Button styles of the story editor that PlaceholderImages does not hold.
 */
public final class UIStyleKit
{
    private UIStyleKit()
    {
    }

    /**
     * The red pill of the narration recording buttons.
     */
    public static StateListDrawable recordingButtonBackground()
    {
        return PlaceholderImages.createButtonStateDrawable(Color.rgb(0xB7, 0x1C, 0x1C), Color.rgb(0xC6, 0x28, 0x28),
                Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x75, 0x75, 0x75), 255);
    }
}
