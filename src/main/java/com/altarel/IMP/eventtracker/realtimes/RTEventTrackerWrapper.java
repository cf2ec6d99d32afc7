package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

public class RTEventTrackerWrapper
{
  private MediaEntity mediaEntity;

  public RTEventTrackerWrapper(MediaEntity mediaEntity)
  {
    this.mediaEntity = mediaEntity;
  }

  public String getSelectionName()
  {
    // For an ID ending "?st=u" this returns "User"; a missing or unmatched value falls through to
    // UNKNOWN and returns "Unknown".
    return SelectionType.fromShortName(buildUrl().getQueryParam("st")).getFullName();
  }

  public String getGenerationName()
  {
    // "gt=save" returns "Saved"; any other or missing value yields "Other", never null.
    return parseGenerationType("gt").getFullName();
  }

  public String getBaseTypeName()
  {
    String baseType = buildUrl().getQueryParam("bt");
    // Unlike the generation name, a null "bt" lookup returns null instead of "Other", so callers
    // can tell a missing base type from an unrecognised one.
    return baseType != null ? GenerationType.fromShortName(baseType).getFullName() : null;
  }

  private GenerationType parseGenerationType(String queryParam)
  {
    return GenerationType.fromShortName(buildUrl().getQueryParam(queryParam));
  }

  private URL buildUrl()
  {
    // Nothing is cached, so each getter parses the ID again.
    URL url;
    try
    {
      url = new URL(mediaEntity.getGlobalPersistentID());
    }
    catch (IllegalArgumentException e)
    {
      // The prefix supplies a scheme so query parameters in IDs like "abc?gt=trip" are still
      // found.
      url = new URL("dummy://" + mediaEntity.getGlobalPersistentID());
    }
    return url;
  }

  public String getGlobalPersistentId()
  {
    return mediaEntity.getGlobalPersistentID();
  }

  /**
   * Short codes appear in persistent IDs; full names are the readable values returned by the
   * wrapper getters.
   */
  public enum SelectionType
  {
    AUTO("a", "Auto"),
    USER("u", "User"),
    /**
     * "un" is never matched explicitly, but the else branch in fromShortName still maps it to
     * UNKNOWN.
     */
    UNKNOWN("un", "Unknown");


    public static SelectionType fromShortName(String shortName)
    {
      if (SelectionType.AUTO.getShortName().equals(shortName))
      {
        return SelectionType.AUTO;
      }
      else if (SelectionType.USER.getShortName().equals(shortName))
      {
        return SelectionType.USER;
      }
      else
      {
        return SelectionType.UNKNOWN;
      }
    }


    private String mShortName;

    private String mFullName;

    SelectionType(String shortName, String fullName)
    {
      mShortName = shortName;
      mFullName = fullName;
    }

    public String getShortName()
    {
      return mShortName;
    }

    public String getFullName()
    {
      return mFullName;
    }
  }

  public enum GenerationType
  {
    ADHOC("adhc", "Ad_Hoc", "adhoc"),
    CURATED("bpht", "Curated_Best_Photo", "curated"),
    EVENT("evnt", "Event", "event"),
    ALBUM("albm", "Album", "album"),
    SAVED("save", "Saved", "saved"),
    FOLDER("fldr", "Folder", "folder"),
    TRIP("trip", "Trip", "trip"),
    OTHER("othr", "Other", "other");


    /**
     * The comparison is case-sensitive and null-tolerant because equals is called on the
     * constant's code. A new constant needs its own branch here, or its code will map to OTHER.
     */
    public static GenerationType fromShortName(String shortName)
    {
      if (GenerationType.ADHOC.getShortName().equals(shortName))
      {
        return GenerationType.ADHOC;
      }
      else if (GenerationType.CURATED.getShortName().equals(shortName))
      {
        return GenerationType.CURATED;
      }
      else if (GenerationType.EVENT.getShortName().equals(shortName))
      {
        return GenerationType.EVENT;
      }
      else if (GenerationType.ALBUM.getShortName().equals(shortName))
      {
        return GenerationType.ALBUM;
      }
      else if (GenerationType.SAVED.getShortName().equals(shortName))
      {
        return GenerationType.SAVED;
      }
      else if (GenerationType.TRIP.getShortName().equals(shortName))
      {
        return GenerationType.TRIP;
      }
      else if (GenerationType.FOLDER.getShortName().equals(shortName))
      {
        return GenerationType.FOLDER;
      }
      else
      {
        return GenerationType.OTHER;
      }
    }

    /**
     * Same cascade keyed on group type names, e.g. "curated" gives CURATED while "Curated" or null
     * gives OTHER.
     */
    public static GenerationType fromOriginalGroupTypeName(String originalGroupTypeName)
    {
      if (GenerationType.ADHOC.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.ADHOC;
      }
      else if (GenerationType.CURATED.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.CURATED;
      }
      else if (GenerationType.EVENT.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.EVENT;
      }
      else if (GenerationType.ALBUM.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.ALBUM;
      }
      else if (GenerationType.SAVED.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.SAVED;
      }
      else if (GenerationType.TRIP.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.TRIP;
      }
      else if (GenerationType.FOLDER.getOriginalGroupTypeName().equals(originalGroupTypeName))
      {
        return GenerationType.FOLDER;
      }
      else
      {
        return GenerationType.OTHER;
      }

    }

    private String mShortName;

    private String mFullName;

    private String mOriginalGroupTypeName;

    GenerationType(String shortName, String fullName, String originalGroupTypeName)
    {
      mShortName = shortName;
      mFullName = fullName;
      mOriginalGroupTypeName = originalGroupTypeName;
    }

    public String getShortName()
    {
      return mShortName;
    }

    public String getFullName()
    {
      return mFullName;
    }

    public String getOriginalGroupTypeName()
    {
      return mOriginalGroupTypeName;
    }
  }


}
