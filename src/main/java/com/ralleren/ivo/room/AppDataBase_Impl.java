/*
 * Room calls createOpenHelper when the database is built. The RoomOpenHelper it wraps creates the
 * RiderFaces table on first open and checks the stored identity hash on later opens, and it lets
 * the invalidation tracker and registered callbacks see each open. riderFaceDao hands out one
 * lazily made DAO per database.
 */
package com.ralleren.ivo.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The AppDataBase implementation that Room.databaseBuilder loads by name, written by hand to go
 * with the given RiderFaceDao_Impl: one table RiderFaces keyed by (faceId, programId).
 */
public final class AppDataBase_Impl extends AppDataBase {
    /**
     * RoomOpenHelper stores this string in the database when it creates it and compares it on
     * every open; a database whose stored hash differs is refused with an exception.
     */
    private static final String IDENTITY_HASH = "riderfaces-faceId-programId-v1";

    private volatile RiderFaceDao _riderFaceDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase _db) {
                // The composite key lets one faceId hold one row per programId; every column is
                // NOT NULL, so any null value in an insert fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `RiderFaces` (`faceId` TEXT NOT NULL, `programId` TEXT NOT NULL, `riderName` TEXT NOT NULL, `riderFace` TEXT NOT NULL, `faceEmbeddings` TEXT NOT NULL, `faceTime` TEXT NOT NULL, `puDateTime` TEXT NOT NULL, `trackingId` TEXT NOT NULL, `color` INTEGER NOT NULL, PRIMARY KEY(`faceId`, `programId`))");
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `RiderFaces`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onCreate(_db);
                    }
                }
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase _db) {
                // The tracker is started on each open, so writes to RiderFaces made through this
                // connection notify observers.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback _callback : mCallbacks) {
                        _callback.onOpen(_db);
                    }
                }
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "RiderFaces");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread. The delete runs in a transaction, and
        // endTransaction in finally rolls it back if the delete throws before it is marked
        // successful.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `RiderFaces`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public RiderFaceDao riderFaceDao() {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the check
        // inside the lock keeps two threads from building two DAOs.
        if (_riderFaceDao != null) {
            return _riderFaceDao;
        }
        synchronized (this) {
            if (_riderFaceDao == null) {
                _riderFaceDao = new RiderFaceDao_Impl(this);
            }
            return _riderFaceDao;
        }
    }
}
