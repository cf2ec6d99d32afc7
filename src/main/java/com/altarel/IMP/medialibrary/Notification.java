/*
 * Declares the MediaProperty keys that describe a notification and forwards each constructor to
 * ManagedEntity, leaving the rest to subclasses since the class is abstract. getNotificationId
 * reads the NOTIFICATIONID key through the inherited string getter. Since MediaProperty equality
 * uses only the name, these keys are told apart by their name strings, not their flags.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class Notification extends ManagedEntity {

    public static final MediaProperty NOTIFICATIONID = new MediaProperty("NOTIFICATIONID", 1L);
    /**
     * The name string here is PROPERTYNOTIFICATIONTYPE, not the constant's own name, and that
     * string is what equals and hashCode compare.
     */
    public static final MediaProperty NOTIFICATIONTYPE = new MediaProperty("PROPERTYNOTIFICATIONTYPE", 8L);
    public static final MediaProperty NOTIFICATIONMEDIAENTITYPID = new MediaProperty("NOTIFICATIONMEDIAENTITYPID", 1L);
    public static final MediaProperty NOTIFICATIONMEDIAENTITYTYPE = new MediaProperty("NOTIFICATIONMEDIAENTITYTYPE", 1L);
    //Person initiator
    public static final MediaProperty NOTIFICATIONUSERID = new MediaProperty("NOTIFICATIONUSERID", 64L);
    public static final MediaProperty NOTIFICATIONUSERNAME = new MediaProperty("NOTIFICATIONUSERNAME", 128L);
    public static final MediaProperty NOTIFICATIONFIRSTNAME = new MediaProperty("NOTIFICATIONFIRSTNAME", 256L);
    public static final MediaProperty NOTIFICATIONLASTNAME = new MediaProperty("NOTIFICATIONLASTNAME", 512L);
    public static final MediaProperty NOTIFICATIONSNAME = new MediaProperty("NOTIFICATIONSNAME", 1024L);
    //Event
    public static final MediaProperty NOTIFICATIONEVENTID = new MediaProperty("NOTIFICATIONEVENTID", 1L);
    /**
     * RELEASEDATE through NOTIFICATIONTITLE use successive single bits from 4096 to 524288, while
     * several keys such as NOTIFICATIONID, NOTIFICATIONEVENTID and INITIATORSCOUNT share the flags
     * value 1, so flags alone cannot tell those apart.
     */
    public static final MediaProperty RELEASEDATE = new MediaProperty("RELEASEDATE", 4096L);
    public static final MediaProperty LASTMODIFICATIONDATE = new MediaProperty("LASTMODIFICATIONDATE", 8192L);
    public static final MediaProperty NOTIFICATIONCOMMENT = new MediaProperty("NOTIFICATIONCOMMENT", 16384L);
    public static final MediaProperty NOTIFICATIONFLAGS = new MediaProperty("NOTIFICATIONFLAGS", 32768L);
    public static final MediaProperty NOTIFICATIONUSERPICTUREURL = new MediaProperty("NOTIFICATIONUSERPICTUREURL", 65536L);
    public static final MediaProperty NOTIFICATIONMEDIAURL = new MediaProperty("NOTIFICATIONMEDIAURL", 131072L);
    public static final MediaProperty ACTIVITYDATE = new MediaProperty("ACTIVITYDATE", 262144L);
    public static final MediaProperty NOTIFICATIONTITLE = new MediaProperty("NOTIFICATIONTITLE", 524288L);
    //Comment

    public static final MediaProperty NOTIFICATIONCOMMENT_ID = new MediaProperty("NOTIFICATIONCOMMENT_ID", 1L);
    public static final MediaProperty INITIATORSCOUNT = new MediaProperty("INITIATORSCOUNT", 1L);
    public static final MediaProperty NEWALITEMCOUNT = new MediaProperty("NEWALITEMCOUNT", 1L);
    //Other
    public final static MediaProperty INITIATORS = new MediaProperty("INITIATORS", 1L);

    /**
     * All four arguments go unchanged to ManagedEntity; per the annotations properties may be null
     * while fetchedPropertyNames must not be.
     */
    public Notification(long objectID, boolean isFault, @Nullable PropertyMap properties,
                        @NonNull PropertySet fetchedPropertyNames) {
        super(objectID, isFault, properties, fetchedPropertyNames);
    }

    public Notification(PropertyMap properties, boolean copy) {
        super(properties, copy);
    }

    /**
     * Starts with no properties and passes true for copy.
     */
    public Notification() {
        this(null, true);
    }

    /**
     * The value is whatever the inherited string getter yields for NOTIFICATIONID.
     */
    public String getNotificationId() {
        return getValueForStringProperty(NOTIFICATIONID);
    }
}
