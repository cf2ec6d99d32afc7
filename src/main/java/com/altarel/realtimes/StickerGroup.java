/*
 * Parcelable list of stickers that carries either resource ids for title and icon or a string
 * title and icon path, depending on the constructor used. Fields the chosen constructor skips keep
 * 0 or null and are still parceled. Each constructor copies the caller's list.
 */
package com.altarel.realtimes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class StickerGroup implements Parcelable {
    /**
     * Read order must match writeToParcel: sticker list, iconId, titleId, title, iconPath.
     */
    protected StickerGroup(Parcel in) {
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        iconId = in.readInt();
        titleId = in.readInt();
        title = in.readString();
        iconPath = in.readString();
    }

    public static final Creator<StickerGroup> CREATOR = new Creator<StickerGroup>() {
        @Override
        public StickerGroup createFromParcel(Parcel in) {
            return new StickerGroup(in);
        }

        @Override
        public StickerGroup[] newArray(int size) {
            return new StickerGroup[size];
        }
    };

    private List<Sticker> stickers;
    private int iconId;
    private int titleId;
    private String title;
    private String iconPath;

    public StickerGroup(int titleId, int iconId, @NonNull List<Sticker> stickers) {
        this.stickers = new ArrayList<>(stickers);
        this.iconId = iconId;
        this.titleId = titleId;
    }

    /**
     * An empty list throws IndexOutOfBoundsException at get(0). Stickers from the public Sticker
     * constructor report resource id 0, which then becomes the group's icon id.
     */
    public StickerGroup(int titleId, @NonNull List<Sticker> stickers) {
        // use the first sticker resource id as the iconId of the group
        this.stickers = new ArrayList<>(stickers);
        this.iconId = stickers.get(0).getResourceId();
        this.titleId = titleId;
    }

    public StickerGroup(String title, String iconPath, @NonNull ArrayList<Sticker> stickers) {
        this.title = title;
        this.iconPath = iconPath;
        this.stickers = new ArrayList<>(stickers);
    }

    public String getTitle() {
        return title;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * Returns the group's own list, so changes made by the caller alter the group and what it
     * parcels.
     */
    @NonNull
    public List<Sticker> getStickers() {
        return stickers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(stickers);
        dest.writeInt(iconId);
        dest.writeInt(titleId);
        dest.writeString(title);
        dest.writeString(iconPath);
    }
}
