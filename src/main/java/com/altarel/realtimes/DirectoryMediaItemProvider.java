/*
 * Collects the photos and videos whose MediaStore data path lies under a given folder, sorts them
 * by creation date, and serves them through a CollectionMediaItemProvider. Photos and videos end
 * up mixed in one list. The list is built once in the constructor, so files added later are not
 * seen. The three cursor methods only delegate.
 */
package com.altarel.realtimes;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Provides media items from specified directory.
 */
public class DirectoryMediaItemProvider implements MediaItemProvider {

	final CollectionMediaItemProvider mCollectionProvider;
	
	/**
	 * Leaves the delegate null; the annotation keeps the otherwise-unused private constructor from
	 * being flagged.
	 */
	@SuppressWarnings("unused")
	private DirectoryMediaItemProvider() {
		mCollectionProvider = null;
	}
	
	/**
	 * Constructs directory media item provider
	 * @param dir - directory
	 * @param context - android context
	 */
	public DirectoryMediaItemProvider(File dir, Context context) {
		if (dir == null || !dir.exists()) {
			throw new IllegalArgumentException("Invalid directory.");
		}
		if (context == null) {
			throw new IllegalArgumentException("Missing context");
		}
		
		List<MediaItem> items = new ArrayList<MediaItem>();
		
		//by default .. list photos
		queryMediaItems(context, items, dir.getAbsolutePath() + "/", Media.EXTERNAL_CONTENT_URI, "_data", MediaType.PHOTO);
		//then list videos
		queryMediaItems(context, items, dir.getAbsolutePath() + "/", Video.Media.EXTERNAL_CONTENT_URI, "_data", MediaType.VIDEO);

		// Items with a null creation date sort before dated ones. Dated items sort oldest first.
		Collections.sort(items, new Comparator<MediaItem>() {
			public int compare(MediaItem arg0, MediaItem arg1) {
				return compareCreationDates(arg0, arg1);
			}
			public int compareCreationDates(MediaItem mediaItem1, MediaItem mediaItem2) {
				Date d1 = mediaItem1.getCreationDate();
				Date d2 = mediaItem2.getCreationDate();
				
				if(d1 == null){
					return -1;
				}
				
				return d1.compareTo(d2);
			}
		});
		
		mCollectionProvider = new CollectionMediaItemProvider(items);
	}
	
	/**
	 * Runs a LIKE query on the data column with "name%" as its argument and turns each row into a
	 * MediaItem appended to items. A row that throws, for example on a missing column, is skipped
	 * silently. The cursor is closed after the loop.
	 */
	private void queryMediaItems(Context context, List<MediaItem> items, String name, Uri uri, String likeColumn, MediaType type) {
		String likeColumnValue = name + "%";
		Cursor c = context.getContentResolver().query(uri, null, likeColumn + " like ? ", new String[] {likeColumnValue}, null);
		while(c != null && c.moveToNext()) {
			try {
				final int idColumnIndex = type == MediaType.VIDEO ? c.getColumnIndex(Video.Media._ID) : c.getColumnIndex(Media._ID);
				final int dataColumnIndex = type == MediaType.VIDEO ? c.getColumnIndex(Video.Media.DATA) : c.getColumnIndex(Media.DATA);
				final int longitudeColumnIndex = type == MediaType.VIDEO ? c.getColumnIndex(Video.Media.LONGITUDE) : c.getColumnIndex(Media.LONGITUDE);
				final int latitudeColumnIndex = type == MediaType.VIDEO ? c.getColumnIndex(Video.Media.LATITUDE) : c.getColumnIndex(Media.LATITUDE);
				final int dateColumnIndex = type == MediaType.VIDEO ? c.getColumnIndex(Video.Media.DATE_TAKEN) : c.getColumnIndex(Media.DATE_TAKEN);
				final int miniThumbMagicIndex = type == MediaType.VIDEO ? c.getColumnIndex(Video.Media.MINI_THUMB_MAGIC) : c.getColumnIndex(Media.MINI_THUMB_MAGIC);
				
				int imageId = c.getInt(idColumnIndex);
				Uri imageUri = Uri.parse("file://localhost" + c.getString(dataColumnIndex));
				
				Double lon = c.getDouble(longitudeColumnIndex);
				Double lat = c.getDouble(latitudeColumnIndex);
				Location loc = null;
				// getDouble returns a primitive that is boxed here, so the null checks always
				// pass. Only the (0, 0) pair is treated as "no location".
				if(lon != null && lat != null && !(lon.equals(0.0) && lat.equals(0.0))){
					loc = new Location(lon, lat);
				}
				
				// DATE_TAKEN holds milliseconds since the epoch, which Date takes directly.
				Date date = new Date(c.getLong(dateColumnIndex));
				int id = c.getInt(miniThumbMagicIndex);
				
				// The thumbnail URI appends the MINI_THUMB_MAGIC value to the image content URI
				// for photos and videos alike.
				Uri thumbUri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
				
				MediaItem mediaItem = new MediaItem(type, String.valueOf(imageId));
				mediaItem.setAssetUri(imageUri);
				mediaItem.setLocation(loc);
				mediaItem.setCreationDate(date);
				mediaItem.setThumbnailUri(thumbUri);

				if (type == MediaType.VIDEO){
					final int durationColumnIndex = c.getColumnIndex(Video.Media.DURATION);
					mediaItem.setDuration(c.getLong(durationColumnIndex));
				}
				
				items.add(mediaItem);
			}catch(Exception ex){
				//do nothing
			}
		}
		
		//close cursor
		if(c != null){
			c.close();
		}
	}
	
    /**
     * Each cursor call goes to the collection provider built in the constructor, so moveToFirst
     * must come first here too.
     */
    @Override
    public boolean moveToFirst() {
    	return mCollectionProvider.moveToFirst();
    }

    @Override
    public boolean moveToNext() {
    	return mCollectionProvider.moveToNext();
    }

    @Override
    public MediaItem getMediaItem() {
    	return mCollectionProvider.getMediaItem();
    }
}
