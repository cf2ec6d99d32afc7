/*
 * Builds MediaItem records for scanned files by sending each path to a video or photo builder,
 * chosen by the type code MediaTypes reports; any other code yields null. Both builders fill the
 * same identity fields: a persistent id from the canonical path, a gpid that is either supplied or
 * derived from name and size, a device id, the file size, location flags and dates taken from the
 * file's modification time. The video builder also reads dimensions, rotation and date through
 * MediaMetadataRetriever and caches a JPEG thumbnail in the configured cache directory. The photo
 * builder reads image bounds and EXIF orientation and uses the file itself as artwork. A failure
 * in a builder's main block is logged and returns null, while a thumbnail failure only leaves the
 * artwork unset.
 */
package com.altarel.IMP.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.media.MediaTypes;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Factory class for creating media items
 */
public class MediaItemFactory {
	/**
	 * Constructs a media item for the specified path
	 *
	 * @param path The path to use
	 *
	 * @return The created media item
	 */
	public static MediaItem createMediaItem(String path, ScanContext context) {
		// Passes a null gpid, so the builders generate one from file name and size.
		return createMediaItem(path, context, null);
	}

	/**
	 * Constructs a media item for the specified path
	 *
	 * @param path The path to use
	 * @param gpid The item's globalPersistentId
	 *
	 * @return The created media item
	 */
	public static MediaItem createMediaItem(String path, ScanContext context, String gpid) {
		// Only the two codes handled below produce an item; any other value returns null without
		// touching the file.
		int mediaType = MediaTypes.mediaTypeForPath(path);

		switch (mediaType) {
			case 1:
				return createVideoItem(path, context, gpid);

			case 2:
				return createPhotoItem(path, context, gpid);

			default:
				return null;
		}
	}

	/**
	 * Returns null if any step outside the inner thumbnail block throws, for example
	 * getCanonicalPath.
	 */
	private static MediaItem createVideoItem(String path, ScanContext context, String gpid) {
		MediaItem mediaItem = null;

		try {
			File file = new File(path);
			URL canonicalURL = URL.forPath(path);
			String fileName = canonicalURL.getFileName();
			String canonicalPath = file.getCanonicalPath();
			long fileSize = file.length();
			// Stays 0 when no scan context is given; otherwise the context derives the flags from
			// the canonical path.
			int localFileLocation = 0;
			if (context != null) {
				localFileLocation = context.scanFlags(canonicalPath, false);
			}
			// Falls back to a time one week in the past when the file reports no modification time
			// (see getFileDate).
			Date timestamp = getFileDate(canonicalPath);

			mediaItem = new MediaItem();
			mediaItem.setMediaType(32768);
			mediaItem.setFlags(262144);
			mediaItem.setAssetUrl(canonicalURL);
			mediaItem.setPersistentID(buildPersistentId(canonicalPath));

			// generate a Gpid if none provided
			if (gpid == null) {
				// Derived only from name and byte length, so two files with the same name and size
				// get the same gpid.
				gpid = GpidHelper.createGpid(fileName, fileSize);
			}
			mediaItem.setGlobalPersistentID(gpid);

			mediaItem.setDeviceID(getDeviceId(context));
			mediaItem.setLocalFileLocation(localFileLocation);
			mediaItem.setFileName(fileName);
			mediaItem.setFileSize(fileSize);
			mediaItem.setContainerFileType(0);

			// Sets dimensions, orientation and, when the container holds a parsable date, the
			// release date; false means the release date must come from the file timestamp.
			boolean successfulMetadata = applyMetadata(path, mediaItem);

			if (!successfulMetadata) {
				mediaItem.setReleaseDate(timestamp);
			}

			// thumbnail
			try {
				Context appContext = ApplicationHolder.getInstance().getAppContext();

				File cacheDir = ConfigManager.getConfig().getCacheDirectory(appContext, true);
				// The hex String.hashCode of the canonical path keeps same-named files in
				// different folders apart, so clip.mp4 in two directories gets two different
				// suffixes.
				File cacheFile = new File(cacheDir, fileName + "_" + Integer.toHexString(canonicalPath.hashCode()) + ".jpg");

				// The cache key is the file name plus a hash of the canonical path. Any existing file
				// with that name is reused as the thumbnail without regenerating it.
				if (!cacheFile.exists()) {
					// A null bitmap is turned into an exception, so the catch below logs it and
					// the item is kept without artwork.
					Bitmap thb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
					if (thb == null) {
						throw new IOException("createVideoThumbnail returned null");
					}

					FileOutputStream fos = new FileOutputStream(cacheFile);
					boolean written = false;
					try {
						thb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						written = true;
					} finally {
						fos.close();
						// Deletes a partly written file if compress or flush threw, so the exists
						// check above will not later reuse a broken thumbnail.
						if (!written) {
							cacheFile.delete();
						}
					}
				}

				// Reached only once a thumbnail file exists, written either by this call or by an
				// earlier scan.
				mediaItem.setArtworkUrl(new URL(cacheFile));
			} catch (Exception e) {
				logError("videoMediaItemFromPath extracting thumbnail failed!", e);
			}

			// timestamps
			mediaItem.setLibraryInsertionDate(timestamp);
			// Insertion and modification dates both take the file timestamp, not the scan time.
			mediaItem.setLastModificationDate(timestamp);
			if (!successfulMetadata) {
				mediaItem.setReleaseDate(timestamp);
			}
		} catch (Exception e) {
			logError("videoMediaItemFromPath failed!", e);
			return null;
		}

		return mediaItem;
	}


