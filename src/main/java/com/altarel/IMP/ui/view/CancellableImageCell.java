package com.altarel.IMP.ui.view;

/**
 * A cell that loads images and can cancel its pending loads when it is recycled or scrolled away.
 */
public interface CancellableImageCell {
    void cancelRequest();
}
