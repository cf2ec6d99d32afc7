/*
 * Stores the media library in a SQLite database: it creates and upgrades the schema that
 * DatabaseSchema describes, writes and reads entity rows, and maintains the link tables that tie
 * items to groups, groups to subgroups and share events to participants. Reads go through
 * queryEntitiesByIds and createEntityFromCursor, which turn rows into ManagedEntity objects and
 * hand back an instance already held for the same id, kept in an LRU cache for media items or in
 * per-class id storages. Writes and deletes refresh or drop those held instances.
 * MediaLibraryQuery objects become SQL text through buildSelectSql, buildWhereClause and their
 * helpers, which join through the schema's cascade relations when a condition names one. The
 * database field is set by openDatabase, or by onUpgrade during an upgrade, and every instance
 * method that touches it relies on one of these having run first.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.LibraryChangeNotification;
import com.altarel.IMP.medialibrary.LibraryUpdateNotification;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareNotification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SharedFromEventBase;
import com.altarel.IMP.medialibrary.SharedFromGroupEvent;
import com.altarel.IMP.medialibrary.SharedFromItemEvent;
import com.altarel.IMP.medialibrary.SharedToEventBase;
import com.altarel.IMP.medialibrary.SharedToGroupEvent;
import com.altarel.IMP.medialibrary.SharedToItemEvent;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaLibraryDatabase extends SQLiteOpenHelper
{
    /**
     * Static, so disableMediaItemCache turns the LRU cache off for every instance and for any
     * created afterwards; the constructor reads it to decide which store a new instance gets for
     * media items.
     */
    public static boolean        cacheEnabled = true;
    /**
     * Filled lazily by isMultiRowInsertSupported with the result of detectMultiRowInsertSupport;
     * null means the SQLite version has not been probed yet. Shared by all instances, so the probe
     * normally runs once per process.
     */
    private static Boolean       multiRowInsertSupported;

    /**
     * Connection set by openDatabase, or by onUpgrade while an upgrade runs; instance methods that
     * use it assume one of these has happened.
     */
    private SQLiteDatabase       database;
    private HashMap<String, Constructor<?>> constructorCache = new HashMap<>();
    /**
     * Counts transactions opened through beginTransaction and not yet ended; close waits while it
     * is above zero. Transactions that other methods here open directly on database are not
     * counted.
     */
    private int                  transactionDepth = 0;
    /**
     * Calls to queryCursor since the id storages were last compacted; advanceClearCycle reads and
     * resets it.
     */
    private int                  clearCycle = 0;
    /**
     * Source of every table, column, relation and trigger definition; all SQL built in this class
     * takes its table and column names from here or from literal names.
     */
    private DatabaseSchema       schema = new DatabaseSchema();
    /**
     * Holds media items by id while caching is enabled; when it is null, mediaItemStorage takes
     * its place for media items.
     */
    private LruCache<Long, MediaItem>   mediaItemCache;
    /**
     * Per-class id storages picked by getStorageFor. mediaItemStorage exists only when there is no
     * LRU cache, and the constructor leaves groupStorage null, so while it stays null group
     * entities are not stored.
     */
    WeakLongSparseArray<ManagedEntity>  mediaItemStorage;
    WeakLongSparseArray<ManagedEntity>  groupStorage;
    WeakLongSparseArray<ManagedEntity>  participantStorage;
    private String[]                    typeNames = new String[2];

    public MediaLibraryDatabase(Context context)
    {
        // File medialibrary.db at schema version 15; SQLiteOpenHelper compares this number with
        // the stored version on first open and calls onCreate, onUpgrade or onDowngrade
        // accordingly.
        super(context, "medialibrary.db", null, 15);
        
        typeNames[0]          = Map.class.getName();
        typeNames[1]          = "boolean";
    	transactionDepth      = 0;

        // LruCache counts each entry as size 1 unless sizeOf is overridden, so this holds up to
        // 30000 media items before the least recently used ones are evicted.
        if (cacheEnabled)
            mediaItemCache    = new LruCache<>(30000);
    	
    	// Media items always need a store: without the LRU cache they fall back to the id storage.
    	if (mediaItemCache == null)
    	    mediaItemStorage = new WeakLongSparseArray<>();

        groupStorage         = null;
    	participantStorage   = new WeakLongSparseArray<>();
    }

    /**
     * Returns the connection held in database, opening it on first use. Up to four attempts are
     * made, 250 ms apart, while getWritableDatabase throws SQLiteException, and the fourth failure
     * is rethrown to the caller. Opening may run onCreate or onUpgrade before returning. Once
     * database is set, later calls return it at once without retrying.
     */
    public SQLiteDatabase openDatabase()
    {    
        for (int i = 0; i <= 3; i++)
        {
            if (database != null)
                break;

            try
            {
                database = getWritableDatabase();

                // Write-ahead logging lets readers run alongside a writer; a false return is only
                // logged and the database stays usable in its current journal mode.
                if (!database.enableWriteAheadLogging())
                    Logger.logWarning("RP-MediaLibrary", "enableWriteAheadLogging failed");
                else
                    Logger.logWarning("RP-MediaLibrary", "enableWriteAheadLogging executed");
            }
            catch (SQLiteException e)
            {
                // Attempts 0 to 2 sleep and retry; attempt 3 falls through to the rethrow below.
                if (i < 3)
                {
                    Logger.logWarning("RP-MediaLibrary", "waiting for db to become accessible");

                    try
                    {
                        Thread.sleep(250);
                    }
                    catch (InterruptedException ex)
                    {
                        // no-op; wait as planned
                    }

                    continue;
                }

                // last iteration; make sure we always exit
                throw e;
            }
        }

        if (database != null && Logger.getTagLevel("RP-MediaLibrary") >= Log.DEBUG)
        {
            Logger.logDebug("RP-MediaLibrary", "The db version is + " + database.getVersion());
        }

        return database;
    }

    /**
     * Called by SQLiteOpenHelper for a database with no tables. Builds a CREATE TABLE statement
     * for every schema table, then the schema's two sets of trigger statements, and runs them all
     * in one transaction through executeSqlCommands, so the tables exist before any trigger that
     * refers to them and a failure leaves none of them behind.
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        Logger.logDebug("RP-MediaLibrary", "createTables");
        List<String> createSql = new ArrayList<>();
        
        for (EntityTable table : schema.getTables())
            createSql.add( createTableSql(table) );

        for (String s : schema.createTriggerSql())
        {
            createSql.add(s);
        }
        
        for (String s : schema.createTriggers())
        {
            createSql.add(s);
        }
        
        executeSqlCommands(createSql, database);
    }
    
    /**
     * Brings a stored database from oldVersion up to 15. Each step asks the schema for its
     * statements, runs them in one transaction through executeSqlCommands, and raises this log tag
     * to DEBUG only while it runs, restoring the previous level afterwards. Some steps also
     * migrate data after their schema statements.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // the 3->4 step reads entities through the library before openDatabase has returned
        this.database = database;
    	// No case ends with break, so execution enters at the case for oldVersion and falls
    	// through every later case: a database at version 9 runs the 9 to 10 step with
    	// recountGroupItems and then each step up to 14 to 15. An oldVersion outside 1 to 14
    	// matches no case and runs nothing. A new version step goes after case 14, together with a
    	// higher version number in the constructor.
    	switch (oldVersion)
    	{
    		case 1:
            {

                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary", Log.DEBUG);

                List<String> commands = schema.updateFromVersion1To2(database);
      			executeSqlCommands(commands, database);
      			
      			// once schema changes have been made, migrate data
      			migrateVersion1To2(database);

                Logger.setTagLevel("RP-MediaLibrary", savedLevel);

            }

    		case 2:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion2To3(database);
      			executeSqlCommands(commands, database);
                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

    		case 3:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion3To4(database);
      			executeSqlCommands(commands, database);
                
                schema.fixTitlesFromVersion3To4();
                Logger.setTagLevel("RP-MediaLibrary",savedLevel);
            }

            case 4:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion4To5(database);
                executeSqlCommands(commands, database);

                // Empties ZMEDIAGROUP once the 4 to 5 schema statements are in place; see
                // migrateVersion4To5.
                migrateVersion4To5(database);
                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }
            case 5:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion5To6(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 6:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion6To7(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 7:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion7To8(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 8:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion8To9(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 9:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion9To10(database);
                executeSqlCommands(commands, database);

                // Need to fix the item counts for album.
                // entry count = count of items + count of subgroups
                recountGroupItems(database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 10:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion10To11(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 11:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion11To12(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 12:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion12To13(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 13:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion13To14(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

            case 14:
            {
                int savedLevel = Logger.getTagLevel("RP-MediaLibrary");
                Logger.setTagLevel("RP-MediaLibrary",Log.DEBUG);

                List<String> commands = schema.updateFromVersion14To15(database);
                executeSqlCommands(commands, database);

                Logger.setTagLevel("RP-MediaLibrary",savedLevel);

            }

    	}
    }

    /**
     * SQLiteOpenHelper calls this when the stored version is above 15; throwing makes the open
     * fail rather than run this code against a newer schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        throw  new SQLitePersistentStoreDowngradeException("Not possible to downgrade database from version " + oldVersion + " to "+newVersion + ".");
    }
    
    /**
     * Synchronized on this object only. Makes up to four passes 250 ms apart: while
     * transactionDepth is above zero it logs and waits; when no counted transaction is pending and
     * the connection is open it closes through SQLiteOpenHelper; when the connection is already
     * closed it stops. On the fourth pass it closes regardless of the count. Exceptions inside a
     * pass are logged and the next pass runs. The database field keeps its reference after
     * closing.
     */
    @Override
    public void close()
    {
        synchronized(this)
    	{
        	Logger.logDebug("RP-MediaLibrary", "close");

       	    for (int i = 0; i <= 3; i++)
       	    {
        	    // Nothing was ever opened, so there is nothing to close.
        	    if (database == null)
        	    {
        	        break;
        	    }

        	    try
        	    {
        	        if (i >= 3)
                    {
            		    Logger.logWarning("RP-MediaLibrary", "Closing even though we might have pending transactions!");
            		    super.close();
            		    break;
                    }

            	    if (transactionDepth > 0)
            	    {
            	        Logger.logError("RP-MediaLibrary", "Still pending transactions...while closing so going to wait and retry!");
            	    }
            	    else if (database.isOpen())
            	    {
            	        Logger.logWarning("RP-MediaLibrary", "Closing since we do not have any transactions pending.");
            	        // After this close the loop sleeps and comes round once more, where isOpen
            	        // reports false and the else branch ends the loop.
            	        super.close();
            	    }
            	    else
            	    {
            	        break;
            	    }

            	    try
            	    {
            	        Thread.sleep(250);
            	    }
            	    catch (InterruptedException e)
            	    {
            	    }
        	    }
        	    catch (Exception e)
        	    {
        	        Logger.logWarning("RP-MediaLibrary", "exception in close");
        	    }
       	    }
    	}
    }
    
    @Override
    public void onOpen(SQLiteDatabase db)
    {
        Logger.logDebug("RP-MediaLibrary", "onOpen");
        super.onOpen(db);
    }

    /**
     * Joins each column's name and type with commas and appends the table's extra SQL after one
     * more comma. For columns A INTEGER and B TEXT plus extra text E on table T the result is "
     * CREATE TABLE IF NOT EXISTS T(A INTEGER,B TEXT, E)". IF NOT EXISTS lets the statement run
     * again without error for a table already present.
     */
    public static String createTableSql(EntityTable table)
    {
        ColumnDef columnDefs[] =  table.columns;

        StringBuffer createTable = new StringBuffer();
        createTable.append(" CREATE TABLE IF NOT EXISTS " + table.tableName + "(");

        for (int j = 0; j < columnDefs.length; j++)
        {
            createTable.append(columnDefs[j].columnName);
            createTable.append(" ");
            createTable.append(columnDefs[j].columnType);

            if (j < columnDefs.length - 1)
                createTable.append(",");
        }

        if (table.extraSql != null && table.extraSql.length() > 0)
        {
            createTable.append(", ");
            createTable.append(table.extraSql);
        }

        createTable.append(")");

        return createTable.toString();
    }

    /**
     * Opens a non-exclusive (IMMEDIATE) transaction, which can nest inside one already open on
     * this thread, and counts it so close waits for it. Each call needs a matching endTransaction,
     * with markTransactionSuccessful in between for the work to commit.
     */
    public void beginTransaction()
    {
        database.beginTransactionNonExclusive();
        transactionDepth++;
        Logger.logVerbose("RP-MediaLibrary", "beginTransaction count = " + transactionDepth);
    }

    /**
     * Marks the innermost open transaction as successful; without this call endTransaction rolls
     * its work back.
     */
    public void markTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }

    /**
     * Ends the innermost transaction. The counter drops in finally even if ending throws, so close
     * does not keep waiting on a transaction that failed to end.
     */
    public void endTransaction()
    {
        try
        {
            database.endTransaction();
        }
        finally
        {
            transactionDepth--;
            Logger.logVerbose("RP-MediaLibrary", "endTransaction count = " + transactionDepth);
        }
    }

    /**
     * Writes all column values of the entity as one row and returns the row id from executeInsert.
     * With hasObjectId true the insert uses OR FAIL, so an existing row with that id raises an
     * exception; otherwise OR REPLACE lets the new row take the place of any row it conflicts
     * with. Runs in its own transaction, not counted in transactionDepth; inside a caller's
     * transaction it nests, and a failure here makes the outer transaction roll back when it ends.
     */
    public long insertEntity(ManagedEntity entity, boolean hasObjectId)
    {
        TableBinding table = schema.getTable(entity);
        boolean failOnConflict = hasObjectId;
        String conflictAlgorithm = (failOnConflict ? "FAIL" : "REPLACE");

        try
        {
            database.beginTransaction();

            long currentID = insertRow(table, entity.getObjectID(), entity.getValues(), conflictAlgorithm);

            database.setTransactionSuccessful();

            return currentID;
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-Application", "insert failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            database.endTransaction();
        }
    }
    
    /**
     * Builds an INSERT with one placeholder per schema column, for example "INSERT OR FAIL INTO
     * T(A, B) VALUES (?,?)", compiles it and binds each value according to its column's kind.
     * acquireReference keeps the connection from being released while the statement runs, and the
     * two finally blocks close the statement and drop the reference whether or not the insert
     * throws.
     */
    private long insertRow(@NonNull  EntityTable table, long objectID, PropertyMap entityValues, String conflictAlgorithm)
    {
        long currentID;
        database.acquireReference();

        try
        {
            StringBuilder sql = new StringBuilder(1024);
            sql.append("INSERT");
            
            if (conflictAlgorithm != null)
            {
                sql.append(" OR ");
                sql.append(conflictAlgorithm);
            }

            sql.append(" INTO ");
            sql.append(table.tableName);
            sql.append('(');

            ColumnDef columnDefs[] =  table.columns;
            int current = 0;
            // current runs alongside j, so a comma and space follow every column name except the
            // last.
            int last = columnDefs.length;

            for (int j = 0; j < columnDefs.length; j++, current++)
            {
                sql.append(columnDefs[j].columnName);

                if (current < last - 1)
                    sql.append(", ");
            }

            sql.append(") VALUES (");

            for (int j = 0; j < columnDefs.length; j++)
            {
                sql.append(j > 0 ? ",?" : "?");
            }

            sql.append(")");

            SQLiteStatement statement = database.compileStatement(sql.toString());

            for (int j = 1; j <= columnDefs.length; j++)
            {
                MediaProperty property = columnDefs[j-1].property;
                Object o = entityValues.get(property);

                // The key column is bound only for a non-zero objectID; left unbound it reads as
                // NULL, which lets SQLite choose the id when the column is an integer primary key.
                // Whatever entityValues holds for this column is not used.
                if (columnDefs[j-1].isPrimaryKey)
                {
                    if (objectID != 0)
                        statement.bindLong(j, objectID);

                    continue;
                }

                // A missing property becomes SQL NULL whatever the column kind.
                if (o == null)
                {
                    statement.bindNull(j);
                    continue;
                }

                // The kind fixes the Java type the value must have, and a value of another type
                // fails the cast with ClassCastException. Kind 1 widens an Integer to long, kind 4
                // a Float to double, kind 5 stores a URL as its spec text, kind 6 a Date as epoch
                // milliseconds and kind 7 raw bytes.
                switch (columnDefs[j-1].kind)
                {
                    case 0:
                        statement.bindString(j, (String)o);
                        break;

                    case 1:
                        statement.bindLong(j, (long)((Integer)o));
                        break;

                    case 2:
                        statement.bindLong(j, (Long)o);
                        break;

                    case 3:
                        statement.bindDouble(j, (Double)o);
                        break;

                    case 4:
                        statement.bindDouble(j, (Float)o);
                        break;

                    case 5:
                        statement.bindString(j, ((URL)o).getSpec());
                    break;

                    case 6:
                        statement.bindLong(j, ((Date)o).getTime());
                    break;

                    case 7:
                        statement.bindBlob(j, (byte[])o);
                    break;

                    // Any other kind stops the insert before executeInsert runs; the statement is
                    // left for the finally blocks to release.
                    default:
                        throw new IllegalArgumentException("P -> SQL failed: <" + property + ", " + o.getClass().getName());
                }
            }
            
            try
            {
                // executeInsert returns the rowid of the new row, or -1 when no row was inserted.
                currentID = statement.executeInsert();
            }
            finally
            {
                statement.close();
            }
        }
        finally
        {
            database.releaseReference();
        }

        return currentID;
    }

    /**
     * Update an existing row
     *
     * @param entity entity to be updated
     * @return number of rows affected.
     */
    public long updateEntity(ManagedEntity entity)
    {
        // Writes every column from toContentValues to the row whose id matches, inside its own
        // transaction, and returns the number of rows changed; an id with no row gives 0 and no
        // error.
        TableBinding table = schema.getTable(entity);
        long objectID = entity.getObjectID();
        ContentValues values = EntityMapper.toContentValues(entity.getValues(), objectID, table);
        String whereClause = DatabaseSchema.idProperty + " = ?";
        String[] whereArgs = new String[]{String.valueOf(objectID)};
        long result;

        try
        {
            database.beginTransaction();

            result = database.update(table.tableName, values, whereClause, whereArgs);
            // Runs inside the transaction, after the row is written. For media items the LRU cache
            // now holds this entity object; for other classes the stored instance is dropped, so
            // the next read builds a fresh one.
            removeEntityFromCache(entity);

            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "update failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Deletes the row with the entity's id from its table and drops that id from the cache or
     * storage for the entity's class. Returns the number of rows deleted, 0 when no row had that
     * id.
     */
    public long deleteEntity(ManagedEntity entity)
    {
        TableBinding table = schema.getTable(entity);
        long objectID = entity.getObjectID();

        String whereClause = DatabaseSchema.idProperty + " = ?";
        String[] whereArgs = new String[]{String.valueOf(objectID)};
        long result;

        try
        {
            database.beginTransaction();
            result = database.delete(table.tableName, whereClause, whereArgs);
            // Eviction uses the runtime class, so a class that getStorageFor maps to no storage
            // evicts nothing.
            evictEntity(objectID, entity.getClass());
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "delete failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Links one item to one group at the given position in ZMEDIAGROUPENTRY; a row that conflicts
     * with an existing one replaces it, see insertGroupEntryRow.
     */
    public void insertGroupEntry(long groupID, long itemID, int entryIndex)
    {
        final String groupColumn = "ZGROUP";
        final String itemColumn = "ZITEM";
        final String indexColumn = "ZINDEX";
        final String tableName = "ZMEDIAGROUPENTRY";
        insertGroupEntryRow(tableName, groupColumn, groupID, itemColumn, itemID, indexColumn, entryIndex);
    }
    
    /**
     * Takes a flat list of (group, item) pairs and uses one batched multi-row INSERT when the
     * SQLite library supports it, otherwise one INSERT per pair in a single transaction. Both
     * forms store index 0 and leave out pairs whose group id is 0.
     */
    public void insertGroupEntries(List<Long> items)
    {
        if (isMultiRowInsertSupported())
            insertGroupEntriesMultiRow(items);
        else
            insertGroupEntriesSingleRow(items);
    }    
    
    /**
     * Probes the SQLite version on the first call and keeps the answer in the static field; later
     * calls return it without opening any database.
     */
    public static boolean isMultiRowInsertSupported()
    {
        if (multiRowInsertSupported == null)
        {
            multiRowInsertSupported = detectMultiRowInsertSupport();
            Log.d("JANEDOE", "USE_MULTIPLE_ROWS_INSERT null " + multiRowInsertSupported);
        }

        return multiRowInsertSupported;
    }    
    
    /*
     *  Multiple row insert works on SQLite version >= 3.7.11.
     */
    public static boolean detectMultiRowInsertSupport()
    {
        // Opens a throwaway in-memory database only to read sqlite_version() from the SQLite
        // library the app runs on; nothing is written and the connection is closed in finally.
        boolean supported = false;
        SQLiteDatabase memoryDb = null;
        String version = "";
        Cursor cursor = null;

        try
        {
            memoryDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            cursor = memoryDb.rawQuery("select sqlite_version() AS sqlite_version", null);

            // sqlite_version() yields a single row, so the loop leaves version holding that one
            // string.
            while (cursor.moveToNext())
            {
                version += cursor.getString(0);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            cursor.close();
            memoryDb.close();
        }

        supported = IMPUtil.compareVersions(version, "3.7.11") >= 0;

        return supported;
    }
    
     /**
      * Builds statements such as "INSERT INTO ZMEDIAGROUPENTRY (ZGROUP, ZITEM, ZINDEX)  VALUES
      * (5,10,0),(5,11,0)" from the list [5, 10, 5, 11, 0, 12], where the third pair is left out
      * because its group is 0. The ids are written into the SQL as numbers, not bound. The list
      * must have even length, since each kept pair reads items.get(i+1).
      */
     public void insertGroupEntriesMultiRow(List<Long> items)
    {
        int count = items.size();
        boolean somethingToAdd = false;        
        StringBuilder sql = new StringBuilder();

        String tableName = "ZMEDIAGROUPENTRY";
        String groupColumn = "ZGROUP";
        String itemColumn = "ZITEM";
        String indexColumn = "ZINDEX";

        
    {
        // the items are passed in pairs (group, item)

        sql.append("INSERT INTO ");
        sql.append(tableName);
        
        sql.append(" (");
            
        sql.append(groupColumn);
        sql.append(", ");
        
        sql.append(itemColumn);
        sql.append(", ");
        
        sql.append(indexColumn);
        sql.append(") ");


        sql.append(" VALUES ");

        // Fewer than two entries hold no pair; returning here leaves the prepared head unused.
        if (count < 2)
            return;
    }

        for (int i = 0; i < count; )
        {

            // A pair whose group id is 0 is left out of the statement.
            if (items.get(i) == 0)
            {
                i += 2; // skip 2 entries then
                continue;
            }

                if (somethingToAdd == true)
                {
                    sql.append(",(");
                }
                else
                {
                    sql.append("(");
                }

            sql.append(items.get(i));
            sql.append(",");
            
            sql.append(items.get(i+1));
            sql.append(",");
            
            sql.append(0);
            sql.append(")");
                
            i = i + 2;
             
                // prime the others if we do have more data
                somethingToAdd = true;

                // run the statement every 1000 list entries and start the next one
                if (i % 1000 == 0)
                {
                    // i counts list entries, two per pair, so a flush normally comes after 500
                    // rows. If the pair ending on a multiple of 1000 was left out, no flush
                    // happens there and that batch continues to the next multiple. Each flush
                    // commits in its own transaction through executeSqlInTransaction, so earlier
                    // batches stay written if a later one fails, unless the caller holds an outer
                    // transaction.
                    executeSqlInTransaction(sql.toString());                        

                    // since good, reset and start to build up next
                    sql.setLength(0);

                    // now prime the next line            
                    sql.append("INSERT INTO ");
                    sql.append(tableName);
            
                    sql.append(" (");
            
                    sql.append(groupColumn);
                    sql.append(", ");
        
                    sql.append(itemColumn);
                    sql.append(", ");
        
                    sql.append(indexColumn);
                    sql.append(") ");

                    sql.append(" VALUES ");

                    // first one after limit set primed flag to false
                    somethingToAdd = false;
                }
            }

            // Runs the last partial batch. somethingToAdd is false when the list ended right after
            // a flush or held only left-out pairs, so a statement with an empty VALUES list is not
            // executed.
            if (somethingToAdd == true)
                executeSqlInTransaction(sql.toString());                        
    }    


    /**
     * Used when multi-row VALUES is not supported: the statement head is built once, and for each
     * kept pair one tuple is appended, executed and then cut off again by restoring the length to
     * maxlen. All rows go in one transaction, so a failing pair rolls back the ones before it.
     */
    public void insertGroupEntriesSingleRow(List<Long> items)
    {
        int count = items.size();
        StringBuilder sql = new StringBuilder();
        
        String tableName = "ZMEDIAGROUPENTRY";
        String groupColumn = "ZGROUP";
        String itemColumn = "ZITEM";
        String indexColumn = "ZINDEX";
        
        
        // the items are passed in pairs (group, item)
        
        sql.append("INSERT INTO ");
        sql.append(tableName);
        
        sql.append(" (");
            
        sql.append(groupColumn);
        sql.append(", ");
        
        sql.append(itemColumn);
        sql.append(", ");
        
        sql.append(indexColumn);
        sql.append(") ");


        sql.append(" VALUES ");
        int maxlen = sql.length();

        // Returns before any transaction is opened when there is no complete pair.
        if (count < 2)
            return;
        
        try
        {
            
            database.beginTransaction();
            for (int i = 0; i < count; )
            {

                if (items.get(i) == 0)
                {
                    i += 2; // skip 2 entries then
                    continue;
                }
                
    
                sql.append("(" + items.get(i) + "," + items.get(i+1) + "," + 0 + ")");
                    
                i = i + 2;
                    
                    
                Logger.logVerbose("RP-MediaLibrary", "insertMediaGroupEntriesWithSingleRow " + sql.toString());
                database.execSQL(sql.toString());

                // back to the bare statement head for the next row
                sql.setLength(maxlen);
                   

            }

            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {

            throw e;
        }
        finally
        {

            database.endTransaction();
        }
    }




    /**
     * Removes links from ZMEDIAGROUPENTRY through deleteRowsByIds: a zero group removes the item
     * from every group, a zero item empties the group, two non-zero ids remove that one link, and
     * two zeros throw IllegalArgumentException.
     */
    public void deleteGroupEntries(long group, long item)
    {
        // we need to delete from zmediagroupentry
        // group-> item, or group -> all items

        final String groupColumn = "ZGROUP";
        final String itemColumn = "ZITEM";
        final String tableName = "ZMEDIAGROUPENTRY";

        deleteRowsByIds(tableName, groupColumn, group, itemColumn, item);
    }

    /**
     * Deletes all ZMEDIAGROUPENTRY rows of the listed groups with OR-joined equality tests; for
     * [3, 4] the statement is "DELETE FROM ZMEDIAGROUPENTRY WHERE (ZGROUP=3)OR(ZGROUP=4)". An
     * empty list executes nothing. Unlike the insert helpers, a zero id is not skipped here.
     */
    public void deleteGroupEntriesByGroup(List<Long> groups)
    {
        int count = groups.size();
        int conditionCount = 0;
        boolean somethingToAdd = false;
        StringBuilder sql = new StringBuilder();

        String groupColumn = "ZGROUP";
        String tableName = "ZMEDIAGROUPENTRY";
        
        {          
            sql.append("DELETE FROM ");
            sql.append(tableName);

            sql.append(" WHERE ");

        }
        
       
        {
            for (int i = 0; i < count; i++)
            {
                sql.append(somethingToAdd ? "OR(" : "(");
            
                sql.append(groupColumn);
    
                sql.append("=");
        
                sql.append(groups.get(i));
    
                sql.append(")");
                    
                // prime the others if we do have more data
                somethingToAdd = true;
                    
                conditionCount++;
                
                /*
                 * in order not to go over the limit, we limit the OR to 1000 conditions
                 * at a time. At which point, run it and reset and prime the next 1000
                 */
                if (conditionCount%1000 == 0)
                {

                    // Each batch commits by itself, so an error in a later batch leaves earlier
                    // deletions in place unless an outer transaction is open.
                    executeSqlInTransaction(sql.toString());                        

                    // since good, reset and start to build up next
                    sql.setLength(0);

                    // now prime the next line            
                    sql.append("DELETE FROM ");
                        
                    sql.append(tableName);

                    sql.append(" WHERE ");


                    somethingToAdd = false;

                }
            }
                
            if (somethingToAdd == true)
                executeSqlInTransaction(sql.toString());                        
        }
    }
    
    /**
     * Runs one statement inside its own transaction and rethrows any SQLiteException after
     * endTransaction has rolled it back. Nested in a caller's transaction, a failure here also
     * makes the caller's transaction roll back when it ends.
     */
    public void executeSqlInTransaction(String sql)
    {
        try
        {
            // do in a transaction to commit
            database.beginTransaction();
                
            database.execSQL(sql);
    
            // finish transaction
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
                
            throw e;
        }   
        finally
        {
                
            database.endTransaction();
        }
    }

    /**
     * Items linked to a group: the link rows whose ZGROUP matches give ZITEM ids, which are loaded
     * as media items, ordered by the query's kind 0 descriptors and capped by its sort index 5. A
     * null query means no order and no cap.
     */
    public List<ManagedEntity> getGroupItems(long groupID, MediaLibraryQuery predicate)
    {
        String groupColumn = "ZGROUP";
        String itemColumn = "ZITEM";
        String tableName = "ZMEDIAGROUPENTRY";
        return queryEntities(tableName, groupColumn, groupID, itemColumn, MediaItem.class, buildOrderByForKind(predicate, 0),
                buildLimitForIndex(predicate, 5));
    }

    /**
     * The reverse lookup, groups that contain an item, going from ZITEM to ZGROUP and using kind 1
     * descriptors with sort index 4.
     */
    public List<ManagedEntity> getItemGroups(long itemID, MediaLibraryQuery predicate)
    {

        String groupColumn = "ZGROUP";
        String itemColumn = "ZITEM";
        String tableName = "ZMEDIAGROUPENTRY";
        return queryEntities(tableName, itemColumn, itemID, groupColumn, MediaItemGroup.class, buildOrderByForKind(predicate, 1),
                buildLimitForIndex(predicate, 4));
    }


    /**
     * Links a subgroup under a parent group in ZMEDIAGROUPTOGROUP at the given position, replacing
     * any row it conflicts with.
     */
    public void insertGroupToGroupEntry(long groupID, long subgroupID, int entryIndex)
    {
        final String parentGroupColumn = "ZPARENTGROUP";
        final String groupColumn = "ZGROUP";
        final String indexColumn = "ZINDEX";
        final String tableName = "ZMEDIAGROUPTOGROUP";
        insertGroupEntryRow(tableName, parentGroupColumn, groupID, groupColumn, subgroupID, indexColumn, entryIndex);
    }

    /**
     * Same choice as insertGroupEntries, for (parent group, group) pairs written to
     * ZMEDIAGROUPTOGROUP with index 0.
     */
    public void insertGroupToGroupEntries(List<Long> items)
    {
        if (isMultiRowInsertSupported())
            insertGroupToGroupEntriesMultiRow(items);
        else
            insertGroupToGroupEntriesSingleRow(items);
    }

    /**
     * Same batching as insertGroupEntriesMultiRow with different spacing: [1, 2, 1, 3] gives
     * "INSERT INTO ZMEDIAGROUPTOGROUP (ZPARENTGROUP, ZGROUP, ZINDEX)  VALUES  (1, 2, 0), (1, 3,
     * 0)". A zero parent id leaves its pair out.
     */
    public void insertGroupToGroupEntriesMultiRow(List<Long> items)
    {
        int count = items.size();
        boolean somethingToAdd = false;
        StringBuilder sql = new StringBuilder();

        String tableName = "ZMEDIAGROUPTOGROUP";


        {
            // the items are passed in pairs (parent group, group)

            sql.append("INSERT INTO ");
            sql.append(tableName);

            sql.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");

            sql.append(" VALUES ");

            if (count < 2)
                return;
        }

        for (int i = 0; i < count; )
        {

            if (items.get(i) == 0)
            {
                i += 2; // skip 2 entries then
                continue;
            }

            if (somethingToAdd == true)
            {
                sql.append(", (");
            }
            else
            {
                sql.append(" (");
            }

            sql.append(items.get(i));
            sql.append(", ");

            sql.append(items.get(i+1));
            sql.append(", ");

            sql.append(0);
            sql.append(")");

            i = i + 2;

            // prime the others if we do have more data
            somethingToAdd = true;

            // run the statement every 1000 list entries and start the next one
            if (i % 1000 == 0)
            {
                // Reached when a kept pair ends on a multiple of 1000 list entries, so a batch
                // normally holds 500 rows and commits on its own before the head is rebuilt.
                executeSqlInTransaction(sql.toString());
                // since good, reset and start to build up next
                sql.setLength(0);

                // now prime the next line
                sql.append("INSERT INTO ");
                sql.append(tableName);

                sql.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");

                sql.append(" VALUES ");
                // first one after limit set primed flag to false
                somethingToAdd = false;
            }
        }

        if (somethingToAdd == true)
            executeSqlInTransaction(sql.toString());
    }

    /**
     * One INSERT per kept pair, reusing the head up to maxlen, with every row in a single
     * transaction so one failure rolls back all of them.
     */
    public void insertGroupToGroupEntriesSingleRow(List<Long> items)
    {
        int count = items.size();
        StringBuilder sql = new StringBuilder();

        String tableName = "ZMEDIAGROUPTOGROUP";


        // the items are passed in pairs (parent group, group)

        sql.append("INSERT INTO ");
        sql.append(tableName);

        sql.append(" (ZPARENTGROUP, ZGROUP, ZINDEX) ");

        sql.append(" VALUES ");
        int maxlen = sql.length();

        if (count < 2)
            return;

        try
        {
            database.beginTransaction();
            for (int i = 0; i < count; )
            {

                if (items.get(i) == 0)
                {
                    i += 2; // skip 2 entries then
                    continue;
                }

                sql.append("(" + items.get(i) + ", " + items.get(i+1) + ", " + 0 + ")");

                i = i + 2;


                Logger.logVerbose("RP-MediaLibrary", "insertMediaGroupToGroupEntriesWithSingleRow sql " + sql);
                database.execSQL(sql.toString());

                // back to the bare statement head for the next row
                sql.setLength(maxlen);


            }
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {

            throw e;
        }
        finally
        {

            database.endTransaction();
        }
    }


    /**
     * Direct children of a group: ZGROUP values of ZMEDIAGROUPTOGROUP rows whose ZPARENTGROUP
     * matches, loaded as groups in no set order and without a cap. Children of those children are
     * not followed.
     */
    public List<ManagedEntity> getSubgroups(long groupID)
    {

        String groupColumn = "ZPARENTGROUP";
        String itemColumn = "ZGROUP";
        String tableName = "ZMEDIAGROUPTOGROUP";
        return queryEntities(tableName, groupColumn, groupID, itemColumn, MediaItemGroup.class, null, null);
    }

    /**
     * Writes a ZSHAREFROMEVENTSV3 row with eventID in shareFromEventsIdsColumn, participantID in
     * shareToEventsIdsColumn, and the predicate's value as an int in the column named by its
     * property. The value must be a Number or the cast throws ClassCastException; the predicate's
     * comparison is not looked at.
     */
    public void insertShareFromEvent(long eventID, long participantID, MediaPropertyPredicate participantPredicate)
    {
        // links the item or group to the participant, with the predicate's value (the event type)
        insertGroupEntryRow("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromEventsIdsColumn, eventID,
                DatabaseSchema.shareToEventsIdsColumn, participantID, participantPredicate.getProperty().getName(), ((Number) participantPredicate.getValue()).intValue());
    }

    /**
     * Matches the id in shareToEventsIdsColumn and loads the shareFromEventsIdsColumn values
     * twice, once as media items and once as groups, each lookup only finding ids present in its
     * own table. Both lookups get the same cap from sort index 1, so with a limit of 10 the list
     * can hold up to 20 entities, items first.
     */
    public List<ManagedEntity> getSharedFromEventItems(long eventID, MediaLibraryQuery itemPredicate)
    {
        // get a list of all entries
        // get a list of all groups
        String orderBy = buildOrderByForKind(itemPredicate, 0);
        String groupOrderBy = buildOrderByForKind(itemPredicate, 1);
        String limit = buildLimitForIndex(itemPredicate, 1);
        List<ManagedEntity> itemList = queryEntities("ZSHAREFROMEVENTSV3", DatabaseSchema.shareToEventsIdsColumn, eventID, DatabaseSchema.shareFromEventsIdsColumn, MediaItem.class, orderBy, limit);
        itemList.addAll(queryEntities("ZSHAREFROMEVENTSV3", DatabaseSchema.shareToEventsIdsColumn, eventID, DatabaseSchema.shareFromEventsIdsColumn, MediaItemGroup.class, groupOrderBy, limit));
        return itemList;
    }



    /**
     * Participants linked with event type 1: rows where shareFromEventsIdsColumn equals the id and
     * ShareEvent.EVENTTYPE equals 1 give shareToEventsIdsColumn values, loaded as ShareParticipant
     * with kind 2 descriptors and capped by sort index 2. The type is bound as the text "1".
     */
    public List<ManagedEntity> getSharedFromEventParticipantsOfKind1(long eventID, MediaLibraryQuery participantPredicate)
    {
        String orderBy = buildOrderByForKind(participantPredicate, 2);
        String limit = buildLimitForIndex(participantPredicate, 2);
        List<ManagedEntity> participantList = queryEntitiesWithLimit("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromEventsIdsColumn, eventID, DatabaseSchema.shareToEventsIdsColumn, ShareParticipant.class, ShareEvent.EVENTTYPE, 1, orderBy, limit);
        return participantList;
    }


    /**
     * The same lookup for event type 2.
     */
    public List<ManagedEntity> getSharedFromEventParticipantsOfKind2(long eventID, MediaLibraryQuery participantPredicate)
    {
        String orderBy = buildOrderByForKind(participantPredicate, 2);
        String limit = buildLimitForIndex(participantPredicate, 2);
        List<ManagedEntity> participantList = queryEntitiesWithLimit("ZSHAREFROMEVENTSV3", DatabaseSchema.shareFromEventsIdsColumn, eventID, DatabaseSchema.shareToEventsIdsColumn, ShareParticipant.class, ShareEvent.EVENTTYPE, 2, orderBy, limit);
        return participantList;
    }
    
     /**
      * Writes a ZSHARETOEVENTSV3 row with eventID in shareToEventsIdColumn, participantID in
      * shareToEventsGroupColumn and the predicate's numeric value in its property's column,
      * replacing any row it conflicts with.
      */
     public void insertShareToEvent(long eventID, long participantID, MediaPropertyPredicate participantPredicate)
    {
        // links the item or group to the participant, with the predicate's value (the event type)
        insertGroupEntryRow("ZSHARETOEVENTSV3", DatabaseSchema.shareToEventsIdColumn, eventID,
                DatabaseSchema.shareToEventsGroupColumn, participantID, participantPredicate.getProperty().getName(), ((Number) participantPredicate.getValue()).intValue());

    }

    /**
     * Matches the id in shareToEventsGroupColumn and loads the shareToEventsIdColumn values as
     * media items with kind 0 order, then as groups with kind 1 order, each capped separately by
     * sort index 1.
     */
    public List<ManagedEntity> getSharedToEventItems(long eventID, MediaLibraryQuery predicate)
    {
        // get a list of all entries
        // get a list of all groups
        String orderBy1 =  buildOrderByForKind(predicate, 0);
        String orderBy2 =  buildOrderByForKind(predicate, 1);
        String limit =  buildLimitForIndex(predicate, 1);
        List<ManagedEntity> entryList = queryEntities("ZSHARETOEVENTSV3", DatabaseSchema.shareToEventsGroupColumn, eventID, DatabaseSchema.shareToEventsIdColumn, MediaItem.class, orderBy1, limit);
        entryList.addAll(queryEntities("ZSHARETOEVENTSV3", DatabaseSchema.shareToEventsGroupColumn, eventID, DatabaseSchema.shareToEventsIdColumn, MediaItemGroup.class, orderBy2, limit));
        return entryList;
    }

    /**
     * Participants of the share-to table with event type 1: rows matching shareToEventsIdColumn
     * and EVENTTYPE give shareToEventsGroupColumn values, loaded as ShareParticipant and capped by
     * sort index 3.
     */
    public List<ManagedEntity> getSharedToEventParticipantsOfKind1(long eventID, MediaLibraryQuery predicate)
    {
        String orderBy = buildOrderByForKind(predicate, 2);
        String limit = buildLimitForIndex(predicate, 3);
        List<ManagedEntity> entryList = queryEntitiesWithLimit("ZSHARETOEVENTSV3", DatabaseSchema.shareToEventsIdColumn, eventID, DatabaseSchema.shareToEventsGroupColumn, ShareParticipant.class, ShareEvent.EVENTTYPE, 1, orderBy, limit);
        return entryList;
    }


    /**
     * The same lookup for event type 2.
     */
    public List<ManagedEntity> getSharedToEventParticipantsOfKind2(long eventID, MediaLibraryQuery predicate)
    {
        String orderBy = buildOrderByForKind(predicate, 2);
        String limit = buildLimitForIndex(predicate, 3);
        List<ManagedEntity> entryList = queryEntitiesWithLimit("ZSHARETOEVENTSV3", DatabaseSchema.shareToEventsIdColumn, eventID, DatabaseSchema.shareToEventsGroupColumn, ShareParticipant.class, ShareEvent.EVENTTYPE, 2, orderBy, limit);
        return entryList;
    }

    /**
     * Shared writer for all link tables: puts both ids and, when indexColumn is given, the index
     * into one row and inserts it with CONFLICT_REPLACE, so a row clashing on a unique or primary
     * key constraint is deleted and this one stored instead. Runs in its own transaction.
     */
    private void insertGroupEntryRow(String tableName, String groupColumn, long groupID, String itemColumn, long itemID, String indexColumn, int index)
    {
        try
        {

            ContentValues values = new ContentValues(3);
            values.put(groupColumn, groupID);
            values.put(itemColumn, itemID);
            if (indexColumn != null)
                values.put(indexColumn, index);

            // do in a transaction to commit
            database.beginTransaction();
            database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // finish transaction
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {

            throw e;
        }
        finally
        {

            database.endTransaction();
        }
    }


    /**
     * A zero id means any value in that column. With id1 7 and id2 0 the clause is keyColumn1 = ?
     * with ["7"]; with both non-zero it is keyColumn2 = ? AND keyColumn1 = ?, and the arguments
     * follow that order. Both zero throw IllegalArgumentException rather than deleting every row.
     */
    private void deleteRowsByIds(String tableName, String keyColumn1, long id1, String keyColumn2, long id2)
    {
        String whereClause;
        String[] whereArgs;

        if (id1 == 0 && id2 != 0)
        {
            whereClause = keyColumn2 + " = ?";
            whereArgs = new String[]{String.valueOf(id2)};

        }
        else if (id1 != 0 && id2 != 0)
        {
            whereClause = keyColumn2 + " = ? AND " + keyColumn1 + " = ?";
            whereArgs = new String[]{String.valueOf(id2), String.valueOf(id1)};

        }
        else if (id1 != 0 && id2 == 0)
        {

            whereClause = keyColumn1 + " = ?";
            whereArgs = new String[]{String.valueOf(id1)};

        }
        else
        {
            throw new IllegalArgumentException();
        }

        try
        {

            database.beginTransaction();
            database.delete(tableName, whereClause, whereArgs);
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            Logger.logError("RP-MediaLibrary", "delete failed sql" + e.getMessage());
            throw e;
        }
        finally
        {
            database.endTransaction();
        }
    }

    /**
     * Works like deleteRowsByIds with one more equality on the predicate's property, its value
     * bound as text. Only an equality predicate (comparison 0) is accepted; a null predicate or
     * any other comparison throws IllegalArgumentException, as do two zero ids.
     */
    private void deleteRowsByIdsMatching(String tableName, String keyColumn1, long id1, String keyColumn2, long id2,
                                         MediaPropertyPredicate participantPredicate)
    {
        String whereClause;
        String[] whereArgs;
        boolean participantPredicateOK = (participantPredicate != null && participantPredicate.getComparison() == 0) ? true : false;

        if (participantPredicateOK == false)
            throw new IllegalArgumentException();

        if (id1 == 0 && id2 != 0)
        {
            whereClause = keyColumn2 + " = ? AND " + participantPredicate.getProperty().getName() + " = ?";
            whereArgs = new String[]{String.valueOf(id2), String.valueOf(participantPredicate.getValue())};
        }
        else if (id1 != 0 && id2 != 0)
        {
            whereClause = keyColumn2 + " = ? AND " + keyColumn1 + " = ? AND " + participantPredicate.getProperty().getName() + " = ?";
            whereArgs = new String[]{String.valueOf(id2), String.valueOf(id1), String.valueOf(participantPredicate.getValue())};
        }
        else if (id1 != 0 && id2 == 0)
        {
            whereClause = keyColumn1 + " = ? AND " + participantPredicate.getProperty().getName() + " = ?";
            whereArgs = new String[]{String.valueOf(id1), String.valueOf(participantPredicate.getValue())};
        }
        else
        {
            throw new IllegalArgumentException();
        }

        try
        {

            database.beginTransaction();
            database.delete(tableName, whereClause, whereArgs);
            database.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {

            Logger.logError("RP-MediaLibrary", "delete failed sql" + e.getMessage());
            throw e;
        }
        finally
        {

            database.endTransaction();
        }
    }


    /**
     * queryEntitiesWithLimit without the extra column condition.
     */
    private List<ManagedEntity> queryEntities(String tableName, String columnNameForID, long id, String keyName, Class<?> clazz, String orderby, String limit)
    {
        return queryEntitiesWithLimit(tableName, columnNameForID, id, keyName, clazz, null, null, orderby, limit);
    }

    /**
     * Works in two steps. It reads the key column of the matching link rows, then loads those
     * entities by id through queryEntitiesByIds. The limit caps how many keys are collected, or
     * with an order how many of the sorted entities are kept. A missing or unparseable limit means
     * no cap. The optional property adds an equality condition whose value is bound as a string.
     */
    private List<ManagedEntity> queryEntitiesWithLimit(String tableName, String columnNameForID, long id,
                                                       String keyName, Class<?> clazz, MediaProperty optionalProperty, Object optionalValue, String orderBy,
                                                       String limit)
    {
        
        String whereClause;
        String[] whereArgs;
        if (optionalProperty != null)
        {
            whereClause = columnNameForID + " = ? AND "+optionalProperty.getName()+" = ?";
            whereArgs = new String[]{String.valueOf(id), String.valueOf(optionalValue)};
        }
        else
        {
            whereClause = columnNameForID + " = ?";
            whereArgs = new String[]{String.valueOf(id)};
        }
        
        // Reads whole link rows, of which only the keyName column is used.
        Cursor c = database.query(tableName, null /* columns */, whereClause, whereArgs, null, null, null);
        int lim = Integer.MAX_VALUE;

        if (limit != null)
        {
            try
            {
                lim = Integer.valueOf(limit);
            }
            catch (Exception e)
            {
                /*
                 * no limit here...
                 */
            }
        }

        List<Long> keys = new ArrayList<Long>();

        try
        {
            // now deep dive to the entries
            c.moveToFirst();
            int counter = 0;
            // With an order the cap cannot be applied yet, because the first keys read are not the
            // first after sorting, so every key is collected; without one, reading stops after lim
            // keys.
            while (!c.isAfterLast() && (orderBy != null || counter < lim))
            {
                long l = c.getLong(c.getColumnIndex(keyName));
                keys.add(l);
                counter++;
                c.moveToNext();            
            }
        }
        finally
        {
            c.close();
        }

        // The limit goes to queryEntitiesByIds only when unsorted; when sorted the entities come
        // back ordered and the surplus is cut here. For limit 20 and 150 matching link rows with
        // an order, 150 entities load and the last 130 are removed.
        List<ManagedEntity> entities = queryEntitiesByIds(keys, clazz, orderBy, orderBy != null ? null : limit);
        if (entities.size() > lim)
            entities.subList(lim, entities.size()).clear();
        return entities;
    }


    public void deleteMediaGroup(long groupID)
    {
        // Only the ZMEDIAGROUP row is deleted directly, and the id storages are not touched here.
        String groupIDString = String.valueOf(groupID);

        // the delete triggers remove the group's entries, links and share events
        database.delete("ZMEDIAGROUP", DatabaseSchema.idProperty.getName() + " = ?", new String[]{groupIDString});

    }

    /**
     * Returns an open cursor over ARTWORKURL for the group's items that have one, earliest
     * RELEASEDATE first; the caller must close it. The group id is written into the SQL as a
     * number.
     */
    public Cursor getGroupArtworkCursor(long entityID)
    {


        String itemColumnName = "ZITEM";
        String groupIDColumn = "ZGROUP";
        String mediaItemTable = "ZMEDIAITEM";
        String mediaItemEntry = "ZMEDIAGROUPENTRY" ;
        String query = "SELECT " + mediaItemTable+".ARTWORKURL FROM " + mediaItemTable
                + " JOIN " + mediaItemEntry + " ON " + mediaItemTable + "._id = " + mediaItemEntry+"." + itemColumnName
                + " WHERE " + " "+mediaItemEntry +"." + groupIDColumn + " = " + entityID + " " +
                " AND " + " " +mediaItemTable+".ARTWORKURL IS NOT NULL" + " ORDER BY " + mediaItemTable+".RELEASEDATE ASC ";

        return database.rawQuery(query, null);
    }

    /**
     * The caller owns the returned cursor and must close it. Each call also advances the
     * compaction cycle.
     */
    public Cursor queryCursor (MediaLibraryQuery predicate)
    {
        // Counts this query toward the periodic compaction of the id storages.
        advanceClearCycle();
        TableBinding table = schema.getTable(predicate.getType());
        String query = buildSelectSql(predicate, false);

        Logger.logVerbose("RP-MediaLibrary", "query -- table "+table.tableName+" SQL: " + query);
        return database.rawQuery(query, null);
    }
	
    /**
     * Runs the count form of buildSelectSql and returns its single value; -1 comes back only if
     * rawQuery gives no cursor. With the union form the count covers the listed entities plus the
     * filtered rows, each distinct row once, since UNION removes duplicate rows.
     */
    public int countItems(MediaLibraryQuery predicate)
    {
        TableBinding table = schema.getTable(predicate.getType());
        String query = buildSelectSql(predicate, true);
        int count = -1;

        Logger.logVerbose("RP-MediaLibrary", "query -- table "+table.tableName+" SQL: " + query);
        Cursor cursor = database.rawQuery(query, null);

        try
        {
            if (cursor != null)
            {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return count;
    }

	/**
	 * Deletes the rows matching the query's conditions without any join, so conditions on cascade
	 * properties are written as plain column names. With no conditions the WHERE text is empty and
	 * SQLiteDatabase.delete removes every row. Afterwards the whole storage for the type is
	 * cleared, as the deleted ids are not collected, and the number of rows deleted is returned.
	 */
	public int deleteItems (MediaLibraryQuery predicate)
	{
		// convert to where clause
		TableBinding table = schema.getTable(predicate.getType());
		String whereClause = buildWhereClause(predicate, null);
		
		Logger.logVerbose("RP-MediaLibrary", "delete query -- table "+table.tableName+" SQL where: " + whereClause);
		int count = database.delete(table.tableName, whereClause , null);
        dumpStorage(predicate.getType());

        return count;
	}
	
	/**
	 * Applies the update operations in one UPDATE statement to every row matching the conditions,
	 * inside its own transaction; with no conditions every row of the table is changed. Held
	 * entities keep their old values.
	 */
	public void updateItems (MediaLibraryQuery predicate, List<UpdateOperation> updateSet)
	{
		TableBinding table = schema.getTable(predicate.getType());
		
		String setClause = buildUpdateSetClause(updateSet, 0, table, false);
		String whereClause = buildWhereClause(predicate, null);
		
		String sql;
		if (whereClause != null && !whereClause.isEmpty())
			sql = "UPDATE "+table.tableName+" SET "+setClause+" WHERE "+whereClause;
		else
			sql = "UPDATE "+table.tableName+" SET "+setClause;
		
		Logger.logVerbose("RP-MediaLibrary", "update query -- " + sql);


		try
		{
    		database.beginTransaction();
    		database.execSQL(sql);
    		database.setTransactionSuccessful();
		}
		finally
		{
    		database.endTransaction();
		}

	}

	/**
	 * Turns each operation into column = expression for the schema column bound to its property,
	 * joined with ", ", and appends the id column set to withID when that is non-zero. A BIT_SET
	 * of 4 on kind 1 column F gives "F = ((SELECT CASE WHEN F IS NULL THEN 0 ELSE F END) | 4)",
	 * treating NULL as 0 before OR-ing, and a BIT_CLEAR of 4 gives "F = (F & ~4)". Bit operations
	 * on a column of any other kind throw IllegalArgumentException.
	 */
	public String buildUpdateSetClause(List<UpdateOperation> updates, long withID, EntityTable table, boolean allProperties)
	{
        ColumnDef columns[] =  table.columns;		
		StringBuilder clause = new StringBuilder();
		boolean primed = false;
		
		for (UpdateOperation operation : updates)
		{
			String singleSetUpdate = null;

		    for (int i = 0; i < columns.length; i++)
            {
				ColumnDef columnDef = columns[i];
				String columnName = columnDef.columnName;
				MediaProperty property = columnDef.property;
		        Object value = operation.getValue();

		        // Only the column bound to this operation's property produces a clause; all others
		        // are passed over.
		        if (operation.getProperty().equals(property) == false)
        	        continue;
        
		        switch (operation.getOperationType())
		        {
			        case SET:
			            singleSetUpdate =  columnName + " = " + EntityMapper.toSqlString(value, columnDef);
				        break;

				    case CLEAR:

					    singleSetUpdate =  columnName + " = " + "NULL";
				        break;

				    case BIT_SET:

				        if (columnDef.kind == 1)
					        singleSetUpdate =  columnName + " = ((SELECT CASE WHEN " + columnName + " IS NULL THEN 0 ELSE " + columnName + " END) | "+ value + ")";

				        else
            		        throw new IllegalArgumentException("P -> SQL failed: <" + columnName
                				    + ", " + property
                				    + ", " + value.getClass().getName());

				        break;

				    case BIT_CLEAR:

				        if (columnDef.kind == 1)
					        singleSetUpdate =  columnName + " = ("+columnName + " & ~" + value+")";
				        else
            		        throw new IllegalArgumentException("P -> SQL failed: <" + columnName + ", "
                  				    + property + ", " + value.getClass().getName());

				        break;

				    default:
        			    break;
			    }
		    }

		    if (primed == false)
		    {
		        clause.append(singleSetUpdate);
		        primed = true;		        
		    }
		    else
		    {
			    clause.append(", ");
			    clause.append(singleSetUpdate);
		    }
		}



        // The id assignment follows the operations after a comma, or stands alone when there were
        // none; with withID 42 it ends the clause with the id column = 42.
        if (withID != 0)
    	    {
    		    clause.append(primed ? "," : "");

                clause.append(DatabaseSchema.idProperty.getName());
     		    clause.append(" = ");
     		    clause.append(withID);
    	    }

    	    return clause.toString();
	}

    /**
     * Loads entities of the class's table by id in chunks of at most 999 bound arguments, building
     * each through createEntityFromCursor so held instances are reused. 2500 ids give chunks of
     * 999, 999 and 502. A numeric sortByLimit lowers both the number of ids used and the chunk
     * size: 2500 ids with limit 50 give one query over the first 50 ids. Rows come back in query
     * order, not in the order of ids, and an id repeated within one chunk returns its row once.
     */
    public List<ManagedEntity> queryEntitiesByIds(List<Long> ids, Class<?> clazz, String sortBy, String sortByLimit)
    {
        List<ManagedEntity> rv=new ArrayList<ManagedEntity>();
        TableBinding table = schema.getTableForClass(clazz);

        /*
         * the number of elements in the list of ids
         */
        int size = ids.size();

        // 999 appears to be the max for android, passing in more exceeds the max variable count, and no data is returned
        int skip = 999;

        // An unparseable sortByLimit is ignored and every id is loaded.
        if (sortByLimit != null)
        {
            try
            {
                int sortByLimitInt = Integer.valueOf(sortByLimit);

                if (sortByLimitInt < size)
                    size = sortByLimitInt;

                if (sortByLimitInt < 999)
                    skip = sortByLimitInt;

            }
            catch (Exception e)
            {

            }
        }

        if (size > 0)
        {
            int index = 0;
            while (true)
            {
                // run through the set of ids
                Cursor cursor;
                int remaining = size - index;
                if (remaining <= 0)
                {
                    break;
                }


                // A single id uses a plain equality and no ORDER BY, as one row has nothing to
                // sort.
                if (size == 1)
                {
                    String whereClause = DatabaseSchema.idProperty + " = ?";
                    String[] whereArgs = new String[]{String.valueOf(ids.get(0))};


                    cursor = database.query(table.tableName, null /* columns */, whereClause, whereArgs, null, null, null);
                }
                else
                {
                    StringBuilder whereClause = new StringBuilder();

                    int chunk = remaining;
                    // A full chunk while at least skip ids remain from index, otherwise whatever
                    // is left.
                    if (skip + index <= size)
                        chunk = skip;

                    String[] whereArgs = new String[chunk];

                    whereClause.append(DatabaseSchema.idProperty);
                    whereClause.append(" IN (");

                    for (int j = 0; j < chunk; j++)
                    {
                        if (j == 0)
                        {
                            whereClause.append("?");
                        }
                        else
                        {
                            whereClause.append(",?");
                        }

                        whereArgs[j] = String.valueOf(ids.get(j + index));
                    }

                    whereClause.append(" )");

                    // sortBy applies inside each chunk's query, so with more than one chunk the
                    // result is ordered chunk by chunk.
                    cursor = database.query(table.tableName, null /* columns */, whereClause.toString(), whereArgs, null, null, sortBy);
                }

                try
                {
                    

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast())
                    {
                        ManagedEntity entity = createEntityFromCursor(cursor, clazz);
                        rv.add(entity);
                        
                        cursor.moveToNext();
                    }
                    

                }
                finally
                {
                    cursor.close();
                }

                index = index + skip;
            }


        }
        return rv;
    }

    /**
     * Reads the entity's row by id into a fresh PropertyMap sized for the table's columns; when no
     * row exists the map comes back empty and only a debug line is logged.
     */
    public PropertyMap loadPropertyMap(@NonNull ManagedEntity entity)
    {
        TableBinding table = schema.getTable(entity);
        PropertyMap entityValues = new PropertyMap(table.columns.length);
        String sql = "SELECT * FROM " + table.tableName + " WHERE _id = " + entity.getObjectID();
        Cursor cursor = database.rawQuery(sql, null);

        try
        {
            if (cursor.moveToFirst())
            {
                EntityMapper.fillPropertyMap(cursor, entityValues, table.columns);
            }
            else
            {
                Logger.logDebug("RP-MediaLibrary", "############ no data for object id: " + entity.getObjectID() + ", entity: " + entity.toString());
            }
        }
        finally
        {
            cursor.close();
        }

        return entityValues;
    }

    /**
     * Reads the row id and returns the instance already held for it if there is one, without
     * reading the other columns, so an existing instance keeps its current values. Otherwise the
     * row's columns fill a new PropertyMap and createEntity builds, resolves and stores the
     * entity.
     */
    public ManagedEntity createEntityFromCursor(Cursor c, Class<?> entityClass)        
    {
        long currentID = EntityMapper.readId(c);
        ManagedEntity entity = getCachedEntity(currentID, entityClass);

        if (entity == null)
        {
            TableBinding table = schema.getTableForClass(entityClass);
            PropertyMap entityValues = new PropertyMap(table.columns.length);

            EntityMapper.fillPropertyMap(c, entityValues, table.columns);

            entity = createEntity(entityClass, currentID, false, entityValues, null);
        }

        return entity;
    }

    /**
     * Replaces an abstract requested class with a concrete one read from the row's type column,
     * builds the entity through EntityMapper and stores it under the concrete class. Any exception
     * is logged and null is returned, so callers get null for a row that could not become an
     * entity.
     */
    private ManagedEntity createEntity(Class<?> entityClass, long currentID, boolean isFault, @Nullable PropertyMap entityValues, @Nullable PropertySet fetchedPropertyNames)
    {
        ManagedEntity entity = null;

        try
        {
            if (MediaItemGroup.class == entityClass)
            {
               // AlbumGroup is the default when the group type is missing or not an Integer. Types
               // 2, 4, 8, 16 and 32 select AlbumGroup, EventGroup, RealTimesGroup, PhotoCollage
               // and StickeredPhoto; any other value also gives AlbumGroup.
               entityClass = AlbumGroup.class;

               Object object = entityValues.get(MediaItemGroup.PROPERTY_GROUP_TYPE);
                
               if (object instanceof Integer)
               {
                   int gtype = (int)object;
                   if (gtype == 2)
                   {
                    entityClass = AlbumGroup.class;
                   }
                   else
                   if (gtype == 4)
                   {
                    entityClass = EventGroup.class;
                   }
                   else
                   if (gtype == 8)
                   {
                    entityClass = RealTimesGroup.class;
                   }
                   else
                   if (gtype == 16)
                   {
                       entityClass = PhotoCollage.class;
                   }
                   else
                   if (gtype == 32)
                   {
                        entityClass = StickeredPhoto.class;
                   }
                   else

                       entityClass = AlbumGroup.class;
               }
           }
           else if (SharedFromEventBase.class == entityClass)
           {

                // Defaults to the item event; an event type of 2 selects the group event.
                entityClass = SharedFromItemEvent.class;

      	        Object object = entityValues.get(ShareEvent.EVENTTYPE);
                
                if (object instanceof Integer)
            	{
            	        int eventtype = (int)object;
            	        if (eventtype == 2)
                            entityClass = SharedFromGroupEvent.class;
                }
            } 
            else if (SharedToEventBase.class == entityClass)
            {
                entityClass = SharedToItemEvent.class;

      	        Object object = entityValues.get(ShareEvent.EVENTTYPE);

                if (object instanceof Integer)
      	        {
          	            int eventtype = (int)object;
                    if (eventtype == 2)
                    {
          	                entityClass = SharedToGroupEvent.class;
                    }
      	        }
            
            } 
            else if ( Notification.class == entityClass)
            {
            
                // An absent type or type 1 gives LibraryUpdateNotification, 2 gives
                // LibraryChangeNotification, and 4, 8 or 16 give ShareNotification; other values
                // log an error and keep the default.
                entityClass = LibraryUpdateNotification.class; // add default

      	        Object object = entityValues.get(Notification.NOTIFICATIONTYPE);
      	        if (object instanceof Integer)
      	        {
          	            int eventtype = (int)object;

                    switch (eventtype)
                    {
                        case 1:
             	                entityClass = LibraryUpdateNotification.class;
                            break;
                 
                        case 2:
                   	            entityClass = LibraryChangeNotification.class;
                        break;
   	   	            
                        case 4:
                        case 8:
                        case 16:

                            entityClass = ShareNotification.class;
      	                    break;
                             
                        default:
           	                // WARNING: Unknown type !
                            // Default to LibraryUpdateNotification
                            Logger.logError("RP-MediaLibrary", "Unhandled Notification type, defaulting to like, notificationType = "+eventtype);
                        break;
                    }
                }
            }
            
            entity = EntityMapper.createEntity(entityClass, currentID, isFault, entityValues, fetchedPropertyNames);



                
            // A failure while storing the entity is logged without discarding it, so the caller
            // still receives the new entity.
            try
            {
                cacheEntity(currentID, entityClass, entity);

            }
            catch (Exception ex)
            {
                Logger.logErrorQuietly("RP-MediaLibrary", "Failed to addNewMediaEntityToUniquingStorage for ." + entityClass + entity, ex);
            }
            
        }
        catch (Exception ex)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createMediaEntityFromCursor failed.", ex);
        }
        
        return entity;
    }


    /**
     * Looks in the LRU cache for media items while caching is enabled, otherwise in the id storage
     * for the class; returns null when the class has no storage or the id is not held.
     */
    public ManagedEntity getCachedEntity(long id, Class<?> entityClass)
    {
        ManagedEntity mediaEntity = null;

        if (usesMediaItemCache(entityClass, null))
        {
            mediaEntity = (ManagedEntity)getMediaItemFromCache(id, entityClass);
        }
	    else
        {
            WeakLongSparseArray<ManagedEntity> storage = getStorageFor(entityClass);
            if (storage != null)
                mediaEntity = storage.get(id);
        }
	
        return mediaEntity;
    }
	
    /**
     * Adds an entity to the cache or to the uniquing storage for its class
     *
     * @param id     the unique id for the entity
     * @param entity the entity
     */
    private void cacheEntity(long id, Class<?> entityClass, ManagedEntity entity)
    {
        // Null entities and id 0 are not stored.
        if (entity == null || id == 0 || entity == null)
            return;

	    if (usesMediaItemCache(entityClass, entity))
        {
            putMediaItemInCache(id, entityClass, entity);
        }
        else
        {
            WeakLongSparseArray<ManagedEntity> storage = getStorageFor(entityClass);
            if (storage != null)
            {
                storage.put(id, entity);
            }
        }
    }

	/**
	 * Removes an id from the LRU cache or from the storage that getStorageFor gives for the class;
	 * a class with no storage is left alone.
	 */
	private void evictEntity(long id, Class<?> entityClass)
    {
        if (usesMediaItemCache(entityClass, null))
        {
            removeMediaItemFromCache(id, entityClass);
        }
        else
        {
            WeakLongSparseArray<ManagedEntity> storage = getStorageFor(entityClass);
            if (storage != null)
                storage.remove(id);
        }
    }

    /**
     * The same eviction for each non-null entity in the list, keyed by its runtime class and
     * object id.
     */
    public <T extends ManagedEntity> void  evictEntities(List<T> entities)
    {
        for (T ent : entities)
        {
            if ( ent == null)
                continue;

            long id = ent.getObjectID();

            Class<?> entityClass = ent.getClass();
            if (usesMediaItemCache(entityClass, ent))
            {
                removeMediaItemFromCache(id, entityClass);
            }
            else
            {
                WeakLongSparseArray<ManagedEntity> storage = getStorageFor(entityClass);
                if (storage != null)
                    storage.remove(id);
            }
        }

    }

    /**
     * Refreshes the cached copy of an updated entity: the media item cache keeps the
     * incoming entity, any other uniquing storage drops its entry.
     *
     * @param entity   updated media entity
     * @return 1 if the entity has an object id, 0 otherwise
     */
    public int removeEntityFromCache(ManagedEntity entity)
    {
        boolean didAdd = false;
        long id = (entity != null) ? entity.getObjectID() : 0;
        if (id != 0)
        {

            Class<?> entityClass = entity.getClass();

            // Unlike other classes, media items are refreshed rather than removed, so the LRU
            // cache holds the updated object afterwards.
            if (usesMediaItemCache(entityClass, entity))
            {
                    putMediaItemInCache(id, entityClass, entity);
            }
            else
            {
                WeakLongSparseArray<ManagedEntity> storage = getStorageFor(entityClass);
                if (storage != null)
                    storage.remove(id);
            }
    				
            didAdd = true;
        }

        return didAdd ? 1:0;
    }
	
    /**
     * Clears the static cacheEnabled flag and drops this instance's LRU cache, then gives media
     * items a fresh id storage. The flag is static, so other instances stop consulting their
     * caches and new instances are built without one. A repeat call replaces the storage again and
     * loses what it held.
     */
    public void disableMediaItemCache()
    {
        if (cacheEnabled)
        {
            mediaItemCache = null;
            cacheEnabled  = false;
        }

        if (mediaItemCache == null)
        {
            mediaItemStorage = new WeakLongSparseArray<>();
        }
    }

    /**
     * Matches the exact class: MediaItem goes to mediaItemStorage; MediaItemGroup, AlbumGroup,
     * EventGroup and RealTimesGroup share groupStorage; ShareParticipant goes to
     * participantStorage. Any other class, including PhotoCollage, StickeredPhoto and the event
     * and notification classes, gets null and is not stored.
     */
    private WeakLongSparseArray<ManagedEntity> getStorageFor(Class<?> entityClass)
    {
        return (entityClass == MediaItem.class ? mediaItemStorage :
                ((entityClass == MediaItemGroup.class) ? groupStorage :
                        (entityClass == AlbumGroup.class ? groupStorage :
                                (entityClass == EventGroup.class ? groupStorage :
                                        (entityClass == RealTimesGroup.class ? groupStorage :
                                                (entityClass == ShareParticipant.class ? participantStorage : null))))));
    }

    /*
     * Clears the uniquing storage for a query type: 0 items, 1 groups, 2 participants.
     */
    public void dumpStorage(int type)
    {
    	switch (type) 
    	{
    	case 0:
    		clearStorage(MediaItem.class);
    	    break;
    		
    	case 1:
    		clearStorage(MediaItemGroup.class);
    		break;
    	
    	case 2:
    		clearStorage(ShareParticipant.class);
		    break;

	    default:
    	    Logger.logDebug("RP-MediaLibrary", "Unhanled queryType in dumpUniquingStorage: "+type);
    	}
    }
    

    /**
     * Empties the storage for a class; for MediaItem it also evicts everything from the LRU cache.
     * Every group class clears the shared groupStorage. A null class clears all three id storages
     * but leaves the LRU cache as it is.
     */
    private void clearStorage(Class<?> clazz)
    {
        if (clazz == MediaItem.class)            
        {
            if (mediaItemStorage != null)
            {
                mediaItemStorage.clear();

            }
        	
            if (mediaItemCache != null)
            {
                Logger.logInfo("RP-MediaLibrary", "Dumping cache");
                mediaItemCache.evictAll();
            }
        }
        else if (clazz == MediaItemGroup.class)
        {
            if (groupStorage != null)
            {
	       groupStorage.clear();

           }
        }
        else
        if (clazz == AlbumGroup.class)
           {
          	if (groupStorage != null)
           	{
		  groupStorage.clear();

           	}

        }
        else
        if (clazz == EventGroup.class)
        {
            if (groupStorage != null)
            {
	       groupStorage.clear();

            }
        }
        else
            if (clazz == RealTimesGroup.class)
        {
            if (groupStorage != null)
            {
                groupStorage.clear();

            }
        }
        else
            if (clazz == ShareParticipant.class)
            {
            if (participantStorage != null)
            {
		participantStorage.clear();

            }
        }
        else
                if (clazz == null)
                {
            if (mediaItemStorage != null)
            {
                mediaItemStorage.clear();

            }
            if (groupStorage != null)
            {
                groupStorage.clear();

            }
            if (participantStorage != null)
            {
                participantStorage.clear();

            }
        }
        else
        {
            Logger.logDebug("RP-MediaLibrary", "Unhanled entityClass in dumpUniquingStorage: "+clazz);
        }
    }




    /**
     * Counts calls from 0 up to 10; the next call resets the count and runs gc on each existing id
     * storage, so compaction happens on every eleventh call, starting with the eleventh.
     */
    private void advanceClearCycle()
    {
        if (clearCycle < 10)
            ++clearCycle;
        else
        {
            clearCycle = 0;
	    // optimisation of map
            if (mediaItemStorage != null)
 	       mediaItemStorage.gc();
            if (groupStorage != null)
	       groupStorage.gc();
            if (participantStorage != null)
	       participantStorage.gc();
        }
    }

    /**
     *
     * Caching
     *
     */
    private void  putMediaItemInCache(long id, Class<?> entityClass, ManagedEntity mediaItem)
    {
        // only media items are held in the LRU cache
        if (mediaItemCache != null && entityClass == MediaItem.class)
            mediaItemCache.put(id, (MediaItem)mediaItem);
    }
	
    private void removeMediaItemFromCache(long id, Class<?> entityClass)
    {
        // only media items are held in the LRU cache
        if (mediaItemCache != null && entityClass == MediaItem.class)
            mediaItemCache.remove(id);
    }
	
    private ManagedEntity getMediaItemFromCache(long id, Class<?> entityClass)
    {
        // only media items are held in the LRU cache
        return (mediaItemCache != null && entityClass == MediaItem.class) ?  mediaItemCache.get(id) : null;
    }
    
    /**
     * True only for the exact class MediaItem while cacheEnabled is set and this instance still
     * has an LRU cache.
     */
    private boolean usesMediaItemCache(Class<?> entityClass, ManagedEntity entity)
    {
        return cacheEnabled && (mediaItemCache != null && entityClass == MediaItem.class);
    }

    /**
     * Without a table name the column comes back bare. With one, a column that is a cascade
     * property for the query type becomes the relation's column on its target table, or on the
     * alias PARENT when the relation points back to its own table, matching the joins
     * buildSelectSql writes; any other column is prefixed with the given table, as in T.X.
     */
    private String qualifyColumn(String columnName, int type, String qualifyTableName)
    {
        if (qualifyTableName != null)
        {
            TableRelation relation = schema.getCascadeRule(type, columnName);

            if (relation != null)
            {
                if (relation.targetTable.tableName.equals(relation.sourceTable.tableName) == false)
                    return relation.targetTable.tableName+"."+relation.columnName;
                else
                    return "PARENT."+relation.columnName;

            }

            return qualifyTableName+"."+columnName;
        }

        return columnName;
    }

    /**
     * Writes one SQL condition for a predicate, with values inlined as literals, followed by a
     * space. Comparison 0 is equality, 1 and 2 are equality and inequality that also let NULL
     * pass, 3 and 4 are contains and starts-with through LIKE, 5 to 7 are IN, NOT IN and
     * IN-or-NULL over an Iterable value, 8 to 10 are bit tests and 11 to 14 are order tests. An
     * unknown comparison yields just the space.
     */
    private String buildConditionClause(MediaPropertyPredicate condition, int type, String qualifyTableFirst)
    {
        StringBuilder builder = new StringBuilder();
        String propertyName = condition.getProperty().getName();
        Object value = condition.getValue();
        int comparison = condition.getComparison();
        String qualifiedProperty = qualifyColumn(propertyName, type, qualifyTableFirst);

        switch (comparison)
        {
            case 0:
            {
                builder.append(qualifiedProperty);

                // A null value becomes IS NULL, because = NULL never matches in SQL.
                if (value != null)
                {
                    builder.append(" = ");
                    builder.append(toSqlValue(value));
                }
                else
                    builder.append(" IS NULL");
            }

            break;
            case 1:
            {
                // A value of 3 on column X gives "(X = 3 OR X IS NULL)".
                if (value != null)
                {
                    builder.append('(');
                    builder.append(qualifiedProperty);
                    builder.append(" = ");
                    builder.append(toSqlValue(value));
                    builder.append(" OR ");
                    builder.append(qualifiedProperty);
                    builder.append(" IS NULL)");
                }
                else
                {
                    builder.append(qualifiedProperty);
                    builder.append(" IS NULL");
                }
            }
                break;

            case 2:
            {
                // X != 3 alone would drop rows where X is NULL, since comparisons with NULL are
                // not true, so the OR keeps them; a null value turns this into a plain IS NOT
                // NULL.
                if (value != null)
                {
                    builder.append('(');
                    builder.append(qualifiedProperty);
                    builder.append(" != ");
                    builder.append(toSqlValue(value));
                    builder.append(" OR ");
                    builder.append(qualifiedProperty);
                    builder.append(" IS NULL)");
                }
                else
                {
                    builder.append(qualifiedProperty);
                    builder.append(" IS NOT NULL");
                }
            }
            break;

            case 3:
            {
                builder.append(qualifiedProperty);
                builder.append(" LIKE ");
                // sqlEscapeString quotes the text and doubles single quotes, but % and _ inside
                // the value still act as LIKE wildcards.
                builder.append(DatabaseUtils.sqlEscapeString("%" + value + "%"));
            }
                break;

            case 4:
            {
                builder.append(qualifiedProperty);
                builder.append(" LIKE ");
                builder.append(DatabaseUtils.sqlEscapeString(value + "%"));
            }
                break;

            case 5:
            case 6:
            case 7:
            {
                // Values [3, "a"] under comparison 7 give "((X IN (3,'a')) OR (X IS NULL ))", and
                // comparison 6 writes X NOT IN (...). Strings are quoted, numbers written as they
                // are, null as the word null and anything else through toString.
                boolean primed = false;
                boolean asOpt = (comparison == 7);

                if (asOpt)
                {
                    builder.append("((");
                    builder.append(qualifiedProperty);
                }
                else
                    builder.append(qualifiedProperty);

                if (comparison == 6)
                    builder.append(" NOT ");

                builder.append(" IN (");

                for (Object obj : (Iterable) value)
                {
                    if (primed)
                        builder.append(',');
                    else
                        primed = true;

                    // check on type is it a string or a value
                    //
                    if (obj instanceof String)
                        builder.append(DatabaseUtils.sqlEscapeString((String) obj));
                    else if (obj instanceof Number)
                    {
                        builder.append(obj.toString());
                    }
                    else
                    {
                        if (obj == null)
                        {
                            builder.append("null");
                            Logger.logError("RP-MediaLibrary", "null object passed in to the IN selection, using null!");
                        }
                        else
                        {
                            builder.append(obj.toString());
                            Logger.logError("RP-MediaLibrary", "Unsupported type: " + obj.getClass().getName() + " that needs to be implemented, just using to String for now");
                        }

                    }
                }

                // An empty collection throws InvalidParameterException instead of producing an IN
                // list with no values.
                if (primed == false)
                    throw new InvalidParameterException("ML: the in statement needs to to contain values");

                builder.append(')');

                if (asOpt)
                {
                    builder.append(") OR (");
                    builder.append(qualifiedProperty);
                    builder.append(" IS NULL ))");
                }
            }
                break;

            case 8:
            {
                // Comparison 8 with value 4 on X gives "X & 4 !=0"; & binds tighter than != in
                // SQLite, and a NULL column makes the test NULL, so such rows do not match.
                builder.append(qualifiedProperty);
                builder.append(" & ");
                builder.append(value);
                builder.append(" !=0");
            }
            break;

            case 9:
            {
                builder.append("((");
                builder.append(qualifiedProperty);
                builder.append(" & ");
                builder.append(value);
                builder.append(" !=0) OR (");
                builder.append(qualifiedProperty);
                builder.append(" IS NULL ))");

            }
            break;

            case 10:
            {
                // Comparison 10 matches rows with none of the value's bits set, NULL columns
                // included.
                builder.append("( ");
                builder.append(qualifiedProperty);
                builder.append(" & ");
                builder.append(value);
                builder.append(" ==0  OR ");
                builder.append(qualifiedProperty);
                builder.append(" IS NULL )");

            }
            break;


            // The value comes first, so 11 (value > column) selects columns below the value, and
            // 12, 13 and 14 mean column at most, above and at least the value. With 100 and column
            // D, comparison 11 writes "100 > D".
            case 11:
            {
                builder.append(toSqlValue(value));
                builder.append(" > ");
                builder.append(qualifiedProperty);
            }
            break;

            case 12:
            {
                builder.append(toSqlValue(value));
                builder.append(" >= ");
                builder.append(qualifiedProperty);
            }
            break;

            case 13:
            {
                builder.append(toSqlValue(value));
                builder.append(" < ");
                builder.append(qualifiedProperty);
            }
            break;

            case 14:
            {
                builder.append(toSqlValue(value));
                builder.append(" <= ");
                builder.append(qualifiedProperty);
            }
            break;
        }

        return builder.append(' ').toString();
    }

    /**
     * Dates become epoch milliseconds and numbers their decimal text, the same forms insertRow
     * stores; anything else becomes a single-quoted SQL string with quotes doubled.
     */
    private String toSqlValue(Object obj)
    {
        if (obj instanceof Date)
            return Long.toString(((Date) obj).getTime());

        if (obj instanceof Number)
            return String.valueOf(obj);

        return DatabaseUtils.sqlEscapeString(String.valueOf(obj));
    }


    /**
     * ANDs the conditions together; a query with no conditions gives an empty string, which
     * callers treat as no WHERE. The query type decides which cascade relations qualifyColumn
     * applies.
     */
    private String buildWhereClause(MediaLibraryQuery predicate, @Nullable String qualifyTableFirst)
    {
        StringBuilder builder = new StringBuilder();
        boolean first = false;
        int type = predicate.getType();

        for (MediaPropertyPredicate condition : predicate.getPredicates())
        {
            if (first)
                builder.append(" AND ");

            builder.append(buildConditionClause(condition, type, qualifyTableFirst));
            first = true;
        }

        return builder.toString();
    }

    /**
     * When a condition asks for a null PROPERTY_PARENT_GROUP_PERSISTENT_IDS, adds a test that the
     * left-joined PARENT row is missing, which keeps only groups without a parent link. Within
     * this class it is appended only for a self-referencing join.
     */
    private String buildParentNullClause(MediaLibraryQuery predicate)
    {
        StringBuilder builder = new StringBuilder();

        boolean found = false;

        for (MediaPropertyPredicate condition : predicate.getPredicates())
        {
            if (condition.getValue() == null && condition.getProperty().equals(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS))
            {
                found = true;
                break;
            }
        }

        if (found)
        {
          builder.append(" AND PARENT.");
          builder.append(DatabaseSchema.idProperty);
          builder.append("  IS NULL ");
        }

        return builder.toString();
    }

    /**
     * Uses the query type as the descriptor kind; a null query falls back to kind 0 and yields no
     * ORDER BY.
     */
    private String buildOrderByWithTable(MediaLibraryQuery predicate, @Nullable String qualifyTableFirst)
    {
        int type = (predicate != null) ? predicate.getType() : 0;

        return buildOrderBy(predicate, qualifyTableFirst, type);
    }

    /**
     * For link-table lookups the caller picks the kind: 0 for items, 1 for groups and 2 for
     * participants in the methods above.
     */
    private String buildOrderByForKind(MediaLibraryQuery predicate, int kind)
    {
        return buildOrderBy(predicate, null, kind);
    }

    /**
     * Joins the sort descriptors of the given kind into an ORDER BY body using the LOCALIZED
     * collation Android registers: A ascending and B descending give "A COLLATE LOCALIZED ASC  , B
     * COLLATE LOCALIZED DESC ". A descriptor with a value class has its column prefixed with that
     * class's table, and null descriptors are passed over. No descriptor list gives null; an empty
     * list gives an empty string.
     */
    private String buildOrderBy(MediaLibraryQuery predicate, String qualifyTableFirst, int kind)
    {
        List<SortDescriptor> sortDescriptors = (predicate != null) ? predicate.getSortDescriptors(kind) : null;
        StringBuilder sortByClause = null;

        if (sortDescriptors  != null)
        {
            sortByClause = new StringBuilder();

            for (SortDescriptor descriptor : sortDescriptors)
            {
                if (descriptor == null)
                    continue;

                MediaProperty property = descriptor.getProperty();
                String propertyName = (property != null) ? property.getName() : null;
                boolean ascending = descriptor.isAscending();

                // The length test puts a separator before every descriptor after the first one
                // written.
                if (sortByClause.length() > 1)
                    sortByClause.append(" , ");

                // if the descriptor has a class, qualify the column with that class's table
                Class valueClass = descriptor.getValueClass();
                if (valueClass != null)
                {
                    sortByClause.append(schema.getTableForClass(valueClass).tableName);
                    sortByClause.append('.');
                    sortByClause.append(propertyName);
                }
                else
                    sortByClause.append(propertyName);

                if (ascending)
                  sortByClause.append(" COLLATE LOCALIZED ASC ");
                else
                    sortByClause.append(" COLLATE LOCALIZED DESC ");
            }
        }

        return (sortByClause != null) ? sortByClause.toString() : null;
    }
    
    /**
     * Sort index 0 of the query serves as its LIMIT; zero, a negative value or Integer.MAX_VALUE
     * mean no limit and give null.
     */
    private String buildLimitClause(MediaLibraryQuery predicate)
    {                
        int defaultLimit = predicate.getSortIndex(0);

        if (defaultLimit > 0 && defaultLimit != Integer.MAX_VALUE)
            return Integer.toString(defaultLimit);

        return null;
    }

    /**
     * Reads the cap for a link-table lookup from sort index 1 to 7; any other index logs an error
     * and, like a null query or a non-positive or MAX_VALUE limit, gives null, which means no cap.
     */
    private String buildLimitForIndex(MediaLibraryQuery predicate, int index)
    {
        String limitString=null;

        if (predicate != null)
        {
            boolean valid = false;

            switch (index)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:

                    valid = true;
                break;
            }

            if (valid)
            {
                int limit = predicate.getSortIndex(index);
                if (limit > 0 && limit != Integer.MAX_VALUE)
                    limitString = Integer.toString(limit);
            }
            else
            {
                Logger.logError("RP-MediaLibrary", "getLimitClause invalid argument passed");
            }
        }

        return limitString;
    }

    /**
     * Returns the same SELECT text queryCursor runs, in its non-count form.
     */
    public String buildDeleteSql(MediaLibraryQuery predicate)
    {
        return buildSelectSql(predicate, false);
    }

    /**
     * Builds the SELECT, or a count when count is true, for the query's table. A flagged query
     * carrying saved entities of the same table first gets "SELECT * FROM T WHERE <id column> IN
     * (...) UNION " so those rows come back even if the conditions exclude them. The first
     * condition whose property is a cascade relation adds a join. For table T, condition X = 5 and
     * limit 10 without a join the result is "SELECT * FROM T WHERE X = 5  LIMIT 10".
     */
    public String buildSelectSql(MediaLibraryQuery predicate, boolean count)
    {
        StringBuilder query = new StringBuilder();
        int type = predicate.getType();
        EntityTable table = schema.getTable(type);
        String sourceTableName = table.tableName;
        String parentTableName = null;
        TableRelation relation = null;
        boolean needJoin = false;
        boolean twoUnionSelects = predicate.isFlagged();
        List<ManagedEntity> localItemsList = (twoUnionSelects) ? predicate.getManagedEntities() : null;

        if (localItemsList != null && localItemsList.size() > 0)
            twoUnionSelects = true;

        if (twoUnionSelects)
        {
            List<Long> ids = new ArrayList<>();

            for (ManagedEntity obj : localItemsList)
            {
                long id = obj.getObjectID();

                // Entities with id 0 or from another table are left out; if none remain the union
                // is dropped.
                if (id != 0 && sourceTableName.compareTo(schema.getTable(obj).tableName) == 0)
                    ids.add(id);
            }

            if (ids.size() == 0)
                twoUnionSelects = false;

            if (twoUnionSelects)
            {
                query.append("SELECT ");

                if (!count)
                    query.append("* FROM ");
                else
                    query.append("count(*) FROM (SELECT * FROM ");

                query.append(sourceTableName);

                MediaPropertyPredicate predicate3 = new MediaPropertyPredicate(ids, DatabaseSchema.idProperty, 5);
                query.append(" WHERE ");
                query.append(buildConditionClause(predicate3, type, null));
                query.append(" UNION ");
            }
        }

        for (MediaPropertyPredicate predicate2 : predicate.getPredicates())
        {
            MediaProperty property = predicate2.getProperty();
            String propertyName = property.getName();

            // Only the first cascade condition chooses the join; a relation whose target is the
            // source table itself is a parent link and takes the left-join form.
            relation = schema.getCascadeRule(type, propertyName);
            if (relation != null)
            {
                needJoin = true;

                if (relation.targetTable.tableName.equals(relation.sourceTable.tableName))
                    parentTableName = relation.targetTable.tableName;

                break;
            }
        }
        
        // DISTINCT keeps a source row from repeating when the self join matches it more than once.
        if (needJoin && parentTableName!=null)
            query.append("SELECT DISTINCT ");
        else
            query.append("SELECT ");

        // With a join, T.* keeps the result to the source table's columns; in a plain count,
        // count(*) counts the joined rows.
        if (needJoin && (!count || twoUnionSelects))
        {
            query.append(sourceTableName);
            query.append('.');
        }

        // In the union form this SELECT must return rows, and the count is taken by the outer
        // SELECT count(*) FROM ( opened above and closed at the end.
        if (!count || twoUnionSelects)
            query.append("* FROM ");
        else
            query.append("count(*) FROM ");


        query.append(sourceTableName);
        
        if (needJoin)
        {
            // The source id joins the link column for the source table, and the link column for
            // the target table joins the target id, so a source row appears once per linked target
            // that passes the conditions.
            if (parentTableName == null)
            {
                // joint table based on foreign keys
                query.append(" JOIN ");
                query.append(relation.linkTable.tableName);
                query.append(" ON ");
                query.append(sourceTableName);
                query.append('.');
                query.append(DatabaseSchema.idProperty);
                query.append(" = ");
                query.append(relation.linkTable.tableName);
                query.append('.');
                query.append(relation.linkTable.columnFor(table));
    
                query.append(" JOIN ");
                query.append(relation.targetTable.tableName);

                query.append(" ON ");
                query.append(relation.linkTable.tableName);
                query.append('.');
                query.append(relation.linkTable.columnFor(relation.targetTable));
                query.append(" = ");
                query.append(relation.targetTable.tableName);
                query.append('.');
                query.append(DatabaseSchema.idProperty);

            }
            else
            {
                // left join
                query.append(" LEFT OUTER JOIN ");
                // The source row joins the link table's right column and the left column leads to
                // its parent under the alias PARENT; rows without a parent stay in the result with
                // NULL PARENT columns.
                query.append(relation.linkTable.tableName);
                query.append(" ON ");
                query.append(sourceTableName);
                query.append('.');
                query.append(DatabaseSchema.idProperty);
                query.append(" = ");
                query.append(relation.linkTable.tableName);
                query.append('.');
                
                query.append(relation.linkTable.getRightColumn());
    
                query.append(" LEFT OUTER JOIN ");
                query.append(relation.targetTable.tableName);

                query.append(" AS PARENT ON ");
                query.append(relation.linkTable.tableName);
                query.append('.');
                query.append(relation.linkTable.getLeftColumn());

                query.append(" = PARENT.");
                query.append(DatabaseSchema.idProperty);
            }

        }

        // With a join the conditions are qualified so column names shared by the joined tables
        // stay unambiguous.
        String whereClause = buildWhereClause(predicate, (needJoin) ? sourceTableName : null);

        if (whereClause != null && whereClause.length() > 0)
        {
            query.append(" WHERE ");
            query.append(whereClause);

            if (needJoin && parentTableName != null)
            {
                query.append(buildParentNullClause(predicate));
            }
        }

        String orderByClause = buildOrderByWithTable(predicate, (needJoin) ? sourceTableName : null);

        // A count gets no ORDER BY, as the order does not change the number.
        if (orderByClause != null && orderByClause.length() > 0 && count == false)
        {
            query.append(" ORDER BY ");
            query.append(orderByClause);
        }
        
        // In the union form LIMIT follows the second SELECT and, by SQLite's rules for compound
        // selects, caps the combined result.
        String limitClause = buildLimitClause(predicate);

        if (limitClause != null && limitClause.length() > 0)
        {
            query.append(" LIMIT ");
            query.append(limitClause);
        }

        if (count && twoUnionSelects)
            query.append(")");
        
        
        return query.toString();
    }

    /**
     * Runs the statements in order inside one transaction; the first failure is logged, rolled
     * back with the rest and rethrown, and a null list does nothing. onCreate and onUpgrade call
     * it while SQLiteOpenHelper already holds a transaction, so a failure there also undoes the
     * whole create or upgrade.
     */
    private void executeSqlCommands(List<String> sqlCommands, SQLiteDatabase db)
    {
        if (sqlCommands == null)
            return;

    	Logger.logDebug("RP-MediaLibrary", "executeSQLCommands");
        
        try
        {
            
            db.beginTransaction();

            for (String sql : sqlCommands)
            {
                db.execSQL(sql);
            }

            db.setTransactionSuccessful();
            
        }
        catch (SQLiteDiskIOException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            db.endTransaction();
        }
    }
    

    ///////////////////////////////////////////////////////////////////////////////////////////////

    static List<String> checkColumnsPresence(String tableName, List<String> columnNames, SQLiteDatabase db)
    {
        // returns the names from columnNames that the table does not have
        List<String> namesToBeChecked = new ArrayList<String>(columnNames);
        Cursor  c = null;

        try
        {
            c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

            if (c != null)
            {
                int index = c.getColumnIndex("name");

                // Without a name column in the result the loop never runs and every requested name
                // counts as missing.
                while (index != -1 && c.moveToNext())
                {
                    String foundColumn = c.getString(index);

                    if (foundColumn != null)
                    {
                        int foundIndex = namesToBeChecked.indexOf(foundColumn);
                        if (foundIndex >= 0)
                        {
                            Logger.logDebug("RP-MediaLibrary", "checkSchemaForColumnsPresence found column: " + foundColumn);
                            namesToBeChecked.remove(foundIndex);
                        }
                    }
                }
            }
        }
        catch (SQLiteDiskIOException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return namesToBeChecked;
    }

    
    ///////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    
    private void migrateVersion1To2(SQLiteDatabase db)
    {
    	Logger.logError("RP-MediaLibrary", "migrateDataFromVersion1To2");
    	
    	Cursor c = null;
    	
	    try
	    {
    		db.beginTransaction();

    		// Recomputes each group's item count as its ZMEDIAGROUPENTRY rows plus the groups that
    		// name its persistent id as their parent; a group with 4 entries and 2 child groups
    		// gets 6. All updates share one transaction, nested in the upgrade's.
    		c = db.rawQuery("select " + DatabaseSchema.idProperty.getName() + ", "+MediaItemGroup.PROPERTY_PERSISTENT_ID.getName()+" from ZMEDIAGROUP", null);  

    		while (c.moveToNext())
    		{
    			long groupID = c.getInt(0);
    			String persistentID = c.getString(1);
    			
    			String statement = "UPDATE ZMEDIAGROUP SET "+MediaItemGroup.PROPERTY_ITEM_COUNT.getName()+" = (Select( (Select count(*) from ZMEDIAGROUPENTRY WHERE ZGROUP="+groupID+") + (Select count(*) from ZMEDIAGROUP WHERE "+MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID+"=\""+persistentID+"\"))) WHERE "+DatabaseSchema.idProperty.getName()+"=" + groupID;
    			
    			db.execSQL(statement);
    		}

    		db.setTransactionSuccessful();
	    }
	    catch (SQLiteDiskIOException e)
	    {
	        Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
	        throw e;
	    }
	    catch (SQLiteFullException e)
	    {
	        Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
	        throw e;
	    }
	    catch (SQLiteException e)
	    {
	        Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
	        throw e;
	    }
	    finally
	    {
    		
    		if (c != null)
    			c.close();
    		
    		db.endTransaction(); 
	    }
	    
    	Logger.logError("RP-MediaLibrary", "migrateDataFromVersion1To2 Completed");
    }

    /**
     * Deletes every row of ZMEDIAGROUP in one transaction, after the 4 to 5 schema statements have
     * run; every group present at that point is removed.
     */
    private void migrateVersion4To5(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "migrateDataFromVersion4To5");


        try
        {
            db.beginTransaction();

            String deleteQuery = "DELETE FROM " + "ZMEDIAGROUP";

            db.execSQL(deleteQuery);
            db.setTransactionSuccessful();
        }
        catch (SQLiteDiskIOException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {

            db.endTransaction();
        }

        Logger.logError("RP-MediaLibrary", "migrateDataFromVersion4To5 Completed");
    }

    /**
     * Sets every group's item count in one correlated UPDATE, counting its ZMEDIAGROUPENTRY rows
     * and the ZMEDIAGROUPTOGROUP rows naming it as parent. A group with 3 items and 2 subgroups
     * ends up with 5; a group with neither gets 0.
     */
    private void recountGroupItems(SQLiteDatabase db)
    {
        Logger.logError("RP-MediaLibrary", "migrateDataFromVersion4To5");


        try
        {
            db.beginTransaction();

            /*
             * entry count = count of items + count of subgroups
             */
            String query = "UPDATE ZMEDIAGROUP  SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getName() + " = (SELECT COUNT(*) FROM ZMEDIAGROUPENTRY WHERE ZGROUP = ZMEDIAGROUP." +
                    MediaItemGroup.COLUMN_PRIMARY_KEY.getName() + " ) "+
                    " +  "+
                    "(SELECT COUNT(*)FROM ZMEDIAGROUPTOGROUP WHERE  ZMEDIAGROUPTOGROUP.ZPARENTGROUP = ZMEDIAGROUP." + MediaItemGroup.COLUMN_PRIMARY_KEY.getName() + " )";

            db.execSQL(query);
            db.setTransactionSuccessful();
        }
        catch (SQLiteDiskIOException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteFullException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        }
        catch (SQLiteException e)
        {
            Logger.logErrorQuietly("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        }
        finally
        {

            db.endTransaction();
        }

        Logger.logError("RP-MediaLibrary", "migrateDataFromVersion4To5 Completed");
    }
}
