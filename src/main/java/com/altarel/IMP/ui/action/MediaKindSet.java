package com.altarel.IMP.ui.action;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.AppEnvironment;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Manages a set of MediaKinds.
 * 
 * This class is backed by a single long, with one bit per kind.
 */
public final class MediaKindSet implements Iterable<Integer> {

	public static final MediaKindSet NONE;
	public static final MediaKindSet VIDEO;
	public static final MediaKindSet PHOTO;
	public static final MediaKindSet ALBUM;
	public static final MediaKindSet EVENT_GROUP;
	public static final MediaKindSet VIDEO_STORY;

	public static final MediaKindSet ALL_SUPPORTED;
	static {
		// Read once when the class loads, so ALL_SUPPORTED keeps the same contents for the life of
		// the process.
		boolean videoStoriesSupported = AppEnvironment.isJellyBeanMr2OrLater();

		// kinds are bit positions within the set
		NONE = new MediaKindSet();
		VIDEO = new MediaKindSet();
		VIDEO.addBit(1);
		VIDEO.addBit(13);
		PHOTO = new MediaKindSet();
		PHOTO.addBit(1);
		PHOTO.addBit(13);
		ALBUM = new MediaKindSet();
		ALBUM.addBit(1);
		ALBUM.addBit(2);
		EVENT_GROUP = new MediaKindSet();
		EVENT_GROUP.addBit(1);
		EVENT_GROUP.addBit(2);
		VIDEO_STORY = new MediaKindSet();
		VIDEO_STORY.addBit(1);

		ALL_SUPPORTED = new MediaKindSet();
		ALL_SUPPORTED.addAll(PHOTO);
		ALL_SUPPORTED.addAll(VIDEO);
		ALL_SUPPORTED.addAll(ALBUM);
		ALL_SUPPORTED.addAll(EVENT_GROUP);
		if (videoStoriesSupported) {
			ALL_SUPPORTED.addAll(VIDEO_STORY);
		}
	}

	/**
	 * Bit n stands for kind n. Kind 0 is never stored, so the usable kinds are 1..63. Java uses
	 * only the low 6 bits of a long shift count, so kind 65 lands on bit 1.
	 */
	private long bits;
	
	/**
	 * Returns one of the shared constants, never a copy, so adding or removing bits on the result
	 * changes that constant for every caller. The first matching predicate wins. A null or
	 * unrecognised entity gives NONE.
	 */
	public static MediaKindSet forEntity(MediaEntity entity) {
		if (entity != null) {
			if (entity.isPhoto()) {
				return MediaKindSet.PHOTO;
			} 
			else if (entity.isVideo()) {
				return MediaKindSet.VIDEO;
			} 
			else if (entity.isAlbum()) {
				return MediaKindSet.ALBUM;
			} 
			else if (entity.isEventGroup()) {
				return MediaKindSet.EVENT_GROUP;
			}
			else if (entity.isVideoStory() && AppEnvironment.isJellyBeanMr2OrLater()) {
				return MediaKindSet.VIDEO_STORY;
			}
		}
		return MediaKindSet.NONE;
	}
	
	/**
	 * Class constructor
	 */
	public MediaKindSet() {
	}

	/**
	 * Class constructor
	 */
	public MediaKindSet(MediaKindSet other) {
		if (other != null) {
			this.bits = other.bits;
		} else {
			this.bits = 0L;
		}
	}

	/**
	 * add the bit represented by kind into the set
	 * @param kind the bit to add to the set
	 */
	public void addBit(int kind) {
		// Kind 0 is a no-op here and in removeBit, and hasBit reports it absent.
		if (kind == 0) {
			return;
		}
		this.bits |= (1L << kind);
	}

	/**
	 * add all bits from kind into the set
	 * @param kind the set whose bits are added to this set
	 */
	public void addAll(MediaKindSet kind) {
		if (kind != null) {
			this.bits |= kind.bits;
		}
	}

	/**
	 * remove the bit represented by kind from the set
	 * @param kind the bit to remove from the set
	 */
	public void removeBit(int kind) {
		if (kind == 0) {
			return;
		}
		this.bits &= ~(1L << kind);
	}

	/**
	 * checks if the set contains the bit
	 * @param kind the bit to check in the set
	 */
	public boolean hasBit(int kind) {
		if (kind == 0) {
			return false;
		}

		return (this.bits & (1L << kind)) != 0;
	}

	/**
	 * Compares the specified object with this object for equality. Returns true if the specified object is also a bitset and the two bitsets have 
	 * the same bits set to true.
	 * @param o The object to compare with.
	 * @return true if the object is the same as this object, false otherwise. 
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MediaKindSet) {
			MediaKindSet kind = (MediaKindSet) o;

			return kind.bits == this.bits;
		}

		return false;
	}

	/**
	 * Returns a hash code value for the object. This method is supported for the benefit of hash tables
	 */
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits. Equal sets still hash equally, but kinds 32..63 add nothing
		// to the hash. For example, bits 1 and 13 give 8194.
		return (int)bits;
	}

	/**
	 * Iterator that returns the bits (kinds) that are set in the MediaKindSet
	 */
	class KindIterator implements Iterator {
		private MediaKindSet owner;
		private int index;

		public KindIterator(MediaKindSet kinds) {
			this.owner = kinds;
		}

		@Override
		public boolean hasNext() {
			// Scans from the current index without moving it. next stops one past the kind it
			// returns, so current() returns index - 1. With bits 1 and 13, the first next leaves
			// index at 2 and returns 1.
			for (int i = this.index; i < 64; i++) {
				if (owner.hasBit(i)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public Object next() {			
			while (this.index < 64) {
				int i = index++;
				if (owner.hasBit(i)) {
					return current();
				}
			}
			throw new NoSuchElementException();
		}

		public Integer current() {
			return this.index - 1;
		}

		@Override
		public void remove() {
			// index already points past the current kind
			owner.removeBit(this.index - 1);
		}
	}

	/**
	 * @return an iterator of the currently set bits
	 */
	@Override
	public Iterator<Integer> iterator() {
		return new KindIterator(this);
	}
}
