package com.altarel.IMP.realtimes;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RealTimesMediaItems {

	/**
	 * A null asset type is logged and treated as a featured track. Types without a case of their
	 * own, such as ASSET_TYPE_VIDEO, go to a plain library lookup. The featured and library
	 * lookups return null when nothing matches.
	 */
	public static MediaItem resolveMediaItem(String gpid,
            Theme.AudioAssetType audioAssetType) {
		if (audioAssetType == null)
		{
			Logger.logWarning("RP-RealTimes","Warning! Resolving media item from GPID without audio asset type");
            audioAssetType = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
		}
		MediaItem mediaItem;
		switch (audioAssetType) {
		case ASSET_TYPE_FEATURED_TRACK:
			mediaItem = featuredTrackItem(gpid);
			break;
		
		case ASSET_TYPE_NARRATION:
            mediaItem = narrationItemFromGpid(gpid);
            break;

        case ASSET_TYPE_BUNDLED_TRACK:
            mediaItem = bundledTrackItem(gpid);
            break;

		default:
            mediaItem = libraryItem(gpid);
            break;
		}
        Logger.logDebug("RP-RealTimes",
        		"getMediaItem for GPID=" 
            + gpid 
            + " audioAssetType=" 
            + audioAssetType
        	+ " resolved to mediaItem ="
        	+ mediaItem);
        return mediaItem ;
	}

	/**
	 * Checks whether the given track is the "no audio" track.
	 * @param audioGPID - the current track in use
	 * @return true if current track is "No Audio".
	 */
	public static boolean isNoAudio(@NonNull String audioGPID) {
		// compareTo returning 0 means an exact string match. A null argument would throw, which is
		// why the parameter is NonNull.
		return "asset://audio?p=no_audio.m4a".compareTo(audioGPID) == 0;
	}
	
	public static MediaItem createNarrationItem(RealTimesGroup group) {
		File stroageDir = ConfigManager.getConfig().getStorageDirectory(true);
		String filename;
		// Event file names depend only on the group's start date, so the same event always gives
		// the same name. Album file names add the current time, so each call gives a new name.
		// Colons and slashes in the album ID are replaced first, so a:b/c becomes a_b_c and the ID
		// cannot add path separators.
		if (ConfigManager.getConfig().useEventNarrationNames()) {
			filename = "event_" + group.getStartDate().getTime() + ".vnr";
		} else {
			filename = "album_" + sanitizeGpid(group.getPersistentID()) + "_" + System.currentTimeMillis() + ".vnr";
		}

		MediaItem narrationItem = new MediaItem();
		// The GPID is the prefix plus the file name, and narrationFile reverses this to locate the
		// file.
		narrationItem.setGlobalPersistentID("rtaudio://Narration/" + filename);
        URL url = new URL(new File(stroageDir, filename));
		narrationItem.setAssetUrl(url);
		narrationItem.setTitle(ApplicationHolder.getInstance().getResources().getString(R.string.narration));
		return narrationItem;
	}

	public static boolean narrationExists(String narrationGpid) {
		return narrationFile(narrationGpid).exists();
	}

	public static void deleteNarration(String narrationGpid) {
		narrationFile(narrationGpid).delete();
	}

	private static File narrationFile(String narrationGpid) {
		File stroageDir = ConfigManager.getConfig().getStorageDirectory(true);
		String filename = narrationGpid.replace("rtaudio://Narration/", "");
		return new File(stroageDir, filename);
	}

	private static MediaItem narrationItemFromGpid(String gpid) {
		MediaItem narrationItem = new MediaItem();
		narrationItem.setGlobalPersistentID(gpid);
        URL url = new URL(narrationFile(gpid));
		narrationItem.setAssetUrl(url);
		narrationItem.setTitle(ApplicationHolder.getInstance().getResources().getString(R.string.narration));
		return narrationItem;
	}

    /**
     * The GPID itself serves as the asset URL. Title and artist come from the theme's parallel
     * featured-track lists, at the index whose GPID matches; with no match the item has neither.
     */
    private static MediaItem bundledTrackItem(String gpid) {
        MediaItem bundledItem = new MediaItem();
        bundledItem.setGlobalPersistentID(gpid);
        bundledItem.setAssetUrl(new URL(gpid));

        List<String> names = Theme.getFeaturedTrackNames();
        List<String> gpids = Theme.getFeaturedAudioGpids();
        List<String> artists = Theme.getFeaturedTrackArtists();

        int count = names.size();
        for (int i = 0; i < count; i++) {
            String audioGpid = gpids.get(i);
            if (gpid.equals(audioGpid)) {
                String artist = artists.get(i);
                bundledItem.setTitle(names.get(i));
                bundledItem.setArtist(artist);
                break;
            }
        }
        return bundledItem;
    }

	/**
	 * Returns the first item whose persistent ID matches, or null when the result is null or
	 * empty.
	 */
	private static MediaItem libraryItem(String gpid) {
		MediaItem mediaItem = null;
		MediaLibraryQuery predicate = MediaLibraryQuery
                .forPersistentId(gpid);
		List mediaItems = MediaLibrary.getInstance().queryItems(predicate);
		if (mediaItems != null && mediaItems.size() > 0) {
			mediaItem = (MediaItem) mediaItems.get(0);
		}
		return mediaItem;				
	}	

	/* Looks up a featured track on the primary device. */
	private static MediaItem featuredTrackItem(String gpid) {
		MediaItem mediaItem = null;
		// Unlike libraryItem, this query matches on the global ID and is limited to the primary
		// device's key. It returns the first hit or null.
		MediaLibraryQuery predicate = MediaLibraryQuery
                .forGlobalAndDevice(gpid, DeviceManager.getInstance().findPrimaryDevice().getKey());
		List mediaItems = MediaLibrary.getInstance().queryItems(predicate);
		if (mediaItems != null && mediaItems.size() > 0) {
			mediaItem = (MediaItem) mediaItems.get(0);
		}
		return mediaItem;				
	}
	
	private static String sanitizeGpid(String original) {
		return original.replace(':', '_').replace('/', '_');
	}
	 /* Get MediaItems representing the bundled featured tracks. */
	public static List<MediaItem> getFeaturedItems() {
        List<String> names = Theme.getFeaturedTrackNames();
        List<String> gpids = Theme.getFeaturedAudioGpids();
        List<String> artists = Theme.getFeaturedTrackArtists();
        List<Integer> rids = Theme.getFeaturedTrackArtworkIds();

        int count = names.size();

        // Names and GPIDs must have the same length or this throws. The loop reads artists and
        // artwork IDs at the same indexes.
        if (count != gpids.size()) throw new RuntimeException("getFeaturedItems: corrupted featured audio tracks!");

        List<MediaItem> items = new ArrayList<>();
        for (int i=0; i<count; i++) {
            String gpid = gpids.get(i);
            String artist = artists.get(i);
            Integer rid = rids.get(i);
            URL rawAlbumArt = URL.forResourceId(rid);
            MediaItem item = new MediaItem();
            // Each item gets media type 1, a GPID, a title, an artist and artwork from a resource
            // ID, but no asset URL.
            item.setMediaType(1);
            item.setGlobalPersistentID(gpid);
            item.setTitle(names.get(i));
            item.setArtist(artist);
            item.setArtworkUrl(rawAlbumArt);
            items.add(item);
        }
        return items ;
	}

    public static MediaItem getExtVideoItem(RealTimesGroup group) {
        if (group == null) return null;

        // Returns null for a null group, for a theme without an audio-from-video GPID, or when no
        // item matches.
        String uriString = group.getTheme().getAudioFromVideoGpid();
        if (uriString != null) {
            URL url = new URL(uriString);
            String scheme = url.getScheme();
            // An ext GPID is matched only against the group's own video items, by exact GPID. Any
            // other scheme is resolved as ASSET_TYPE_VIDEO, which falls through to the library
            // lookup.
            if (scheme.equals("ext")) {
                List<MediaItem> mediaItems = group.getItems();
                for (MediaItem mediaItem : mediaItems) {
                    if (mediaItem.isVideo()) {
                        if (mediaItem.getGlobalPersistentID().equals(uriString)) {
                            return mediaItem;
                        }
                    }
                }
            } else {
                return RealTimesMediaItems.resolveMediaItem(uriString, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
            }
        }

        return null;
    }

    public static MediaItem getNarrationItem(RealTimesGroup group) {
        if (group == null) return null;
        // Null when the group or the theme's narration GPID is missing. Otherwise the item is
        // built from the GPID without checking that the file exists.
        String gpid = group.getTheme().getVoiceNarrationGpid();
        if (gpid != null) {
            return RealTimesMediaItems.resolveMediaItem(gpid, Theme.AudioAssetType.ASSET_TYPE_NARRATION);
        } else {
            return null;
        }
    }

    public static MediaItem getCurrentNarrationItem() {
        MusicTrackInfo trackInfo = ConfigManager.getConfig().getCurrentNarrationTrack();
        return toMediaItem(trackInfo);
    }

    /**
     * Copies the configured track's fields into a new item with media type 1. The file name is set
     * only when present; otherwise the item keeps its default.
     */
    private static MediaItem toMediaItem(MusicTrackInfo trackInfo) {
        MediaItem item = new MediaItem();
        item.setPersistentID(trackInfo.getId());
        item.setGlobalPersistentID(trackInfo.getUri());
        item.setMediaType(1);
        item.setDeviceID(trackInfo.getProvider());
        item.setArtworkUrl(new URL(trackInfo.getImageUri()));
        item.setAssetUrl(new URL(trackInfo.getWebUrl()));
        item.setTitle(trackInfo.getTitle());
        item.setArtist(trackInfo.getArtist());
        item.setArtistId(trackInfo.getGenre());
        if (trackInfo.getFileName() != null) {
            item.setFileName(trackInfo.getFileName());
        }
        return item;
    }


}
