/*
 * Defines the SQLite schema of the media library: six entity tables (items, groups, share
 * participants, notifications and two share event tables), three link tables, the triggers and
 * indexes that keep them consistent, and the statement lists that bring an older database up one
 * version at a time. The constructor builds the four entity bindings first, because every link
 * table and cascade relation takes them as arguments. Only after that does it build the event
 * tables and the views that point at them. Callers receive SQL as lists of strings and run it
 * themselves; the only database handle used here is passed to the column presence check when
 * columns are added. Lookups map an entity's class or a slot index to its table binding, and
 * cascade rules are kept per source slot, keyed by relation key.
 */
package com.altarel.IMP.medialibrary.sql;

import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.LibraryChangeNotification;
import com.altarel.IMP.medialibrary.LibraryUpdateNotification;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.SaveListener;
import com.altarel.IMP.medialibrary.ShareNotification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SharedFromEventBase;
import com.altarel.IMP.medialibrary.SharedFromGroupEvent;
import com.altarel.IMP.medialibrary.SharedFromItemEvent;
import com.altarel.IMP.medialibrary.SharedToEventBase;
import com.altarel.IMP.medialibrary.SharedToGroupEvent;
import com.altarel.IMP.medialibrary.SharedToItemEvent;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every field is filled in the constructor and only read afterwards; the other methods build new
 * statement lists from those fields.
 */
public final class DatabaseSchema
{
    /**
     * Primary key column shared by every table defined here; the trigger, count and migration SQL
     * reach it through getName(), so renaming it changes every generated statement.
     */
    public static final MediaProperty idProperty = new MediaProperty("_id", 0L);
    /**
     * Column names of the two event tables, taken from their property definitions so the trigger
     * and migration SQL follow any rename; this one is the share-from table's item column, which
     * holds an item or a group id depending on the event type.
     */
    public static final String shareFromEventsIdsColumn = SharedFromEventBase.itemsSharedFrom.getName();
    /**
     * Holds the share-from table's participant column despite its prefix; the ZSHAREPARTICIPANT
     * delete trigger and the 1->2 copy and update use it for that table.
     */
    public static final String shareToEventsIdsColumn = SharedFromEventBase.sharedFrom.getName();
    /**
     * Item column of the share-to event table, matched against old item or group ids in the delete
     * triggers.
     */
    public static final String shareToEventsIdColumn = SharedToEventBase.itemsSharedTo.getName();
    /**
     * Participant column of the share-to event table; participant deletes and the 1->2 event id
     * update match on it.
     */
    public static final String shareToEventsGroupColumn = SharedToEventBase.sharedTo.getName();
    /**
     * Column groups that the version migrations add to tables created under an older schema; every
     * property listed here also appears in the matching full table definition below.
     */
    ColumnDef[] sharedDateColumns;
    ColumnDef[] groupItemCountColumns;
    ColumnDef[] titleNormalizedColumns;
    ColumnDef[] locationColumns;
    ColumnDef[] ownerIdColumns;
    ColumnDef[] groupShareColumns;
    ColumnDef[] participantUserIdColumns;
    ColumnDef[] locationDetailColumns;
    ColumnDef[] groupReleaseDateColumns;
    ColumnDef[] groupStartColumns;
    ColumnDef[] groupSceneCountColumns;
    ColumnDef[] participantDateColumns;
    ColumnDef[] faceColumns;
    ColumnDef[] participantSourceColumns;
    ColumnDef[] notificationCountColumns;
    ColumnDef[] newItemCountColumns;
    ColumnDef[] storageColumns;
    ColumnDef[] dateTakenColumns;
    ColumnDef[] groupArtworkColumns;
    /**
     * Names for single-column indexes built by buildCreateIndexSql, one index per name, called
     * index_<table>_<column>; an empty array produces no statements.
     */
    String [] itemIndexColumns;
    String [] groupIndexColumns;
    String [] groupToGroupIndexColumns;

    /**
     * Bindings of the four entity tables; they must exist before any LinkTable or TableRelation is
     * built, because those receive them as arguments.
     */
    private TableBinding mediaItemTable;
    private TableBinding mediaGroupTable;
    private TableBinding shareParticipantTable;
    private TableBinding notificationTable;
    /**
     * Despite their names, these three hold the ZMEDIAGROUPENTRY, ZMEDIAGROUPTOGROUP and
     * ZNOTIFIERS link tables, built by createMediaGroupEntryRelation,
     * createMediaGroupToGroupRelation and createNotifiersRelation.
     */
    private LinkTable shareFromEventsRelation;
    private LinkTable shareToEventsRelation;
    private LinkTable shareToEventsGroupRelation;
    /**
     * Bindings of the V3 share event tables, which end up in slots 4 and 5 of tables.
     */
    private TableBinding shareFromEventsTable;
    private TableBinding shareToEventsTable;
    /**
     * Link views over the two V3 event tables that pair an item or group with a share participant;
     * they only feed cascade rules and are not added to allTables.
     */
    private LinkTable shareFromItemRelation;
    private LinkTable shareToItemRelation;
    private LinkTable shareFromGroupRelation;
    private LinkTable shareToGroupRelation;
    /**
     * Slots: 0 items, 1 groups, 2 participants, 3 notifications, 4 share-from events, 5 share-to
     * events. getTable(int) and the cascade rule ids index this array, so the order must not
     * change.
     */
    private TableBinding[] tables = new TableBinding[6];
    /**
     * One map per slot of tables, keyed by each relation's key; a slot that gets no rules keeps an
     * empty map.
     */
    private HashMap<String, TableRelation>[] cascadeRules;
    /**
     * What getTables returns: the six bindings in slot order, followed by the three link tables.
     */
    private ArrayList<EntityTable> allTables;

