/*
 * Persists Signature objects with Java serialization, one file per media item, split between a
 * "local" and a "cloud" subdirectory. The file name is the URL-safe Base64 form of the SHA-1
 * digest of the item's global persistent ID, with a ".chc" suffix. A single instance is created
 * lazily. initDirectories must run before save, load or clear, because those methods resolve paths
 * through the directory fields. A cache version number is kept in app preferences.
 */
package com.altarel.IMP.photo;

import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureCache {

	private File localDir = null;
	private File cloudDir = null;
	private static SignatureCache instance;

	public static SignatureCache getInstance() {
		if(instance == null) {
			instance = new SignatureCache();
		}
		return instance;
	}

	/**
	 * Both subdirectories are created if they are absent; until this runs, both fields are null.
	 */
	public void initDirectories(File dir) {
		this.localDir = new File(dir, "local");
		this.cloudDir = new File(dir, "cloud");
		this.localDir.mkdirs();
		this.cloudDir.mkdirs();
	}

	public void save(MediaItem item, Signature sig) throws Exception {
		// An existing file for the same item is overwritten.
		FileOutputStream fileOut = new FileOutputStream(fileFor(item));
		try {
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(sig);
			out.close();
		} finally {
			fileOut.close();
		}
	}
	
	public Signature load(MediaItem item) throws Exception {
		// The path is resolved through the singleton's directories rather than through this
		// object's fields.
		FileInputStream fileIn = new FileInputStream(getInstance().fileFor(item));
		try {
			ObjectInputStream in = new ObjectInputStream(fileIn);
			Signature ret = (Signature)in.readObject();
			in.close();
			return ret;
		} finally {
			fileIn.close();
		}
	}

	private File fileFor(MediaItem item) throws NoSuchAlgorithmException {
		// items on local device types go to the local directory, all others to the cloud one
		File dir = (item.getDeviceTypeMask() & 0x8403) != 0 ? this.localDir : this.cloudDir;

	    MessageDigest mdSrc = MessageDigest.getInstance("SHA-1");
	    mdSrc.update(item.getGlobalPersistentID().getBytes(), 0, item.getGlobalPersistentID().getBytes().length);
	  	byte[] baSrc = mdSrc.digest();
	  	
		// The URL-safe alphabet keeps '/' out of the generated file name.
		String fileName =  Base64.encodeToString(baSrc, Base64.URL_SAFE) + ".chc";
		return new File(dir, fileName);
	}

	public int getCacheVersion() {
		// Returns 8 when the preference is unset; the value is read as a long but written as an
		// int.
		return (int) AppConfig.getLongPreference("cache_version_shared_pref", 8L);
	}

	public void setCacheVersion(int cacheVersion) {
		AppConfig.setIntPreference("cache_version_shared_pref", cacheVersion);
	}

	/**
	 * Only the entries directly inside each directory are deleted; the directories themselves
	 * remain.
	 */
	public void clear() {
		File[] files = this.localDir.listFiles();
		for(File file: files) {
			file.delete();
		}
		files = this.cloudDir.listFiles();
		for(File file: files) {
			file.delete();
		}
	}
}
