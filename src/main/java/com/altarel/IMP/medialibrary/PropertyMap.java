/*
 * Maps MediaProperty keys to non-null values in an open-addressing hash table with linear probing,
 * kept in parallel keys and values arrays of power-of-two length. A slot is found by masking the
 * key's cached hash and stepping forward until the key or an empty slot turns up, so lookups need
 * at least one empty slot. put doubles the table once size reaches three quarters of its length.
 * Removal re-inserts the rest of the probe run so no key is stranded behind the new gap.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class PropertyMap implements Iterable<MediaProperty>
{
	public PropertyMap()
	{
		// 3 is taken as the mask, not a capacity: 4 slots with a threshold of 3.
		this(3, 0);
	}

	public PropertyMap(int capacity)
	{
		// tableSizeFor returns a mask; capacity 6 gives 96/12 = 8, filled out to 15, so 16 slots
		// and a threshold of 12.
		this(PropertyMap.tableSizeFor(capacity), 0);
	}

	public PropertyMap(@NonNull PropertyMap m)
	{
		this.mask = m.mask;
		this.threshold = m.threshold;
		this.size = m.size;

		this.keys = new MediaProperty[m.keys.length];
		System.arraycopy(m.keys, 0, this.keys, 0, m.keys.length);

		this.values = new Object[m.values.length];
		System.arraycopy(m.values, 0, this.values, 0, m.values.length);
	}

	// Iterable<MediaProperty> method
	public Iterator<MediaProperty> iterator()
	{
		return new PropertyMapIterator(this.keys);
	}


	public Object get(MediaProperty key)
	{
		// Masking keeps the start in range even for a negative hash: -5 & 7 is 3.
		int index = key.hash & this.mask;
		MediaProperty slot;

		while ((slot = this.keys[index]) != null)
		{
			// Keys match by reference, so another MediaProperty with an equal name is not found.
			if (slot == key)
			{
				return values[index];
			}

			index = (index + 1) & this.mask;
		}

		return null;
	}

	public boolean containsKey(MediaProperty key)
	{
		// Relies on put refusing null values, so a null from get means the key is absent.
		return this.get(key) != null;
	}

	private int indexOf(MediaProperty key)
	{
		int index = key.hash & this.mask;
		MediaProperty slot;

		while ((slot = this.keys[index]) != null)
		{
			if (slot == key)
			{
				return index;
			}

			index = (index + 1) & this.mask;
		}

		return -1;
	}

	public void put(MediaProperty key, Object value)
	{
		if (value == null)
		{
			throw new NullPointerException("PVM: cannot contain null value");
		}

		int index = indexOf(key);

		if (index < 0)
		{
			// Checking before the insert keeps an empty slot for probing; with 4 slots and
			// threshold 3, the fourth new key first doubles the table to 8.
			if (this.size >= this.threshold)
			{
				this.resize();
			}

			this.insert(key, value);
			++this.size;
		}
		else
		{
			this.values[index] = value;
		}
	}

	public void remove(MediaProperty key)
	{
		int index = indexOf(key);

		if (index >= 0)
		{
			removeAt(index);
		}
	}

	private void removeAt(int index)
	{
		this.keys[index] = null;
		this.values[index] = null;
		--this.size;

		// Every key after the gap up to the next empty slot is lifted out and re-inserted, because
		// get and indexOf stop at the first empty slot and would otherwise miss keys that had
		// probed past the removed one.
		int i = (index + 1) & this.mask;

		while (this.keys[i] != null)
		{
			MediaProperty currentKey = this.keys[i];
			Object currentValue = this.values[i];

			this.keys[i] = null;
			this.values[i] = null;

			this.insert(currentKey, currentValue);

			i = (i + 1) & this.mask;
		}
	}

	public void putAll(PropertyMap other)
	{
		for (int i = 0; i < other.keys.length; ++i)
		{
			if (other.keys[i] != null)
			{
				this.put(other.keys[i], other.values[i]);
			}
		}
	}

	private void insert(MediaProperty key, Object value)
	{
		int index = key.hash & this.mask;

		while (this.keys[index] != null)
		{
			index = (index + 1) & this.mask;
		}

		this.keys[index] = key;
		this.values[index] = value;
	}

	private void resize()
	{
		MediaProperty[] oldKeys = this.keys;
		Object[] oldValues = this.values;
		int newCapacity = oldKeys.length * 2;

		this.threshold = (newCapacity * 12) >>> 4;
		this.mask = newCapacity - 1;

		this.keys = new MediaProperty[newCapacity];
		this.values = new Object[newCapacity];

		for (int i = 0; i < oldKeys.length; ++i)
		{
			if (oldKeys[i] != null)
			{
				// Entries are re-inserted rather than copied by index because the wider mask gives
				// them new home slots.
				this.insert(oldKeys[i], oldValues[i]);
			}
		}
	}

	private static int tableSizeFor(int cap)
	{
		// Scaling by 16/12 leaves room for cap entries under the three-quarter threshold, and the
		// shifts then set every bit below the highest one; cap 3 gives 4, then 7.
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

	private PropertyMap(int mask, int size)
	{
		this.mask = mask;
		this.threshold = ((mask + 1) * 12) >>> 4;

		this.keys = new MediaProperty[mask + 1];
		this.values = new Object[mask + 1];

		this.size = 0;
	}


	public String toString()
	{
		StringBuilder b = new StringBuilder();

		b.append('{');

		boolean hasValue = false;

		for (int i = 0; i < this.keys.length; ++i)
		{
			if (this.keys[i] != null)
			{
				if (hasValue)
				{
					b.append(", ");
				}

				b.append(this.keys[i]);
				b.append('=');
				b.append(this.values[i]);

				hasValue = true;
			}
		}

		b.append('}');

		return b.toString();
	}

	// internal members
	private MediaProperty[] keys;
	private Object[] values;
	private int size;
	private int threshold;
	private int mask;


	private static final class PropertyMapIterator implements Iterator<MediaProperty>
	{
		public PropertyMapIterator(@NonNull MediaProperty[] elements)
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
