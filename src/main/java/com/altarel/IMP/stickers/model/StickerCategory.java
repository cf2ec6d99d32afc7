/*
 * Holds one sticker category as an id, a name, a modification time and the ids of its stickers. It
 * is serialisable, and two categories are equal only when all four fields match.
 */
package com.altarel.IMP.stickers.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class StickerCategory implements Serializable {
    public final int id;
    public final String name;
    public final long modDate;
    public final ArrayList<Integer> stickerIds;

    public StickerCategory(final int id, final String name, final long modDate, final ArrayList<Integer> stickerIds) {
        this.id = id;
        this.name = name;
        this.modDate = modDate;
        // The ids are copied into a new list, so later changes to the caller's list do not reach
        // this category. A null list throws NullPointerException here.
        this.stickerIds = new ArrayList<>(stickerIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StickerCategory that = (StickerCategory) o;

        if (id != that.id) return false;
        if (modDate != that.modDate) return false;
        // equals and hashCode both call name directly, so they need a non-null name.
        if (!name.equals(that.name)) return false;
        return stickerIds.equals(that.stickerIds);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + name.hashCode();
        // Folds the 64-bit modDate into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (modDate ^ (modDate >>> 32));
        result = 31 * result + stickerIds.hashCode();
        return result;
    }
}
