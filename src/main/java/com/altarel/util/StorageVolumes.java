package com.altarel.util;

import android.os.Environment;
import android.os.FileUtils;

import com.altarel.IMP.configuration.ConfigManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/** 
 * Helper class to address various
 *  device quirks related to the storage.
 *  
 *  Some devices offer more than one external volume, but offer all
 *  of them via the same path.
 */
public final class StorageVolumes {
    private static String pictureInstagramPath;
    private static String movieInstagramPath;
    
	// Paths under the sd card root used by Android apps
	private static final String[] downloadDirs = new String[] { "Download/","Downloads/" };
	private static final String[] musicDirs = new String[] { "Music/","Sound/","Sounds/" };
	private static final String[] movieDirs = new String[] { "Movies/","Movie/", "Videos/","Video/" };
	private static final String[] pictureDirs = new String[] { "Pictures/", "Picture/", "Graphics/","Images/" };
	private static final String[] ringtoneDirs = new String[] { "Ringtones/","Ringtone/","Music/","Sound/","Sounds/" };
	private static final String[] cameraDirs = new String[] { "DCIM/","Camera/","Cameras/" };
	private static final String[] cameraFolderNames = new String[] { "Camera", "100MEDIA", "100ANDRO" };
	private static final String[] uploadDirs = new String[] { "RealTimes Uploads" };

	private static final String KEY_MOUNTS_FILE = "/proc/mounts";
	private static final String KEY_FSTAB_FILE = "/system/etc/vold.fstab";
	private static final String KEY_MEDIA_FS_PREFIX = "/dev/block/vold/";
	private static final String KEY_FUSE_PREFIX = "/dev/fuse";
	private static final String KEY_VIRTUAL_SDCARD_MOUNT_POINT10 = "/mnt/sdcard";

	/**
	 * Index order is the dirType contract: 0 download, 1 music, 2 movie, 3 picture, 4 ringtone, 5
	 * camera, 6 camera folder names, 7 upload. The Instagram lookups rely on 2 and 3.
	 */
	private static final String[][] allDirs = {
		downloadDirs, 
		musicDirs, 
		movieDirs, 
		pictureDirs, 
		ringtoneDirs,
		cameraDirs,
		cameraFolderNames, 
		uploadDirs, 
	};

	/**
	 * Created eagerly, so getInstance() needs no locking.
	 */
	private static StorageVolumes instance = new StorageVolumes();
	
	public static StorageVolumes getInstance() {
		return instance;
	}
	
	/**
	 * Get the root of the external storage directory.
	 * 
	 * @return the root of the SDcard File
	 */
	static public File getExternalStorageRoot() {
		return Environment.getExternalStorageDirectory();
	}
	
	/*
	 * @description Get the array of path names to assist with dynamic discovery
	 *              of storage directory volumes
	 * @param dirType specifies the type of directory, an index into the
	 *        table of directory name arrays
	 * @return The array of paths for the specified directory type
	 */
	public String[] getDirNames( final int dirType ) {
		// An index outside 0 to 7 throws ArrayIndexOutOfBoundsException. The returned array is the
		// shared table entry itself.
		return allDirs[dirType];
	}

	/**
	 * @description List the first existing directory of the specified type
	 *              on the specified volume
	 * @param sdCardDir
	 *            The root directory of the storage volume to test
	 * @param dirType
	 *            The type of directory to test for
	 * @return A collection holding the first existing directory of the
	 *         specified type, or an empty collection if there is none
	 */
	public Collection<File> listExistingDirs( final File sdCardDir, final int dirType ) {

		String[] dirNames = getDirNames(dirType);

		ArrayList<File> dirs = new ArrayList<File>(8);
		boolean found = false;

		if (sdCardDir.exists()) {
			// Array order sets precedence: on a card with both Movies/ and Videos/, only Movies/
			// is returned.
			for ( int i = 0; i < dirNames.length && !found; i++ )
			{
  			    File dir = new File(sdCardDir, dirNames[i]);
				found = dir.exists();
				if (found) {
					dirs.add(dir);
				}
            }
        }

		return dirs;
    }

	/**
	 * The roots come from a HashMap, so their order is unspecified, and each call rescans the
	 * mounts.
	 */
	public Collection<File> getVolumeRoots() {
		return discoverVolumes().values();
	}

