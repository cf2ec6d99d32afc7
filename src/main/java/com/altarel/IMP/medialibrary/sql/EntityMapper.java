/*
 * Converts between the media library's property maps and Android SQLite types. Going into the
 * database, each ColumnDef's kind picks how a property value is put into ContentValues or rendered
 * as a SQL literal; the id is added separately. Coming out, fillPropertyMap reads a cursor row
 * column by column into a PropertyMap. createEntity turns a class object plus id and property data
 * into the matching ManagedEntity subclass. readId and sampleUrls pull the row id and an evenly
 * spaced set of URL strings from a cursor.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.LibraryChangeNotification;
import com.altarel.IMP.medialibrary.LibraryUpdateNotification;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.SharedFromGroupEvent;
import com.altarel.IMP.medialibrary.SharedFromItemEvent;
import com.altarel.IMP.medialibrary.SharedToGroupEvent;
import com.altarel.IMP.medialibrary.SharedToItemEvent;
import com.altarel.IMP.medialibrary.ShareNotification;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class EntityMapper {
    public static ContentValues toContentValues(PropertyMap pmap, long id, EntityTable table) {
        // Writes explicit NULLs for missing properties, so every column of the table is set.
        return toContentValues(pmap, id, table, true);
    }
    
    public static ContentValues toContentValues(PropertyMap pmap, long id, EntityTable table, boolean includeNulls) {
        ColumnDef[] columns = table.columns;
        ContentValues cv = new ContentValues(columns.length);
        
        for (int i=0; i<columns.length; ++i) {
            ColumnDef cd = columns[i];
            
            String c = cd.columnName;
            Object value = pmap.get(cd.property);
            // Values go through putValue, which casts by column kind; a value of the wrong Java
            // type fails with ClassCastException.
            if (value != null) {
                putValue(value, cv, cd);
            }
            else if (includeNulls) {
                cv.putNull(c);
            }
        }
        
        // An id of 0 means "none", the same value readId returns when no id is found. The id
        // column is then left out, so the database can assign one.
        if (id != 0) {
            cv.put(DatabaseSchema.idProperty.getName(), id);
        }
        return cv;
    }
    
    /**
     * Renders a value as a SQL literal for inline use. Strings and URL specs are quoted and
     * escaped by DatabaseUtils.sqlEscapeString. Numbers use String.valueOf. Dates become epoch
     * milliseconds.
     */
    public static String toSqlString(Object value, ColumnDef cd) {
        String c = cd.columnName;
        MediaProperty p = cd.property;
        
        switch (cd.kind) {
        case ColumnDef.strKind:
            return DatabaseUtils.sqlEscapeString(
                    (String)value);
        case ColumnDef.intKind:
            return String.valueOf(value);
        case ColumnDef.longKind:
            return String.valueOf(value);
        case ColumnDef.doubleKind:
            return String.valueOf(value);
        case ColumnDef.floatKind:
            return String.valueOf(value);
        case ColumnDef.urlKind:
            return DatabaseUtils.sqlEscapeString(
                    ((URL)value).getSpec());
        case ColumnDef.dateKind:
            return String.valueOf(
                    ((Date)value).getTime());
        case ColumnDef.objKind :
            // Byte arrays become a hex blob literal. A kind not listed, such as -1, falls through
            // to the exception below.
            return toBlobLiteral((byte[]) value);
        }
        
        throw new IllegalArgumentException("P -> SQL failed: " +
                "<" + c + ", " + p + ", " + value.getClass().getName());
    }
    
    /**
     * Each byte yields two lowercase hex digits. Masking after the shift handles negative bytes:
     * -96 (0xA0) >> 4 is -6, and & 0xf gives 10, or 'a'. So {0x1F, 0xA0} renders as X'1fa0'.
     */
    private static String toBlobLiteral(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2 + 3);
        sb.append("X'");
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        sb.append('\'');
        return sb.toString();
    }
    
    /**
     * Same kind dispatch as toSqlString, but it fills ContentValues so that Android binds the
     * value; URLs are stored as their spec string and dates as epoch milliseconds.
     */
    private static void putValue(Object value, ContentValues cv, ColumnDef cd) {
        String c = cd.columnName;
        MediaProperty p = cd.property;
        
        switch (cd.kind) {
        case ColumnDef.strKind:
            cv.put(c, (String)value);
            break;
        case ColumnDef.intKind:
            cv.put(c, (Integer)value);
            break;
        case ColumnDef.longKind:
            cv.put(c, (Long)value);
            break;
        case ColumnDef.doubleKind:
            cv.put(c, (Double)value);
            break;
        case ColumnDef.floatKind:
            cv.put(c, (Float)value);
            break;
        case ColumnDef.urlKind:
            cv.put(c, ((URL)value).getSpec());
            break;
        case ColumnDef.dateKind:
            cv.put(c, ((Date)value).getTime());
            break;
        case ColumnDef.objKind :
            cv.put(c, (byte[]) value);
            break;
        default:
            throw new IllegalArgumentException("P -> SQL failed: " +
                    "<" + c + ", " + p + ", " + value.getClass().getName());
        }
    }
    
    /**
     * Returns 0 when the cursor is null or has no id column. Callers such as toContentValues read
     * 0 as "no id".
     */
    public static long readId(Cursor cur) {
        if (cur != null) {
            int i = cur.getColumnIndex(DatabaseSchema.idProperty.getName());
            if (i >= 0) {
                return cur.getLong(i);
            }
        }
        
        return 0;
    }
    
    @NonNull
    public static <T extends ManagedEntity> T createEntity(Class<?> type, long id, boolean isFault, @Nullable PropertyMap pmap, @Nullable PropertySet fetchedPropertyNames) {
        T entity;
        // Exact class identity is checked, so a subclass of a listed type is not matched and ends
        // in the AssertionError below.
        if (type == MediaItem.class) {
            // The cast is unchecked. A caller asking for a T that does not fit the given class
            // gets a ClassCastException only where the result is used.
            entity = (T) new MediaItem(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == AlbumGroup.class) {
            entity = (T) new AlbumGroup(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == EventGroup.class) {
            entity = (T) new EventGroup(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == RealTimesGroup.class) {
            entity = (T) new RealTimesGroup(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == PhotoCollage.class) {
            entity = (T) new PhotoCollage(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == StickeredPhoto.class) {
            entity = (T) new StickeredPhoto(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == LibraryUpdateNotification.class) {
            entity = (T) new LibraryUpdateNotification(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == LibraryChangeNotification.class) {
            entity = (T) new LibraryChangeNotification(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == ShareNotification.class) {
            entity = (T) new ShareNotification(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == SharedFromItemEvent.class) {
            entity = (T) new SharedFromItemEvent(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == SharedFromGroupEvent.class) {
            entity = (T) new SharedFromGroupEvent(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == SharedToItemEvent.class) {
            entity = (T) new SharedToItemEvent(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == SharedToGroupEvent.class) {
            entity = (T) new SharedToGroupEvent(id, isFault, pmap, fetchedPropertyNames);
        }
        else if (type == ShareParticipant.class) {
            entity = (T) new ShareParticipant(id, isFault, pmap, fetchedPropertyNames);
        }
        else {
            throw new AssertionError();
        }
        
        return entity;
    }
    
    /**
     * Pairs cursor columns with columns[] purely by position, so the query must select the columns
     * in the table's order. The name c appears only in the error message.
     */
    public static void fillPropertyMap(@NonNull Cursor cur, @NonNull PropertyMap pmap, @NonNull ColumnDef[] columns) {
        String[] names = cur.getColumnNames();

        int idx = -1;
        for (String c : names) {
            ++idx;
            ColumnDef cd = columns[idx];
            
            MediaProperty p = cd.property;
            // The id is not stored in the map; readId supplies it separately.
            if (cd.isPrimaryKey) {
                continue;
            }

            switch (cd.kind) {
            case ColumnDef.strKind:
                String str = cur.getString(idx);
                if (str != null) {
                    pmap.put(p, str);
                }
                break;
            case ColumnDef.intKind:
                // Zero numeric values are not put into the map, so a stored 0 reads back exactly
                // like an unset property. The same holds for long, double, float and date below.
                int i = cur.getInt(idx);
                if (i != 0) {
                    pmap.put(p, i);
                }
                break;
            case ColumnDef.longKind:
                long l = cur.getLong(idx);
                if (l != 0) {
                    pmap.put(p, l);
                }
                break;
            case ColumnDef.doubleKind:
                double d = cur.getDouble(idx);
                if (d != 0.0) {
                    pmap.put(p, d);
                }
                break;
            case ColumnDef.floatKind:
                float f = cur.getFloat(idx);
                if (f != 0.0f) {
                    pmap.put(p, f);
                }
                break;
            case ColumnDef.urlKind:
                String val = cur.getString(idx);
                if (val != null) {
                    pmap.put(p, new URL(val));
                }
                break;
            case ColumnDef.dateKind:
                long n = cur.getLong(idx);
                // A date of epoch millisecond 0 is treated as absent.
                if (n != 0)
                    pmap.put(p, new Date(n));
                break;
            case ColumnDef.objKind:
                byte[] v = cur.getBlob(idx);
                if (v != null) {
                    pmap.put(p, v);
                }
                break;
            default:
                throw new IllegalArgumentException("SQL -> P failed: " +
                        "<" + c + ", " + p + ", " + cd.kind);
            }
        }
    }
    
    /**
     * Reads column 0 of up to count rows, spread evenly from the first row to the last, as URLs.
     * Rows whose value is null are skipped, so the list can be shorter than count.
     */
    public static List<URL> sampleUrls(Cursor cur, int count) {
        List<URL> thumbs = new ArrayList<URL>(count);
        
        if (cur != null && count > 0) {
            int size = cur.getCount();
            // Ceiling of (size-1)/(count-1). For size 10 and count 4, it is (9+2)/3 = 3, so rows
            // 0, 3, 6 and 9 are read. With count 1 the step is size, so only row 0 is read.
            int step = (count > 1) ? (size - 1 + count - 2) / (count - 1) : size;
            // Guards against a zero step. For example, size 0 with count 4 gives (−1+2)/3 = 0, and
            // a zero step would loop forever.
            if (step <= 0) step = 1;
            
            for (int i=0; i < size; i+=step) {
                if (i == 0) {
                    cur.moveToFirst();
                }
                else if (i + step < size) {
                    cur.moveToPosition(i);
                }
                else {
                    // The final sample always snaps to the last row. For size 10 and count 3, the
                    // step is 5 and i = 5 reads row 9 rather than row 5.
                    cur.moveToLast();
                }
                
                String url = cur.getString(0);
                if (url != null) {
                    thumbs.add(new URL(url));
                }
            }
        }
        
        return thumbs;
    }
}
