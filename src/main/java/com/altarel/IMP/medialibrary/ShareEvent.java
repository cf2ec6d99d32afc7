package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Share event whose fields live as properties keyed by the constants below. Participants and media
 * entities are plain fields and are not part of the property map.
 */
public abstract class ShareEvent extends ManagedEntity
{
    // property keys
    public static final MediaProperty EVENTID = new MediaProperty("EVENTID", 1L);
    /**
     * All keys here share flag 1L.
     */
    public static final MediaProperty SHAREDATE = new MediaProperty("SHAREDATE", 1L);
    public static final MediaProperty SHARENOTE = new MediaProperty("SHARENOTE", 1L);
    public static final MediaProperty EVENTTYPE = new MediaProperty("EVENTTYPE", 1L);
    public static final MediaProperty EVENTFLAGS = new MediaProperty("EVENTFLAGS", 1L);

    // instance methods
    /**
     * Creates a <tt>ShareEvent</tt> with the specified property values.
     *
     * @param properties A property map containing the initialization values.
     * @param fetchedPropertyNames A <tt>PropertySet</tt> containing the keys for the properties to include.
     */
    public ShareEvent(long objectID, boolean isFault, @Nullable PropertyMap properties,
                      @NonNull PropertySet fetchedPropertyNames)
    {
        super(objectID, isFault, properties, fetchedPropertyNames);
    }

    public ShareEvent()
    {
    }

    /**
     * <p>Gets the unique identifier for this ShareEvent.</p>
     *
     * @return Unique identifer for this <tt>ShareEvent</tt>.
     */
    public String getEventId()
    {
        return getValueForStringProperty(EVENTID);
    }

    /**
     * Sets the unique identifer for this <tt>ShareEvent</tt>.
     *
     * @param identifier This <tt>ShareEvent</tt>'s unique identifier.
     */
    public void setEventId(String identifier)
    {
        setValueForStringProperty(EVENTID, identifier);
    }

    /**
     * Gets the share date of this <tt>ShareEvent</tt>.
     *
     * @return Share date of this <tt>ShareEvent</tt>.
     */
    public Date getShareDate()
    {
        return getValueForDateProperty(SHAREDATE);
    }

    /**
     * Sets the share date of this <tt>ShareEvent</tt>; a non-null date is only set if it
     * does not move the stored date back.
     *
     * @param date The share date of this <tt>ShareEvent</tt>.
     */
    public void setShareDate(Date date)
    {
        // A null date is always written, so it can clear the stored date. A non-null date is
        // written only when doNotMoveBackDate returns non-null.
        if (date != null)
        {
            if (doNotMoveBackDate(date, SHAREDATE) != null)
            {
                setValueForDateProperty(SHAREDATE, date);
            }
        }
        else
        {
            setValueForDateProperty(SHAREDATE, date);
        }
    }

    /**
     * Sets the note associated with this share event.
     */
    public void setShareNote(String shareNote)
    {
        setValueForStringProperty(SHARENOTE, shareNote);
    }

    /**
     * Gets the flags associated with this event.
     */
    public int getEventFlags()
    {
        return getValueForIntProperty(EVENTFLAGS);
    }

    /**
     * Sets the flags associated with this event.
     *
     * @param eventFlags Flags to set.
     */
    public void setEventFlags(int eventFlags) {
        setValueForIntProperty(EVENTFLAGS, eventFlags);
    }

    /**
     * Determines whether the lowest event flag bit is set or not.
     *
     * @return True if flag is set, otherwise false.
     */
    public boolean isFlagSet()
    {
        int flags = getEventFlags();

        // Only bit 0 is tested; other bits of the flags are ignored.
        return (flags & 1) != 0;
    }

    /**
     * Sets the type of this event.
     */
    protected void setEventType(int eventType)
    {
        setValueForIntProperty(EVENTTYPE, eventType);
    }

    /**
     * Gets the type of this event.
     */
    public int getEventType()
    {
        return this.getValueForIntProperty(EVENTTYPE);
    }

    /**
     * Returns the stored list itself. Changes made through it change this event, and it is null if
     * null was set.
     */
    public final List<ShareParticipant> getParticipants()
    {
        return this.participants;
    }

    /**
     * Stores the list as given, with no copy and no null check.
     */
    public void setMediaEntities(List<MediaEntity> matchingEntities)
    {
        this.mediaEntities = matchingEntities;
    }

    /**
     * Stores the list as given. Passing null makes getParticipants return null.
     */
    public final void setParticipants(List<ShareParticipant> participants)
    {
        this.participants = participants;
    }

    public abstract boolean isValid();

    public abstract long getStartTime();

    public abstract long getEndTime();

    // internal members
    private List<ShareParticipant> participants = new ArrayList<>();
    private List<MediaEntity> mediaEntities = new ArrayList<>();
}
