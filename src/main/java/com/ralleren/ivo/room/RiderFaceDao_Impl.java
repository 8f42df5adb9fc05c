/*
 * Stores and reads RiderFace rows in the RiderFaces table for the RiderFaceDao interface, as
 * Kotlin suspend functions. Each method wraps its SQL in a Callable and passes it with the
 * Continuation to CoroutinesRoom.execute. That call returns either the result or the coroutine
 * suspension marker. Writes run inside a begin, mark-successful and end sequence, so a thrown
 * error rolls the change back; reads run as plain queries. Update and delete find a row by the
 * pair faceId and programId. The adapters and shared statements are built once in the constructor
 * around one RoomDatabase and reused by every call.
 */
package com.ralleren.ivo.room;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RiderFaceDao_Impl implements RiderFaceDao {
    // Supplies the transactions and executors for every method; each adapter and shared statement
    // below is bound to it.
    private final RoomDatabase __db;

    // Binds a RiderFace into the insert statement; a row whose key already exists makes the insert
    // fail instead of replacing the row.
    private final EntityInsertionAdapter<RiderFace> __insertionAdapterOfRiderFace;

    // Deletes the row that matches the entity's faceId and programId; the entity's other fields
    // are ignored.
    private final EntityDeletionOrUpdateAdapter<RiderFace> __deletionAdapterOfRiderFace;

    // Rewrites every column of the row whose faceId and programId match the entity's.
    private final EntityDeletionOrUpdateAdapter<RiderFace> __updateAdapterOfRiderFace;

    // Both shared statements delete every row, and SQL keywords ignore case, so clear and
    // deleteAllRiderFaces have the same effect.
    private final SharedSQLiteStatement __preparedStmtOfClear;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllRiderFaces;

    public RiderFaceDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRiderFace = new EntityInsertionAdapter<RiderFace>(__db) {
            @Override
            public String createQuery() {
                // The nine placeholders follow the column order listed here, and bind must fill
                // indexes 1 to 9 in that same order.
                return "INSERT OR ABORT INTO `RiderFaces` (`faceId`,`programId`,`riderName`,`riderFace`,`faceEmbeddings`,`faceTime`,`puDateTime`,`trackingId`,`color`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RiderFace value) {
                // Each text field binds SQL NULL when absent, because bindString does not accept
                // null.
                if (value.getFaceId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getFaceId());
                }
                if (value.getProgramId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getProgramId());
                }
                if (value.getRiderName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getRiderName());
                }
                if (value.getRiderFace() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getRiderFace());
                }
                if (value.getFaceEmbeddings() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getFaceEmbeddings());
                }
                if (value.getFaceTime() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getFaceTime());
                }
                if (value.getPuDateTime() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPuDateTime());
                }
                if (value.getTrackingId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getTrackingId());
                }
                // color is a primitive int, so it is always bound, widened to a long; 0 is stored
                // as 0, never as NULL.
                stmt.bindLong(9, value.getColor());
            }
        };
        this.__deletionAdapterOfRiderFace = new EntityDeletionOrUpdateAdapter<RiderFace>(__db) {
            @Override
            public String createQuery() {
                // If faceId or programId is null, the bound NULL compares as unknown in SQL, so no
                // row is deleted.
                return "DELETE FROM `RiderFaces` WHERE `faceId` = ? AND `programId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RiderFace value) {
                if (value.getFaceId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getFaceId());
                }
                if (value.getProgramId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getProgramId());
                }
            }
        };
        this.__updateAdapterOfRiderFace = new EntityDeletionOrUpdateAdapter<RiderFace>(__db) {
            @Override
            public String createQuery() {
                // Indexes 1 to 9 take the new values and 10 to 11 the WHERE key. Both come from
                // the same object, so an update cannot move a row to another faceId or programId.
                // When no row matches, nothing changes and no error is raised.
                return "UPDATE OR ABORT `RiderFaces` SET `faceId` = ?,`programId` = ?,`riderName` = ?,`riderFace` = ?,`faceEmbeddings` = ?,`faceTime` = ?,`puDateTime` = ?,`trackingId` = ?,`color` = ? WHERE `faceId` = ? AND `programId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RiderFace value) {
                if (value.getFaceId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getFaceId());
                }
                if (value.getProgramId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getProgramId());
                }
                if (value.getRiderName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getRiderName());
                }
                if (value.getRiderFace() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getRiderFace());
                }
                if (value.getFaceEmbeddings() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getFaceEmbeddings());
                }
                if (value.getFaceTime() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getFaceTime());
                }
                if (value.getPuDateTime() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getPuDateTime());
                }
                if (value.getTrackingId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getTrackingId());
                }
                stmt.bindLong(9, value.getColor());
                // Example: an entity with faceId "f1" and programId "p1" binds those values at 1
                // and 2 and again at 10 and 11, so only row (f1, p1) is rewritten.
                if (value.getFaceId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getFaceId());
                }
                if (value.getProgramId() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getProgramId());
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM RiderFaces";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAllRiderFaces = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from RiderFaces";
                return _query;
            }
        };
    }

    @Override
    public Object insert(final RiderFace riderFace,
            final Continuation<? super Unit> continuation) {
        // true runs the Callable as a transaction-bound write. An exception skips
        // setTransactionSuccessful, so endTransaction rolls the insert back.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // Throws on a key conflict because of OR ABORT; the exception reaches the
                    // suspended caller after the rollback.
                    __insertionAdapterOfRiderFace.insert(riderFace);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final RiderFace riderFace,
            final Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int _total = 0;
                __db.beginTransaction();
                try {
                    // handle returns the number of rows the DELETE removed, 0 when nothing
                    // matched, and that count becomes the result.
                    _total +=__deletionAdapterOfRiderFace.handle(riderFace);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final RiderFace riderFace,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // The count of updated rows that handle returns is discarded, so the caller
                    // cannot tell whether any row matched.
                    __updateAdapterOfRiderFace.handle(riderFace);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object clear(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is acquired before the transaction and released in finally,
                // after endTransaction, so it goes back for reuse even when the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfClear.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAllRiderFaces(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Same acquire, run and release order as clear.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRiderFaces.acquire();
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfDeleteAllRiderFaces.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object get(final String key, final Continuation<? super RiderFace> continuation) {
        // Matches on faceId alone, so if several rows share a faceId, only the first row the
        // cursor returns is used.
        final String _sql = "SELECT * from RiderFaces WHERE faceId = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null key binds NULL, and faceId = NULL is never true in SQL, so the result is null
        // rather than an error.
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        // Lets Room abort the running query when the calling coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false marks a read that runs without a transaction.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RiderFace>() {
            @Override
            public RiderFace call() throws Exception {
                // The cursor and the pooled RoomSQLiteQuery are both freed in finally, so neither
                // is held if mapping throws.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are found by name, so the column order of SELECT * does not matter;
                    // a missing column throws IllegalArgumentException.
                    final int _cursorIndexOfFaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "faceId");
                    final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "programId");
                    final int _cursorIndexOfRiderName = CursorUtil.getColumnIndexOrThrow(_cursor, "riderName");
                    final int _cursorIndexOfRiderFace = CursorUtil.getColumnIndexOrThrow(_cursor, "riderFace");
                    final int _cursorIndexOfFaceEmbeddings = CursorUtil.getColumnIndexOrThrow(_cursor, "faceEmbeddings");
                    final int _cursorIndexOfFaceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "faceTime");
                    final int _cursorIndexOfPuDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "puDateTime");
                    final int _cursorIndexOfTrackingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trackingId");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final RiderFace _result;
                    // No matching row: moveToFirst returns false and the method yields null.
                    if (_cursor.moveToFirst()) {
                        final String _tmpFaceId;
                        if (_cursor.isNull(_cursorIndexOfFaceId)) {
                            _tmpFaceId = null;
                        } else {
                            _tmpFaceId = _cursor.getString(_cursorIndexOfFaceId);
                        }
                        final String _tmpProgramId;
                        if (_cursor.isNull(_cursorIndexOfProgramId)) {
                            _tmpProgramId = null;
                        } else {
                            _tmpProgramId = _cursor.getString(_cursorIndexOfProgramId);
                        }
                        final String _tmpRiderName;
                        if (_cursor.isNull(_cursorIndexOfRiderName)) {
                            _tmpRiderName = null;
                        } else {
                            _tmpRiderName = _cursor.getString(_cursorIndexOfRiderName);
                        }
                        final String _tmpRiderFace;
                        if (_cursor.isNull(_cursorIndexOfRiderFace)) {
                            _tmpRiderFace = null;
                        } else {
                            _tmpRiderFace = _cursor.getString(_cursorIndexOfRiderFace);
                        }
                        final String _tmpFaceEmbeddings;
                        if (_cursor.isNull(_cursorIndexOfFaceEmbeddings)) {
                            _tmpFaceEmbeddings = null;
                        } else {
                            _tmpFaceEmbeddings = _cursor.getString(_cursorIndexOfFaceEmbeddings);
                        }
                        final String _tmpFaceTime;
                        if (_cursor.isNull(_cursorIndexOfFaceTime)) {
                            _tmpFaceTime = null;
                        } else {
                            _tmpFaceTime = _cursor.getString(_cursorIndexOfFaceTime);
                        }
                        final String _tmpPuDateTime;
                        if (_cursor.isNull(_cursorIndexOfPuDateTime)) {
                            _tmpPuDateTime = null;
                        } else {
                            _tmpPuDateTime = _cursor.getString(_cursorIndexOfPuDateTime);
                        }
                        final String _tmpTrackingId;
                        if (_cursor.isNull(_cursorIndexOfTrackingId)) {
                            _tmpTrackingId = null;
                        } else {
                            _tmpTrackingId = _cursor.getString(_cursorIndexOfTrackingId);
                        }
                        final int _tmpColor;
                        // color is read with getInt without a null check, unlike the text columns.
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        // Constructor arguments follow the table's column order from faceId to
                        // color.
                        _result = new RiderFace(_tmpFaceId,_tmpProgramId,_tmpRiderName,_tmpRiderFace,_tmpFaceEmbeddings,_tmpFaceTime,_tmpPuDateTime,_tmpTrackingId,_tmpColor);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAllRiderFaces(final Continuation<? super List<RiderFace>> continuation) {
        // No ORDER BY, so the list order is whatever SQLite returns.
        final String _sql = "select * from RiderFaces";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RiderFace>>() {
            @Override
            public List<RiderFace> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfFaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "faceId");
                    final int _cursorIndexOfProgramId = CursorUtil.getColumnIndexOrThrow(_cursor, "programId");
                    final int _cursorIndexOfRiderName = CursorUtil.getColumnIndexOrThrow(_cursor, "riderName");
                    final int _cursorIndexOfRiderFace = CursorUtil.getColumnIndexOrThrow(_cursor, "riderFace");
                    final int _cursorIndexOfFaceEmbeddings = CursorUtil.getColumnIndexOrThrow(_cursor, "faceEmbeddings");
                    final int _cursorIndexOfFaceTime = CursorUtil.getColumnIndexOrThrow(_cursor, "faceTime");
                    final int _cursorIndexOfPuDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "puDateTime");
                    final int _cursorIndexOfTrackingId = CursorUtil.getColumnIndexOrThrow(_cursor, "trackingId");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    // Sized from the row count; an empty table gives an empty list, never null.
                    final List<RiderFace> _result = new ArrayList<RiderFace>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits each row
                    // exactly once.
                    while(_cursor.moveToNext()) {
                        final RiderFace _item;
                        final String _tmpFaceId;
                        if (_cursor.isNull(_cursorIndexOfFaceId)) {
                            _tmpFaceId = null;
                        } else {
                            _tmpFaceId = _cursor.getString(_cursorIndexOfFaceId);
                        }
                        final String _tmpProgramId;
                        if (_cursor.isNull(_cursorIndexOfProgramId)) {
                            _tmpProgramId = null;
                        } else {
                            _tmpProgramId = _cursor.getString(_cursorIndexOfProgramId);
                        }
                        final String _tmpRiderName;
                        if (_cursor.isNull(_cursorIndexOfRiderName)) {
                            _tmpRiderName = null;
                        } else {
                            _tmpRiderName = _cursor.getString(_cursorIndexOfRiderName);
                        }
                        final String _tmpRiderFace;
                        if (_cursor.isNull(_cursorIndexOfRiderFace)) {
                            _tmpRiderFace = null;
                        } else {
                            _tmpRiderFace = _cursor.getString(_cursorIndexOfRiderFace);
                        }
                        final String _tmpFaceEmbeddings;
                        if (_cursor.isNull(_cursorIndexOfFaceEmbeddings)) {
                            _tmpFaceEmbeddings = null;
                        } else {
                            _tmpFaceEmbeddings = _cursor.getString(_cursorIndexOfFaceEmbeddings);
                        }
                        final String _tmpFaceTime;
                        if (_cursor.isNull(_cursorIndexOfFaceTime)) {
                            _tmpFaceTime = null;
                        } else {
                            _tmpFaceTime = _cursor.getString(_cursorIndexOfFaceTime);
                        }
                        final String _tmpPuDateTime;
                        if (_cursor.isNull(_cursorIndexOfPuDateTime)) {
                            _tmpPuDateTime = null;
                        } else {
                            _tmpPuDateTime = _cursor.getString(_cursorIndexOfPuDateTime);
                        }
                        final String _tmpTrackingId;
                        if (_cursor.isNull(_cursorIndexOfTrackingId)) {
                            _tmpTrackingId = null;
                        } else {
                            _tmpTrackingId = _cursor.getString(_cursorIndexOfTrackingId);
                        }
                        final int _tmpColor;
                        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
                        _item = new RiderFace(_tmpFaceId,_tmpProgramId,_tmpRiderName,_tmpRiderFace,_tmpFaceEmbeddings,_tmpFaceTime,_tmpPuDateTime,_tmpTrackingId,_tmpColor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    // Empty because every column maps to a String or an int, which need no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
