package com.altarel.IMP.medialibrary.sql;

/**
 * Thrown when the stored database has a newer schema version than this code knows.
 */
public class SQLitePersistentStoreDowngradeException extends RuntimeException {
    public SQLitePersistentStoreDowngradeException(String message) {
        super(message);
    }
}
