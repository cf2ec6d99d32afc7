/*
 * Draws a sticker overlay's image, loaded once at construction from a file path if the sticker has
 * one and from an app resource otherwise.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.altarel.realtimes.Sticker;

public final class StickerRenderer extends OverlayRenderer {
    private Drawable drawable;
    private float width;
    private float height;

    public StickerRenderer(@NonNull Context context, @NonNull StickeredPhotoOverlay overlay) {
        super(overlay);

        // The cast needs a StickerOverlay; OverlayRenderer.create builds this class only for the
        // STICKER type.
        Sticker sticker = ((StickerOverlay) overlay).getSticker();

        if (sticker != null) {
            String imagePath;

            if ((imagePath = sticker.getResourcePath()) != null) {
                drawable = Drawable.createFromPath(imagePath);
            } else {
                drawable = context.getResources().getDrawable(sticker.getResourceId());
            }

            if (drawable != null) {
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                // Bounds at the intrinsic size put the image at 0,0 in content pixels, the space
                // the base matrix centers and scales; with no drawable, both sizes stay 0.
                drawable.setBounds(0, 0, (int) width, (int) height);
            }
        } else {
            width = height = 0;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (drawable != null) {
            drawable.setAlpha(getAlpha());
            drawable.draw(canvas);
        }
    }

    @Override
    protected float getContentWidth() {
        return width;
    }

    @Override
    protected float getContentHeight() {
        return height;
    }
}
