// Host stand-in: the host's base of media thumbnails. It inflates the subclass's layout into
// thumbContainer, finds its image view, and on setItemMetadata shows the provider's bitmap or the
// placeholder.
package com.gallavio.android.source.media;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;

public abstract class MediaThumbnailView implements ThumbnailView {

    private final Activity activity;
    protected View thumbContainer;
    private final ImageView imageView;

    protected MediaThumbnailView(Activity activity) {
        this.activity = activity;
        imageView = buildView(activity);
    }

    protected ImageView buildView(Activity activity) {
        thumbContainer = LayoutInflater.from(activity).inflate(getLayoutResourceId(), null);
        return thumbContainer.findViewById(getThumbnailImageResourceId());
    }

    public View getView() {
        return thumbContainer;
    }

    public void setItemMetadata(MetadataItem metadataItem, ThumbnailView.BindToken bindToken) {
        Bitmap bitmap = getThumbnailFromProvider(metadataItem.getId());
        runOnUiThread(() -> {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (getPlaceHolderResourceId() != 0) {
                imageView.setImageResource(getPlaceHolderResourceId());
            }
        });
    }

    protected void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    protected abstract int getPlaceHolderResourceId();

    protected abstract int getLayoutResourceId();

    protected abstract int getThumbnailImageResourceId();

    protected abstract int getThumbnailFixedImageResourceId();

    protected abstract Bitmap getThumbnailFromProvider(long id);
}
