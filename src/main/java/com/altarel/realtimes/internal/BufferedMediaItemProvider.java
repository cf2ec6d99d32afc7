/*
 * Presents another provider's items one at a time while letting callers peek ahead. The list's
 * first element is always the current item. getMediaItemAt pulls further items from the wrapped
 * provider into the list, and moveToNext uses up those items before it advances the wrapped
 * provider again. moveToFirst must run before the other calls, because the list starts empty.
 */
package com.altarel.realtimes.internal;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaItemProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * Wraps a MediaItemProvider and buffers the items that were read ahead of the current one.
 */
public class BufferedMediaItemProvider implements MediaItemProvider {

    private MediaItemProvider provider;
    private List<MediaItem> buffer;

    public BufferedMediaItemProvider(MediaItemProvider provider)
    {
        this.provider = provider;
        buffer = new LinkedList<>();
    }

    @Override
    public boolean moveToFirst() {
        buffer.clear();
        if (!provider.moveToFirst())
        {
            return false;
        }
        buffer.add(provider.getMediaItem());
        return true;
    }

    @Override
    public boolean moveToNext() {
        // Drops the current item; any item already peeked becomes current without calling the
        // wrapped provider.
        buffer.remove(0);
        if (buffer.isEmpty())
        {
            if (!provider.moveToNext())
            {
                return false;
            }
            buffer.add(provider.getMediaItem());
        }
        return true;
    }

    @Override
    public MediaItem getMediaItem() {
        return buffer.get(0);
    }

    public MediaItem getMediaItemAt(int index)
    {
        // Index 0 is the current item, so asking for index 2 with only the current item buffered
        // pulls two more. Returns null when the wrapped provider runs out, and keeps the items
        // already pulled.
        while (index >= buffer.size())
        {
            if (!provider.moveToNext())
            {
                return null;
            }
            buffer.add(provider.getMediaItem());
        }
        return buffer.get(index);
    }


}
