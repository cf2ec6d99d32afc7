package com.altarel.IMP.activity.gallery;

import androidx.core.view.WindowInsetsCompat;

/**
 * Told the window insets that the presentation receives, so that its parts keep clear of the
 * system bars.
 */
public interface WindowInsetsChangeListener
{
    void onApplyWindowInsets(WindowInsetsCompat insets);
}
