/*
 * Represents a story, a media item group whose kind is encoded in the inherited group subtype
 * bits. The scene count and a significant date are kept as extra properties. Subtype tests decide
 * whether the story is ad hoc, saved or suggested. The presentation getters return the title and
 * an empty description.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.List;

public class Story extends MediaItemGroup {
    public static final MediaProperty PROPERTY_SCENE_COUNT = new MediaProperty("SCENECOUNT", 1L);
    public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);

    /**
     * Subtype bit flags; the four suggested bits combine into SUBTYPE_MASK_SUGGESTED, 0x2 | 0x4 |
     * 0x8 | 0x20 = 0x2E.
     */
    public static final int SUBTYPE_ADHOC = 0x00000010;
    public static final int SUBTYPE_SUGGESTED_0 = 0x00000002;
    public static final int SUBTYPE_SUGGESTED_1 = 0x00000004;
    public static final int SUBTYPE_SUGGESTED_2 = 0x00000008;
    public static final int SUBTYPE_SUGGESTED_3 = 0x00000020;
    public static final int SUBTYPE_MASK_SUGGESTED = SUBTYPE_SUGGESTED_0 | SUBTYPE_SUGGESTED_1 | SUBTYPE_SUGGESTED_2 | SUBTYPE_SUGGESTED_3;
    public static final int SUBTYPE_SAVED = 0x00000040;

    public Story(long itemID, boolean isFault, @Nullable PropertyMap propertyMap, @NonNull PropertySet propertySet) {
        super(itemID, isFault, propertyMap, propertySet);
    }

    public Story(List<MediaItem> items, PropertyMap propertyMap, boolean copy) {
        super(items, propertyMap, copy);
    }

    public String getPresentationTitle() {
        return this.getTitle();
    }

    public String getPresentationDescription() {
        return "";
    }

    /**
     * True whenever the ad hoc bit is set, whatever other bits are present; subtype 0x50, saved
     * plus ad hoc, counts as ad hoc.
     */
    public boolean isAdHocStory() {
        return (getGroupSubtype() & SUBTYPE_ADHOC) != 0;
    }

    /**
     * Any subtype other than exactly SUBTYPE_SAVED counts as suggested, including 0, 0x10 and
     * 0x50, so this method and isSavedStory always return opposite values.
     */
    @Override
    public boolean isSuggestedStory() {
        return getGroupSubtype() != SUBTYPE_SAVED;
    }

    @Override
    public boolean isSavedStory() {
        return getGroupSubtype() == SUBTYPE_SAVED;
    }

    /**
     * Uses the stored scene count when the property holds a value; when it is unset, it falls back
     * to getCount(), so a story with no stored scene count reports its group count.
     */
    public final int getSceneCount() {
        Integer value = (Integer)getValueForProperty(PROPERTY_SCENE_COUNT);
        return (value != null) ? value.intValue() : getCount();
    }

    public final void setSceneCount(int value) {
        setValueForIntProperty(PROPERTY_SCENE_COUNT, value);
    }

    public Date getSignificantDate() {
        return getValueForDateProperty(Story.PROPERTY_SIGNIFICANT_DATE);
    }

    public void setSignificantDate(Date theDate) {
        setValueForDateProperty(PROPERTY_SIGNIFICANT_DATE, theDate);
    }

    @Override
    public boolean isStory() {
        return true;
    }

}
