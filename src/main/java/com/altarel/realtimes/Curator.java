/*
 * Scores media items. Photos get an image analysis of their bitmap and a non-personal flag, which
 * is set for screenshot-like files or files outside the camera folders. Videos get scores for
 * their top scene highlights. The constructor checks the API key and then builds the camera-folder
 * list once. It looks for DCIM-style folders under main storage and under each external volume,
 * and it finds those volumes by parsing /proc/mounts and vold.fstab. curateItems uses that list
 * for every photo, so folders mounted after construction are not seen.
 */
package com.altarel.realtimes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.altarel.realtimes.highlights.Highlight;
import com.altarel.realtimes.highlights.SceneCurator;
import com.altarel.realtimes.curation.selection.AnalysisResult;
import com.altarel.realtimes.curation.selection.BitmapLoader;
import com.altarel.realtimes.curation.selection.LocalPhotoAnalysis;
import com.altarel.realtimes.curation.selection.PhotoAnalysis;
import com.altarel.util.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class Curator {

	public interface OnCurationListener {
		/**
		 * Called before staring the curation process.
		 * @param curator - curator
		 */
		public void onCurationStarted(Curator curator);
		
		/**
		 * Called every time the curator has new information to report about the curation process.
		 * @param curator - curator
		 * @param completion - [0, 1) range value specifying the completed fraction of the curation process.
		 */
		public void onCurationProgress(Curator curator, double completion);
		
		/**
		 * Called when curation process is complete.
		 * @param curator - curator
		 */
		public void onCurationCompleted(Curator curator);
	}
	
	private Context mContext;
	/**
	 * Maximum number of highlight segments kept per video by selectTopSegments.
	 */
	public static final int SCENE_COUNT_LIMIT = 10;

    private List<File> mDirectories;

    /**
     * Folder names resolved against each storage root; File drops the trailing slash, so "DCIM/"
     * under "/sdcard" becomes "/sdcard/DCIM".
     */
    private static final String[] SUBDIRECTORY_NAMES = new String[] { "DCIM/", "Camera/", "Cameras/" };

	/**
	 * Constructs curator
	 * @param context - context 
	 * @throws InvalidSDKKeyException
	 */
	public Curator(Context context) throws InvalidSDKKeyException {
		// The key is checked before any field is set, so an invalid key throws and leaves no
		// half-built curator.
		RealTimesSDK.verifyApiKey();
		this.mContext = context;
        this.mDirectories = findCuratorDirectories();
	}
	
	/**
	 * Curates the list of media items.
	 * @param items - list of items to curate
	 * @param provider - provider asset
	 * @param listener	- listener
	 */
	public void curateItems(List<MediaItem> items, Map<String, Object> provider, OnCurationListener listener) {
		// Listener calls come in this order: started, then one progress call per item, then
		// completed. Each item gets its CurationInfo set in place.
		if (listener != null) {
			listener.onCurationStarted(this);
		}
		
		// Kept as doubles so that processed/totalItems is a fraction rather than an integer
		// division.
		double totalItems = items.size();
		double processed = 0;
		
		for (MediaItem item : items) {
			if (item.getMediaType() == MediaType.PHOTO) {

                AnalysisResult result;

				// load bitmap
				Bitmap bitmap = loadBitmap(item);
				// A null bitmap, for a non-file URI or a failed load, falls back to an analysis
				// result built from fixed values instead of skipping the item.
				if (bitmap != null) {
                    Log.v("RP-VideoCuration", "" +item.getTitle());
                    PhotoAnalysis analysis = new PhotoAnalysis(bitmap);
					result = analysis.buildResult();
				} else {
					result =  new LocalPhotoAnalysis(0.181f, -1, new Signature(new byte[8]), null);
				}

                boolean isScreenshot = false;
                boolean isNotInCurationFolder = false;
                // Any failure while reading the asset path is logged, and both flags stay false,
                // so the item counts as personal. An item with no asset URI also stays personal.
                try {
                    Uri asset = item.getAssetUri();
                    if (asset != null) {
                        isScreenshot = isScreenshot(asset.getLastPathSegment());
                        isNotInCurationFolder = !isInCuratorDirectories(asset.getPath());
                    }
                } catch (Exception e) {
                    Log.e("RP-VideoCuration", "isScreenshot failed, assuming false ", e);
                }

                // A PNG photo in the camera folder is still non-personal because the screenshot
                // test alone is enough.
                boolean isNonPersonal = isScreenshot || isNotInCurationFolder;
                CurationInfo info = new CurationInfo(result, isNonPersonal);
                item.setCurationInfo(info);
			} else {
                // scoreVideoItem returns null for non-file URIs, so such videos get a null
                // CurationInfo.
                CurationInfo info = scoreVideoItem(item);
                item.setCurationInfo(info);
            }
			
			// Progress is reported before the counter grows, so 4 items report 0, 0.25, 0.5 and
			// 0.75; 1.0 is never sent, and only the completed callback marks the end.
			if (listener != null) {
				listener.onCurationProgress(this, processed/totalItems);
				processed++;
			}
		}
		
		if (listener != null) {
			listener.onCurationCompleted(this);
		}
	}

    /**
     * Main-storage folders come first, then those on each external volume. When no volume is
     * found, findExternalVolumes returns main storage itself, so the same folders are added twice;
     * duplicates do not change the result of isInCuratorDirectories.
     */
    private List<File> findCuratorDirectories() {
        File mainStorage = Environment.getExternalStorageDirectory();
        List<File> directories = new ArrayList<File>();
        if (mainStorage.exists()) {
            for (String d : Curator.SUBDIRECTORY_NAMES) {
                File candidate = new File(mainStorage, d);
                if (candidate.exists()) {
                    directories.add(candidate);
                }
            }
        }

        Map<String, File> volumes = findExternalVolumes();
        Collection<File> externalVolumes = volumes.values();
        if (externalVolumes != null) {
            for (File v : externalVolumes) {
                for (String d : Curator.SUBDIRECTORY_NAMES) {
                    File candidate = new File(v, d);
                    if (candidate.exists()) {
                        directories.add(candidate);
                    }
                }
            }
        }

        return directories;
    }

    /**
     * Matches a name that starts with "screenshot_" or has the extension "png", ignoring case. For
     * example "IMG_1.PNG" gives ext "PNG" and returns true. With no dot, lastIndexOf gives -1 and
     * ext is the whole name.
     */
    private static boolean isScreenshot(String filename) {
        String ext = filename.substring(filename.lastIndexOf('.') + 1);
        return filename != null && (filename.toLowerCase().startsWith("screenshot_") || ext.toLowerCase().equals("png"));
    }

    private boolean isInCuratorDirectories(String path) {
        for (File d : this.mDirectories) {
            if (isPathInDirectory(path, d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares against the absolute path of the folder, so the asset path must be absolute to
     * match.
     */
    private static boolean isPathInDirectory(String path, File directory) {
        if (directory == null || path == null) {
            return false;
        }

        String prefix = directory.getAbsolutePath();
        return isPathPrefix(path, prefix);
    }

    /**
     * Requires a '/' right after the prefix, so "/sdcard/DCIM/a.jpg" is inside "/sdcard/DCIM", but
     * "/sdcard/DCIM2/a.jpg" and the folder path itself are not.
     */
    private static boolean isPathPrefix(String path, String prefix) {
        if (path == null || !path.startsWith(prefix)) {
            return false;
        }
        int len = prefix.length();
        return (path.length() > len) && (path.charAt(len) == '/');
    }

    /**
     * String.valueOf turns a null URI into "null", which fails the prefix test, so both null and
     * non-file URIs return null without any scene analysis.
     */
    private CurationInfo scoreVideoItem(MediaItem item) {
        CurationInfo info = null;
        String assetUri = String.valueOf(item.getAssetUri());
        if (!assetUri.startsWith("file://")) {
            return info;
        }

        SceneCurator sceneCurator = new SceneCurator(this.mContext, 5000L, 5000L);
        List<Highlight> topSegments = selectTopSegments(sceneCurator.findHighlights(item));
        VideoSegmentScore[] segmentScores = toSegmentScores(topSegments);
        // Over an empty segment array the score stays at -Float.MAX_VALUE.
        float videoScore = maxScore(segmentScores);
        info = new CurationInfo(videoScore, segmentScores, "1c", false);

        return info;
    }

    /**
     * Sorts the caller's list in place by descending highlight score and returns a view of its
     * first SCENE_COUNT_LIMIT entries. The view is backed by that list, not copied.
     */
    private List<Highlight> selectTopSegments(List<Highlight> scenes) {
        Comparator comparator = Collections.reverseOrder(new Comparator() {

            public int compare(Object arg0, Object arg1) {
                return compareSegmentScores((Highlight) arg0, (Highlight) arg1);
            }

            public int compareSegmentScores(Highlight segment1, Highlight segment2) {
                return Double.compare(segment1.getScore(), segment2.getScore());
            }
        });

        Collections.sort(scenes, comparator);

        int top = Math.min(SCENE_COUNT_LIMIT, scenes.size());

        return scenes.subList(0, top);
    }

    private float maxScore(VideoSegmentScore[] scores) {
        float max = -Float.MAX_VALUE;
        for (VideoSegmentScore v : scores) {
            if (v.getScore() > max) {
                max = v.getScore();
            }
        }
        return max;
    }

    private VideoSegmentScore[] toSegmentScores(List<Highlight> topSegments) {
        VideoSegmentScore[] segments = new VideoSegmentScore[topSegments.size()];
        for (int i = 0; i < topSegments.size(); i++) {
            Highlight s = topSegments.get(i);
            // The segment is stored as a start plus a length: a highlight from 2000 to 7000
            // becomes start 2000, length 5000. The double score is narrowed to float.
            segments[i] = new VideoSegmentScore(s.getStart(), s.getEnd() - s.getStart(), (float) s.getScore());
        }

        return segments;
    }
	
	/**
	 * Returns null for any URI whose scheme is not exactly "file", compared case-sensitively. It
	 * also returns null on any exception, including a null URI or scheme and failures inside
	 * BitmapLoader.
	 */
	private Bitmap loadBitmap(MediaItem item) {
		try {
			String scheme = item.getAssetUri().getScheme(); 
			String path = item.getAssetUri().getPath();
			if (!scheme.equals("file")) {
				return null;
			} else {
				return new BitmapLoader().load(path);
			}
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Curates the given story
	 * @param story - story to curate
	 * @param provider - provider asset
	 * @param listener - listener 
	 */
	public void curateStory(Story story, Map<String, Object> provider, OnCurationListener listener) {
		// Delegates to curateItems with the story's item list, so the same listener sequence
		// applies.
		curateItems(story.getItems(), provider, listener);
	}

    /**
     * Returns the distinct storage volumes keyed "sdCard", "externalSdCard", "sdCard_2" and so on.
     * It runs in stages: collect mount points from /proc/mounts, map volume paths to their FUSE or
     * bind mount points, filter them against vold.fstab, and drop volumes whose top-level listings
     * look identical.
     */
    private Map<String, File> findExternalVolumes() {
		int MaxSDCards = 10;

	    Map<String,File> volumes = new HashMap<String,File>(MaxSDCards);

        List<String> volumePaths = new ArrayList<String>(MaxSDCards);

        List<String> rawPaths = new ArrayList<String>(MaxSDCards);

	    List<String> realPaths = new ArrayList<String>(MaxSDCards);

        // "/mnt/sdcard" is seeded in both lists, so the filter after the fstab pass always keeps
        // it. Every later stage skips that path to avoid adding it twice.
        volumePaths.add("/mnt/sdcard");
        realPaths.add("/mnt/sdcard");
        
        Scanner s = null;
        
        //store mounted vold volumes in volumePaths and fuse volumes in rawPaths
        try {
            // First pass: the second space-separated field of a mount line is the mount point.
            // vold block devices go to volumePaths and FUSE mounts to rawPaths.
            File mounts = new File("/proc/mounts");

            if (mounts.exists()) {
                s = new Scanner(mounts);
            }

            while (s != null && s.hasNext()) {
                final String line = s.nextLine();
                if (line.startsWith("/dev/block/vold/")) {
                    final String values[] = line.split(" ");
                    final String path = values[1];
                    if(!path.equals("/mnt/sdcard")){
                        volumePaths.add(path);
                    }
                }
                else if(line.startsWith("/dev/fuse")){
                    final String values[] = line.split(" ");
                    final String path = values[1];
                    if(!path.equals("/mnt/sdcard")){
                        rawPaths.add(path);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(s != null){
                s.close();
            }
        }
        
        s = null;
        //store mount points of lines starting with a volume path into rawPaths
        try {
            // Second pass: lines whose source starts with a known volume path, such as a volume
            // mounted again elsewhere, add their mount points to rawPaths.
            File mounts = new File("/proc/mounts");

            if (mounts.exists()) {
                s = new Scanner(mounts);
            }

            while (s != null && s.hasNext()) {
                final String line = s.nextLine();
                for(String volumePath : volumePaths){
                    if (line.startsWith(volumePath)) {
                        final String values[] = line.split(" ");
                        final String path = values[1];
                        if(!path.equals("/mnt/sdcard")){
                            rawPaths.add(path);
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(s != null){
                s.close();
            }
        }

        //replace volume paths by raw paths that have the same file name
        
        if(!rawPaths.isEmpty()){
            // A volume path is replaced by a raw path with the same last name, for example
            // "/x/ext1" by "/y/ext1". When several raw paths match, the last one wins.
            for (int i = 0; i < volumePaths.size(); i++) {
                String volumePath = volumePaths.get(i);
                String volumePathFileName = PathUtils.getFileName(volumePath);
                for(String realPath : rawPaths){
                    String realPathFileName = PathUtils.getFileName(realPath);
                    if(volumePathFileName.equals(realPathFileName)){
                        volumePaths.set(i, realPath);
                    }
                }
            }
        }
        
        s = null;
        
        try {
            // dev_mount lines are cut into their first three fields after tabs become spaces. The
            // third field is the mount point, and any ":" suffix is dropped, so "/mnt/ext:5"
            // becomes "/mnt/ext". Any exception here is logged and ends the fstab scan.
            final File fstabFile = new File("/system/etc/vold.fstab");

            if (fstabFile.exists()) {
                s = new Scanner(fstabFile);
            }

            while (s != null && s.hasNext()) {
                final String line = s.nextLine();
                if(line.length() == 0 || line.charAt(0) == '#'){
                    continue;
                }
                
                if (line.startsWith("dev_mount")) {
                    String tempLine=line.trim();
                    String tokens[] = new String[3];
                    tempLine = tempLine.replaceAll("\t"," ");

                    for (int i = 0; i < tokens.length; i++) {
                        int firstSpace = tempLine.indexOf(" ");
                        tokens[i] = tempLine.substring(0, firstSpace);
                        tempLine = tempLine.substring(firstSpace + 1).trim();
                    }
                    String path = tokens[2];
                    if (path.contains(":")){
                        //cut off after : to remove the number
                        path = path.substring(0, path.indexOf(":"));
                    }
                    if(!path.equals("/mnt/sdcard")){
                        realPaths.add(path);
                    }
                }
            }
            
            if(s != null){
                s.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
            
            if(s != null){
                s.close();
            }
        }


        // Keeps only volume paths that appear in fstab or among the raw mount points. The i--
        // makes the loop look at the element that moved into the freed index.
        for(int i = 0; i < volumePaths.size(); i++){
            String volumePath = volumePaths.get(i);
            if(!realPaths.contains(volumePath) && !rawPaths.contains(volumePath)){
                volumePaths.remove(i);
                i--;
            }
        }

        realPaths.clear();

	    // Use the directory listings as a rough way of excluding duplicate volumes
	    List<String> directoryListings = new ArrayList<String>(MaxSDCards);
        String sdCardSuffix = "";

	    // Each listing is built from the name hash and length of every entry, so two mount points
	    // of the same storage give equal strings and only the first is kept. Names follow the map
	    // size: first "sdCard", second "externalSdCard", then "sdCard_2" and upward.
	    for (String volume : volumePaths) {
		    File file = new File(volume);
		    // only existing directories are considered
		    if (file.exists() && file.isDirectory()) {
			    File[] contents = file.listFiles();
			    String listing = "[";
			    if (contents != null) {
				    for (File f : contents) {
					    listing += f.getName().hashCode() + ":" + f.length() + ", ";
				    }
			    }
			    listing += "]";
			    if (!directoryListings.contains(listing)) {
					if (volumes.size() == 0) {
	    				sdCardSuffix = "sdCard";
	    			} else if (volumes.size() == 1) {
		    			sdCardSuffix = "externalSdCard";
		    		} else {
		    			sdCardSuffix = "sdCard_" + volumes.size();
		    		}
				    directoryListings.add(listing);
				    volumes.put(sdCardSuffix, file);
			    }
		    }
	    }

        volumePaths.clear();

	    //if no volume was found, fall back to the external storage directory
	    if (volumes.isEmpty()) {
		    // Without any matched volume, main external storage alone is returned, so the map is
		    // never empty.
		    volumes.put("sdCard", Environment.getExternalStorageDirectory());
	    }
        
	    return volumes;
    }
}