	/**
	 * Any exception, including one from reading EXIF, makes this return null.
	 */
	private static MediaItem createPhotoItem(String path, ScanContext context, String gpid) {
		MediaItem mediaItem = null;
		try {
			File file = new File(path);
			URL canonicalURL = URL.forPath(path);
			String fileName = canonicalURL.getFileName();
			String canonicalPath = file.getCanonicalPath();
			long fileSize = file.length();
			int localFileLocation = 0;
			if (context != null) {
				localFileLocation = context.scanFlags(canonicalPath, false);
			}
			Date timestamp = getFileDate(canonicalPath);

			// setup
			mediaItem = new MediaItem();
			mediaItem.setMediaType(65536);
			mediaItem.setFlags(262144);
			mediaItem.setAssetUrl(canonicalURL);
			// The image file serves as its own artwork, so no thumbnail is cached for photos.
			mediaItem.setArtworkUrl(canonicalURL);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes only the header, which fills outWidth and outHeight without allocating pixel
			// memory.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(canonicalPath, opt);

			int height = opt.outHeight;
			int width = opt.outWidth;
			// The image size is stored in the video width and height fields, which photo items use
			// as well.
			mediaItem.setVideoHeight(height);
			mediaItem.setVideoWidth(width);

			// exif
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == 0) {
				// treat unknown orientation as normal
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}
			mediaItem.setOrientation(orientation);
			mediaItem.setPersistentID(buildPersistentId(canonicalPath));

			// generate a Gpid if none provided
			if (gpid == null) {
				gpid = GpidHelper.createGpid(fileName, fileSize);
			}
			mediaItem.setGlobalPersistentID(gpid);
			mediaItem.setDeviceID(getDeviceId(context));
			mediaItem.setLocalFileLocation(localFileLocation);
			mediaItem.setFileName(fileName);
			mediaItem.setFileSize(fileSize);

			// timestamps
			mediaItem.setLibraryInsertionDate(timestamp);
			mediaItem.setLastModificationDate(timestamp);
			// Photos always take the file timestamp as release date; no EXIF date is read.
			mediaItem.setReleaseDate(timestamp);
		} catch (Exception e) {
			logError("photoMediaItemFromPath failed!", e);
			return null;
		}

		return mediaItem;
	}

	private static String getDeviceId(ScanContext context) {
		// Without a scan context, the key of the device manager's secondary device is used.
		return (context != null) ? context.deviceId : DeviceManager.getInstance().findSecondaryDevice().getKey();
	}

	private static Date getFileDate(String path) {
		File file = new File(path);

		long mtime = file.lastModified();
		// lastModified returns 0 for a missing or unreadable file, which falls through to the
		// fallback below.
		if (mtime > 0) {
			return new Date(mtime);
		}

		// 7*24*60*60*1000 = 604,800,000 ms, one week, which fits in int before it is subtracted
		// from the long current time.
		return new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000);
	}

	/**
	 * Returns true only when the release date was set from the container's date value.
	 */
	@SuppressLint({"SimpleDateFormat", "InlinedApi"})
	private static boolean applyMetadata(String mediaPath, MediaItem mediaItem) {
		boolean result = false;
		MediaMetadataRetriever metaRetriver = null;
		String rotationStr = null;
		String dateString = null;

		try {
			metaRetriver = new MediaMetadataRetriever();

			metaRetriver.setDataSource(mediaPath);

			// The rotation key is queried only on API 17 and later; on older releases the
			// orientation stays normal.
			rotationStr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) : null);
			// Read before width and height are parsed, so if that parsing throws, the catch clears
			// only the rotation and this date is still applied below.
			dateString = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			String widthStr = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String heightStr = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			int width = Integer.parseInt(widthStr);
			int height = Integer.parseInt(heightStr);

			mediaItem.setVideoWidth(width);
			mediaItem.setVideoHeight(height);
		} catch (Exception ex) {
			// A missing or non-numeric width or height lands here; orientation then falls back to
			// normal and the dimensions stay unset.
			rotationStr = null;
		} finally {
			if (metaRetriver != null) {
				// Runs in finally, so the retriever is released on both success and failure.
				try { metaRetriver.release(); } catch (IOException ignored) { }
			}
		}

		int orientation = ExifInterface.ORIENTATION_NORMAL;

		// Maps degrees to EXIF codes: "90" becomes ORIENTATION_ROTATE_90, and any angle other than
		// 0, 90, 180 or 270 counts as normal.
		if (rotationStr != null) {
			int rotation = Integer.parseInt(rotationStr);
			if (rotation == 0) {
				orientation = ExifInterface.ORIENTATION_NORMAL;
			} else if (rotation == 90) {
				orientation = ExifInterface.ORIENTATION_ROTATE_90;
			} else if (rotation == 180) {
				orientation = ExifInterface.ORIENTATION_ROTATE_180;
			} else if (rotation == 270) {
				orientation = ExifInterface.ORIENTATION_ROTATE_270;
			} else {
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}
		}

		mediaItem.setOrientation(orientation);

		if (dateString != null) {
			try {
				// parse reads from the start of the text and may ignore what follows, so only the
				// leading eight digits must match yyyyMMdd.
				SimpleDateFormat dateFormater = new SimpleDateFormat("yyyyMMdd");
				Date date = dateFormater.parse(dateString);
				// 12*60*60*1000 = 43,200,000 ms added to a midnight parsed in the default time
				// zone; a parse failure leaves result false.
				long releaseTime = date.getTime() + 12 * 60 * 60 * 1000; // noon of the parsed day
				mediaItem.setReleaseDate(new Date(releaseTime));
				result = true;
			} catch (Exception ex) {
			}
		}

		return result;
	}

	private static String buildPersistentId(String canonicalPath) {
		return "sbx:/" + canonicalPath;
	}

	static void logError(String msg, Throwable ex) {
		// Package-private, so other classes in the scanner package can log under the same tag.
		Logger.logErrorQuietly("RP-MediaScanner", msg, ex);
	}
}
