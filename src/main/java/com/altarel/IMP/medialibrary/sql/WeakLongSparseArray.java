/*
 * Maps long keys to weakly held values in two parallel arrays kept sorted by key, found by binary
 * search. A ReentrantReadWriteLock guards the arrays. Removed or collected entries are first
 * marked with the DELETED sentinel and flagged through needsGc. compact later squeezes them out,
 * either on demand through gc or when put finds the arrays full. put can reuse a DELETED slot when
 * the new key's insertion point lands on it, which avoids shifting elements.
 */
package com.altarel.IMP.medialibrary.sql;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WeakLongSparseArray<E> implements Cloneable {
    /**
     * Compared by identity to mark an emptied slot while keeping its key in place, so the keys
     * stay sorted and searchable.
     */
    private static final Object DELETED = new Object();
    /**
     * Set whenever a slot becomes DELETED. It tells gc and put that compact can reclaim space.
     */
    private boolean needsGc = false;
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
    
    /**
     * Creates a new SparseArray containing no mappings.
     */
    public WeakLongSparseArray(int initialCapacity) {
        // Adds 99 to the requested capacity, so the no-argument constructor, which asks for 1,
        // starts with arrays of length 100.
        initialCapacity = growSize(initialCapacity);
        keys = new long[initialCapacity];
        values = new Object[initialCapacity];
        size = 0;
    }
    
    /**
     * Creates a new SparseArray containing no mappings.
     */
    public WeakLongSparseArray() {
        this(1);
    }
    
    /**
     * @return a copy of all the mappings contained in this {@code SparseArray}.
     */
    @SuppressWarnings("unchecked")
    public WeakLongSparseArray<E> copy() {
        WeakLongSparseArray<E> clone = null;
        lock.readLock().lock();
        try {
            // super.clone copies fields as they are, so the clone shares this object's lock
            // instance and copies its size and needsGc values. Only the two arrays are duplicated,
            // and the values array still holds the same WeakReference objects.
            clone = (WeakLongSparseArray<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            /* ignore */
        } finally {
            lock.readLock().unlock();
        }
        return clone;
    }
    
    /**
     * Gets the Object mapped from the specified key, or {@code null} if no such mapping has been made.
     */
    public E get(long key) {
        return get(key, null);
    }
    
    /**
     * Gets the Object mapped from the specified key, or the specified Object if no such mapping has been made.
     */
    @SuppressWarnings("unchecked")
    public E get(long key, E valueIfKeyNotFound) {
        E value = valueIfKeyNotFound;
        lock.readLock().lock();
        try {
            // Searches only the first size entries; slots beyond size are never treated as mapped.
            int i = binarySearch(keys, 0, size, key);
            if (i >= 0) {
                Object slot = values[i];
                if (slot != DELETED) {
                    WeakReference<E> wr = (WeakReference<E>) slot;
                    value = wr.get();
                    // The referent was collected: the slot is turned into DELETED so later lookups
                    // and compaction see it as gone, and the caller gets the default.
                    if (value == null) {
                        needsGc = true;
                        values[i] = DELETED;
                        return valueIfKeyNotFound;
                    }
                }
            }
        }
        finally {
            lock.readLock().unlock();
        }
        
        return value;
    }
    
    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(long key) {
        lock.writeLock().lock();
        try {
            int i = binarySearch(keys, 0, size, key);
            if (i >= 0) {
                if (values[i] != DELETED) {
                    values[i] = DELETED;
                    needsGc = true;
                }
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void delete(long key) {
        remove(key);
    }

    /** Reclaim memory used by dead references
     */
    public void gc() {
        // Does nothing unless a removal or a collected reference was recorded since the last
        // compaction or clear.
        if (needsGc) compact();
    }
    
    private void compact() {
        lock.writeLock().lock();
        try {
            int n = size;
            long[] keys = this.keys;
            Object[] values = this.values;
            int j=0;
            // A two-index sweep: i reads, j writes. Live entries move down over DELETED and
            // collected slots, keeping their key order.
            for (int i=0; i<n; ++i) {
                Object value = values[i];
                if (value != DELETED) {
                    WeakReference<E> ref = (WeakReference<E>) value;
                    if (ref!=null && ref.get() != null) {
                        if (i!=j) {
                            keys[j] = keys[i];
                            values[j] = ref;
                            // Clears the old slot so the moved reference is held only once.
                            values[i] = null;
                        }
                        ++j;
                    }
                }
            }
            
            needsGc = false;
            // Entries at j and above are beyond size and are no longer searched.
            size = j;
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Adds a mapping from the specified key to the specified value, replacing the previous mapping from the specified key if there was one.
     */
    public synchronized void put(long key, E value) {
        lock.writeLock().lock();
        try {
            // A hit replaces the stored reference. A key that was DELETED comes back to life in
            // the same slot.
            int i = binarySearch(keys, 0, size, key);
            if (i >= 0) {
                WeakReference<E> wr = new WeakReference<E>(value);
                values[i] = wr;
            }
            else {
                // Turns the encoded miss back into the insertion point: the index of the first key
                // greater than the new key.
                i = ~i;
                // The key here is larger than the new key and its neighbour below is smaller, so
                // overwriting this dead slot keeps the keys sorted without any shift.
                if (i < size && values[i] == DELETED) {
                    keys[i] = key;
                    WeakReference<E> wr = new WeakReference<E>(value);
                    values[i] = wr;
                    return;
                }
                
                // Compacts only when full; otherwise the array grows or shifts without reclaiming
                // dead slots.
                if (needsGc && size >= keys.length) {
                    compact();
                    
                    // Search again because indices may have changed.
                    i = ~binarySearch(keys, 0, size, key);
                }
                if (size >= keys.length) {
                    // Grows by 99 slots beyond the needed size, for example from 100 to 200 when
                    // size is 100.
                    int n = growSize(size + 1);
                    long[] nkeys = new long[n];
                    Object[] nvalues = new Object[n];
                    System.arraycopy(keys, 0, nkeys, 0, keys.length);
                    System.arraycopy(values, 0, nvalues, 0, values.length);
                    keys = nkeys;
                    values = nvalues;
                }
                
                // Opens a gap at i by shifting the tail up one slot, unless the key goes at the
                // end.
                if (size - i != 0) {
                    System.arraycopy(keys, i, keys, i + 1, size - i);
                    System.arraycopy(values, i, values, i + 1, size - i);
                }
                keys[i] = key;
                WeakReference<E> wr = new WeakReference<E>(value);
                values[i] = wr;
                ++size;
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Removes all mappings from this {@code SparseArray}.
     */
    public void clear() {
        lock.writeLock().lock();
        try {
            // Only the first size slots can hold references; nulling them lets the reference
            // objects be collected. The keys are left as they are.
            int n = size;
            Object[] values = this.values;
            for (int i = 0; i < n; i++) {
                values[i] = null;
            }
            size = 0;
            needsGc = false;
        }
        finally {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Returns the index of key when found, else the bitwise complement of its insertion point. For
     * keys {3,7,9} and key 8, high narrows to 2, a[2] is 9, and the result is ~2 (−3).
     */
    private static int binarySearch(long[] a, int start, int len, long key) {
        int high = start + len, low = start - 1, guess;
        
        while (high - low > 1) {
            guess = (high + low) / 2;
            
            if (a[guess] < key) {
                low = guess;
            }
            else {
                high = guess;
            }
        }
        
        // Every key is smaller than the target, so the insertion point is the end of the range.
        if (high == start + len) {
            return ~(start + len);
        }
        else if (a[high] == key) {
            return high;
        }
        else {
            return ~high;
        }
    }
    
    /**
     * Growth is linear, always 99 extra slots, rather than proportional to the current size.
     */
    private static int growSize(int currentSize) {
        return currentSize + /*growth*/99;
    }
    
    private long[] keys;
    private Object[] values;
    private int size;
}
