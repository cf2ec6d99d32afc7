package com.altarel.IMP.ui.viewcontroller.sectioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

/**
 * Section of an album. Each section contains some number of media items
 * from a single category.
 */
public final class Section {

    private int index;
    private int itemCount;
    private Object date;            // implementation-specific; do not use outside generator!

    private String title;
    private String subtitle;
    private String shortTitle;
    private String key;

    /**
     * Section constructor.
     *
     * @param index Display index of the section.
     * @param title The section title; will be "" if null.
     * @param key Unique key identifying the section; will be "" if null.
    */
    Section(int index, @Nullable String title, @Nullable String key) {
        // A null title or key becomes "", so getTitle and getKey never return null after
        // construction.
        this.index = index;
        this.title = (title != null) ? title : "";
        this.subtitle = "";
        this.key = (key != null) ? key : "";
    }

    /**
     * The display index of the section.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The number of media items in the section.
     */
    public int getItemCount() {
        return itemCount;
    }

    /*package*/ void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * A user-friendly title describing the section.
     */
    @NonNull
    public String getTitle() {
        return title;
    }

    /*package*/ void setTitle(@Nullable String title) {
        this.title = (title != null) ? title : "";
    }

    /**
     * A user-friendly subtitle/description describing the section; may be "" (empty string).
     */
    @NonNull
    public String getSubtitle() {
        return subtitle;
    }

    /*package*/ void setSubtitle(@Nullable String subtitle) {
        this.subtitle = (subtitle != null) ? subtitle : "";
    }

    /**
     * A short, user-friendly description of the section; may be "" (empty string).
     */
    @NonNull
    public String getShortTitle() {
        return shortTitle;
    }

    /*package*/ void setShortTitle(@Nullable String shortTitle) {
        this.shortTitle = (shortTitle != null) ? shortTitle : "";
    }

    /**
     * A locale-insensitive key representing the section.
     */
    @NonNull
    public String getKey() {
        return key;
    }

    /*package*/ void setKey(@NonNull String key) {
        // Unlike the other setters, this one does not replace null.
        this.key = key;
    }

    /**
     * The Date represented by this section. This property may be null.
     */
    public @NonNull Date getDate() {
        //noinspection ConstantConditions
        return (Date) date;
    }

    /*package*/ void setDate(@NonNull Object date) {
        // The stored type depends on the generator: a Date, possibly null, from
        // DateSectionsGenerator, a Long byte limit from SizeSectionsGenerator, and a String from
        // GenreSectionsGenerator. getDate casts the value to Date.
        this.date = date;
    }


    /*
     * ---------------------------------------------------------------------
     * MARK: - Overrides
     * ---------------------------------------------------------------------
     */

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use only the key, so two sections with the same key are equal whatever
        // their index, title or count.
        return (obj instanceof Section) && (((Section) obj).getKey().equals(getKey()));
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        // For example, title "A", subtitle "B", index 3 and 7 items give "[A | B] (3: 7)".
        String titleStr = title + " | " + subtitle;
        String idxStr = index + ": " + itemCount;

        return "[" + titleStr + "] (" + idxStr + ")";
    }
}
