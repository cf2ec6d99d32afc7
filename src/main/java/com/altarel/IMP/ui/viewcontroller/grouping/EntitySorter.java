/*
 * Sorts managed entities in place, latest release date first. getDate supplies each date and
 * getPersistentId breaks ties. Undated entities come before dated ones, and among ties an entity
 * without an ID comes first. getDate reads dates only from media items and item groups, and
 * getPersistentId reads IDs only from media entities; any other entity counts as having neither.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class EntitySorter
{    
  // logging tag
  static String logTag = "RP-Application";
  
  public static <T extends ManagedEntity> void sortByDate(List<T> theEntities)
  {
    if (theEntities == null)
    {
      return;
    }
    
    Collections.sort(theEntities, new Comparator<T>() {
      
      @Override
      public int compare(T lhs, T rhs) {
        
        Date dateLeft = getDate(lhs);
        Date dateRight = getDate(rhs);
        
        int result = 0;
        
        // Reference equality matches only two nulls or the same object. Equal but distinct Date
        // objects reach the last branch instead, where compareTo returns 0 and the same ID
        // tiebreak runs.
        if ((dateLeft == dateRight) /*both null or they are the same*/) {
          String persistentIDLeft = getPersistentId(lhs);
          String persistentIDRight = getPersistentId(rhs);
          
          if (persistentIDLeft != null && persistentIDRight != null) {
            // IDs compare in descending string order, and a null ID sorts before a non-null one.
            result = persistentIDRight.compareTo(persistentIDLeft);
          } else if (persistentIDLeft == null && persistentIDRight == null) {
            result = 0;
          } else {
            result = persistentIDLeft != null ? 1: -1;
          }
        } else if (dateLeft == null || dateRight == null) { // one of them is null
          // An undated entity sorts before any dated one.
          result = dateLeft == null ? -1: 1;
        } else { // both are NOT null and not the same
          // The comparison is reversed, so a later date sorts before an earlier one.
          result = dateRight.compareTo(dateLeft);
          if (result == 0) { // date is the same, but by persistent Id ranking could differ    
            String persistentIDLeft = getPersistentId(lhs);
            String persistentIDRight = getPersistentId(rhs);
            if (persistentIDLeft != null && persistentIDRight != null) {
              result = persistentIDRight.compareTo(persistentIDLeft);
            } else if (persistentIDLeft == null && persistentIDRight == null) {
              result = 0;
            } else {
              result = persistentIDLeft != null ? 1: -1;
            }
          }
        }
        return result;
      }
    });
  }
  
  public static <T extends ManagedEntity> Date getDate(T entity) {
    Date date = null;
    
    if (entity != null) {
      if (entity instanceof MediaItemGroup) {
        date = ((MediaItemGroup)entity).getReleaseDate();
      } else if (entity instanceof MediaItem) {
        date = ((MediaItem)entity).getReleaseDate();
      }
    }
    
    return date;
  }
  
  public static <T extends ManagedEntity> String getPersistentId(T entity) {
    String persistentID = null;
    if (entity != null) {
      if (entity instanceof MediaEntity) {
        persistentID = ((MediaEntity)entity).getGlobalPersistentID();
      }
    }
    
    return persistentID;
  }
}
