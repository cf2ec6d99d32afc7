/*
 * A mutable holder of descriptive attributes and counters for one piece of content. It carries
 * generation, selection and base types taken from RTEventTrackerWrapper's enums, plus identifiers,
 * names, edit and save flags, and media, selection and action counts. It is filled purely through
 * setters with no validation or cross-field checks. Its only derived value is shouldIncludeType,
 * and toString renders a multi-line dump for logging or inspection.
 */
package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper.GenerationType;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper.SelectionType;

public class RTEventTrackerInfo
{
  /**
   * Null until setGenerationType is called; shouldIncludeType then reports false.
   */
  private RTEventTrackerWrapper.GenerationType generationType;

  private RTEventTrackerWrapper.SelectionType selectionType;

  /**
   * Reuses GenerationType, so the same short-name codes and fallbacks apply as for generationType.
   */
  private RTEventTrackerWrapper.GenerationType baseType;

  private String sourceId;

  private String musicType;

  private String filterName;

  private long contentLength;

  private boolean titleEdited;

  private boolean savedAs;

  private boolean saved;

  /**
   * All counters default to 0 and accept any int, including negatives, since the setters store
   * values as given.
   */
  private int photoCount, videoCount;

  private int selectContentCount, selectFilterCount, selectTransitionCount, selectMusicCount;

  private int selectVideoCount, selectSlideCount, selectMediaCount;

  private int selectItemCount, selectGroupCount;

  private String displayName;

  /**
   * Each flag defaults to false; the accessors are isEnabled, isSelected and hasSelection, the
   * last sharing its field's name.
   */
  private boolean isEnabled, isSelected, hasSelection;

  private int remixCount, trimCount, copySceneCount, videoPlayCount;

  public GenerationType getGenerationType()
  {
    return generationType;
  }

  public void setGenerationType(GenerationType generationType)
  {
    this.generationType = generationType;
  }

  public SelectionType getSelectionType()
  {
    return selectionType;
  }

  public void setSelectionType(SelectionType selectionType)
  {
    this.selectionType = selectionType;
  }

  public GenerationType getBaseType()
  {
    return baseType;
  }

  public void setBaseType(GenerationType baseType)
  {
    this.baseType = baseType;
  }

  public String getSourceId()
  {
    return sourceId;
  }

  public void setSourceId(String sourceId)
  {
    this.sourceId = sourceId;
  }

  public String getMusicType()
  {
    return musicType;
  }

  public void setMusicType(String musicType)
  {
    this.musicType = musicType;
  }

  public String getFilterName()
  {
    return filterName;
  }

  public void setFilterName(String filterName)
  {
    this.filterName = filterName;
  }

  public long getContentLength()
  {
    return contentLength;
  }

  public void setContentLength(long contentLength)
  {
    this.contentLength = contentLength;
  }

  public boolean isTitleEdited()
  {
    return titleEdited;
  }

  public void setTitleEdited(boolean titleEdited)
  {
    this.titleEdited = titleEdited;
  }

  public boolean isSavedAs()
  {
    return savedAs;
  }

  public void setSavedAs(boolean savesAs)
  {
    this.savedAs = savesAs;
  }

  public boolean isSaved()
  {
    return saved;
  }

  public void setSaved(boolean saved)
  {
    this.saved = saved;
  }

  public int getVideoCount()
  {
    return videoCount;
  }

  public void setVideoCount(int videoCount)
  {
    this.videoCount = videoCount;
  }

  public int getPhotoCount()
  {
    return photoCount;
  }

  public void setPhotoCount(int photoCount)
  {
    this.photoCount = photoCount;
  }

  public int getSelectVideoCount()
  {
    return selectVideoCount;
  }

  public void setSelectVideoCount(int selectVideoCount)
  {
    this.selectVideoCount = selectVideoCount;
  }

  public int getSelectContentCount()
  {
    return selectContentCount;
  }

  public void setSelectContentCount(int selectContentCount)
  {
    this.selectContentCount = selectContentCount;
  }

  public int getSelectFilterCount()
  {
    return selectFilterCount;
  }

  public void setSelectFilterCount(int selectFilterCount)
  {
    this.selectFilterCount = selectFilterCount;
  }

  public int getSelectMusicCount()
  {
    return selectMusicCount;
  }

  public void setSelectMusicCount(int selectMusicCount)
  {
    this.selectMusicCount = selectMusicCount;
  }


