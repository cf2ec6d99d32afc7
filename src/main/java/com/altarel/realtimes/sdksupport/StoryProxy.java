/*
 * Holds a story's identifier, title, type, scenes, media items and theme, and converts it to and
 * from a byte array. toBytes and the byte array constructor call writeObject and readObject
 * directly on fresh object streams, so raw bytes and Java serialization share one versioned
 * layout. That layout is the common fields from writeFields, followed in version 2 by the auto
 * date title flag. Version 2 is always written.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class StoryProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mIdentifier;

    private String mTitle;

    private boolean mTitleIsAutoDateBased;

    private int mStoryType;

    private List<SceneProxy> mScenes;

    private List<MediaItemProxy> mMediaItems;

    private ThemeProxy mTheme;

    /**
     * Used only by the byte array constructor, which then fills every field from the stream.
     */
    private StoryProxy() {
        // disallow
    }

    public StoryProxy(String identifier, ThemeProxy theme, String title,
            boolean titleIsAutoDateBased, int storyType,
            List<SceneProxy> scenes, List<MediaItemProxy> mediaItems) {
        mIdentifier = identifier;
        mTitle = title;
        mTitleIsAutoDateBased = titleIsAutoDateBased;
        mStoryType = storyType;
        mScenes = scenes;
        mMediaItems = mediaItems;
        mTheme = theme;
    }

    public StoryProxy(byte[] buffer) throws ClassNotFoundException,
            IOException {
        this();

        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(
                buffer));
        readObject(is);
    }

    /**
     * The object stream is closed before toByteArray so that its buffered block data is flushed
     * into the byte array. Closing the byte array stream first has no effect on its contents.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(byteArrayOutputStream);
        this.writeObject(os);
        byteArrayOutputStream.close();
        os.close();

        return byteArrayOutputStream.toByteArray();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getStoryType() {
        return mStoryType;
    }

    public List<SceneProxy> getScenes() {
        return mScenes;
    }

    public List<MediaItemProxy> getMediaItems() {
        return mMediaItems;
    }

    public ThemeProxy getTheme() {
        return mTheme;
    }

    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        // Version 1 has no auto date flag, so the flag keeps its default of false. Every other
        // number, including any above 2, is read with the version 2 layout.
        int version = is.readInt();
        switch (version) {
        case 1:
            readVersion1(is);
            break;
        default:
            readVersion2(is);
            break;
        }
    }

    private void readVersion1(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        readFields(is);
    }

    private void readVersion2(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        readVersion1(is);
        mTitleIsAutoDateBased = is.readBoolean();
    }

    /**
     * The read order must match writeFields exactly. The lists and the theme are read as whole
     * objects with unchecked casts.
     */
    private void readFields(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        mIdentifier = SerialUtils.readNullableString(is);
        mTitle = SerialUtils.readNullableString(is);
        mStoryType = is.readInt();
        mScenes = (List<SceneProxy>) is.readObject();
        mMediaItems = (List<MediaItemProxy>) is.readObject();
        mTheme = (ThemeProxy) is.readObject();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        // Fixed at 2, so only the case 2 branch runs; the other branches matter only if this
        // number changes.
        int version = 2;
        os.writeInt(version);
        switch (version) {
        case 1:
            writeVersion1(os);
            break;
        case 2:
            writeVersion2(os);
            break;
        default:
            throw new UnsupportedClassVersionError();
        }
    }

    private void writeVersion1(ObjectOutputStream os) throws IOException {
        writeFields(os);
    }

    /**
     * The flag goes after the common fields, so the prefix that a version 1 reader expects stays
     * the same.
     */
    private void writeVersion2(ObjectOutputStream os) throws IOException {
        writeFields(os);
        os.writeBoolean(mTitleIsAutoDateBased);
    }

    private void writeFields(ObjectOutputStream os) throws IOException {
        SerialUtils.writeNullableString(os, mIdentifier);
        SerialUtils.writeNullableString(os, mTitle);
        os.writeInt(mStoryType);
        os.writeObject(mScenes);
        os.writeObject(mMediaItems);
        os.writeObject(mTheme);
    }
}
