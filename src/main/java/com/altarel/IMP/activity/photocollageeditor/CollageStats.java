/*
 * Holds one visit's counters and flags as plain fields, each with a setter and a getter. reset
 * returns every field to null, false or 0, so the same object can be reused for the next visit.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.util.ArrayList;
import java.util.List;

/**
 * What one visit of the collage editor did, filled by PhotoCollageEditorController and reported by
 * EventTracker.trackCollage.
 */
public final class CollageStats
{
    /**
     * Before any setter runs, every reference field is null and every number and flag is 0 or
     * false, the same state that reset restores.
     */
    private String type;
    private boolean edit;
    private boolean savedPhoto;
    private int photoCount;
    private int addPhoto;
    private int removePhoto;
    private boolean changeLayout;
    private boolean panZoom;
    private int borderSize;
    private int borderRadius;
    private boolean borderColor;
    private String borderTexture;
    private boolean stickerSelector;
    private boolean stickerAdded;
    private int stickerCount;
    private List<String> stickerGroup;
    private List<Integer> stickerId;
    private boolean reorder;

    public void reset()
    {
        type = null;
        // Chained assignment sets all eight boolean fields to false in one statement; the six int
        // fields follow on the next line.
        edit = savedPhoto = changeLayout = panZoom = borderColor = stickerSelector = stickerAdded = reorder = false;
        photoCount = addPhoto = removePhoto = borderSize = borderRadius = stickerCount = 0;
        borderTexture = null;
        // The sticker lists become null rather than empty, so callers of getStickerGroup and
        // getStickerId have to allow for null until they are set.
        stickerGroup = null;
        stickerId = null;
    }

    public void setType(String value) { type = value; }
    public void setEdit(boolean value) { edit = value; }
    public void setSavedPhoto(boolean value) { savedPhoto = value; }
    public void setPhotoCount(int value) { photoCount = value; }
    public void setAddPhoto(int value) { addPhoto = value; }
    public void setRemovePhoto(int value) { removePhoto = value; }
    public void setChangeLayout(boolean value) { changeLayout = value; }
    public void setPanZoom(boolean value) { panZoom = value; }
    public void setBorderSize(int value) { borderSize = value; }
    public void setBorderRadius(int value) { borderRadius = value; }
    public void setBorderColor(boolean value) { borderColor = value; }
    public void setBorderTexture(String value) { borderTexture = value; }
    public void setStickerSelector(boolean value) { stickerSelector = value; }
    public void setStickerAdded(boolean value) { stickerAdded = value; }
    public void setStickerCount(int value) { stickerCount = value; }
    /**
     * Stores a new ArrayList holding the given values, so later changes to the caller's list do
     * not reach these stats. A null argument throws NullPointerException.
     */
    public void setStickerGroup(ArrayList<String> value) { stickerGroup = new ArrayList<>(value); }
    public void setStickerId(ArrayList<Integer> value) { stickerId = new ArrayList<>(value); }
    public void setReorder(boolean value) { reorder = value; }

    public String getType() { return type; }
    public boolean getEdit() { return edit; }
    public boolean getSavedPhoto() { return savedPhoto; }
    public int getPhotoCount() { return photoCount; }
    public int getAddPhoto() { return addPhoto; }
    public int getRemovePhoto() { return removePhoto; }
    public boolean getChangeLayout() { return changeLayout; }
    public boolean getPanZoom() { return panZoom; }
    public int getBorderSize() { return borderSize; }
    public int getBorderRadius() { return borderRadius; }
    public boolean getBorderColor() { return borderColor; }
    public String getBorderTexture() { return borderTexture; }
    public boolean getStickerSelector() { return stickerSelector; }
    public boolean getStickerAdded() { return stickerAdded; }
    public int getStickerCount() { return stickerCount; }
    /**
     * Returns the stored list itself, so a caller that changes it also changes these stats.
     */
    public List<String> getStickerGroup() { return stickerGroup; }
    public List<Integer> getStickerId() { return stickerId; }
    public boolean getReorder() { return reorder; }
}