	/**
	 * Get the id of the volume at the specified path. The FAT volume id is
	 * used when available, otherwise a generated id stored in the root of
	 * the volume.
	 */
	public String getVolumeId( final String path ) {
		String id = null;
		try {
			// Any Throwable, including linkage errors, falls through to the id file. Example: FAT
			// id 0x1A2B3C4D gives "fvi_1a2b3c4d".
			int fsVolumeId = (Integer) FileUtils.class.getMethod( "getFatVolumeId", String.class ).invoke( null, path );
			if ( fsVolumeId != -1 )
				id = "fvi_" + Integer.toHexString( fsVolumeId );  
		}
		catch ( Throwable tx ) {

		}
		
		if ( id != null )
			return id;
		
		// Try reading previously-generated id file.
		File volumeIdFile = new File( path, ".rp_vol_id" );
		String volumeId = null;
	    if ( volumeIdFile.exists() ) {   // If it does - read the stored id
	    	DataInputStream volumeIdStream = null;
	    	try {
	    		volumeIdStream = new DataInputStream( new FileInputStream(volumeIdFile) );
	    		// readUTF matches the writeUTF format used below. A read failure leaves volumeId
	    		// null, so a new id is generated and written over the file.
	    		volumeId = volumeIdStream.readUTF();
	    	}
	    	catch( Exception ex ) {}
	    	finally {
	    		try {
	    			if ( volumeIdStream != null )
	    				volumeIdStream.close();
	    		}
	    		catch( Exception ex ) {}
	    	}
	    }
	    
	    if ( volumeId != null )
	    	return "uuid_" + volumeId;
	    
	    // Generate another id for this volume
	    id = UUID.randomUUID().toString();
	    
	    // Try to persist the id in the root of the volume.
		DataOutputStream volumeIdStream = null;
	    try {
	    	volumeIdStream = new DataOutputStream( new FileOutputStream(volumeIdFile) );  
	    	volumeIdStream.writeUTF( id );
	    }
	    catch( Exception ex ) {
	    	// This can be a read-only volume.
	    	id = null;  // don't rely on unpersisted ids
	    }
		finally {
    		try {
    			if ( volumeIdStream != null )
    				volumeIdStream.close();
    		}
    		catch( Exception ex ) {}
		}
	    
	    if ( id != null )
	    	return "uuid_" + id;
	    
	    // Null only when there is no FAT id and the id file can be neither read nor written.
	    return null;
	}

	public boolean isNonEmptyDir( final File sdCardDir ) {
		if ( sdCardDir == null )
	        return false;
		if ( !sdCardDir.exists() )
	        return false;
		if ( !sdCardDir.isDirectory() )
	        return false;
		if ( !sdCardDir.canRead() )
	        return false;
		
		int childCount = 0;
		try
		{
		    String[] childFiles = sdCardDir.list();
		    // list() can return null on an I/O error, and the resulting exception counts as zero
		    // children.
		    childCount = childFiles.length;
		}
		catch( Exception ex )
		{
		    childCount = 0;  // can't enumerate it
		}

		return childCount > 0;
	}

