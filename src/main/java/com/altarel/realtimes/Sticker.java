/*
 * Parcelable value for one sticker with a numeric id, name, group name, resource id and resource
 * path. The public constructor never sets resourceId, so it stays 0 unless the sticker was read
 * from a Parcel.
 */
package com.altarel.realtimes;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class Sticker implements Parcelable {
    private int stickerId;
    private String name;
    private int resourceId;
    private String resourcePath;
    private String groupName;

    /**
     * Reads fields in the exact order writeToParcel writes them (int, string, int, string,
     * string). Changing one side without the other shifts every later field.
     */
    protected Sticker(Parcel in) {
        stickerId = in.readInt();
        name = in.readString();
        resourceId = in.readInt();
        resourcePath = in.readString();
        groupName = in.readString();
    }

    public Sticker(int id, @NonNull String name, @NonNull String groupName, String resourcePath) {
        this.stickerId = id;
        this.name = name;
        this.groupName = groupName;
        this.resourcePath = resourcePath;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getGroupName() { return groupName; }

    public int getId() {
        return stickerId;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes resourceId as well, so a Parcel round trip keeps whatever value was read in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stickerId);
        dest.writeString(name);
        dest.writeInt(resourceId);
        dest.writeString(resourcePath);
        dest.writeString(groupName);
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
