package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.altarel.realtimes.Sticker;

/**
 * The drawable implementation for stickers.
 */
public final class StickerOverlayRenderer extends OverlayRenderer {
    private Drawable drawable;
    private float stickerWidth;
    private float stickerHeight;

    /**
     * Constructor.
     *
     * @param context A context instance used to load resources.
     * @param overlay The overlay to render.
     */
    public StickerOverlayRenderer(@NonNull Context context, @NonNull PhotoCollageOverlay overlay) {
        super(overlay);

        // The cast requires the overlay to be a StickerOverlay.
        Sticker sticker = ((StickerOverlay) overlay).getSticker();

        if (sticker != null) {
            String path = sticker.getResourcePath();

            // Stickers with a resource path are loaded from a file, the others from app resources.
            drawable = path != null ? Drawable.createFromPath(path) :
                    ContextCompat.getDrawable(context, sticker.getResourceId());
            // The sticker's intrinsic size becomes the content size, and the drawable's bounds
            // start at the origin.
            if (drawable != null) {
                stickerWidth = drawable.getIntrinsicWidth();
                stickerHeight = drawable.getIntrinsicHeight();

                drawable.setBounds(0, 0, (int)stickerWidth, (int)stickerHeight);
            }
        }
        else {
            // A null sticker gives zero content size, and draw renders nothing.
            stickerWidth = 0.0f;
            stickerHeight = 0.0f;
        }
    }

    @Override
    protected float getContentWidth() {
        return stickerWidth;
    }

    @Override
    protected float getContentHeight() {
        return stickerHeight;
    }

    // ----------------------------------------------------------------------------------------
    // region Override for OverlayRenderer support.
    // ----------------------------------------------------------------------------------------

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (drawable != null) {
            // Alpha is reapplied on every draw, so changes to the overlay alpha take effect on the
            // next frame.
            drawable.setAlpha(getAlpha());
            drawable.draw(canvas);
        }
    }

    // endregion
}
