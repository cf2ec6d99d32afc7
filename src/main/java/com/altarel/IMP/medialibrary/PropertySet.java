/*
 * Keeps a set of MediaProperty keys in the same linear-probing table as PropertyMap, with one
 * elements array and no values. Membership goes by reference, adding a key already present changes
 * nothing, and the table doubles once size reaches three quarters of its length. No removal is
 * offered, so probe runs never get gaps.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class PropertySet implements Iterable<MediaProperty>
{
	public PropertySet()
	{
		// 3 is taken as the mask, not a capacity: 4 slots with a threshold of 3.
		this(3, 0);
	}

	public PropertySet(int capacity)
	{
		// Capacity 10 becomes 160/12 = 13, filled out to mask 15, so 16 slots and a threshold of
		// 12.
		this(PropertySet.tableSizeFor(capacity), 0);
	}

	public PropertySet(@NonNull PropertySet m)
	{
		this.mask = m.mask;
		this.threshold = m.threshold;
		this.size = m.size;

		this.elements = new MediaProperty[m.elements.length];
		// Copied slot for slot, so the new set keeps the same layout and shares the key objects.
		System.arraycopy(m.elements, 0, this.elements, 0, m.elements.length);
	}

	// Iterable<MediaProperty> method
	public Iterator<MediaProperty> iterator()
	{
		return new PropertySetIterator(this.elements);
	}

	public boolean contains(MediaProperty key)
	{
		int index = key.hash & this.mask;
		MediaProperty slot;

		while ((slot = this.elements[index]) != null)
		{
			if (slot == key)
			{
				return true;
			}

			index = (index + 1) & this.mask;
		}

		return false;
	}

	private int indexOf(MediaProperty key)
	{
		int index = key.hash & this.mask;
		MediaProperty slot;

		while ((slot = this.elements[index]) != null)
		{
			if (slot == key)
			{
				return index;
			}

			index = (index + 1) & this.mask;
		}

		return -1;
	}

	public void add(MediaProperty key)
	{
		if (key == null)
		{
			// The explicit check gives a null key this message; otherwise it would fail on
			// key.hash in indexOf.
			throw new NullPointerException("PVM: cannot contain null value");
		}

		int index = indexOf(key);

		// A key already present leaves size unchanged, so size counts distinct keys.
		if (index < 0)
		{
			// Resizing before the insert keeps an empty slot, which the probe loops in contains,
			// indexOf and insertElement need in order to stop.
			if (this.size >= this.threshold)
			{
				this.resize();
			}

			this.insertElement(key);
			++this.size;
		}
	}

	public void addAll(PropertySet other)
	{
		for (int i = 0; i < other.elements.length; ++i)
		{
			if (other.elements[i] != null)
			{
				// Goes through add, so keys already here are skipped and this set resizes as
				// needed.
				this.add(other.elements[i]);
			}
		}
	}

	private void insertElement(MediaProperty key)
	{
		int index = key.hash & this.mask;

		while (this.elements[index] != null)
		{
			index = (index + 1) & this.mask;
		}

		this.elements[index] = key;
	}

	private void resize()
	{
		MediaProperty[] oldelements = this.elements;
		int newCapacity = oldelements.length * 2;

		this.threshold = (newCapacity * 12) >>> 4;
		this.mask = newCapacity - 1;

		this.elements = new MediaProperty[newCapacity];

		for (int i = 0; i < oldelements.length; ++i)
		{
			if (oldelements[i] != null)
			{
				// Re-inserted rather than copied by index because the wider mask gives each key a
				// new home slot.
				this.insertElement(oldelements[i]);
			}
		}
	}

	private static int tableSizeFor(int cap)
	{
		int n = (cap << 4) / 12;

		n |= n >> 1;
		n |= n >> 2;
		n |= n >> 4;
		n |= n >> 8;
		n |= n >> 16;

		// n is now a power of two minus 1
		// e.g., 00000000 00000000 00000000 00000111

		return n;
	}

	private PropertySet(int mask, int size)
	{
		this.mask = mask;
		this.threshold = ((mask + 1) * 12) >>> 4;

		this.elements = new MediaProperty[mask + 1];

		this.size = 0;
	}

	public boolean equals(Object o)
	{
		if (o instanceof PropertySet)
		{
			PropertySet other = (PropertySet)o;

			// Since neither set holds a key twice, equal sizes plus every element of this set
			// being in other is enough.
			if (this.size != other.size)
			{
				return false;
			}

			for (int i = 0; i < this.elements.length; ++i)
			{
				// contains matches by reference, so sets holding different instances with equal
				// names are not equal.
				if (this.elements[i] != null && !other.contains(this.elements[i]))
				{
					return false;
				}
			}

			return true;
		}

		return false;
	}


	public String toString()
	{
		StringBuilder b = new StringBuilder();

		b.append('{');

		boolean hasValue = false;

		for (int i = 0; i < this.elements.length; ++i)
		{
			if (this.elements[i] != null)
			{
				if (hasValue)
				{
					b.append(", ");
				}

				b.append(this.elements[i]);

				hasValue = true;
			}
		}

		b.append('}');

		return b.toString();
	}

	// internal members
	private MediaProperty[] elements;
	private int size;
	private int threshold;
	private int mask;


	private static final class PropertySetIterator implements Iterator<MediaProperty>
	{
		public PropertySetIterator(@NonNull MediaProperty[] elements)
		{
			this.elements = elements;
			this.index = 0;

			this.skipEmptySlots();
		}

		public boolean hasNext()
		{
			// Valid because the constructor and next both call skipEmptySlots, leaving index on a
			// key or past the end.
			return this.index < this.elements.length && this.elements[this.index] != null;
		}

		public MediaProperty next()
		{
			if (this.index >= this.elements.length || this.elements[this.index] == null)
			{
				throw new NoSuchElementException();
			}

			MediaProperty p = this.elements[this.index++];

			this.skipEmptySlots();

			return p;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private void skipEmptySlots()
		{
			while (this.index < this.elements.length && this.elements[this.index] == null)
				++this.index;
		}

		// members
		private final MediaProperty[] elements;
		private int index;

	}
}
