package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import com.altarel.realtimes.internal.SerialUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * A serializable proxy for other platforms to use the MediaItem
 */
public class MediaItemProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The Sdk specific identifier of the MediaItem */
    private String mIdentifier;

    /** The title or null of the MediaItem, if available or provided */
    private String mTitle;

    /** The asset URI of the MediaItem */
    private Uri mAssetUri;

    /** The thumbnail URI of the MediaItem */
    private Uri mThumbnailUri;

    /** The creationDate of the MediaItem */
    private Date mCreationDate;

    /** The location of the MediaItem, if available or provided */
    private LocationProxy mLocation;

    /** The MediaTypeProxy of the MediaItem; either PHOTO or VIDEO */
    private MediaTypeProxy mMediaType;

    /** The CurationInfo of the MediaItem, if available or provided */
    private CurationInfoProxy mCurationInfo;

    /** The duration of the MediaItem if it is a video, or -1 */
    private long mDuration;

    /**
     * Constructor
     * @param identifier The Sdk specific identifier of the MediaItem
     * @param title The title of the MediaItem, or null if no title is available
     * @param assetUri The asset URI of the MediaItem
     * @param thumbnailUri The thumbnail URI of the MediaItem
     * @param creationDate The creationDate of the MediaItem, or null if no date is available
     * @param location The location of the MediaItem, or null if no geolocation is available
     * @param mediaType The MediaTypeProxy of the MediaItem
     * @param curationInfo The CurationInfo of the MediaItem. null if not provided or not available.
     * @param duration The duration of the MediaItem if it is a video, else -1
     */
    public MediaItemProxy(String identifier, String title, Uri assetUri, Uri thumbnailUri, Date creationDate,
            LocationProxy location, MediaTypeProxy mediaType, CurationInfoProxy curationInfo, long duration) {
        mIdentifier = identifier;
        mTitle = title;
        mAssetUri = assetUri;
        mThumbnailUri = thumbnailUri;
        mCreationDate = creationDate;
        mLocation = location;
        mMediaType = mediaType;
        mCurationInfo = curationInfo;
        mDuration = duration;
        // Constructed instances never hold a null URI; deserialized ones may, when a null token
        // was read.
        if( mAssetUri == null ) mAssetUri = Uri.EMPTY;
        if( mThumbnailUri == null ) mThumbnailUri = Uri.EMPTY;
    }

    /**
     * Returns the identifier
     * @return The identifier
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the title
     * @return The title, or null if title is not available
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the assetUri
     * @return The assetUri
     */
    public Uri getAssetUri() {
        return mAssetUri;
    }


    /**
     * Returns the thumbnailUri
     * @return The thumbnailUri
     */
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Returns the creationDate
     * @return The creationDate
     */
    public Date getCreationDate() {
        return mCreationDate;
    }


    /**
     * Returns the location
     * @return The location, or null if no geolocation was provided

     */
    public LocationProxy getLocation() {
        return mLocation;
    }

    /**
      * Returns the MediaTypeProxy
      * @return The MediaType
      */
     public MediaTypeProxy getMediaType() {
         return mMediaType;
     }

     /**
      * Returns the CurationInfo
      * @return The CurationInfo, or null if not provided.
      */
     public CurationInfoProxy getCurationInfo() {
         return mCurationInfo;
     }

     /**
      * Returns the duration of a video MediaItem, if available
      * @return The duration of a video MediaItem, or -1 if not a video MediaItem
      *         or duration not available.
      */
     public  long getDuration() {
         return mDuration;
     }

    /**
     * Read object
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        int version = s.readInt();
        // Unknown versions, including higher ones, use the version 2 layout; version 1 streams
        // leave mTitle null.
        switch (version) {
            default:
            case CLASS_VERSION_2:
                readWithTitle(s);
                break;
            case CLASS_VERSION_1:
                readBase(s);
                break;
        }
    }

   /**
    * read attributes for class version 2 and greater
    */
   private void readWithTitle(ObjectInputStream s) throws IOException, ClassNotFoundException {
       readBase(s);
       // The title comes after all base fields, so version 2 only appends to version 1.
       mTitle = SerialUtils.readNullableString(s);
   }

   /**
    * read base attributes
    */
   private void readBase(ObjectInputStream s) throws IOException, ClassNotFoundException {
       // Identifier is plain UTF, not the null token, so it must be non-null when written.
       mIdentifier = s.readUTF();
       String str = SerialUtils.readNullableString(s);
       if (str != null) {
           mAssetUri = Uri.parse(str);
       } else {
           mAssetUri = null;
       }

       str = SerialUtils.readNullableString(s);
       if (str != null) {
           mThumbnailUri = Uri.parse(str);
       } else {
           mThumbnailUri = null;
       }

       // Each read must match writeBase in order; the nested proxies use their own versioned
       // readObject.
       mCreationDate = (Date) s.readObject();
       mLocation = (LocationProxy) s.readObject();
       mMediaType = (MediaTypeProxy) s.readObject();
       mCurationInfo = (CurationInfoProxy) s.readObject();
       // -1 marks a non-video or an unavailable duration.
       mDuration = s.readLong();
   }

   /**
    * Write object
    */
   private static final int CLASS_VERSION_1 = 1;
   private static final int CLASS_VERSION_2 = 2;
   private static final int CLASS_VERSION_CURRENT = CLASS_VERSION_2;
   private void writeObject(ObjectOutputStream s) throws IOException {
       s.writeInt(CLASS_VERSION_CURRENT);
       // Only the current version's branch runs; lowering CLASS_VERSION_CURRENT writes the version
       // 1 layout, and an undefined value throws.
       switch (CLASS_VERSION_CURRENT) {
           default:
               throw new UnsupportedClassVersionError();
           case CLASS_VERSION_2:
               writeWithTitle(s);
               break;
           case CLASS_VERSION_1:
               writeBase(s);
               break;
       }
   }

   /**
    * write attributes for class version 2 & greater
    */
   private void writeWithTitle(ObjectOutputStream s) throws IOException {
       writeBase(s);
       SerialUtils.writeNullableString(s, mTitle);
   }

   /**
    * write base attributes
    */
   private void writeBase(ObjectOutputStream s) throws IOException {
       // writeUTF throws NullPointerException on a null identifier.
       s.writeUTF(mIdentifier);
       // The null checks matter only for deserialized instances, as the constructor replaces null
       // URIs.
       SerialUtils.writeNullableString(s, mAssetUri != null ? mAssetUri.toString() : null);
       SerialUtils.writeNullableString(s, mThumbnailUri != null ? mThumbnailUri.toString() : null);
       s.writeObject(mCreationDate);
       s.writeObject(mLocation);
       s.writeObject(mMediaType);
       s.writeObject(mCurationInfo);
       s.writeLong(mDuration);
   }
}
