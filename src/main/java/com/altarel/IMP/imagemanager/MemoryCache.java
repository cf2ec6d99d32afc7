/*
 * Keeps decoded bitmaps in RAM under a byte budget, keyed by URL spec, with several sizes allowed
 * per key. Each key maps to a singly linked chain of entries, newest first. Each entry also sits
 * in one of two doubly linked LRU lists, chosen by its type, with the head being least recently
 * used. get moves a hit to its list's tail, put evicts from the list heads when over budget, and
 * every public method except find synchronizes on lock.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.HashMap;

final class MemoryCache
{
	/**
	 * find takes no lock itself; inside this class it runs only while lock is held.
	 */
	public final Object lock = new Object();

	private HashMap<String, CacheEntry> entries = new HashMap<>();
	private CacheEntry[] heads = new CacheEntry[2];
	private CacheEntry[] tails = new CacheEntry[2];
	/**
	 * Defaults to 2 MB in total and 1 MB per bitmap until setMaxSize; a single entry may use at
	 * most half the budget.
	 */
	private int maxSize = 2 * 1024 * 1024;
	private int maxEntrySize = 1024 * 1024;
	private int currentSize;


	public MemoryCache()
	{
	}

	public int getMaxSize()
	{
		synchronized(lock)
			{ return maxSize; }
	}

	
	public void setMaxSize(int value)
	{
		synchronized(lock)
			{ maxSize = value; maxEntrySize = maxSize / 2; }
	}
	

	public DecodedImage get(String key, int width, int height, int scale)
	{
		synchronized(lock)
		{
			CacheEntry entry = find(key, width, height, scale);
			
			if(entry == null)
				return null;

			// A recycled bitmap is dropped on sight and reported as a miss.
			if(entry.bitmap.isRecycled())
			{
				removeEntry(entry);
				return null;
			}
			
			int type = entry.type;

			// move to the end of list
			if(tails[type] != entry)
			{
				if(entry.lruPrev != null)
					entry.lruPrev.lruNext = entry.lruNext;
				else
					heads[type] = entry.lruNext;
				
				if(entry.lruNext != null)
					entry.lruNext.lruPrev = entry.lruPrev;
				else
					tails[type] = entry.lruPrev;
				
				tails[type].lruNext = entry;
				entry.lruPrev = tails[type];
				entry.lruNext = null;
				tails[type] = entry;
			}
			
			// bit 0x0001 of the hints marks a full size image
			return new DecodedImage(entry.bitmap, entry.origin, (entry.hints & 1) != 0, entry.bitmapId);
		}
	}


	public boolean put(String key, Bitmap bitmap, int origin, int bitmapId, int type, int hints)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		if(bitmap.isRecycled())
			return false;
		
		int memSize = sizeOf(bitmap);

		// A bitmap over half the budget is refused outright; with a 43.5 MB budget, a 2048x1536
		// RGB_565 bitmap of about 6 MB fits.
		if(memSize > maxEntrySize)
			return false;
		
		synchronized(lock)
		{
			// Mode 0 finds an entry with the same width and height, which the new one replaces.
			CacheEntry entry = find(key, width, height, 0);
			if(entry != null)
				removeEntry(entry);
			
			if(currentSize + memSize > maxSize)
				trimCache(memSize);
			
			entry = new CacheEntry();
			
			entry.bitmap = bitmap;
			entry.width = (short)width;
			entry.height = (short)height;
			entry.origin = (byte)origin;
			entry.hints = (byte)hints;
			entry.key = key;
			entry.type = (byte)type;
			entry.bitmapId = bitmapId;
			
			// A full-size image is always eligible for the fuzzy lookup modes.
			if((hints & 1) != 0)
				entry.hints |= CacheEntry.FULL_SIMPLE;

			CacheEntry chainEntry = entries.get(key);

			// The new entry goes to the front of the chain, so lookups see newer sizes first.
			if(chainEntry != null)
				entry.chainNext = chainEntry;

			entries.put(key, entry);
			currentSize += memSize;
			
			if(tails[type] != null)
			{
				tails[type].lruNext = entry;
				entry.lruPrev = tails[type];
				tails[type] = entry;
			}
			else
			{
				heads[type] = tails[type] = entry;
			}
		}
		
		return true;
	}


	public void clear()
	{
		synchronized(lock)
		{
			entries.clear();

			for(int i = 0 ; i < 2 ; i++)
			{
				heads[i] = null;
				tails[i] = null;
			}
			
			currentSize = 0;
		}
	}
	

	/**
	 * Walks the key's chain. A negative width or height returns the first full-size entry, modes 1
	 * to 3 consider only full-simple entries, and an unknown mode returns null.
	 */
	public CacheEntry find(String key, int width, int height, int type)
	{
		CacheEntry entry = entries.get(key);

		if(entry == null)
			return null;
		
		if(width < 0 || height < 0)
		{
			// look for full size only
			while(entry != null)
			{
				if((entry.hints & 1) != 0)
					return entry;
					
				entry = entry.chainNext;
			}

			return null;
		}
		
		// exact size
		if(type == 0)
		{
			while(entry != null)
			{
				if(entry.width == width && entry.height == height)
					return entry;
					
				entry = entry.chainNext;
			}
		}
		else
		// one side matches, the other is not larger
		if(type == 1)
		{
			while(entry != null)
			{
				if((entry.hints & CacheEntry.FULL_SIMPLE) != 0)
				{
					if((entry.width == width && entry.height <= height) || (entry.height == height && entry.width <= width))
						return entry;
				}

				entry = entry.chainNext;
			}
		}
		else
		// one side matches, the other is not smaller
		if(type == 2)
		{
			while(entry != null)
			{
				if((entry.hints & CacheEntry.FULL_SIMPLE) != 0)
				{
					if((entry.width == width && entry.height >= height) || (entry.height == height && entry.width >= width))
						return entry;
				}
				entry = entry.chainNext;
			}
		}
		else
		// closest size
		if(type == 3)
		{
			// Keeps a candidate only if it is no worse on both axes: for a 200x200 target, an
			// entry of 190x300 (diffs 10, 100) is taken, then one of 250x210 (diffs 50, 10) is
			// skipped.
			CacheEntry result = null;
			
			int xdiff = Integer.MAX_VALUE;
			int ydiff = Integer.MAX_VALUE;

			while(entry != null)
			{
				int xd = Math.abs(entry.width - width);
				int yd = Math.abs(entry.height - height);
				
				if((entry.hints & CacheEntry.FULL_SIMPLE) != 0 && xd <= xdiff && yd <= ydiff)
				{
						if(xd == 0 && yd == 0)
							return entry;
				
						result = entry;
						xdiff = xd;
						ydiff = yd;
				}

				entry = entry.chainNext;
			}
			
			return result;
		}

        return null;
	}


	/**
	 * Requires an entry that is in its key's chain. The entry's own lruNext is left intact, which
	 * trimCache relies on to continue walking.
	 */
	private int removeEntry(CacheEntry entry)
	{
		if(entry == null)
			return 0;

		String key = entry.key;

		CacheEntry prev = null;
		CacheEntry cur = entries.get(key);
		int type = entry.type;

		while(cur != entry)
		{
			prev = cur;
			cur = cur.chainNext;
		}
		
		if(prev != null)
			prev.chainNext = entry.chainNext;
		else
			if(entry.chainNext != null)
				entries.put(key, entry.chainNext);
			else
				entries.remove(key);
		
		if(entry.lruPrev != null)
			entry.lruPrev.lruNext = entry.lruNext;
		else
			heads[type] = entry.lruNext;
		
		if(entry.lruNext != null)
			entry.lruNext.lruPrev = entry.lruPrev;
		else
			tails[type] = entry.lruPrev;

		int size = sizeOf(entry.bitmap);

		currentSize -= size;
		
		return size;
	}


	/**
	 * Evicts least recently used entries from list 0, then list 1, stopping once the bytes freed
	 * reach the requested amount; returns the bytes freed.
	 */
	private int trimCache(int pixels)
	{
		int total = 0;
		
		for(int i = 0 ; i < 2 ; i++)
		{
			CacheEntry entry = heads[i];

			while(entry != null)
			{
				total += removeEntry(entry);
				
				if(total >= pixels)
					break;

				entry = entry.lruNext;
			}

			if(total >= pixels)
				break;
		}

		return total;
	}


	private static int sizeOf(Bitmap bitmap)
	{
		// Counts bytes, including any row padding.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	
	public static int calculateMaxSize(@NonNull Context context, float minMemFraction, float maxMemFraction, float minScreenFraction)
	{
		long max = Runtime.getRuntime().maxMemory();
		
		// Long.MAX_VALUE means no heap limit, so a 16 MB heap is assumed instead.
		if(max == Long.MAX_VALUE)
			max = 16 * 1024 * 1024;
		
		WindowManager wmgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmgr.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Bytes for a full screen at 4 bytes per pixel.
		int screenSize = size.x * 4 * size.y;
		
		return (int)Math.min(Math.max(max * minMemFraction, screenSize * minScreenFraction), max * maxMemFraction);
	}
	
	
	private static final class CacheEntry
	{
		/**
		 * Hint bit 0x2 marks an entry that may satisfy modes 1 to 3 of find.
		 */
		static final int FULL_SIMPLE = 0x0002;
    
		/**
		 * Next entry with the same key but another size.
		 */
		CacheEntry chainNext;
		CacheEntry lruPrev, lruNext;
		Bitmap bitmap;
		String key;
		short width, height;
		byte type;
		byte origin;
		byte hints;
		int bitmapId;
  
		@Override
		public String toString()
		{
			return "   Image(\"" + key + "\", w: " + width + ", h: " + height + ", o: " + origin +
				", hints: " + hints + ", bid: " + bitmapId + ", size: " +
				String.format("%,d KB", sizeOf(bitmap) / 1024) +
				")\n"; 
		}
	}
}