	/*
	 * Inspect the existing sdcard locations and attempt to determine
	 * which are backed by an external volume.
	 */
	private Map<String,File> discoverVolumes() {
		Map<String, File> volumeRoots = new HashMap<String, File>(10);
		
		// /mnt/sdcard is seeded first, so if it survives it is the first root kept below and gets
		// the name "sdCard".
		List<String> devBlockMountPoints = new ArrayList<String>(10);
		List<String> fuseFsMountPoints = new ArrayList<String>(10);
		List<String> fstabRoots = new ArrayList<String>(10);
		
		// Start with the primary 
		devBlockMountPoints.add("/mnt/sdcard" );
		fstabRoots.add( "/mnt/sdcard" );
		
		// First Pass: /proc/mounts for vold block devices and fuse mount points
		Scanner scanner = null;
		try 
		{
	    	File fileVolumes = new File( KEY_MOUNTS_FILE );
	    	if ( fileVolumes.exists() ) {
				scanner = new Scanner(fileVolumes);
				while( scanner.hasNext() ) {
					String line = scanner.nextLine();
					if ( line.startsWith(KEY_MEDIA_FS_PREFIX ) ) {
						// A /proc/mounts line reads "device mountpoint type options ...", so field
						// 1 is the mount point.
						String mountPoint = line.split(" ")[1];
						if ( !mountPoint.equals(KEY_VIRTUAL_SDCARD_MOUNT_POINT10) )
							devBlockMountPoints.add( mountPoint );
					}
					else if ( line.startsWith(KEY_FUSE_PREFIX ) ) {
						String mountPoint = line.split(" ")[1];
						if ( !mountPoint.equals(KEY_VIRTUAL_SDCARD_MOUNT_POINT10) )
							fuseFsMountPoints.add( mountPoint );
					}
				}
	    	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if ( scanner != null )
				scanner.close();
		}
		
		// Second pass: collect the mount points of entries whose source is one
		// of the mount points found so far
		scanner = null;
		try
		{
	    	File fileVolumes = new File( KEY_MOUNTS_FILE );
	    	if ( fileVolumes.exists() ) { 
				scanner = new Scanner(fileVolumes);
				while( scanner.hasNext() ) {
					String line = scanner.nextLine();
					for( String mediaPoint : devBlockMountPoints ) {
						// A prefix match on the device field catches entries mounted from a path
						// under a known block mount point.
						if ( line.startsWith( mediaPoint ) ) {
							String mountPoint = line.split(" ")[1];
							if ( !mountPoint.equals(KEY_VIRTUAL_SDCARD_MOUNT_POINT10) )
								fuseFsMountPoints.add( mountPoint );
						}
					}
				}
	    	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if ( scanner != null )
				scanner.close();
		}
		
		// Replace block mount points by fuse mount points that have the same file name
		if ( fuseFsMountPoints.isEmpty() == false ) {
			for ( int i = 0; i < devBlockMountPoints.size(); ++i ) {
				String volumeName = devBlockMountPoints.get(i);
				volumeName = PathUtils.getFileName(volumeName);
				
				for ( String fuseFsMountPoint : fuseFsMountPoints ) {
					String fuseFsName = PathUtils.getFileName(fuseFsMountPoint);
					if ( volumeName.equals(fuseFsName) ) {
						devBlockMountPoints.set(i, fuseFsMountPoint);
					}
				}
			}
		}
		
		// Third pass: collect the mount points listed in vold.fstab
		scanner = null;
		try
		{
	    	File fileVolumes = new File( KEY_FSTAB_FILE );
	    	if ( fileVolumes.exists() ) { 
				scanner = new Scanner(fileVolumes);
				while( scanner.hasNext() ) {
					String line = scanner.nextLine();
					if ( line.length() == 0 )
						continue;
					if ( line.charAt(0) == '#' )
						continue;
					
					if ( !line.startsWith("dev_mount") )
						continue;
					
					line = line.trim();
					// Tabs become spaces so the space-based split below also handles tab-separated
					// columns.
					line = line.replaceAll("\t", " ");
					
					// Expected form is "dev_mount label mountpoint[:extra] ...", so tokens[2] is
					// the mount point. A line with fewer than four space-separated fields throws
					// and ends this pass, keeping the roots already collected.
					String[] tokens = new String[3];
					
					for ( int i = 0; i < tokens.length; ++i ) {
						int fIndex = line.indexOf(" ");
						tokens[i] = line.substring( 0, fIndex );
						line = line.substring( fIndex + 1 );
						line = line.trim();
					}
					
					// Third token may have more parameters appended to it, first one appears to be the root.
					String candidateMountPoint = tokens[2];
					int fIndex = candidateMountPoint.indexOf(":");
					if ( fIndex > -1 )
						candidateMountPoint = candidateMountPoint.substring( 0, fIndex );
					
					if ( !candidateMountPoint.equals("/mnt/sdcard" ) )
						fstabRoots.add( candidateMountPoint );
				}
	    	}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if ( scanner != null )
				scanner.close();
		}
		
		// Discard mount points found neither in fstab nor among the fuse mount points
		for ( int i = 0; i < devBlockMountPoints.size(); ++i ) 
		{
			String mountPoint = devBlockMountPoints.get(i);
			if ( fstabRoots.contains(mountPoint) ||
				 fuseFsMountPoints.contains(mountPoint) ) 
			{  // Found in either?
				continue;
			}
			// Decrementing i keeps the loop on the element that moved into the removed slot.
			devBlockMountPoints.remove(i--);
		}

		// Another pass - try eliminating possible duplicate roots based on children of the volume.
		
		fstabRoots.clear();
		List<String> fileRootSignatures = new ArrayList<String>(10);
		
		for ( String mountPoint : devBlockMountPoints ) 
		{
			File volumeFile = new File( mountPoint );
			if ( !volumeFile.exists() )
				continue;
			
			if ( !volumeFile.isDirectory() )
				continue;

			// Sign the folder by the file names with lens values
			File[] files = volumeFile.listFiles();
			// Two roots with the same child names and sizes count as one volume, such as one card
			// mounted at two paths. Two empty roots both sign as "[]" and also collapse into one.
			String volumeSignature = "[";
			if ( files != null )
				for ( File file : files )
					volumeSignature += file.getName().hashCode() + ":" + file.length() + ", ";
			
			volumeSignature += "]";
			
			if ( fileRootSignatures.contains(volumeSignature) )
				continue;
			
			// Names follow the order kept: first "sdCard", second "externalSdCard", then
			// "sdCard_2", "sdCard_3" and so on.
			String volumeName = "sdCard_" + volumeRoots.size();
			if ( volumeRoots.size() == 0 )
				volumeName = "sdCard";
			else if ( volumeRoots.size() == 1 )
				volumeName = "externalSdCard";
			
			fileRootSignatures.add( volumeSignature );
			volumeRoots.put( volumeName, volumeFile );
		}
		devBlockMountPoints.clear();
		
		if ( volumeRoots.isEmpty() ) {
			// The map is never empty: the platform's primary external storage is the fallback.
			volumeRoots.put( "sdCard", Environment.getExternalStorageDirectory() );
		}
		
		return volumeRoots;
	}

	/**
	 * The generic no-media folder under the converted and cached media items.
	 * 
	 * @return The root folder for files that should be hidden from content providers
	 */
	public File getNoMediaFolder() {
	    // .nomedia tells the media scanner to skip this folder. If creating it fails, the error is
	    // logged and the folder is still returned.
	    File cachedMediaFolder = ConfigManager.getConfig().getCachedMediaFolder( true );
		
		// inject a no-media file if not already in place.
		File noMediaFile = new File( cachedMediaFolder, ".nomedia" );
		if ( !noMediaFile.exists() ) {
			try {
			    noMediaFile.createNewFile();
				IMPUtil.scanMediaFile(noMediaFile);
			}
			catch( IOException ex ) {
				ex.printStackTrace();
			}
		}
		
		return cachedMediaFolder;
	}

	
	public synchronized String getInstagramMoviesDir() {
        // Only a found path is cached, for the life of the process. A miss rescans on every call,
        // and a cached path is returned even if the folder is later deleted.
        if (movieInstagramPath != null) {
			return movieInstagramPath;
		}

		File externalRoot = getExternalStorageRoot();
		// movie directory names
		String[] dirNames = getDirNames(2);

		for (int idx = 0; idx < dirNames.length; idx++) {
			File externalMoviesFolder = new File(externalRoot, dirNames[idx]
					+ "Instagram/");

            if (externalMoviesFolder.exists()) {
				try {
					movieInstagramPath = externalMoviesFolder
							.getCanonicalPath();
					return movieInstagramPath;
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}

        return null;
	}

	public synchronized String getInstagramPicturesDir() {
        // Same caching rule as getInstagramMoviesDir(), using the picture directory names.
        if (pictureInstagramPath != null) {
			return pictureInstagramPath;
		}

		File externalRoot = getExternalStorageRoot();
		// picture directory names
		String[] dirNames = getDirNames(3);
		for (int idx = 0; idx < dirNames.length; idx++) {
			File externalPicturesFolder = new File(externalRoot, dirNames[idx]
					+ "Instagram/");
            if (externalPicturesFolder.exists()) {
				try {
					pictureInstagramPath = externalPicturesFolder
							.getCanonicalPath();
					return pictureInstagramPath;
				} catch (IOException io) {
					io.printStackTrace();
				}
			}
		}
		return null;
	}
	
}
