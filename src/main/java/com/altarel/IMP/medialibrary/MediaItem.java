/*
 * Represents one library media item as a property-backed entity: typed getters and setters read
 * and write named MediaProperty values through MediaEntity, and bit tests on the media type,
 * flags, file origin and device ids classify the item as photo, video, audio, shared or castable.
 * An item may be linked to a VirtualMediaItem, which receives each of its property changes and
 * whose contained items resolveForDeviceMask searches for one on a device matching a mask. The
 * fetch methods resolve the item for a device and report asset URLs through ItemCallback, either
 * at once or from a device callback. Photo curation scores, flags and signatures come from
 * analysis results or SDK proxies, and fromProxy and toProxy convert between library items and SDK
 * MediaItemProxy objects, linked by an ext-scheme key.
 */
package com.altarel.IMP.medialibrary;

import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.photo.SignatureCache;
import com.altarel.IMP.photo.analysis.PhotoAnalysisResult;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.util.DateFormatCache;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class MediaItem extends MediaEntity
{
    /**
     * Each property pairs a stored name with a long. The values from 8192 (2^13) through
     * 34359738368 (2^35) are distinct powers of two, while many properties below share the value
     * 1L.
     */
    public static final MediaProperty mediaType = new MediaProperty("MEDIATYPE", 8192L);
    public static final MediaProperty playbackDuration = new MediaProperty("PLAYBACKDURATION", 16384L);
    public static final MediaProperty artworkUrl = new MediaProperty("ARTWORKURL", 32768L);
    public static final MediaProperty artist = new MediaProperty("ARTIST", 65536L);
    public static final MediaProperty artistId = new MediaProperty("ARTIST_ID", 131072L);
    public static final MediaProperty artistArtworkUrl = new MediaProperty("ARTISTARTWORKURL", 262144L);
    public static final MediaProperty assetUrl = new MediaProperty("ASSETURL", 524288L);
    public static final MediaProperty assetSource = new MediaProperty("ASSETSOURCE", 1048576L);
    public static final MediaProperty fileName = new MediaProperty("FILENAME", 2097152L);
    public static final MediaProperty fileSize = new MediaProperty("FILESIZE", 4194304L);
    public static final MediaProperty localFileLocation = new MediaProperty("LOCALFILELOCATION", 8388608L);
    public static final MediaProperty localFileOrigin = new MediaProperty("LOCALFILEORIGIN", 16777216L);
    public static final MediaProperty sharedMaster = new MediaProperty("SHAREDMASTER", 33554432L);
    public static final MediaProperty playCount = new MediaProperty("PLAYCOUNT", 67108864L);
    public static final MediaProperty lastPlayedDate = new MediaProperty("LASTPLAYEDDATE", 134217728L);
    public static final MediaProperty lastPlayedPosition = new MediaProperty("LASTPLAYEDPOSITION", 268435456L);
    public static final MediaProperty containerFileType = new MediaProperty("CONTAINERFILETYPE", 536870912L);
    public static final MediaProperty audioCodecs = new MediaProperty("AUDIOCODECS", 1L);
    public static final MediaProperty videoCodecs = new MediaProperty("VIDEOCODECS", 1L);
    public static final MediaProperty containerBitrate = new MediaProperty("CONTAINERBITRATE", 1L);
    public static final MediaProperty audioBitrate = new MediaProperty("AUDIOBITRATE", 1L);
    public static final MediaProperty videoBitrate = new MediaProperty("VIDEOBITRATE", 1L);
    public static final MediaProperty videoProfile = new MediaProperty("VIDEOPROFILE", 1L);
    public static final MediaProperty videoProfileLevel = new MediaProperty("VIDEOPROFILELEVEL", 1L);
    public static final MediaProperty videoBFrameLevel = new MediaProperty("VIDEOBFRAMELEVEL", 1L);
    public static final MediaProperty videoWidth = new MediaProperty("VIDEOWIDTH", 1073741824L);
    public static final MediaProperty videoHeight = new MediaProperty("VIDEOHEIGHT", 2147483648L);
    public static final MediaProperty videoFrameRate = new MediaProperty("VIDEOFRAMERATE", 1L);
    public static final MediaProperty audioProfile = new MediaProperty("AUDIOPROFILE", 1L);
    public static final MediaProperty audioProfileLevel = new MediaProperty("AUDIOPROFILELEVEL", 1L);
    public static final MediaProperty audioChannelCount = new MediaProperty("AUDIOCHANNELCOUNT", 1L);
    public static final MediaProperty audioSampleRate = new MediaProperty("AUDIOSAMPLERATE", 1L);
    public static final MediaProperty audioSampleFormat = new MediaProperty("AUDIOSAMPLEFORMAT", 1L);
    public static final MediaProperty lastItemSharedFromDate = new MediaProperty("LASTITEMSHAREDFROMDATE", 4294967296L);
    public static final MediaProperty lastItemSharedToDate = new MediaProperty("LASTSITEMHAREDTODATE", 8589934592L);
    public static final MediaProperty orientation = new MediaProperty("ORIENTATION", 1L);

    // Curation properties
    public static final MediaProperty sharpness = new MediaProperty("SHARPNESS", 1L);
    public static final MediaProperty vivacity = new MediaProperty("VIVACITY", 1L);
    public static final MediaProperty faces = new MediaProperty("FACES", 1L);
    public static final MediaProperty curationVersion = new MediaProperty("CURATIONVERSION", 1L);

    public static final MediaProperty externalMediaId = new MediaProperty("EXTERNALMEDIAID", 1L);

    public static final MediaProperty storageType = new MediaProperty("STORAGETYPE", 1L);

    public static final MediaProperty dateTaken = new MediaProperty("DATETAKEN", 1L);

    public static final MediaProperty latitude = new MediaProperty("LATITUDE", 17179869184L);
    public static final MediaProperty longitude = new MediaProperty("LONGITUDE", 34359738368L);

    public static final MediaProperty groupNames = new MediaProperty("GROUPNAMES", 1L);
    public static final MediaProperty groupPersIds = new MediaProperty("GROUPPERSIDS", 1L);
    public static final MediaProperty groupIds = new MediaProperty("GROUPIDS", 1L);
    public static final MediaProperty sharedFromIds = new MediaProperty("SHAREDFROMIDS", 1L);
    public static final MediaProperty sharedToIds = new MediaProperty("SHAREDTOIDS", 1L);

    /**
     * Set through setVirtualItem. When present, updatePropertyChanges forwards every change made
     * on this item to it.
     */
    private VirtualMediaItem virtualItem = null;
    private boolean dirty = false;

    private boolean externalFlag = false;

    /**
     * Created lazily by getParticipantIds, so the getter never returns null even after
     * setParticipantIds(null).
     */
    private List<String> participantIds = null;

    /**
     * Static set of exactly four properties, filled once in the static block below.
     */
    private static HashSet<MediaProperty> searchResetProperties = new HashSet<>(4);

    static
    {
        searchResetProperties.add(PROPERTY_LAST_MODIFICATION_DATE);
        searchResetProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);
        searchResetProperties.add(playCount);
        searchResetProperties.add(PROPERTY_TITLE_NORMALIZED);
    }

    /**
     * Properties listed in insertion order. Curation values (sharpness, vivacity, faces,
     * curationVersion), dateTaken, the city, region and country location fields and the group and
     * share id properties are not in this list.
     */
    private static ArrayList<MediaProperty> persistedProperties;

    // Static initializer
    static
    {
        persistedProperties = new ArrayList<>(33);
        persistedProperties.add(PROPERTY_GLOBAL_PERSISTENT_ID);
        persistedProperties.add(PROPERTY_PERSISTENT_ID);
        persistedProperties.add(PROPERTY_TITLE);
        persistedProperties.add(PROPERTY_TITLE_NORMALIZED);
        persistedProperties.add(PROPERTY_DEVICE_ID);
        persistedProperties.add(PROPERTY_LAST_MODIFICATION_DATE);
        persistedProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);
        persistedProperties.add(PROPERTY_DESCRIPTION);

        persistedProperties.add(mediaType);
        persistedProperties.add(playbackDuration);
        persistedProperties.add(artworkUrl);
        persistedProperties.add(artist);
        persistedProperties.add(artistId);
        persistedProperties.add(artistArtworkUrl);
        persistedProperties.add(PROPERTY_RELEASE_DATE);
        persistedProperties.add(assetUrl);
        persistedProperties.add(assetSource);
        persistedProperties.add(fileName);
        persistedProperties.add(fileSize);
        persistedProperties.add(localFileLocation);
        persistedProperties.add(localFileOrigin);
        persistedProperties.add(playCount);
        persistedProperties.add(lastPlayedDate);
        persistedProperties.add(lastPlayedPosition);
        persistedProperties.add(containerFileType);
        persistedProperties.add(audioCodecs);
        persistedProperties.add(videoCodecs);
        persistedProperties.add(containerBitrate);
        persistedProperties.add(audioBitrate);
        persistedProperties.add(videoBitrate);
        persistedProperties.add(videoProfile);
        persistedProperties.add(videoProfileLevel);
        persistedProperties.add(videoBFrameLevel);
        persistedProperties.add(videoWidth);
        persistedProperties.add(videoHeight);
        persistedProperties.add(videoFrameRate);
        persistedProperties.add(audioProfile);
        persistedProperties.add(audioProfileLevel);
        persistedProperties.add(audioChannelCount);
        persistedProperties.add(audioSampleRate);
        persistedProperties.add(audioSampleFormat);
        persistedProperties.add(sharedMaster);
        persistedProperties.add(PROPERTY_SHARE_STATE);
        persistedProperties.add(PROPERTY_FLAGS);
        persistedProperties.add(lastItemSharedFromDate);
        persistedProperties.add(lastItemSharedToDate);
        persistedProperties.add(orientation);
        persistedProperties.add(PROPERTY_LOCATION_NAME);
        persistedProperties.add(latitude);
        persistedProperties.add(longitude);
    }

    public MediaItem()
    {

    }

    /**
     * Builds the item from a property map. The copy flag is handed to MediaEntity, which decides
     * how the map is held.
     */
    public MediaItem(PropertyMap values, boolean copy)
    {
        super(values, copy);
    }

    /**
     * Builds an item known by objectID. isFault and fetchedPropertyNames tell MediaEntity which
     * values have been loaded; values may be null.
     */
    public MediaItem(long         objectID,
                     boolean      isFault,
                     @Nullable PropertyMap values,
                     @NonNull PropertySet  fetchedPropertyNames)
    {
        super(objectID, isFault, values, fetchedPropertyNames);
    }

    /**
     * Title and last modification date are routed through this class's overrides, so generic
     * property reads get "" for a missing title and the derived modification date rather than the
     * raw stored values.
     */
    @Override
    public Object getValueForProperty(MediaProperty property)
    {
        if (PROPERTY_TITLE.equals(property))
        {
            return getTitle();
        }
        else if(PROPERTY_LAST_MODIFICATION_DATE.equals(property))
        {
            return getLastModificationDate();
        }

        return super.getValueForProperty(property);
    }

    /**
     * An item counts as playable when its media type has any video bit or the photo bit set.
     */
    @Override
    public boolean isPlayable()
    {
        return isVideo() || isPhoto();
    }

    @Override
    public final boolean isCustomAction()
    {
        // Tests bit 0x1000000 of the media type.
        return (getMediaType() & 0x1000000) != 0;
    }

    @Override
    public final boolean isVideo()
    {
        // Any bit in 0xff00 marks a video. The VIDEO type 32768 (0x8000) set by fromProxy falls in
        // this range.
        return (getMediaType() & 0xff00) != 0;
    }

    @Override
    public final boolean isPhoto()
    {
        // Only bit 0x10000 (65536) is tested, the value fromProxy assigns to photos.
        return (getMediaType() & 0x10000) != 0;
    }

    @Override
    public boolean isAudio()
    {
        // Audio needs a bit in the low byte and bit 0x800 clear. A type of 0x801 is therefore not
        // audio, but it is video, because 0x800 lies within the 0xff00 video mask.
        int mediaType = getMediaType();

        return (mediaType & 0xff) != 0 && (mediaType & 0x800) == 0;
    }

    @Override
    public final boolean isRealTimesVideo()
    {
        // Requires a video bit in the media type and bit 0x100 in the local file origin; both must
        // hold.
        return (getMediaType() & 0xff00) != 0 &&
               (getLocalFileOrigin() & 0x100) != 0;
    }

    public boolean isSharedItem()
    {
        // Tests bit 8 of the entity flags. getLastSharedFromDate and getLastSharedToDate split the
        // insertion date on this bit.
        return (getFlags() & 8) != 0;
    }

    /**
     * Returns this item when its device id shares any bit with 0x8403, otherwise null; an item
     * with no device also gives null. The same mask appears in fetchPhotoRendition and
     * isOnCastDevice.
     */
    public MediaItem castableOrNull()
    {
        Device device = getDevice();

        return device != null ? (device.getId() & 0x8403) != 0 ? this : null : null;
    }

    /**
     * Unlike castableOrNull this is an exact match: the device id must equal 8, so an id of 9
     * returns null.
     */
    public MediaItem remoteOnlyOrNull()
    {
        Device device = getDevice();

        return device != null ? device.getId() == 8 ? this : null : null;
    }

    /**
     * Returns this item only when its device id string equals id. A missing device id, or a null
     * id argument, gives null.
     */
    public MediaItem ofDeviceId(String id)
    {
        String deviceID = getDeviceID();

        return deviceID != null ? deviceID.equals(id) ? this : null : null;
    }

    @Override
    public String getTitle()
    {
        // Never returns null, so callers and getValueForProperty see "" for an untitled item.
        String title = super.getTitle();

        return title == null ? "" : title;
    }

    @Override
    public String getAugmentedTitle()
    {
        // getTitle never yields null, so the null check below always passes. An empty title leaves
        // allWhitespace true.
        String title = getTitle();
        Date   date  = getReleaseDate();
        String ret   = "";
        boolean allWhitespace = true;

        // The date part is the release date in the cached date-time format, or "" when there is
        // none.
        if (date != null)
        {
            ret = DateFormatCache.getInstance().getDateTimeFormat().format(date);
        }

        if (null != title)
        {
            final int len = title.length();

            // Only the plain space and the no-break space U+00A0 count as blank. A tab or newline
            // ends the scan as visible text.
            for (int i = 0; i < len; i++)
            {
                char ch = title.charAt(i);

                if (ch != ' ' && ch != '\u00A0')
                {
                    allWhitespace = false;
                    break;
                }
            }
        }

        // A blank title returns just the formatted date, or "" when there is no date either. A
        // visible title is combined with the date through mi_default_format_title, or shown alone
        // through mi_short_format_title.
        if (!allWhitespace)
        {
            Resources resources = ApplicationHolder.getInstance().getResources();

            if (ViewUtils.isNotEmpty(ret))
            {
                ret = String.format(resources.getString(R.string.mi_default_format_title), title, ret);
            }
            else
            {
                ret = String.format(resources.getString(R.string.mi_short_format_title), title);
            }
        }

        return ret;
    }

    public int getMediaType()
    {
        return getValueForIntProperty(mediaType);
    }

    public void setMediaType(int type)
    {
        setValueForIntProperty(mediaType, type);
    }

    public double getPlaybackDuration()
    {
        return getValueForDoubleProperty(playbackDuration);
    }

    public void setPlaybackDuration(double duration)
    {
        setValueForDoubleProperty(playbackDuration, duration);
    }

    public String getArtist()
    {
        return getValueForStringProperty(artist);
    }

    public void setArtist(String name)
    {
        setValueForStringProperty(artist, name);
    }

    public String getArtistId()
    {
        return getValueForStringProperty(artistId);
    }

    public void setArtistId(String id)
    {
        setValueForStringProperty(artistId, id);
    }

    public URL getArtworkUrl()
    {
        return getValueForURLProperty(artworkUrl);
    }

    public void setArtworkUrl(URL url)
    {
        setValueForURLProperty(artworkUrl, url);
    }

    public URL getArtistArtworkUrl()
    {
        return getValueForURLProperty(artistArtworkUrl);
    }

    /**
     * The check must run before super.setReleaseDate, because afterwards getReleaseDate no longer
     * returns null. resetSearchFlag is called only when the first date is set on an item that had
     * none. Changing or clearing an existing date does not call it.
     */
    @Override
    public void setReleaseDate(Date date)
    {
        // add item to search by date
        boolean addToSearch = date != null && getReleaseDate() == null;

        super.setReleaseDate(date);

        if (addToSearch)
        {
            resetSearchFlag();
        }
    }

    public URL getAssetUrl()
    {
        return getValueForURLProperty(assetUrl);
    }

    public void setAssetUrl(URL url)
    {
        setValueForURLProperty(assetUrl, url);
    }

    public String getAssetSource()
    {
        return getValueForStringProperty(assetSource);
    }

    public void setAssetSource(String name)
    {
        Logger.logVerbose("RP-MediaLibrary", "setAssetSource: " + name);
        setValueForStringProperty(assetSource, name);
    }

    public String getFileName()
    {
        return getValueForStringProperty(fileName);
    }

    public void setFileName(String name)
    {
        Logger.logVerbose("RP-MediaLibrary", "setFileName: " + name);
        setValueForStringProperty(fileName, name);
    }

    public long getFileSize()
    {
        return getValueForLongProperty(fileSize);
    }

    public void setFileSize(long size)
    {
        Logger.logVerbose("RP-MediaLibrary", "setFileSize: " + size);
        setValueForLongProperty(fileSize, size);
    }

    public int getLocalFileLocation()
    {
        return getValueForIntProperty(localFileLocation);
    }

    public void setLocalFileLocation(int location)
    {
        setValueForIntProperty(localFileLocation, location);
    }

    public int getLocalFileOrigin()
    {
        return getValueForIntProperty(localFileOrigin);
    }

    public void setLocalFileOrigin(int origin)
    {
        Logger.logVerbose("RP-MediaLibrary", "setLocalFileOrigin: " + origin);

        setValueForIntProperty(localFileOrigin, origin);
    }

    public int getPlayCount()
    {
        return getValueForIntProperty(playCount);
    }

    public void setPlayCount(int count)
    {
        setValueForIntProperty(playCount, count);
    }

    public Date getLastPlayedDate()
    {
        return getValueForDateProperty(lastPlayedDate);
    }

    /**
     * The date is stored only when doNotMoveBackDate returns non-null for it and the
     * lastPlayedDate property; otherwise the call does nothing.
     */
    public void setLastPlayedDate(Date date)
    {
        if(doNotMoveBackDate(date, lastPlayedDate) != null)
        {
            setValueForDateProperty(lastPlayedDate, date);
        }
    }

    public double getLastPlayedPosition()
    {
        return getValueForDoubleProperty(lastPlayedPosition);
    }

    public void setLastPlayedPosition(double position)
    {
        setValueForDoubleProperty(lastPlayedPosition, position);
    }

    /**
     * When the stored modification date is absent the result is null. Otherwise the stored value
     * itself is not returned: the result is the later of the last played date and the last
     * shared-to date, with the shared date winning a tie and being returned (possibly null) when
     * no played date exists.
     */
    @Override
    public Date getLastModificationDate()
    {
        if (super.getLastModificationDate() == null)
        {
            return null;
        }

        Date lastPlayed = getLastPlayedDate();
        Date lastShared = getLastSharedToDate();

        // Example: played on day 5 and shared on day 3 gives day 5; played day 3 and shared day 5
        // gives day 5; played day 3 with no shared date gives day 3.
        if (lastPlayed == null || (lastShared != null && !lastPlayed.after(lastShared)))
        {
            return lastShared;
        }

        return lastPlayed;
    }

    public int getContainerFileType()
    {
        return getValueForIntProperty(containerFileType);
    }

    public void setContainerFileType(int type)
    {
        setValueForIntProperty(containerFileType, type);
    }

    public int getAudioCodecs()
    {
        return getValueForIntProperty(audioCodecs);
    }

    public void setAudioCodecs(int codecs)
    {
        setValueForIntProperty(audioCodecs, codecs);
    }

    public int getVideoCodecs()
    {
        return getValueForIntProperty(videoCodecs);
    }

    public void setVideoCodecs(int codecs)
    {
        setValueForIntProperty(videoCodecs, codecs);
    }

    public int getContainerBitrate()
    {
        return getValueForIntProperty(containerBitrate);
    }

    public int getAudioBitrate()
    {
        return getValueForIntProperty(audioBitrate);
    }

    public void setAudioBitrate(int bitrate)
    {
        setValueForIntProperty(audioBitrate, bitrate);
    }

    public int getVideoBitrate()
    {
        return getValueForIntProperty(videoBitrate);
    }

    public int getVideoWidth()
    {
        return getValueForIntProperty(videoWidth);
    }

    public void setVideoWidth(int width)
    {
        setValueForIntProperty(videoWidth, width);
    }

    public int getVideoHeight()
    {
        return getValueForIntProperty(videoHeight);
    }

    public void setVideoHeight(int height)
    {
        setValueForIntProperty(videoHeight, height);
    }

    public void setAudioProfile(int profile)
    {
        setValueForIntProperty(audioProfile, profile);
    }

    public int getOrientation()
    {
        return getValueForIntProperty(orientation);
    }

    public void setOrientation(int orientationValue)
    {
        setValueForIntProperty(orientation, orientationValue);
    }

    /**
     * Names are always overwritten, with null when the source has none. Latitude and longitude are
     * copied only when copyCoordinates is true; otherwise this item's coordinates stay as they
     * were.
     */
    public void copyLocationFrom(MediaItem item, boolean copyCoordinates)
    {
        setLocationName(item.getLocationName());
        setLocationCity(item.getLocationCity());
        setLocationRegion(item.getLocationRegion());
        setLocationCountry(item.getLocationCountry());

        if (copyCoordinates)
        {
            setLatitude(item.getLatitude());
            setLongitude(item.getLongitude());
        }
    }

    /**
     * Same copy rules as the MediaItem overload, reading from a Location instead.
     */
    public void copyLocationFrom(Location loc, boolean copyCoordinates)
    {
        setLocationName(loc.getLocationName());
        setLocationCity(loc.getLocationCity());
        setLocationRegion(loc.getLocationRegion());
        setLocationCountry(loc.getLocationCountry());

        if (copyCoordinates)
        {
            setLatitude(loc.getLatitude());
            setLongitude(loc.getLongitude());
        }
    }

    @Override
    public String getLocationName()
    {
        return getValueForStringProperty(PROPERTY_LOCATION_NAME);
    }

    public void setLocationCity(String name)
    {
        setValueForStringProperty(PROPERTY_LOCATION_CITY, name);
    }

    @Override
    public String getLocationCity()
    {
        return getValueForStringProperty(PROPERTY_LOCATION_CITY);
    }

    public void setLocationRegion(String name)
    {
        setValueForStringProperty(PROPERTY_LOCATION_REGION, name);
    }

    @Override
    public String getLocationRegion()
    {
        return getValueForStringProperty(PROPERTY_LOCATION_REGION);
    }

    public void setLocationCountry(String name)
    {
        setValueForStringProperty(PROPERTY_LOCATION_COUNTRY, name);
    }

    @Override
    public String getLocationCountry()
    {
        return getValueForStringProperty(PROPERTY_LOCATION_COUNTRY);
    }

    public double getLatitude()
    {
        return getValueForDoubleProperty(latitude);
    }

    public void setLatitude(double value)
    {
        setValueForDoubleProperty(latitude, value);
    }

    public double getLongitude()
    {
        return getValueForDoubleProperty(longitude);
    }

    public void setLongitude(double value)
    {
        setValueForDoubleProperty(longitude, value);
    }

    /**
     * Returns the stored list itself, so callers adding to it change this item's participants.
     */
    public List<String> getParticipantIds()
    {
        if (participantIds == null)
        {
            participantIds = new ArrayList<>(1);
        }

        return participantIds;
    }

    /**
     * Stores the caller's list reference as given. Passing null makes the next getParticipantIds
     * create a fresh empty list.
     */
    public void setParticipantIds(List<String> participantIds)
    {
        this.participantIds = participantIds;
    }

    /**
     * Return the source media item for this item for a specified device
     *
     * @param deviceMask mask of device types to match
     * @return  The media item found on a matching device.
     *          Return null if item is not available on specified device.
     */
    public MediaItem resolveForDeviceMask(int deviceMask)
    {
        // Matching is bitwise: a device id counts when it shares any bit with deviceMask. With
        // mask 8, a device id of 8 matches and a device id of 4 does not. For a virtual item, the
        // first contained item in iteration order wins.
        MediaItem ret;

        // resolve virtual media item
        if (this instanceof VirtualMediaItem)
        {
            ret = null;

            for (MediaItem mediaItem : ((VirtualMediaItem)this).getContainedItems())
            {
                // Return the first item available on a matching device
                if ((mediaItem.getDevice().getId() & deviceMask) != 0)
                {
                    ret = mediaItem;
                    break;
                }
            }
        }
        else
        {
            // A plain item resolves to itself or to null; it is never swapped for another item.
            ret = (deviceMask & getDevice().getId()) != 0 ? this : null;
        }

        Logger.logInfo("RP-ChromeCast", "Resolved: " + (ret != null ? ret.getTitle() : null));

        return ret;
    }

    @Override
    public void setTitle(String title)
    {
        // Every title change calls resetSearchFlag, even when the new title equals the old one.
        super.setTitle(title);

        resetSearchFlag();
    }

    /**
     * Checks presence rather than value, so coordinates stored as 0.0 still count, and an item
     * with only one of latitude or longitude returns false.
     */
    public boolean hasCoordinates()
    {
        return hasValueForProperty(latitude) && hasValueForProperty(longitude);
    }

    /**
     * Result holder passed to ItemCallback. The fetch methods fill in the URL, and fetchFromDevice
     * also puts its progress value in resultCode.
     */
    public static class ItemResult
    {
        private URL url;
        private int resultCode;
        private double scaleX;
        private double scaleY;
        private int flags;

        public ItemResult()
        {
            url = null;
            resultCode = 0;
            scaleX = scaleY = 0;
            flags = 0;
        }

        public URL getUrl()
        {
            return url;
        }

        public void setUrl(URL url)
        {
            this.url = url;
        }

        public void setResultCode(int resultCode)
        {
            this.resultCode = resultCode;
        }
    }

    /**
     * Receives the item, a result that is null on failure, and an exception that is null on
     * success.
     */
    public interface ItemCallback
    {
        void onResult(MediaItem item, ItemResult result, Exception e);
    }

    /**
     * Argument errors are reported through the callback, not thrown. Items whose device type mask
     * has a bit in 0x8403 or 0x80 get their stored asset URL back at once, on the calling thread.
     * Other items are fetched from the device with the requested size and report through the
     * device callback.
     */
    public void fetchPhotoRendition(int deviceFilter, int width, int height, @NonNull final ItemCallback callback)
    {
        final URL assetUrl = getAssetUrl();

        // Fails with IllegalArgumentException when there is no asset URL or the item is not a
        // photo. Both checks read this item, not the resolved one.
        if (assetUrl == null || !isPhoto())
        {
            callback.onResult(this, null, new IllegalArgumentException());

            return;
        }

        // For a virtual item the resolved item can be a different contained item. Later callbacks
        // report that item rather than this one.
        final MediaItem item = resolveForDeviceMask(deviceFilter);

        if (item == null)
        {
            callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by " + deviceFilter));

            return;
        }

        Device device = item.getDevice();

        // The device is swapped for the first device with flag 8 when the resolved device is
        // available, is not already id 8, and that device can download the asset URL. This changes
        // only the device that is asked, not the item passed to it.
        if (device.isAvailable() && device.getId() != 8 && DeviceManager.getInstance().findFirstWithFlags(8).supportsUrlDownload(assetUrl))
        {
            device = DeviceManager.getInstance().findFirstWithFlags(8);
        }

        if ((item.getDeviceTypeMask() & 0x8403) != 0)
        {
            ItemResult result = new ItemResult();

            result.setUrl(assetUrl);

            callback.onResult(item, result, null);
        }
        else if ((item.getDeviceTypeMask() & 0x80) != 0)
        {
            ItemResult result = new ItemResult();

            result.setUrl(assetUrl);

            callback.onResult(item, result, null);
        }
        else
        {
            // The width and height travel in a map keyed by videoWidth and videoHeight, even
            // though the item is a photo.
            HashMap<MediaProperty, Object> properties = new HashMap<>();

            properties.put(videoWidth, width);
            properties.put(videoHeight, height);

            device.fetchItemWithProperties(item,
                                           33795,
                                           properties,
                                           false,
                                           new Device.ResultCallback()
            {
                @Override
                public void onResult(Device device,
                                     HashMap<MediaProperty, Object> values, boolean cachedResult, Exception e)
                {
                    if (e == null)
                    {
                        ItemResult result = new ItemResult();
                        // If the device returns no asset URL, the item's original asset URL is
                        // used, so a successful result always carries a URL.
                        URL url = values != null ? (URL)values.get(MediaItem.assetUrl) : null;

                        result.setUrl(url != null ? url : assetUrl);

                        callback.onResult(item, result, null);
                    }
                    else
                    {
                        callback.onResult(item, null, e);
                    }
                }
            });
        }
    }

    /**
     * Unlike fetchPhotoRendition, the callback always receives this item as source, and the fetch
     * is started with this item even though the device is taken from the resolved one. The
     * callback can fire many times, once per progress report.
     */
    public void fetchFromDevice(int deviceFilter, @NonNull final ItemCallback callback)
    {
        MediaItem  item = resolveForDeviceMask(deviceFilter);
        final MediaItem source = this;

        if (item == null)
        {
            callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by " + deviceFilter));

            return;
        }

        item.getDevice().fetchItemWithProgress(this, -1, false, new Device.ProgressCallback()
        {
            @Override
            public void onProgress(Device device, HashMap<MediaProperty, Object> item,
                                   boolean cachedResult, int progress, Exception error)
            {
                MediaItem.ItemResult result = new MediaItem.ItemResult();

                // The progress value rides in resultCode, so a caller reads progress from
                // ItemResult rather than from a separate argument.
                result.setResultCode(progress);

                result.setUrl((URL)item.get(MediaItem.assetUrl));

                callback.onResult(source, result, error);
            }
        });
    }

    /**
     * The two shared-date getters split the insertion date by the shared flag: exactly one of them
     * returns it, and both return null when the insertion date is missing.
     */
    public Date getLastSharedFromDate()
    {
        return isSharedItem() ? getLibraryInsertionDate() : null;
    }

    public Date getLastSharedToDate()
    {
        return !isSharedItem() ? getLibraryInsertionDate() : null;
    }

    /**
     * Falls back to the library insertion date when no release date is set; returns null only when
     * both are missing.
     */
    public Date getReleaseOrInsertionDate()
    {
        Date date = getReleaseDate();

        if (date == null)
        {
            date = getLibraryInsertionDate();
        }

        return date;
    }

    public Location toLocation()
    {
        return new Location(this);
    }

    /**
     * Compares participant ids, then shared-from and shared-to participants, in that order,
     * stopping at the first mismatch. Two items that both have no participants compare equal here,
     * because getParticipantIds supplies empty lists.
     */
    @Override
    public boolean mediaEntityContainedItemEqual(Object object)
    {
        if (null == object)
        {
            return false;
        }

        if (object == this)
        {
            return true;
        }

        if (!(object instanceof MediaItem))
        {
            return false;
        }

        MediaItem mediaItem = (MediaItem)object;
        boolean result = compareTwoLists(getParticipantIds(), mediaItem.getParticipantIds());

        if (result)
        {
            result = compareTwoLists(getSharedFromParticipants(), mediaItem.getSharedFromParticipants());
        }

        if (result)
        {
            result = compareTwoLists(getSharedToParticipants(), mediaItem.getSharedToParticipants());
        }

        return result;
    }

    /**
     * The virtual item is notified after this item's own change tracking, so it sees the same
     * property change as its member.
     */
    @Override
    protected void updatePropertyChanges(MediaProperty property)
    {
        super.updatePropertyChanges(property);

        VirtualMediaItem vi = getVirtualItem();

        if (vi != null)
        {
            vi.updatePropertyChanges(property);
        }
    }

    protected void setVirtualItem(VirtualMediaItem item)
    {
        virtualItem = item;
    }

    public VirtualMediaItem getVirtualItem()
    {
        return virtualItem;
    }

    protected void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    protected boolean isDirty()
    {
        return this.dirty;
    }

    @Override
    public boolean isExternal()
    {
        return externalFlag;
    }

    /**
     * Computed as file size times 8 divided by the duration truncated to whole units. Example:
     * size 1,000,000 with duration 4.9 gives 8,000,000 / 4 = 2,000,000. Any duration below 1,
     * including 0, truncates to 0 and returns 0 instead of dividing.
     */
    public long getAverageBitrate()
    {
        long size = getFileSize() * 8;
        long duration = (long)getPlaybackDuration();

        if (duration == 0)
        {
            return 0;
        }

        return size / duration;
    }

    /**
     * True only when the device type mask has a bit inside 0x8403 and none outside it. A mask of
     * 0x0001 gives true; 0x0009 gives false because bit 0x8 lies outside 0x8403; 0 gives false.
     */
    public boolean isOnlyOnCastDevices()
    {
        boolean onCastDevices = (getDeviceTypeMask() & 0x8403) != 0;
        boolean onOtherDevices = (getDeviceTypeMask() & ~0x8403) != 0;

        return onCastDevices && !onOtherDevices;
    }

    public boolean isOnCastDevice()
    {
        return (getDeviceTypeMask() & 0x8403) != 0;
    }

    @Override
    public void prepareForSave()
    {
        updateNormalizedTitle();
    }

    /**
     * Rebuilds the normalized search text only when the stored value is null or empty; an existing
     * value is kept as is, even after the title changes.
     */
    protected final void updateNormalizedTitle()
    {
        String oldTitle = getValueForStringProperty(PROPERTY_TITLE_NORMALIZED);
        boolean update = oldTitle == null || oldTitle.isEmpty();

        if (update)
        {
            String title = IMPUtil.removeAccents(getTitle());

            String location_name = IMPUtil.removeAccents(getLocationName());

            StringBuilder builder = new StringBuilder();

            // Each part is prefixed with a space, so the text starts with a space. A title of
            // "Beach" with no location or date gives " Beach". With nothing set, an empty string
            // is stored, which lets the next save build it again.
            if (title != null && !title.isEmpty())
            {
                builder.append(" " + title);
            }

            if (location_name != null && !location_name.isEmpty())
            {
                builder.append(" " + location_name);
            }

            Date date = getReleaseDate();

            if (date != null)
            {
                // The date is written in the device's long date format, so the stored text depends
                // on the locale at save time.
                builder.append(" " + IMPUtil.removeAccents(
                DateFormat.getLongDateFormat(ApplicationHolder.getInstance().getAppContext()).format(date)));
            }

            setValueForStringProperty(MediaItem.PROPERTY_TITLE_NORMALIZED, builder.toString());
        }

    }

    @Override
    public ShareEvent createNewShareToMeEvent()
    {
        return new SharedFromItemEvent();
    }

    @Override
    public ShareEvent createNewShareByMeEvent()
    {
        return new SharedToItemEvent();
    }

    // Curated properties

    public void applyCurationInfo(PhotoAnalysisResult photoAnalysisResult)
    {
        // Non-photo items make this throw IllegalArgumentException before any value is changed.
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        int flags = getFlags();

        // Set curation flags
        if (photoAnalysisResult.hasFace())
        {
            flags |= FLAGS_FACES;
        }

        // The curated bit FLAGS_ANALYSED is always set and the face bit FLAGS_FACES only when a face was
        // found. Neither is cleared here, and existing flag bits are kept.
        flags |= FLAGS_ANALYSED;

        // Set scores in item
        setFlags(flags);
        // The signature is stored through SignatureCache, not as an item property, and a save
        // failure is only logged.
        setSharpness(photoAnalysisResult.getSharpnessScore());
        setVivacity(photoAnalysisResult.getVivacity());
        setFaces(photoAnalysisResult.getFaceScore());
        setSignature(photoAnalysisResult.getSignature());
        setCurationVersion(photoAnalysisResult.getVersion());

    }

    /**
     * Curated means bit FLAGS_ANALYSED is set in the flags, set by applyCurationInfo or fromProxy.
     */
    public boolean isCurated()
    {
        return ((getFlags() & FLAGS_ANALYSED) != 0);
    }

    /**
     * Throws for non-photos. An uncurated photo yields 0 regardless of any stored vivacity.
     */
    public float getVivacity()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        return isCurated() ? getValueForFloatProperty(vivacity) : 0.f;
    }

    /**
     * Throws for non-photos. An uncurated photo yields 0 regardless of any stored face score.
     */
    public float getFaces()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        return isCurated() ? getValueForFloatProperty(faces) : 0.f;
    }

    private void setVivacity(float value)
    {
        setValueForFloatProperty(vivacity, value);
    }

    private void setFaces(float value)
    {
        setValueForFloatProperty(faces, value);
    }

    public String getCurationVersion()
    {
        return getValueForStringProperty(curationVersion);
    }

    private void setCurationVersion(String value)
    {
        setValueForStringProperty(curationVersion, value);
    }

    /**
     * One generator shared by every item, used only to invent a sharpness value.
     */
    private static Random random = new Random();

    /**
     * An uncurated photo without a stored value gets a random sharpness in [-0.1, 0.1), computed
     * as nextFloat() * 0.2 - 0.1. It is written back so later calls return the same number.
     * Example: nextFloat() = 0.75 gives 0.05.
     */
    public float getSharpness()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        // If no curated value exists, simulate one (so that it persists between invocations)
        if (isCurated() || hasValueForProperty(sharpness))
        {
            return getValueForFloatProperty(sharpness);
        }
        else
        {
            float s = (random.nextFloat() * 0.2f) - 0.1f;

            setValueForFloatProperty(sharpness, s);
            return s;
        }
    }

    private void setSharpness(float value)
    {
        setValueForFloatProperty(sharpness, value);
    }

    /**
     * Loaded lazily from SignatureCache by getSignature and held for later calls on this instance.
     */
    private Signature signature = null;

    public Signature getSignature()
    {
        if (!isPhoto())
        {
            throw new IllegalArgumentException();
        }

        // Only curated photos have a signature. A load failure is logged and returns null, leaving
        // the field null so the next call tries again.
        if (isCurated())
        {
            try
            {
                if (signature == null)
                {
                    signature = SignatureCache.getInstance().load(this);
                }
            }
            catch (Exception e)
            {
                Logger.logErrorQuietly("RP-PhotoCuration", "Failed to retreive photo signature! ", e);

                return null;
            }

            return signature;
        }
        else
        {
            return null;
        }
    }

    private void setSignature(Signature value)
    {
        try
        {
            SignatureCache.getInstance().save(this, value);
        }
        catch (Exception e)
        {
            Logger.logErrorQuietly("RP-PhotoCuration", "There was a problem with saving the signature", e);
        }
    }

    private long lastSyncTime = 0;

    /**
     * Stored only when doNotMoveBackDate returns non-null for the new date and the dateTaken
     * property; otherwise the call does nothing.
     */
    public void setDateTaken(Date newDate)
    {
        if (doNotMoveBackDate(newDate, MediaItem.dateTaken) != null)
        {
            setValueForDateProperty(MediaItem.dateTaken, newDate);
        }
    }

    // Adaptors between SDK media item proxies and library media items
    public static MediaItem fromProxy(@NonNull MediaItemProxy item)
    {
        // Returns null when the SDK item has no asset URI or it cannot be parsed into a URL.
        URL url = uriToUrl(item.getAssetUri());

        if (url == null)
        {
            return null;
        }

        URL thumbnailUrl = uriToUrl(item.getThumbnailUri());
        // The key joins the ext scheme, the asset URL's scheme and the SDK identifier. toProxy
        // reverses it by taking the path of an ext-scheme id without its first character.
        String key = new URL("ext", url.getScheme(), item.getIdentifier()).toString();

        MediaItem ret;

        // Non-file URLs become a plain MediaItem set up by the config. File URLs go through
        // MediaItemFactory, which can return null.
        if (!url.getScheme().equals("file"))
        {
            ret = new MediaItem();
            ret.setPersistentID(key);

            ConfigManager.getConfig().configureMediaItem(ret, url, thumbnailUrl);

            // Only PHOTO (65536, the isPhoto bit) and VIDEO (32768, within the isVideo mask) are
            // set here. Any other SDK type keeps whatever configureMediaItem set.
            if (item.getMediaType().getValue() == MediaType.PHOTO)
            {
                ret.setMediaType(65536);
            }
            else if (item.getMediaType().getValue() == MediaType.VIDEO)
            {
                ret.setMediaType(32768);
            }
        }
        else
        {
            ret = MediaItemFactory.createMediaItem(url.getPath(), null, key);

            if (ret == null)
            {
                return null;
            }
        }

        // These setters run after creation, so setTitle and a first non-null release date each
        // call resetSearchFlag.
        ret.setGlobalPersistentID(key);
        ret.setTitle(item.getTitle());
        ret.setReleaseDate(item.getCreationDate());
        // The SDK duration is divided by 1000: 2500 from the proxy becomes 2.5. toProxy multiplies
        // it back by 1000.
        ret.setPlaybackDuration(item.getDuration() / 1000.0);

        // Setting FLAGS_ANALYSED marks the item curated, so getVivacity and getFaces return these stored
        // scores instead of 0.
        if (item.getMediaType().getValue() == MediaType.PHOTO && item.getCurationInfo() != null)
        {
            CurationInfoProxy curation = item.getCurationInfo();

            ret.setVivacity(curation.getScore());
            ret.setSharpness(curation.getSharpness());
            ret.setFaces(curation.getFacesScore());
            ret.setSignature(Signature.fromProxy(curation.getSignature()));
            ret.setCurationVersion(curation.getVersion());
            ret.setFlags(ret.getFlags() | FLAGS_ANALYSED);
        }

        return ret;
    }

    public MediaItemProxy toProxy()
    {
        // When the global id is not an ext-scheme URL, or cannot be parsed, the raw id is sent
        // unchanged; a parse failure is only logged as a warning.
        String id = getGlobalPersistentID();

        try
        {
            URL globalUrl = new URL(id);

            if (globalUrl.getScheme().equals("ext"))
            {
                id = globalUrl.getPath().substring(1);
            }
        }
        catch (Exception e)
        {
            Logger.logWarning("RP-Application", "Error resolving item identifier: " + id);
        }

        MediaType mediaType = MediaType.VIDEO;

        // Any media type carrying the photo bit 65536 maps to PHOTO, even when other bits are set.
        // Any other value is reported as VIDEO.
        if (isPhoto())
        {
            mediaType = MediaType.PHOTO;
        }

        long duration = 0;

        // Photos always report a duration of 0. Videos convert seconds to a whole number by
        // truncation: 2.5 gives 2500 and 2.0004 gives 2000.
        if (mediaType == MediaType.VIDEO)
        {
            duration = (long)(getPlaybackDuration() * 1000.0);
        }

        // Resolve assets and thumbnails
        URL url = getAssetUrl();

        Uri assetUri = null;

        if (url != null)
        {
            // vzw and gendev URLs are converted by their device classes before decoding. Other
            // schemes pass through unchanged, and every URL is decoded before being parsed into a
            // Uri.
            if ("vzw".equals(url.getScheme()))
            {
                url = VerizonDevice.normalizeUrl(url);
            }
            else if ("gendev".equals(url.getScheme()))
            {
                url = GenericRemoteDevice.resolveLocalUrl(url);
            }

            assetUri = Uri.parse(UrlDecoder.decode(url.toString()));
        }

        // The artwork URL goes through the same scheme handling as the asset URL and becomes the
        // thumbnail Uri; a missing one leaves the thumbnail null.
        url = getArtworkUrl();

        Uri thumbnailUri = null;

        if (url != null)
        {
            if ("vzw".equals(url.getScheme()))
            {
                url = VerizonDevice.normalizeUrl(url);
            }
            else if ("gendev".equals(url.getScheme()))
            {
                url = GenericRemoteDevice.resolveLocalUrl(url);
            }

            thumbnailUri = Uri.parse(UrlDecoder.decode(url.toString()));
        }

        return new MediaItemProxy(id, getTitle(), assetUri, thumbnailUri, getReleaseDate(), null, new MediaTypeProxy(mediaType), null, duration);
    }

    /**
     * Returns null for a null Uri, or when the URL constructor throws IllegalArgumentException;
     * the failure is logged with the Uri text.
     */
    private static URL uriToUrl(Uri uri)
    {
        if (uri == null)
        {
            return null;
        }

        URL url = null;

        try
        {
            url = new URL(uri.toString());
        }
        catch (IllegalArgumentException e)
        {
            Logger.logError("RP-MediaLibrary", "SDK media item assetUri cannot be parsed to URL: " + uri.toString());
        }

        return url;
    }

    @Override
    public double getShareDurationLimit()
    {
        return 0;
    }
}