  public int getSelectTransitionCount()
  {
    return selectTransitionCount;
  }

  public void setSelectTransitionCount(int selectTransitionCount)
  {
    this.selectTransitionCount = selectTransitionCount;
  }


  public int getRemixCount()
  {
    return remixCount;
  }

  public void setRemixCount(int remixCount)
  {
    this.remixCount = remixCount;
  }

  public int getVideoPlayCount()
  {
    return videoPlayCount;
  }

  public void setVideoPlayCount(int videoPlayCount)
  {
    this.videoPlayCount = videoPlayCount;
  }

  public int getTrimCount()
  {
    return trimCount;
  }

  public void setTrimCount(int trimCount)
  {
    this.trimCount = trimCount;
  }

  public int getCopySceneCount()
  {
    return copySceneCount;
  }

  public void setCopySceneCount(int copySceneCount)
  {
    this.copySceneCount = copySceneCount;
  }

  /**
   * Calling equals on the constant keeps a null generationType from throwing; only SAVED yields
   * true, so CURATED, ALBUM and the other types all give false.
   */
  public boolean shouldIncludeType()
  {
    return GenerationType.SAVED.equals(generationType);
  }

  @Override
  public String toString()
  {
    // Each entry is "Label: value" on its own line; string concatenation prints null fields as
    // "null", and enum fields print their constant name (SAVED) rather than their full name
    // (Saved).
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append("GenerationType: " + generationType);
    strBuilder.append("\nSelectionType: " + selectionType);
    // The derived flag is printed alongside the raw type, so the two always agree in a single
    // dump.
    strBuilder.append("\nShould include type: " + shouldIncludeType());
    strBuilder.append("\nBaseType: " + baseType);
    strBuilder.append("\nSourceId: " + sourceId);
    strBuilder.append("\nMusicType: " + musicType);
    strBuilder.append("\nFilterName: " + filterName);
    strBuilder.append("\nContentLength: " + contentLength);
    strBuilder.append("\nTitleEdited: " + titleEdited);
    strBuilder.append("\nSavedAs: " + savedAs);
    strBuilder.append("\nSaved: " + saved);
    strBuilder.append("\nVideo Count: " + videoCount);
    strBuilder.append("\nPhoto Count: " + photoCount);

    strBuilder.append("\nSelect Content Count: " + selectContentCount);
    strBuilder.append("\nSelect Filter Count: " + selectFilterCount);
    strBuilder.append("\nSelect Music Count: " + selectMusicCount);
    strBuilder.append("\nSelect Transition Count: " + selectTransitionCount);

    strBuilder.append("\nRemix Count: " + remixCount);
    // The last four labels place the colon after a space, as in "Trim Count :5", so anything
    // parsing the dump must allow both forms.
    strBuilder.append("\nVideo Play Count :" + videoPlayCount);
    strBuilder.append("\nTrim Count :" + trimCount);
    strBuilder.append("\nCopy Scene Count :" + copySceneCount);

    // Display name, the three selection flags and the video, slide, media, item and group
    // selection counts are not written, so they never appear in this dump.
    return strBuilder.toString();
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public boolean hasSelection()
  {
    return hasSelection;
  }

  public void setHasSelection(boolean hasSelection)
  {
    this.hasSelection = hasSelection;
  }

  public boolean isSelected()
  {
    return isSelected;
  }

  public void setSelected(boolean selected)
  {
    isSelected = selected;
  }

  public boolean isEnabled()
  {
    return isEnabled;
  }

  public void setEnabled(boolean enabled)
  {
    isEnabled = enabled;
  }

  public int getSelectSlideCount()
  {
    return selectSlideCount;
  }

  public void setSelectSlideCount(int selectSlideCount)
  {
    this.selectSlideCount = selectSlideCount;
  }

  public int getSelectMediaCount()
  {
    return selectMediaCount;
  }

  public void setSelectMediaCount(int selectMediaCount)
  {
    this.selectMediaCount = selectMediaCount;
  }

  public int getSelectItemCount()
  {
    return selectItemCount;
  }

  public void setSelectItemCount(int selectItemCount)
  {
    this.selectItemCount = selectItemCount;
  }

  public int getSelectGroupCount()
  {
    return selectGroupCount;
  }

  public void setSelectGroupCount(int selectGroupCount)
  {
    this.selectGroupCount = selectGroupCount;
  }
}
