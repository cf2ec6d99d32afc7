/*
 * Builds a frame that stacks an indeterminate spinner and a centred text view, then fades the
 * whole frame in and out with its view property animator. show and hide share the shown flag.
 * hide's end action sets the frame GONE only while shown is still false, so a show that comes
 * after a hide keeps the frame visible. Both calls cancel any running fade first, so the latest
 * call decides the target alpha.
 */
package com.altarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning progress indicator with an optional text in its middle (a percentage, say). show
 * fades it in, hide fades it out and then hides it.
 */
public class FadingProgressBar extends FrameLayout {
    private final ProgressBar spinner;
    private final TextView textView;
    private long showAnimationDuration = 200;
    private long hideAnimationDuration = 200;
    private boolean shown;

    public FadingProgressBar(Context context) {
        this(context, null);
    }

    public FadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts in step with any visibility set from attributes, so a frame declared gone counts
        // as hidden.
        shown = getVisibility() == VISIBLE;
    }

    public void setShowAnimationDuration(long duration) {
        showAnimationDuration = duration;
    }

    public void setHideAnimationDuration(long duration) {
        hideAnimationDuration = duration;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setTextSize(float size) {
        // The size is taken in raw pixels, not scaled units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void show() {
        shown = true;
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            // Only a hidden frame restarts from transparent; a visible one fades on from its
            // current alpha, such as 0.4 partway through a hide.
            setAlpha(0.f);
            setVisibility(VISIBLE);
        }
        // Passing null means this fade-in adds no end action of its own.
        animate().alpha(1.f).setDuration(showAnimationDuration).withEndAction(null);
    }

    public void hide() {
        shown = false;
        animate().cancel();
        // An already hidden frame has nothing to fade, though shown has still been cleared.
        if (getVisibility() != VISIBLE) {
            return;
        }
        animate().alpha(0.f).setDuration(hideAnimationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Guard: the frame is hidden only if no show has come since this fade began.
                if (!shown) {
                    setVisibility(View.GONE);
                }
            }
        });
    }
}