    /***
     * MediaItem
     */
    @SuppressWarnings("unchecked")
    private TableBinding createMediaItemTable()
    {
        // Full ZMEDIAITEM column list; each ColumnDef pairs a property with its SQL type text and
        // a numeric code that is passed through to ColumnDef. Several migration groups built in
        // the constructor repeat entries from this list for databases created before those columns
        // existed.
        ColumnDef[] columns = new ColumnDef[]{new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                                              new ColumnDef(MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, "varchar", 0),
                                              new ColumnDef(MediaItem.PROPERTY_PERSISTENT_ID, "varchar", 0),
                                              new ColumnDef(MediaItem.mediaType, "integer", 1),
                                              new ColumnDef(MediaItem.PROPERTY_TITLE, "varchar", 0),
                                              new ColumnDef(MediaItem.playbackDuration, "DOUBLE", 3),
                                              new ColumnDef(MediaItem.artworkUrl, "varchar", 5),
                                              new ColumnDef(MediaItem.artist, "varchar", 0),
                                              new ColumnDef(MediaItem.artistId, "varchar", 0),
                                              new ColumnDef(MediaItem.artistArtworkUrl, "varchar", 5),
                                              new ColumnDef(MediaItem.PROPERTY_RELEASE_DATE, "long", 6),
                                              new ColumnDef(MediaItem.assetUrl, "varchar", 5),
                                              new ColumnDef(MediaItem.assetSource, "varchar", 0),
                                              new ColumnDef(MediaItem.PROPERTY_DEVICE_ID, "varchar", 0),
                                              new ColumnDef(MediaItem.fileName, "varchar", 0),
                                              new ColumnDef(MediaItem.fileSize, "long", 2),
                                              new ColumnDef(MediaItem.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                                              new ColumnDef(MediaItem.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
                                              new ColumnDef(MediaItem.PROPERTY_DESCRIPTION, "varchar", 0),
                                              new ColumnDef(MediaItem.localFileLocation, "integer", 1),
                                              new ColumnDef(MediaItem.localFileOrigin, "integer", 1),
                                              new ColumnDef(MediaItem.playCount, "integer", 1),
                                              new ColumnDef(MediaItem.lastPlayedDate, "long", 6),
                                              new ColumnDef(MediaItem.lastPlayedPosition, "DOUBLE", 3),
                                              new ColumnDef(MediaItem.containerFileType, "integer", 1),
                                              new ColumnDef(MediaItem.audioCodecs, "integer", 1),
                                              new ColumnDef(MediaItem.videoCodecs, "integer", 1),
                                              new ColumnDef(MediaItem.containerBitrate, "integer", 1),
                                              new ColumnDef(MediaItem.audioBitrate, "integer", 1),
                                              new ColumnDef(MediaItem.videoBitrate, "integer", 1),
                                              new ColumnDef(MediaItem.videoProfile, "integer", 1),
                                              new ColumnDef(MediaItem.videoProfileLevel, "integer", 1),
                                              new ColumnDef(MediaItem.videoBFrameLevel, "integer", 1),
                                              new ColumnDef(MediaItem.videoWidth, "integer", 1),
                                              new ColumnDef(MediaItem.videoHeight, "integer", 1),
                                              new ColumnDef(MediaItem.videoFrameRate, "FLOAT", 4),
                                              new ColumnDef(MediaItem.audioProfile, "integer", 1),
                                              new ColumnDef(MediaItem.audioProfileLevel, "integer", 1),
                                              new ColumnDef(MediaItem.audioChannelCount, "integer", 1),
                                              new ColumnDef(MediaItem.audioSampleRate, "integer", 1),
                                              new ColumnDef(MediaItem.audioSampleFormat, "integer", 1),
                                              new ColumnDef(MediaItem.PROPERTY_FLAGS, "integer", 1),
                                              new ColumnDef(MediaItem.sharedMaster, "integer", 1),
                                              new ColumnDef(MediaItem.PROPERTY_SHARE_STATE, "integer", 1),
                                              new ColumnDef(MediaItem.lastItemSharedFromDate, "long", 6),
                                              new ColumnDef(MediaItem.lastItemSharedToDate, "long", 6),
                                              new ColumnDef(MediaItem.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
                                              new ColumnDef(MediaItem.orientation, "integer", 1),
                                              new ColumnDef(MediaItem.PROPERTY_LOCATION_NAME, "varchar", 0),
                                              new ColumnDef(MediaItem.latitude, "DOUBLE", 3),
                                              new ColumnDef(MediaItem.longitude, "DOUBLE", 3),
                                              new ColumnDef(MediaItem.PROPERTY_OWNERID, "varchar", 0),
                                              new ColumnDef(MediaItem.PROPERTY_LOCATION_CITY, "varchar", 0),
                                              new ColumnDef(MediaItem.PROPERTY_LOCATION_REGION, "varchar", 0),
                                              new ColumnDef(MediaItem.PROPERTY_LOCATION_COUNTRY, "varchar", 0),
                                              new ColumnDef(MediaItem.sharpness, "FLOAT", 4),
                                              new ColumnDef(MediaItem.vivacity, "FLOAT", 4),
                                              new ColumnDef(MediaItem.faces, "FLOAT", 4),
                                              new ColumnDef(MediaItem.curationVersion, "varchar", 0),
                                              new ColumnDef(MediaItem.externalMediaId, "varchar", 0),
                                              new ColumnDef(MediaItem.storageType, "varchar", 0),
                                              new ColumnDef(MediaItem.dateTaken, "long", 6)};


        // Persistent id plus device id is unique; with ON CONFLICT REPLACE, inserting a row whose
        // pair already exists makes SQLite delete the old row and store the new one instead of
        // raising a constraint error.
        String uniqueClause = "UNIQUE (" + MediaItem.PROPERTY_PERSISTENT_ID + "," + MediaItem.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE";

        // A binding with a single entity class, so getTableForClass returns it only for MediaItem
        // itself.
        return new TableBinding("ZMEDIAITEM", MediaItem.class, columns, uniqueClause);
    }

    /***
     * MediaGroup
     * @return mediaGroup table binding
     */
    private TableBinding createMediaGroupTable()
    {
        // Six entity classes share ZMEDIAGROUP; getTableForClass compares classes with equals, so
        // a group subclass missing from this array gets no table and the lookup throws.
        Class<?>[] entityClasses = new Class<?>[]{MediaItemGroup.class, AlbumGroup.class, EventGroup.class, RealTimesGroup.class, StickeredPhoto.class, PhotoCollage.class};


        // Every group kind shares one wide row layout, including the RealTimes dates, theme and
        // selected item info, the last two stored as BLOB.
        ColumnDef [] columns = new ColumnDef[] {new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                                                new ColumnDef(MediaItemGroup.PROPERTY_EDITABLE, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_ORDERED, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_DESCRIPTION, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_TITLE, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                                                new ColumnDef(MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
                                                new ColumnDef(MediaItemGroup.PROPERTY_DEVICE_ID, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_PERSISTENT_ID, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_ITEM_COUNT, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_SHARE_STATE, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_FLAGS, "integer", 1),
                                                new ColumnDef(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE,"long", 6),
                                                new ColumnDef(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
                                                new ColumnDef(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
                                                new ColumnDef(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),
                                                new ColumnDef(MediaItemGroup.PROPERTY_OWNERID, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_TITLE_NORMALIZED, "varchar", 0),
                                                new ColumnDef(MediaItemGroup.PROPERTY_RELEASE_DATE, "long", 6),
                                                new ColumnDef(MediaItemGroup.PROPERTY_START_DATE, "long", 6),
                                                new ColumnDef(MediaItemGroup.PROPERTY_LOCATION_NAME, "varchar", 0),
                                                new ColumnDef(RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1),
                                                new ColumnDef(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5)};

        // Same replace-on-conflict rule as items: one group row per persistent id and device id
        // pair.
        String uniqueClause = "UNIQUE (" + MediaItemGroup.PROPERTY_PERSISTENT_ID + "," + MediaItemGroup.PROPERTY_DEVICE_ID + ") ON CONFLICT REPLACE";

        // Passing the class array makes this binding the match for any of the six classes above.
        return new TableBinding("ZMEDIAGROUP", entityClasses, columns, uniqueClause);
    }

    /***
     * ShareParticipant
     */
    @SuppressWarnings("unchecked")
    private TableBinding createShareParticipantTable()
    {
        // Full ZSHAREPARTICIPANT column list; the date, MDN, user id, auth mode and sources
        // entries are also added to older databases by migrations.
        ColumnDef[] columns = new ColumnDef[]{new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                                              new ColumnDef(ShareParticipant.PROPERTY_SHARE_ID_TYPE, "integer", 1),
                                              new ColumnDef(ShareParticipant.PROPERTY_STATUS, "integer", 1),
                                              new ColumnDef(ShareParticipant.PROPERTY_LAST_SHARED_FROM_DATE, "long", 6),
                                              new ColumnDef(ShareParticipant.PROPERTY_LAST_SHARED_TO_DATE, "long", 6),
                                              new ColumnDef(ShareParticipant.PROPERTY_EMAIL, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_FIRST_NAME, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_IMAGE_URL, "varchar", 5),
                                              new ColumnDef(ShareParticipant.PROPERTY_LAST_NAME, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_OWNERID, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_SHARED_ID, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_USER_ID, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                                              new ColumnDef(ShareParticipant.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
                                              new ColumnDef(ShareParticipant.PROPERTY_MDN, "varchar", 0),
                                              new ColumnDef(ShareParticipant.PROPERTY_AUTH_MODE, "integer", 1),
                                              new ColumnDef(ShareParticipant.PROPERTY_SOURCES, "integer", 1)

        };


        // A participant is unique per owner, shared id and shared id type; inserting a repeated
        // triple replaces the stored row.
        String uniqueClause = "UNIQUE (" + ShareParticipant.PROPERTY_OWNERID + "," + ShareParticipant.PROPERTY_SHARED_ID + "," + ShareParticipant.PROPERTY_SHARE_ID_TYPE + ") ON CONFLICT REPLACE";

        // Slot 2 of tables, and the source slot of the cascade rules built in
        // initNotifierCascades.
        return new TableBinding("ZSHAREPARTICIPANT", ShareParticipant.class, columns, uniqueClause);
    }

    /***
     * Share from events table
     */
    private TableBinding createShareFromEventsTable()
    {
        // The item and participant references are long columns; the item column holds either an
        // item _id or a group _id, told apart by the event type column, which the delete triggers
        // test for 1 on item deletes and 2 on group deletes.
        ColumnDef [] columns = new ColumnDef[] {new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                new ColumnDef(SharedFromEventBase.itemsSharedFrom, "long", 2),
                new ColumnDef(SharedFromEventBase.sharedFrom, "long",  2),
                new ColumnDef(SharedFromEventBase.SHAREDATE, "long", 6),
                new ColumnDef(SharedFromEventBase.SHARENOTE, "varchar", 0),
                new ColumnDef(SharedFromEventBase.EVENTID, "varchar", 0),
                new ColumnDef(SharedFromEventBase.EVENTTYPE, "integer", 1),
                new ColumnDef(SharedFromEventBase.EVENTFLAGS, "integer", 1)

        };
        // The base class and its item and group event subclasses all map to this one table.
        Class<?>[] entityClasses = new Class<?>[]{SharedFromEventBase.class, SharedFromItemEvent.class, SharedFromGroupEvent.class};

        // Uniqueness spans item reference, participant reference, event id and event type, so the
        // same item shared with the same participant under another event id is stored as a
        // separate row; a repeat of all four replaces the row.
        String uniqueClause = "UNIQUE (" + SharedFromEventBase.itemsSharedFrom + "," + SharedFromEventBase.sharedFrom + "," + SharedToEventBase.EVENTID + "," + SharedFromEventBase.EVENTTYPE + ") ON CONFLICT REPLACE";

        // The V3 name is the live table name; the 1->2 migration rewrites it to ZSHAREFROMEVENTS
        // when it creates the older table from this binding.
        return new TableBinding("ZSHAREFROMEVENTSV3", entityClasses,  columns, uniqueClause);

    }

    /**
     * Share to events table
     */
    private TableBinding createShareToEventsTable()
    {
        // Same layout as the share-from table, with the share-to base properties.
        ColumnDef [] columns = new ColumnDef[] {new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                new ColumnDef(SharedToEventBase.itemsSharedTo, "long", 2),
                new ColumnDef(SharedToEventBase.sharedTo, "long",  2),
                new ColumnDef(SharedToEventBase.SHAREDATE, "long", 6),
                new ColumnDef(SharedToEventBase.SHARENOTE, "varchar", 0),
                new ColumnDef(SharedToEventBase.EVENTID, "varchar", 0),
                new ColumnDef(SharedToEventBase.EVENTTYPE, "integer", 1),
                new ColumnDef(SharedToEventBase.EVENTFLAGS, "integer", 1)

        };

        // Base class plus item and group event subclasses map to ZSHARETOEVENTSV3.
        Class<?>[] entityClasses = new Class<?>[]{SharedToEventBase.class, SharedToItemEvent.class, SharedToGroupEvent.class};
        // Replace-on-conflict over item reference, participant reference, event id and event type.
        String uniqueClause = "UNIQUE (" + SharedToEventBase.itemsSharedTo + "," + SharedToEventBase.sharedTo + "," + SharedToEventBase.EVENTID + "," + SharedToEventBase.EVENTTYPE + ") ON CONFLICT REPLACE";

        // Also created, under the name ZSHARETOEVENTS, by the 1->2 migration through a string
        // replace of this name.
        return new TableBinding("ZSHARETOEVENTSV3",entityClasses,  columns, uniqueClause);
    }

    /**
     * View that pairs an item _id in the share-from item column with a participant in its
     * participant column; it reads the V3 event table itself rather than a separate link table.
     */
    private LinkTable createShareFromEventsRelation()
    {
        return new LinkTable("ZSHAREFROMEVENTSV3", SharedFromEventBase.itemsSharedFrom.getName(), mediaItemTable, SharedFromEventBase.sharedFrom.getName(), shareParticipantTable, false);
    }

    /**
     * Same pairing of items with participants, read from the share-to event table.
     */
    private LinkTable createShareToEventsRelation()
    {
        return new LinkTable("ZSHARETOEVENTSV3", SharedToEventBase.itemsSharedTo.getName(), mediaItemTable, SharedToEventBase.sharedTo.getName(), shareParticipantTable, false);
    }

    /**
     * Uses the same item column as the item view but joins ZMEDIAGROUP, so group events are
     * reached through the same column.
     */
    private LinkTable createShareFromEventsGroupRelation()
    {
        return new LinkTable("ZSHAREFROMEVENTSV3", SharedFromEventBase.itemsSharedFrom.getName(), mediaGroupTable, SharedFromEventBase.sharedFrom.getName(), shareParticipantTable, false);
    }

    /**
     * Share-to counterpart of the group view, joining ZMEDIAGROUP to participants.
     */
    private LinkTable createShareToEventsGroupRelation()
    {
        return new LinkTable("ZSHARETOEVENTSV3", SharedToEventBase.itemsSharedTo.getName(), mediaGroupTable, SharedToEventBase.sharedTo.getName(), shareParticipantTable, false);
    }

    /**
     * ZNOTIFICATION binding; the 10->11 migration creates the table from it, and the 11->12 and
     * 12->13 migrations add its comment id, initiator count and new item count columns to older
     * databases.
     */
    private TableBinding createNotificationTable()
    {
        ColumnDef [] columns = new ColumnDef[] {new ColumnDef(idProperty, "INTEGER PRIMARY KEY autoincrement", 2),
                                                new ColumnDef(Notification.NOTIFICATIONID, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONTYPE, "integer",  1),
                                                new ColumnDef(Notification.NOTIFICATIONMEDIAENTITYPID, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONMEDIAENTITYTYPE, "integer", 1),
                                                new ColumnDef(Notification.NOTIFICATIONUSERID, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONUSERNAME, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONFIRSTNAME, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONLASTNAME, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONSNAME, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONEVENTID, "varchar", 0),
                                                new ColumnDef(Notification.RELEASEDATE, "long", 6),
                                                new ColumnDef(Notification.LASTMODIFICATIONDATE, "long", 6),
                                                new ColumnDef(Notification.NOTIFICATIONCOMMENT, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONFLAGS, "integer", 1),
                                                new ColumnDef(Notification.NOTIFICATIONUSERPICTUREURL, "varchar", 5),
                                                new ColumnDef(Notification.NOTIFICATIONMEDIAURL, "varchar", 5),
                                                new ColumnDef(Notification.ACTIVITYDATE, "long", 6),
                                                new ColumnDef(Notification.NOTIFICATIONTITLE, "varchar", 0),
                                                new ColumnDef(Notification.NOTIFICATIONCOMMENT_ID, "varchar", 0),
                                                new ColumnDef(Notification.INITIATORSCOUNT, "integer", 1),
                                                new ColumnDef(Notification.NEWALITEMCOUNT, "integer", 1)
        };

        // Four notification classes share this table.
        Class<?>[] entityClasses = new Class<?>[]{Notification.class, LibraryChangeNotification.class, LibraryUpdateNotification.class, ShareNotification.class};

        // One row per notification id; a notification arriving again with the same id replaces the
        // stored row.
        String uniqueClause = "UNIQUE (" + Notification.NOTIFICATIONID + ") ON CONFLICT REPLACE";

        return new TableBinding("ZNOTIFICATION", entityClasses,  columns, uniqueClause);
    }

    /**
     * Order matters: the entity bindings come before any LinkTable, the three link tables before
     * the event tables, the event tables before their views and before slots 4 and 5 get final
     * values, the cascade maps before any rule is added, and allTables last, from the completed
     * array.
     */
    public DatabaseSchema()
    {
        // Migration column groups; each one is applied to its table by one updateFromVersion
        // method through buildAddColumnSql.
        sharedDateColumns       = new ColumnDef [] {new ColumnDef(MediaItem.lastItemSharedFromDate, "long", 6), new ColumnDef(MediaItem.lastItemSharedToDate, "long",  6)};
        groupItemCountColumns   = new ColumnDef[]  { new ColumnDef(MediaItemGroup.PROPERTY_ITEM_COUNT, "long", 6) };
        titleNormalizedColumns  = new ColumnDef [] { new ColumnDef(MediaItem.PROPERTY_TITLE_NORMALIZED, "varchar", 0)};
        // Orientation, location name, latitude and longitude, added to items by the 3->4
        // migration.
        locationColumns         = new ColumnDef[] { new ColumnDef(MediaItem.orientation, "integer", 1), new ColumnDef(MediaItem.PROPERTY_LOCATION_NAME, "varchar", 0), new ColumnDef(MediaItem.latitude, "DOUBLE", 3), new ColumnDef(MediaItem.longitude, "DOUBLE", 3)};
        ownerIdColumns          = new ColumnDef[] { new ColumnDef(MediaItem.PROPERTY_OWNERID, "varchar", 0) };
        // Group type, share state, flags, RealTimes fields, owner and normalized title, added
        // together to ZMEDIAGROUP by the 4->5 migration.
        groupShareColumns       = new ColumnDef[] {new ColumnDef(MediaItemGroup.PROPERTY_GROUP_TYPE, "integer", 1),
                                                   new ColumnDef(MediaItemGroup.PROPERTY_GROUP_SUBTYPE, "integer", 1),
                                                   new ColumnDef(MediaItemGroup.PROPERTY_SHARE_STATE, "integer", 1),
                                                   new ColumnDef(MediaItemGroup.PROPERTY_FLAGS, "integer", 1),
                                                   new ColumnDef(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE,"long", 6),
                                                   new ColumnDef(RealTimesGroup.PROPERTY_SIGNIFICANT_DATE, "long", 6),
                                                   new ColumnDef(RealTimesGroup.PROPERTY_THEME, "BLOB", 7),
                                                   new ColumnDef(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, "BLOB", 7),
                                                   new ColumnDef(MediaItemGroup.PROPERTY_OWNERID, "varchar", 0),
                                                   new ColumnDef(MediaItemGroup.PROPERTY_TITLE_NORMALIZED, "varchar", 0) };
        participantUserIdColumns= new ColumnDef[]  { new ColumnDef (ShareParticipant.PROPERTY_USER_ID, "varchar", 0)};
        // City, region, country, sharpness and vivacity, added to items by the 5->6 migration.
        locationDetailColumns   = new ColumnDef[]  { new ColumnDef(MediaItem.PROPERTY_LOCATION_CITY, "varchar", 0),
                                                     new ColumnDef(MediaItem.PROPERTY_LOCATION_REGION, "varchar", 0),
                                                     new ColumnDef(MediaItem.PROPERTY_LOCATION_COUNTRY, "varchar", 0),
                                                     new ColumnDef(MediaItem.sharpness, "FLOAT", 4),
                                                     new ColumnDef(MediaItem.vivacity, "FLOAT", 4)};
        groupReleaseDateColumns = new ColumnDef [] { new ColumnDef (MediaItemGroup.PROPERTY_RELEASE_DATE, "long", 6)};
        groupStartColumns       = new ColumnDef [] { new ColumnDef (MediaItemGroup.PROPERTY_START_DATE, "long", 6), new ColumnDef(MediaItemGroup.PROPERTY_LOCATION_NAME, "varchar", 0)};
        groupSceneCountColumns  = new ColumnDef [] { new ColumnDef (RealTimesGroup.PROPERTY_SCENE_COUNT, "integer", 1)};
        participantDateColumns  = new ColumnDef [] { new ColumnDef (ShareParticipant.PROPERTY_LAST_MODIFICATION_DATE, "long", 6),
                                                     new ColumnDef (ShareParticipant.PROPERTY_LIBRARY_INSERTION_DATE, "long", 6),
                                                     new ColumnDef (ShareParticipant.PROPERTY_MDN, "varchar", 0) };
        faceColumns             = new ColumnDef [] { new ColumnDef(MediaItem.faces, "FLOAT", 4), new ColumnDef(MediaItem.curationVersion, "varchar", 0)};

        // Participant auth mode and sources, added by the 10->11 migration.
        participantSourceColumns= new ColumnDef [] { new ColumnDef(ShareParticipant.PROPERTY_AUTH_MODE, "integer", 1), new ColumnDef(ShareParticipant.PROPERTY_SOURCES, "integer", 1) };
        notificationCountColumns= new ColumnDef[]  { new ColumnDef(Notification.NOTIFICATIONCOMMENT_ID, "varchar", 0), new ColumnDef(Notification.INITIATORSCOUNT, "integer", 1)};
        newItemCountColumns     = new ColumnDef[]  { new ColumnDef(Notification.NEWALITEMCOUNT, "integer", 1) };

        // External media id and storage type, added to items by the 12->13 migration.
        storageColumns         = new ColumnDef[] { new ColumnDef(MediaItem.externalMediaId, "varchar", 0), new ColumnDef(MediaItem.storageType, "varchar", 0) };
        dateTakenColumns        = new ColumnDef[] { new ColumnDef(MediaItem.dateTaken, "long", 6)};
        groupArtworkColumns     = new ColumnDef [] {new ColumnDef(MediaItemGroup.PROPERTY_ARTWORK_URL, "varchar", 5) };

        // Item indexes on global persistent id, device id, persistent id and release date, each in
        // its own index.
        itemIndexColumns        = new String[] { MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID.getName(), MediaItem.PROPERTY_DEVICE_ID.getName(), MediaItem.PROPERTY_PERSISTENT_ID.getName(), MediaItem.PROPERTY_RELEASE_DATE.getName() };
        // No group indexes are produced; buildCreateIndexSql returns an empty list for this array.
        groupIndexColumns       = new String[] { };
        // Indexes the child column of the group-to-group link table, which the ZMEDIAGROUP delete
        // trigger filters on.
        groupToGroupIndexColumns = new String [] { "ZGROUP" };


        // Entity bindings first: the link tables and views built below take them as arguments, so
        // moving these calls after the relation calls would hand null tables to LinkTable.
        mediaItemTable          = createMediaItemTable();
        mediaGroupTable         = createMediaGroupTable();
        shareParticipantTable   = createShareParticipantTable();
        notificationTable       = createNotificationTable();
        // Slots 0 to 2 line up with the cascade ids passed to addCascadeRule: 0 items, 1 groups, 2
        // participants.
        tables[0]               = mediaItemTable;
        tables[1]               = mediaGroupTable;
        tables[2]               = shareParticipantTable;
        tables[3]               = notificationTable;
        // Slots 4 and 5 receive the event table fields here, before those tables are created
        // further down; the second assignment after they are built gives the slots their final
        // values.
        tables[4]               = shareFromEventsTable;
        tables[5]               = shareToEventsTable;
        // Group-entry, group-to-group and notifier link tables; they only need the entity bindings
        // created above.
        shareFromEventsRelation = createMediaGroupEntryRelation();
        shareToEventsRelation   = createMediaGroupToGroupRelation();
        shareToEventsGroupRelation = createNotifiersRelation();
        // The event tables are built next, then the four views, which reference the item, group
        // and participant bindings.
        shareFromEventsTable    = createShareFromEventsTable();
        shareToEventsTable      = createShareToEventsTable();
        shareFromItemRelation   = createShareFromEventsRelation();
        shareToItemRelation     = createShareToEventsRelation();
        shareFromGroupRelation  = createShareFromEventsGroupRelation();
        shareToGroupRelation    = createShareToEventsGroupRelation();
        // Stores the now-created event tables; tables must be complete before the cascade maps are
        // sized from it and allTables is copied from it.
        tables[4]               = shareFromEventsTable;
        tables[5]               = shareToEventsTable;
        // Prepare the cascade rules for each possible entity update
        cascadeRules = new HashMap[tables.length];
        // Each slot gets an empty map first, so getCascadeRule on a slot with no rules returns
        // null instead of failing.
        for (int i = 0; i < cascadeRules.length; i++)
        {
            cascadeRules[i] = new HashMap<String, TableRelation>();
        }

        // Each init method adds its rules to the slot of its relations' source table; rules in the
        // same slot share one map, so a repeated key replaces the earlier rule.
        initMediaItemCascades();
        initMediaGroupCascades();
        initShareParticipantCascades();
        initShareEventCascades();
        initNotifierCascades();

        // allTables holds the six bindings followed by the three link tables; the four V3 views
        // are not added, and the tables they read already appear as slots 4 and 5.
        allTables = new ArrayList<EntityTable>();
        for (TableBinding table : tables)
            allTables.add(table);

        allTables.add(shareFromEventsRelation);
        allTables.add(shareToEventsRelation);
        allTables.add(shareToEventsGroupRelation);
    }

    private LinkTable createMediaGroupEntryRelation()
    {
        // One row per group membership, with the group in ZGROUP and the item in ZITEM; the count
        // SQL counts these rows per group.
        return new LinkTable("ZMEDIAGROUPENTRY", "ZGROUP", mediaGroupTable, "ZITEM", mediaItemTable, true);
    }

    private LinkTable createMediaGroupToGroupRelation()
    {
        // Parent group in ZPARENTGROUP and child in ZGROUP; each child link adds one to the
        // parent's item count in buildUpdateItemCountSql.
        return new LinkTable("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", mediaGroupTable, "ZGROUP", mediaGroupTable, true);
    }

    private LinkTable createNotifiersRelation()
    {
        // Links notifications, column ZNOTFICATION, to share participants, column
        // ZSHAREPARTICIPANT.
        return new LinkTable("ZNOTIFIERS", "ZNOTFICATION", notificationTable, "ZSHAREPARTICIPANT", shareParticipantTable, true);
    }

    /**
     * Despite its name, returns only CREATE INDEX statements: four for ZMEDIAITEM, none for
     * ZMEDIAGROUP and one for ZMEDIAGROUPTOGROUP. IF NOT EXISTS lets the 5->6 and 7->8 migrations
     * request them again without failing on indexes already present.
     */
    List<String> createTriggerSql()
    {
        List<String> sql = new ArrayList<String>();

        // create required indexes
        sql.addAll(buildCreateIndexSql("ZMEDIAITEM", itemIndexColumns));
        // The empty group array adds nothing, so the list ends up with five statements.
        sql.addAll(buildCreateIndexSql("ZMEDIAGROUP", groupIndexColumns));
        sql.addAll(buildCreateIndexSql("ZMEDIAGROUPTOGROUP", groupToGroupIndexColumns));

        return sql;
    }

    /**
     * Builds a BEFORE DELETE trigger named delete_<table>, whose body runs one DELETE per map
     * entry; the key names the table to clean and the value is its WHERE clause. Running before
     * the row goes, the body can still read the deleted row's values through old. The map is a
     * HashMap, so statement order is not fixed, and the deletes do not depend on each other.
     */
    private String buildDeleteTrigger(String nativeTableName, Map<String, String> deleteCriteria)
    {
        StringBuilder sb = new StringBuilder();
        // The square brackets quote the trigger and table names for SQLite.
        sb.append("CREATE TRIGGER IF NOT EXISTS [");
        sb.append("delete_");
        sb.append(nativeTableName);
        sb.append("] BEFORE DELETE ON [");
        sb.append(nativeTableName);
        sb.append("] FOR EACH ROW BEGIN");

        // Each entry becomes " DELETE FROM <key> WHERE <value>; ", so the value must be a complete
        // condition that may refer to the deleted row as old.
        for (Map.Entry<String, String> entry : deleteCriteria.entrySet())
        {
            sb.append(" DELETE FROM ");
            sb.append(entry.getKey());
            sb.append(" WHERE ");
            sb.append(entry.getValue());
            sb.append("; ");
        }

        sb.append("END");
        return sb.toString();
    }

    /**
     * AFTER DELETE trigger named subtracting_<table>: for each removed row it recomputes the item
     * count of the group in old.ZGROUP, so the table it is attached to needs a ZGROUP column. Only
     * ZMEDIAGROUPENTRY receives it.
     */
    private String buildSubtractingTrigger(String nativeTableName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TRIGGER IF NOT EXISTS [");
        sb.append("subtracting_");
        sb.append(nativeTableName);
        sb.append("] AFTER DELETE ON [");
        sb.append(nativeTableName);
        sb.append("] FOR EACH ROW BEGIN");
        // The count is recounted from scratch rather than decremented, so the result does not
        // depend on the stored value before the delete.
        String action = buildGroupCountTriggerBody("old", "ZGROUP");
        sb.append(" " + action + "; ");

        sb.append("END");
        return sb.toString();
    }

    /**
     * AFTER INSERT trigger named adding_<table>: each inserted row recomputes the count of the
     * group in NEW.ZGROUP.
     */
    private String buildAddingTrigger(String nativeTableName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TRIGGER IF NOT EXISTS [");
        sb.append("adding_");
        sb.append(nativeTableName);
        sb.append("] AFTER INSERT ON [");
        sb.append(nativeTableName);
        sb.append("] FOR EACH ROW BEGIN");
        // NEW refers to the inserted row, so the recount sees that row already present in the
        // entry table.
        String action = buildGroupCountTriggerBody("NEW", "ZGROUP");
        sb.append(" " + action + "; ");

        sb.append("END");
        return sb.toString();
    }


    /**
     * AFTER INSERT trigger on a group table, keyed by the new row's own id: a group inserted with
     * no entry or child-link rows naming its id gets 0 + 0 = 0, and one whose id already has rows
     * gets their total.
     */
    private String buildAddingGroupCountTrigger(String nativeTableName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TRIGGER IF NOT EXISTS [");
        sb.append("adding_group_count_");
        sb.append(nativeTableName);
        sb.append("] AFTER INSERT ON [");
        sb.append(nativeTableName);
        sb.append("] FOR EACH ROW BEGIN");
        // Uses the id column instead of ZGROUP, because here the inserted row is the group itself.
        String action = buildGroupCountTriggerBody("NEW", idProperty.getName());
        sb.append(" " + action + "; ");

        sb.append("END");
        return sb.toString();
    }

    /**
     * Joins the row alias and column, for example ("NEW", "ZGROUP") gives NEW.ZGROUP, and hands
     * that expression to buildUpdateItemCountSql.
     */
    private String buildGroupCountTriggerBody(String objectString, String columnName)
    {
        return buildUpdateItemCountSql(objectString + "." + columnName);
    }

    /**
     * Sets a group's item count to its member rows in ZMEDIAGROUPENTRY plus its child links in
     * ZMEDIAGROUPTOGROUP; itemCountSource is written three times, into both count filters and into
     * the WHERE that picks the group row. With source NEW.ZGROUP equal to 7, three entry rows for
     * group 7 and two child groups of 7, group 7 gets 3 + 2 = 5. The source must be an SQL
     * expression or literal valid where it is placed.
     */
    String buildUpdateItemCountSql(String itemCountSource)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ZMEDIAGROUP SET ");
        sb.append(MediaItemGroup.PROPERTY_ITEM_COUNT.getName());
        // The first subquery counts direct member rows; the second, added to it, counts the
        // group's child group links.
        sb.append("= (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = ");
        sb.append(itemCountSource);
        sb.append(")");
        sb.append("+(SELECT COUNT(*)");
        sb.append("FROM ZMEDIAGROUPTOGROUP  WHERE ZMEDIAGROUPTOGROUP.ZPARENTGROUP = ");
        sb.append(itemCountSource);
        sb.append(" ) WHERE ZMEDIAGROUP.");
        sb.append(idProperty.getName());
        sb.append(" = ");
        sb.append(itemCountSource);

        return sb.toString();
    }

    /**
     * The drop helpers rebuild the names the build trigger methods give, prefix plus table name,
     * so each drop matches the trigger it removes.
     */
    private String dropDeleteTrigger(String nativeTableName)
    {
        return dropTrigger(nativeTableName, "delete_");
    }

    private String dropSubtractingTrigger(String nativeTableName)
    {
        return dropTrigger(nativeTableName,"subtracting_");
    }

    private String dropAddingTrigger(String nativeTableName)
    {
        return dropTrigger(nativeTableName,"adding_");
    }

    private String dropAddingGroupCountTrigger(String nativeTableName)
    {
        return dropTrigger(nativeTableName,"adding_group_count_");
    }

    /**
     * IF EXISTS turns the drop into a no-op when the trigger was never created, so migrations can
     * drop before recreating on any version.
     */
    private String dropTrigger(String nativeTableName, String triggerName)
    {
        // Produces, for example, "DROP TRIGGER IF EXISTS delete_ZMEDIAITEM".
        return "DROP TRIGGER IF EXISTS " + triggerName + nativeTableName;
    }

    /**
     * Builds six triggers: delete triggers on items, groups and participants that remove dependent
     * link and event rows before the row goes, and three count triggers that keep ZMEDIAGROUP's
     * item count in step with entry inserts, entry deletes and new groups. CREATE TRIGGER IF NOT
     * EXISTS leaves an existing trigger untouched, so migrations call dropTriggers first for
     * changed bodies to take effect.
     */
    List<String> createTriggers()
    {
        List<String> sql = new ArrayList<String>();
        Map<String, String> deleteCriteria;

        // delete trigger on ZMEDIAITEM
        deleteCriteria = new HashMap<String, String>();
        // Removing the item's membership rows fires the subtracting trigger on ZMEDIAGROUPENTRY,
        // so each group that held the item gets its count recomputed.
        deleteCriteria.put("ZMEDIAGROUPENTRY", "ZITEM = old." + idProperty.getName());
        // Event rows are removed only when their type is 1, and the group trigger below uses 2, so
        // an item and a group that happen to have the same _id number never clear each other's
        // events.
        deleteCriteria.put("ZSHAREFROMEVENTSV3", shareFromEventsIdsColumn + " = old." + idProperty.getName() + " AND " + SharedFromEventBase.EVENTTYPE.getName() + " = 1");
        deleteCriteria.put("ZSHARETOEVENTSV3", shareToEventsIdColumn + " = old." + idProperty.getName() + " AND " + SharedToEventBase.EVENTTYPE.getName() + " = 1");
        sql.add(buildDeleteTrigger("ZMEDIAITEM", deleteCriteria));

        // delete trigger on ZMEDIAGROUP
        deleteCriteria = new HashMap<String, String>();
        // A group delete clears its memberships; the subtracting trigger then recounts that same
        // group, which still exists because this trigger runs before the delete.
        deleteCriteria.put("ZMEDIAGROUPENTRY", "ZGROUP = old." + idProperty.getName());
        // links where the group is either the parent or the child
        deleteCriteria.put("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP = old." + idProperty.getName() + " OR ZGROUP = old." + idProperty.getName());
        deleteCriteria.put("ZSHAREFROMEVENTSV3", shareFromEventsIdsColumn + " = old." + idProperty.getName() + " AND " + SharedFromEventBase.EVENTTYPE.getName() + " = 2");
        deleteCriteria.put("ZSHARETOEVENTSV3", shareToEventsIdColumn + " = old." + idProperty.getName() + " AND " + SharedToEventBase.EVENTTYPE.getName() + " = 2");
        sql.add(buildDeleteTrigger("ZMEDIAGROUP", deleteCriteria));

        // delete trigger on ZSHAREPARTICIPANT
        deleteCriteria = new HashMap<String, String>();
        // Participant deletes clear events on both sides whatever their type, matching on each
        // table's participant column.
        deleteCriteria.put("ZSHAREFROMEVENTSV3", shareToEventsIdsColumn + " = old." + idProperty.getName());
        deleteCriteria.put("ZSHARETOEVENTSV3", shareToEventsGroupColumn + " = old." + idProperty.getName());
        sql.add(buildDeleteTrigger("ZSHAREPARTICIPANT", deleteCriteria));

        // trigger for updating groups when entry rows are deleted in batch
        sql.add(buildSubtractingTrigger("ZMEDIAGROUPENTRY"));

        //trigger for updating groups when entry rows are added in batch
        sql.add(buildAddingTrigger("ZMEDIAGROUPENTRY"));

        //trigger for updating count for newly created groups in batch
        sql.add(buildAddingGroupCountTrigger("ZMEDIAGROUP"));
        return sql;
    }

    /**
     * Drops exactly the six triggers createTriggers builds, so migrations can run the two lists
     * back to back.
     */
    List<String> dropTriggers()
    {
        List<String> sql = new ArrayList<String>();
        sql.add(dropDeleteTrigger("ZMEDIAITEM"));
        sql.add(dropDeleteTrigger("ZMEDIAGROUP"));
        sql.add(dropDeleteTrigger("ZSHAREPARTICIPANT"));
        sql.add(dropSubtractingTrigger("ZMEDIAGROUPENTRY"));
        sql.add(dropAddingGroupCountTrigger("ZMEDIAGROUP"));
        sql.add(dropAddingTrigger("ZMEDIAGROUPENTRY"));
        return sql;
    }


    /**
     * Slot 0 rules that pair the item's group names, group persistent ids and group ids with
     * ZMEDIAGROUP's title, persistent id and id columns, each through the group-entry link table
     * held in shareFromEventsRelation.
     */
    private void initMediaItemCascades()
    {
        TableRelation trRelation1 = new TableRelation(MediaItem.groupNames.getName(), MediaItemGroup.PROPERTY_TITLE.getName(), mediaItemTable, mediaGroupTable, shareFromEventsRelation);
        TableRelation trRelation2 = new TableRelation(MediaItem.groupPersIds.getName(), MediaItemGroup.PROPERTY_PERSISTENT_ID.getName(), mediaItemTable, mediaGroupTable, shareFromEventsRelation);
        TableRelation trRelation3 = new TableRelation(MediaItem.groupIds.getName(), idProperty.getName(), mediaItemTable, mediaGroupTable, shareFromEventsRelation);

        // Slot 0 is mediaItemTable's index in tables, the source table of these relations.
        addCascadeRule(trRelation1, 0);
        addCascadeRule(trRelation2, 0);
        addCascadeRule(trRelation3, 0);
    }

    /**
     * Slot 1 rule that pairs a group's parent group persistent ids with the persistent id of
     * ZMEDIAGROUP rows through the group-to-group link table held in shareToEventsRelation.
     */
    private void initMediaGroupCascades()
    {
          TableRelation trRelation1 = new TableRelation(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS.getName(),
                                                        MediaItemGroup.PROPERTY_PERSISTENT_ID.getName(),
                                                        mediaGroupTable,
                                                        mediaGroupTable,
                                                        shareToEventsRelation);
        addCascadeRule(trRelation1, 1);

    }

    /**
     * Despite its name, adds slot 0 rules: an item's shared-from and shared-to ids paired with the
     * participants' shared id through the V3 item views. They share a map with the
     * initMediaItemCascades rules, so a matching key would replace one of those.
     */
    private void initShareParticipantCascades()
    {
        TableRelation trRelation1 = new TableRelation(MediaItem.sharedFromIds.getName(), ShareParticipant.PROPERTY_SHARED_ID.getName(), mediaItemTable, shareParticipantTable, shareFromItemRelation);
        TableRelation trRelation2 = new TableRelation(MediaItem.sharedToIds.getName(), ShareParticipant.PROPERTY_SHARED_ID.getName(), mediaItemTable, shareParticipantTable, shareToItemRelation);
        addCascadeRule(trRelation1, 0);
        addCascadeRule(trRelation2, 0);
       }

    /**
     * Slot 1 rules that pair a group's shared-from and shared-to ids with participants through the
     * V3 group views.
     */
    private void initShareEventCascades()
    {
        TableRelation trRelation1 = new TableRelation(MediaItemGroup.PROPERTY_SHARED_FROM_IDS.getName(), ShareParticipant.PROPERTY_SHARED_ID.getName(), mediaGroupTable, shareParticipantTable, shareFromGroupRelation);
        TableRelation trRelation2 = new TableRelation(MediaItemGroup.PROPERTY_SHARED_TO_IDS.getName(), ShareParticipant.PROPERTY_SHARED_ID.getName(), mediaGroupTable, shareParticipantTable, shareToGroupRelation);
        addCascadeRule(trRelation1, 1);
        addCascadeRule(trRelation2, 1);


    }

    /**
     * Slot 2 rules from participants to items through the V3 item views, passing null as the
     * second column name.
     */
    private void initNotifierCascades()
    {
        TableRelation trRelation1 = new TableRelation(ShareParticipant.PROPERTY_ITEMS_SHARED_FROM.getName(), null, shareParticipantTable, mediaItemTable, shareToItemRelation);
        TableRelation trRelation2 = new TableRelation(ShareParticipant.PROPERTY_ITEM_SHARED_TO.getName(), null, shareParticipantTable, mediaItemTable, shareFromItemRelation);
        addCascadeRule(trRelation1, 2);
        addCascadeRule(trRelation2, 2);

    }

    /**
     * Returns ALTER TABLE ... ADD statements for the given columns, or null when columns is null
     * or nothing is left to add. All the names go to MediaLibraryDatabase.checkColumnsPresence,
     * and only columns whose names appear in the list it returns get a statement, such as "ALTER
     * TABLE ZMEDIAITEM ADD <name> long;". Every caller tests for null before addAll.
     */
    private List<String> buildAddColumnSql(String tableName, ColumnDef[] columns, SQLiteDatabase db)
    {
        List<String> result = null;
        List<String> columnNames = null;
        if (columns != null)
        {
            columnNames = new ArrayList<String>();

            for (int i = 0;i < columns.length;i++)
            {
                columnNames.add(columns[i].columnName);
            }

            columnNames = MediaLibraryDatabase.checkColumnsPresence(tableName, columnNames, db );
        }

        // A null or empty list from the check yields null rather than an empty list.
        if (columnNames != null && columnNames.size() > 0)
        {
            result = new ArrayList<String>(columnNames.size());

            // Walks the original definitions rather than the returned names, so statements keep
            // definition order and take their type text from the ColumnDef.
            for (int i = 0;i < columns.length;i++)
            {
                ColumnDef columnDef = columns[i];
                StringBuilder sqlStatement;

                if (columnNames.contains(columnDef.columnName) != false)
                {
                    sqlStatement = new StringBuilder();
                    sqlStatement.append("ALTER TABLE ");
                    sqlStatement.append(tableName);
                    sqlStatement.append(" ADD ");
                    sqlStatement.append(columnDef.columnName);
                    sqlStatement.append(" ");
                    sqlStatement.append(columnDef.columnType);
                    sqlStatement.append(";");
                    result.add(sqlStatement.toString());
                }
            }
        }
        return result;
    }

    /**
     * One CREATE INDEX IF NOT EXISTS per column, named index_<table>_<column>; ZMEDIAGROUPTOGROUP
     * with ZGROUP gives "CREATE INDEX IF NOT EXISTS  index_ZMEDIAGROUPTOGROUP_ZGROUP ON
     * ZMEDIAGROUPTOGROUP ( ZGROUP );". An empty array gives an empty list.
     */
    private List<String> buildCreateIndexSql(String tableName, String [] columns)
    {
        List<String> result = new ArrayList<String>(columns.length);
        for (int i = 0; i < columns.length; i++)
        {
            StringBuilder sqlBuff = new StringBuilder();
            String column = columns[i];
            sqlBuff.append("CREATE INDEX IF NOT EXISTS  index_");
            sqlBuff.append(tableName);
            sqlBuff.append("_");
            sqlBuff.append(column);
            sqlBuff.append(" ON ");
            sqlBuff.append(tableName);
            sqlBuff.append(" ( ");
            sqlBuff.append(column);
            sqlBuff.append(" );");
            result.add(sqlBuff.toString());
        }
        return result;
    }

    /**
     * One DROP INDEX IF EXISTS per name, so SQLite skips a name that was never created instead of
     * failing.
     */
    private List<String> buildDropIndexSql(String[] indexNames)
    {
        List<String> result = new ArrayList<String>(indexNames.length);
        for (int i = 0; i < indexNames.length; i++)
        {
            StringBuilder sqlBuff = new StringBuilder();
            String indexName = indexNames[i];
            sqlBuff.append("DROP INDEX IF EXISTS ");
            sqlBuff.append(indexName);
            sqlBuff.append(";");

            result.add(sqlBuff.toString());
        }
        return result;
    }
    /**
     * Builds one UPDATE that sets column on every row of tableName to a scalar subquery on
     * fromTable where onDestinationColumn = onSourceColumn; rows with no match get NULL.
     * Unqualified names in the subquery bind to fromTable first, so onSourceColumn must exist only
     * in tableName for the subquery to read the outer row. Returns null if tableName or column is
     * null.
     */
    @SuppressWarnings("SameParameterValue")
    private List<String> buildUpdateColumnSql(String tableName, String column, String fromTable, String fromColumn, String onDestinationColumn, String onSourceColumn)
    {
        List<String> result = null;
        if (tableName != null && column != null)
        {
            result = new ArrayList<String>(1);
            StringBuilder sqlBuff = new StringBuilder();
            sqlBuff.append("UPDATE ");
            sqlBuff.append(tableName);
            sqlBuff.append(" SET ");
            sqlBuff.append(column);
            sqlBuff.append(" = ");
            sqlBuff.append("( SELECT ");
            sqlBuff.append(fromColumn);
            sqlBuff.append(" FROM ");
            sqlBuff.append(fromTable);
            sqlBuff.append(" WHERE ");
            sqlBuff.append(onDestinationColumn);
            sqlBuff.append(" = ");
            sqlBuff.append(onSourceColumn);
            sqlBuff.append(" );");
            result.add(sqlBuff.toString());
        }
        return result;
    }

    /**
     * Moves the ZSHAREDFROM and ZSHAREDTO tables into event tables named ZSHAREFROMEVENTS and
     * ZSHARETOEVENTS, copying only the item and participant columns and filling each event id from
     * the matching participant's shared id. It then rebuilds the triggers and adds the shared-date
     * and group item-count columns. Statements come back in execution order; nothing runs here.
     */
    List<String> updateFromVersion1To2(SQLiteDatabase db)
    {
        // Every migration logs at error level, so each version step shows in error logs even when
        // it succeeds.
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 1->2!!!");
        List<String> sql = new ArrayList<String>();

        // create the share from events table under its version 2 name
        sql.add(MediaLibraryDatabase.createTableSql(shareFromEventsTable).replace(shareFromEventsTable.tableName, "ZSHAREFROMEVENTS"));

        // move the data from the old shared-from table to the new share from events table
        sql.add("INSERT INTO ZSHAREFROMEVENTS ( " + shareFromEventsIdsColumn + " , " + shareToEventsIdsColumn + " )  SELECT " + shareFromEventsIdsColumn + " , " + shareToEventsIdsColumn + " FROM ZSHAREDFROM");

        // drop the old table
        sql.add("DROP TABLE " +  "ZSHAREDFROM");

        // updates all historical shares in both ways to point to the corresponding ZSHAREPARTICIPANT
        List<String> list = buildUpdateColumnSql("ZSHAREFROMEVENTS", SharedFromEventBase.EVENTID.getName(), "ZSHAREPARTICIPANT", ShareParticipant.PROPERTY_SHARED_ID.getName(), idProperty.getName(), shareToEventsIdsColumn);
        // The UPDATE sets each copied row's event id to the ZSHAREPARTICIPANT shared id whose id
        // equals that row's participant column; it comes after the INSERT so the copied rows exist
        // when it runs.
        if (list != null)
        {
            sql.addAll(list);
        }

        // create the share to events table under its version 2 name
        sql.add(MediaLibraryDatabase.createTableSql(shareToEventsTable).replace(shareToEventsTable.tableName, "ZSHARETOEVENTS"));

        // move the data from the old shared-to table into the new share to events table
        sql.add("INSERT INTO ZSHARETOEVENTS ( " + shareToEventsIdColumn + " , " + shareToEventsGroupColumn + " )  SELECT " + shareToEventsIdColumn + " , " + shareToEventsGroupColumn  + " FROM ZSHAREDTO");

        // drop the old table
        sql.add("DROP TABLE " +  "ZSHAREDTO");

        // updates all historical shares in both ways
        list = buildUpdateColumnSql("ZSHARETOEVENTS", SharedToEventBase.EVENTID.getName(), "ZSHAREPARTICIPANT", ShareParticipant.PROPERTY_SHARED_ID.getName(), idProperty.getName(),  shareToEventsGroupColumn);
        if (list != null)
        {
            sql.addAll(list);
        }

        // Dropping first replaces the trigger bodies with the current ones; CREATE TRIGGER IF NOT
        // EXISTS alone would keep any older definition.
        list = dropTriggers();
        if (list != null)
            sql.addAll(list);

        list = createTriggers();
        if (list != null)
            sql.addAll(list);

        // Adds the two shared-date columns to items and then the item count column to groups.
        list  = buildAddColumnSql("ZMEDIAITEM", sharedDateColumns, db);
        if (list != null)
            sql.addAll(list);

        list  = buildAddColumnSql("ZMEDIAGROUP", groupItemCountColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds only the normalized title column to items.
     */
    public List<String> updateFromVersion2To3(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 2->3!");
        List<String> sql = new ArrayList<String>();

        List<String> list  = buildAddColumnSql("ZMEDIAITEM", titleNormalizedColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Rebuilds the triggers and adds orientation, location name, latitude and longitude to items.
     * Clearing generated titles is a separate step, fixTitlesFromVersion3To4, which goes through
     * MediaLibrary rather than SQL.
     */
    List<String> updateFromVersion3To4(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 3->4!");
        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = dropTriggers();
        if (list != null)
            sql.addAll(list);

        list = createTriggers();
        if (list != null)
            sql.addAll(list);

        // Column additions come after the trigger statements, and the two steps do not depend on
        // each other.
        list  = buildAddColumnSql("ZMEDIAITEM", locationColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Loads items through MediaLibrary.getInstance(), sets the title to null on each one whose
     * title IMPUtil.isAutoGeneratedTitle accepts, and saves those asynchronously; the listener
     * only logs the outcome with the number of items. The library must be usable when this runs,
     * and the method returns before the save finishes.
     */
    void fixTitlesFromVersion3To4()
    {
        Logger.logInfo("RP-MediaLibrary", "updateFromVersion3To4: start");
        MediaLibrary library = MediaLibrary.getInstance();
        // Every returned item is checked; titles are only read here, so items whose title stays
        // are not saved.
        List<MediaItem> items = library.queryEntities(new MediaLibraryQuery(0));
        Logger.logInfo("RP-MediaLibrary", "updateFromVersion3To4: Items retrieved: " + items.size());
        List<ManagedEntity> itemsToSave = new ArrayList<ManagedEntity>();

        for (MediaItem item : items)
        {
            String title = item.getTitle();

            // Clearing rather than rewriting the title leaves the item with no title at all.
            if (IMPUtil.isAutoGeneratedTitle(title) != false)
            {
                // clear the title
                item.setTitle(null);
                itemsToSave.add(item);
            }
        }

        // saveEntitiesAsync is called even when no title was cleared, in which case both log
        // messages report a count of 0.
        library.saveEntitiesAsync(itemsToSave, new SaveListener()
        {
            @Override
            public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception error)
            {
                if (error != null)
                {
                    Logger.logErrorQuietly("RP-MediaLibrary", "updateFromVersion3To4: save failed " + itemsToSave.size(), error);
                }
                else
                {
                    Logger.logInfo("RP-MediaLibrary", "updateFromVersion3To4: save completed " + itemsToSave.size());
                }
            }
        });
    }

    /**
     * Adds owner, group share and participant user id columns, creates the group-to-group link
     * table and the V3 event tables, drops ZSHAREFROMEVENTS and ZSHARETOEVENTS, then rebuilds the
     * triggers. Rows in the dropped tables are not copied into the V3 tables.
     */
    List<String> updateFromVersion4To5(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 4->5!");
        List<String> sql = new ArrayList<String>();
        List<String> list;

        list  = buildAddColumnSql("ZMEDIAITEM", ownerIdColumns, db);
        if (list != null)
            sql.addAll(list);

        // groupShareColumns gives ZMEDIAGROUP its type, subtype, share state, flags, RealTimes
        // dates and blobs, owner and normalized title in one step.
        list = buildAddColumnSql("ZMEDIAGROUP", groupShareColumns, db);
        if (list != null)
            sql.addAll(list);

        list = buildAddColumnSql("ZSHAREPARTICIPANT", participantUserIdColumns, db);
        if (list != null)
            sql.addAll(list);

        // create the group to group link
        sql.add(MediaLibraryDatabase.createTableSql(shareToEventsRelation));

        // create share from events table
        sql.add(MediaLibraryDatabase.createTableSql(shareFromEventsTable));

        // drop the old table
        sql.add("DROP TABLE " + "ZSHAREFROMEVENTS");

        // create share to events table
        sql.add(MediaLibraryDatabase.createTableSql(shareToEventsTable));

        // drop the old table
        sql.add("DROP TABLE " + "ZSHARETOEVENTS");

        // drop reference triggers
        list = dropTriggers();
        // The trigger rebuild comes after the V3 tables are created, since the recreated delete
        // triggers name ZSHAREFROMEVENTSV3 and ZSHARETOEVENTSV3.
        if (list != null)
            sql.addAll(list);

        // create reference triggers
        list = createTriggers();
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds city, region, country, sharpness and vivacity to items and creates the indexes; IF NOT
     * EXISTS lets later migrations request the same indexes again.
     */
    List<String> updateFromVersion5To6(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 5->6!");
        List<String> sql = new ArrayList<String>();
        List<String> list;

        list  = buildAddColumnSql("ZMEDIAITEM", locationDetailColumns, db);
        if (list != null)
            sql.addAll(list);

        list = createTriggerSql();
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds only the release date column to groups.
     */
    List<String> updateFromVersion6To7(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 6->7!");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZMEDIAGROUP", groupReleaseDateColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds start date and location name to groups, drops the index named index_ZMEDIAITEM, then
     * requests the per-column indexes; that dropped name has no column suffix, so it is not a name
     * buildCreateIndexSql produces.
     */
    List<String> updateFromVersion7To8(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 7->8!");


        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZMEDIAGROUP", groupStartColumns, db);
        if (list != null)
            sql.addAll(list);

        //drop the old item index
        list = buildDropIndexSql(new String [] {"index_ZMEDIAITEM"});
        if (list != null)
            sql.addAll(list);

        // The index statements come after the drop, so the item table keeps per-column indexes
        // once the list has run.
        list = createTriggerSql();
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds only the RealTimes scene count column to groups.
     */
    List<String> updateFromVersion8To9(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 8->9!");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZMEDIAGROUP", groupSceneCountColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds modification date, insertion date and MDN to participants, and faces and curation
     * version to items.
     */
    List<String> updateFromVersion9To10(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 9->10!");

        List<String> sql = new ArrayList<String>();
        List<String> list;


        list = buildAddColumnSql("ZSHAREPARTICIPANT", participantDateColumns, db);
        if (list != null)
            sql.addAll(list);

        list = buildAddColumnSql("ZMEDIAITEM", faceColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Creates ZNOTIFICATION from the current notification binding, adds participant auth mode and
     * sources, and creates the ZNOTIFIERS link table held in shareToEventsGroupRelation.
     */
    List<String> updateFromVersion10To11(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 10->11!");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        // create notification table
        sql.add(MediaLibraryDatabase.createTableSql(notificationTable));

        list = buildAddColumnSql("ZSHAREPARTICIPANT", participantSourceColumns, db);
        if (list != null)
            sql.addAll(list);

        // create notifier relationship
        sql.add(MediaLibraryDatabase.createTableSql(shareToEventsGroupRelation));

        return sql;
    }

    /**
     * Adds the comment id and initiator count columns to notifications.
     */
    List<String> updateFromVersion11To12(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 11->12!");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZNOTIFICATION", notificationCountColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds the new item count to notifications and the external media id and storage type to
     * items.
     */
    List<String> updateFromVersion12To13(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 12->13!");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZNOTIFICATION", newItemCountColumns, db);
        if (list != null)
            sql.addAll(list);

        list = buildAddColumnSql("ZMEDIAITEM", storageColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;

    }

    /**
     * Adds only the date taken column to items.
     */
    List<String> updateFromVersion13To14(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 13->14");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZMEDIAITEM", dateTakenColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Adds only the artwork URL column to groups.
     */
    List<String> updateFromVersion14To15(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "Database update needs to happen 14->15");

        List<String> sql = new ArrayList<String>();
        List<String> list;

        list = buildAddColumnSql("ZMEDIAGROUP", groupArtworkColumns, db);
        if (list != null)
            sql.addAll(list);

        return sql;
    }

    /**
     * Returns the list field itself, so a caller that changes it changes what every later caller
     * sees.
     */
    public List<EntityTable> getTables()
    {
        return allTables;
    }

    /**
     * Indexes the slot array directly with 0 to 5 as laid out in tables; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public TableBinding getTable(int id)
    {
        return tables[id];
    }

    /**
     * Uses the entity's runtime class, so an instance matches only if its exact class is listed in
     * a binding.
     */
    public TableBinding getTable(ManagedEntity entity)
    {
        return getTableForClass(entity.getClass());
    }

    /**
     * Scans the slots in order and returns the first binding whose class list contains cls,
     * compared with equals, so there is no subclass matching; AlbumGroup.class, for example,
     * returns slot 1, ZMEDIAGROUP. A class that no binding lists raises IllegalArgumentException.
     * Bindings with a null class array are skipped.
     */
    public TableBinding getTableForClass(Class<?> cls)
    {
        for (int i = 0; i < tables.length; i++)
        {
            TableBinding tr = tables[i];
            if (tr.classes == null)
                continue;

            // The single-class branch and the loop below give the same answer; the branch only
            // checks a one-entry list without the loop.
            if (tr.classes.length == 1)
            {
                if (tr.classes[0].equals(cls) != false)
                    return tr;

                continue;
            }

            for (int j = 0; j < tr.classes.length; j++)
            {
                if (tr.classes[j].equals(cls) != false)
                    return tr;
            }
        }

        throw new IllegalArgumentException("DataModel: unknown entity: " + cls.getName());
    }



     /**
      * Stores the rule in slot id's map under relation.key; put replaces any rule already stored
      * with that key, and id must be a valid slot of tables.
      */
     private void addCascadeRule(TableRelation relation, int id)
     {
         cascadeRules[id].put(relation.key, relation);
     }

    /**
     * Returns the rule stored for key in slot id, or null when none was added; an id outside 0 to
     * 5 throws ArrayIndexOutOfBoundsException.
     */
    public TableRelation getCascadeRule(int id, String key)
    {
        return cascadeRules[id].get(key);
    }
}
