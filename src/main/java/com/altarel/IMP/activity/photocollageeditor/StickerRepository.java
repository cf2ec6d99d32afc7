/*
 * Keeps the app-wide sticker groups in static storage, along with a lazily built flat list of all
 * their stickers. addStickerGroups replaces the groups. clear empties them and drops the flat
 * list, so the next getStickers call rebuilds it.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.util.ArrayList;
import java.util.List;

public class StickerRepository
{
    @NonNull
    public static List<Sticker> getStickers()
    {
        if (cachedStickers == null)
        {
            // Built on first use by joining each group's stickers in group order.
            cachedStickers = new ArrayList<>(256);

            for (StickerGroup group : getStickerGroups())
            {
                cachedStickers.addAll(group.getStickers());
            }
        }

        return cachedStickers;
    }

    @Nullable
    public static Sticker findSticker(@NonNull String name)
    {
        // Linear scan returning the first sticker with an exactly equal name, or null if none
        // matches.
        for (Sticker sticker : getStickers())
        {
            if (sticker.getName().equals(name))
            {
                return sticker;
            }
        }

        return null;
    }

    @NonNull
    public static List<StickerGroup> getStickerGroups()
    {
        // Returns the live static list, so later adds or clears change what earlier callers hold.
        return stickerGroups;
    }

    public static void addStickerGroups(ArrayList<StickerGroup> stickerGroups)
    {
        // Clearing first makes this a replacement rather than an append, and it also drops the
        // stale flat list.
        clear();

        StickerRepository.stickerGroups.addAll(stickerGroups);
    }

    public static void clear()
    {
        stickerGroups.clear();

        if (cachedStickers != null)
        {
            cachedStickers.clear();
            // Let the next getStickers() call rebuild the cache from the current groups.
            cachedStickers = null;
        }
    }

    private static ArrayList<StickerGroup> stickerGroups = new ArrayList<>();
    private static ArrayList<Sticker> cachedStickers;
}
