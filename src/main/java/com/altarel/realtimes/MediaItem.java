package com.altarel.realtimes;

import android.net.Uri;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.LocationProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * <p>Represents an artifact in a captured media collection.
 * A media item is described with a unique identifier, a media type,
 * a URI reference to the physical media data, an optional URI reference to a thumbnail pixel
 * representation of the media data, an optional title describing the media data,
 * a snapshot of curation information associated with the media item.
 * </p>
 */
public class MediaItem implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String mIdentifier;
	private MediaType mMediaType;
	private Uri mAssetUri;
	private Uri mThumbnailUri;
	private Date mCreationDate;
	private String mTitle;
	private Location mLocation;
	private CurationInfo mCurationInfo;
	private long mDuration;
	
	/**
	 * Creates a new media item with a unique identifier and media type.
	 * The other properties of the media item can be set using setters,
	 * such as the setAssetUri, setThumbnailUri, setTitle, setCreationDate, setCurationInfo and setDuration methods.
	 * A non-zero duration can not be set for a MediaItem of type PHOTO.
	 * @param type The type of the media item.
	 * @param identifier A unique identifier to reference the media item.
	 */
	public MediaItem(MediaType type, String identifier) {
		// Only the identifier is checked. A null type is accepted here but later makes toProxy
		// throw NullPointerException.
		if (identifier == null || identifier.length() == 0) {
			throw new IllegalArgumentException("Identifier can not be null or empty");
		}
		this.mMediaType = type;
		this.mIdentifier = identifier;
	}
	
	/**
	 * Get the type of media this items identifies
	 */
	public MediaType getMediaType() {
		return mMediaType;
	}
	
	/**
	 * Returns the unique identifier for this item.
	 * The opaque identifier uniquely identifies a media item; media items are equal when their identifiers are.
	 * @return The unique identifier for the media item.
	 */
	public String getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * Gets a URI reference to the captured media asset represented by this item.
	 * For a VIDEO MediaItem, the asset is the video clip, and for a PHOTO MediaItem,
	 * the asset is the photograph.
	 */
	public Uri getAssetUri() {
		return mAssetUri;
	}
	
	/**
	 * Sets a URI reference to the captured media asset represented by this item.
	 * For a VIDEO MediaItem, the asset is the video clip, and for a PHOTO MediaItem,
	 * the asset is the photograph.
	 */
	public void setAssetUri(Uri assetUri) {
		this.mAssetUri = assetUri;
	}
	
	/**
	 * Returns the URI of the thumbnail image associated with the media item.
	 * @return The URI of the thumbnail image associated with this item.
	 */
	public Uri getThumbnailUri() {
		return mThumbnailUri;
	}
	
	/**
	 * Sets the URI of the thumbnail image associated with this item.
	 * @param thumbnailUri The URI of the thumbnail image associated with the media item.
	 */
	public void setThumbnailUri(Uri thumbnailUri) {
		this.mThumbnailUri = thumbnailUri;
	}
	
	/**
	 * Returns the date associated with this media item as a Date object.
	 * The Date's time is measured in milliseconds since January 1, 1970 00:00:00.0 UTC (GMT).
	 * @return The Date object for the date associated with the media item.
	 */
	public Date getCreationDate() {
		return mCreationDate;
	}
	
	/**
	 * Sets the Date object for the date associated with the media item.
	 * The Date's time is measured in milliseconds since January 1, 1970 00:00:00.0 UTC (GMT).
	 * @param creationDate The Date object for the date associated with the media item.
	 */
	public void setCreationDate(Date creationDate) {
		this.mCreationDate = creationDate;
	}
	
	/**
	 * Returns the title of the media item.
	 * @return The title of the media item.
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Sets the title of the media item.
	 * @param title The title of the media item.
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	/**
	 * Returns the location of the media item.
	 * If a capture location is not available, null is returned.
	 * @return The location of the media item.
	 */
	public Location getLocation() {
		return mLocation;
	}
	
	/**
	 * Sets the location of the media item.
	 * @param location The location of the media item.
	 */
	public void setLocation(Location location) {
		this.mLocation = location;
	}

	/**
	 * Gets curation information for this media item
	 * @return may be null if no information is known for this media item or isAnalysed() is false
	 */
	public CurationInfo getCurationInfo() {
		return mCurationInfo;
	}

	
	/**
	 * Associate curation information with this media item
	 * @param curationInfo information about this media item, that can be used for curation
	 */
	public void setCurationInfo(CurationInfo curationInfo) {
		this.mCurationInfo = curationInfo;
	}
	
	/**
	 * Determine if this media item is analysed.
	 */
	public boolean isAnalysed() {
		return (mCurationInfo != null);
	}
	
	
	/**
	 * Gets the duration of the VIDEO MediaItem in milliseconds.
	 * @return The duration of the video clip in milliseconds.
	 */
	public long getDuration() {
		return mDuration;
	}
	
	/**
	 * Sets the duration of the VIDEO MediaItem in milliseconds.
	 * @param durationMs The duration of the video clip in milliseconds.
	 */
	public void setDuration(long durationMs) {
		// Zero is accepted for every type. The PHOTO check relies on the type fixed at
		// construction. copyFromProxy sets the duration without these checks.
		if (durationMs < 0) {
			throw new IllegalArgumentException("Duration has to be positive");
		} else if (mMediaType == MediaType.PHOTO) {
			if (durationMs != 0) {
				throw new IllegalArgumentException("Duration of PHOTO MediaItems is always 0");
			}
		}
		this.mDuration = durationMs;
	}
	/**
	 * MediaItems are considered to be unique by their identifiers
	 */
	@Override
	public boolean equals(Object object) {
		// Identity is the identifier alone; title, location and the other fields are ignored,
		// which matches hashCode.
		if (object instanceof MediaItem) {
			MediaItem item = (MediaItem) object;
			return item.getIdentifier().equals(mIdentifier);
		} 
		return false;
	}
	
	@Override
	public int hashCode() {
		// Needs a non-null identifier, which the public constructor enforces.
		return mIdentifier.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MediaItem");
		sb.append("(");
		sb.append(mIdentifier);
		sb.append(") = {\n");
		sb.append("   type = ");
		sb.append(mMediaType);
		sb.append(";\n");
		sb.append("   title = \"");
		sb.append(mTitle);
		sb.append("\";\n");
		sb.append("   assetUri = \"");
		sb.append(mAssetUri);
		sb.append("\";\n");
		sb.append("   thumbnailUri = \"");
		sb.append(mThumbnailUri);
		sb.append("\";\n");
		sb.append("   creationDate = ");
		sb.append(mCreationDate);
		sb.append(";\n");
		sb.append("   duration = ");
		sb.append(Long.toString(mDuration));
		sb.append("ms;\n");
		sb.append("}");
		return sb.toString();
	}
	
	/*package*/ boolean hasLocation() {
		Location location = getLocation();
		// A null location counts as no location.
		return location != null ? location.hasGeoLocation() : false;
	}
	
	/**
	 * Get the name of the place this media item is associate with or null if item has no location information. 
	 */
	/*package*/ String getPlaceName() {
		Location location = getLocation();
		if (location != null) {
			return location.getPlacename();
		} else {
			return null;
		}
	}
	
	
	/*
	 * Comparators
	 */
	final static Comparator<MediaItem> CREATION_DATE_COMPARATOR = new Comparator<MediaItem>() { 
		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			return compareCreationDates(o1, o2);
		}
		
		public int compareCreationDates(MediaItem first, MediaItem second) {
			 Date firstDate = first.getCreationDate();
			 Date secondDate = second.getCreationDate();
			 if (firstDate == null || secondDate == null) {
				 return firstDate == null ? (secondDate == null ? 0 : -1) : 1;
			 }
			 return firstDate.compareTo(secondDate);
		}
	};
	
	/*
	 * Conversion methods
	 */
		
	/*
	 * Default constructor that can only be called here
	 */
	private MediaItem() {}
	
	/*package protected*/ static MediaItem fromProxy(MediaItemProxy proxyItem) {
		// The identifier starts null and is filled by copyFromProxy. This bypasses the identifier
		// and duration checks of the public API.
		MediaItem item = new MediaItem();
		copyFromProxy(item, proxyItem);
		return item;
	}
	
	/**
	 * The stream holds a single MediaItemProxy instead of the fields, so this and writeObject must
	 * stay symmetrical. Fields are restored through copyFromProxy, not through a constructor.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		MediaItemProxy proxy = (MediaItemProxy) in.readObject();
		copyFromProxy(this, proxy);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes the form produced by toProxy, which throws on a null media type.
		MediaItemProxy proxy = toProxy();
		out.writeObject(proxy);
	}
	
	MediaItemProxy toProxy() {
		// A null location or null curation info maps to a null proxy.
		LocationProxy loc = mLocation == null ? null : mLocation.toProxy();
		CurationInfoProxy proxyCurationInfo = mCurationInfo != null ? mCurationInfo.toProxy() : null;
		return new MediaItemProxy(mIdentifier, mTitle, mAssetUri, mThumbnailUri, mCreationDate,
				loc, mMediaType.toProxy(), proxyCurationInfo, mDuration);
	}
	
	/**
	 * Copies the creation date into a new Date, so later changes to the source's Date do not show
	 * here. Location, curation info and URIs are shared with the source. The source must have a
	 * creation date; otherwise this throws NullPointerException.
	 */
	MediaItem(MediaItem mediaItem) {
		mIdentifier = mediaItem.getIdentifier();
		mMediaType = mediaItem.getMediaType();
		mTitle = mediaItem.getTitle();
        mAssetUri = mediaItem.getAssetUri();
        mCreationDate = new Date(mediaItem.getCreationDate().getTime());
        mCurationInfo = mediaItem.getCurationInfo();
        mDuration = mediaItem.getDuration();
        mLocation = mediaItem.getLocation();
        mThumbnailUri = mediaItem.getThumbnailUri();
	}
	
	private static void copyFromProxy(MediaItem item, MediaItemProxy proxyItem) {
		item.mIdentifier = proxyItem.getIdentifier();
		// Throws NullPointerException if the proxy carries no media type.
		item.mMediaType = proxyItem.getMediaType().getValue();
		item.mTitle = proxyItem.getTitle();
		item.mAssetUri = proxyItem.getAssetUri();
		item.mCreationDate = proxyItem.getCreationDate();
		item.mCurationInfo = CurationInfo.fromProxy(proxyItem.getCurationInfo());
		item.mDuration = proxyItem.getDuration();
		// Gives null for a null proxy location and throws IllegalArgumentException for
		// out-of-range coordinates.
		item.mLocation = Location.fromProxy(proxyItem.getLocation());
		item.mThumbnailUri = proxyItem.getThumbnailUri();

	}
}
