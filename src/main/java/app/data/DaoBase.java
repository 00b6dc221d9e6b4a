/*
 * Shares database handles from MessengerDbHelper among all DAOs by counting opens per
 * SQLiteDatabase object, so a handle is closed only when its last user releases it. Each
 * openReadable or openWritable must be matched by exactly one release, usually in a finally block;
 * these three methods take the DaoBase class lock. The helpers also wrap SecureStorage so that its
 * checked CryptoException becomes CryptoRuntimeException. execute covers one-off writes.
 */
package app.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.crypto.protocol.CryptoRuntimeException;

public class DaoBase {
    /**
     * Maps each open handle to its number of unreleased opens; if the readable and writable calls
     * return the same object, they share one count.
     */
    public static Map<SQLiteDatabase, AtomicInteger> openDatabases = new HashMap<SQLiteDatabase, AtomicInteger>();

    /**
     * With two opens, the first release drops the count to 1 and keeps the handle open, and the
     * second drops it to 0 and closes it. Releasing a handle that is not counted, such as a third
     * release here, throws IllegalStateException.
     */
    public final void release(SQLiteDatabase db) {
        synchronized (DaoBase.class) {
            final AtomicInteger refCount = openDatabases.get(db);
            if (refCount == null) {
                throw new IllegalStateException();
            }

            if (refCount.decrementAndGet() == 0) {
                openDatabases.remove(db);
                db.close();
            }
        }
    }

    /**
     * Takes no lock itself, so callers must hold the DaoBase class lock, as openReadable and
     * openWritable do. A newly seen handle starts at 0, so its first acquire leaves a count of 1.
     */
    public static void acquire(SQLiteDatabase db) {
        AtomicInteger refCount = openDatabases.get(db);
        if (refCount == null) {
            refCount = new AtomicInteger(0);
            openDatabases.put(db, refCount);
        }

        refCount.incrementAndGet();
    }

    /**
     * The lock covers both getting the handle and counting it, so a release on another thread
     * cannot close the handle in between.
     */
    public final SQLiteDatabase openReadable() {
        synchronized (DaoBase.class) {
            final SQLiteDatabase db = MessengerDbHelper.getInstance().getReadableDatabase();
            acquire(db);
            return db;
        }
    }

    public final SQLiteDatabase openWritable() {
        synchronized (DaoBase.class) {
            final SQLiteDatabase db = MessengerDbHelper.getInstance().getWritableDatabase();
            acquire(db);
            return db;
        }
    }

    /**
     * Crypto failures are rethrown as unchecked CryptoRuntimeException.
     */
    public String decryptText(byte[] bytes) {
        try {
            return SecureStorage.decryptToString(bytes);
        } catch (CryptoException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    public byte[] encryptText(String text) {
        try {
            return SecureStorage.encryptToBytes(text);
        } catch (CryptoException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    public byte[] decryptBytes(byte[] bytes) {
        try {
            return SecureStorage.decrypt(bytes);
        } catch (CryptoException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    public byte[] encryptBytes(byte[] bytes) {
        try {
            return SecureStorage.encrypt(bytes);
        } catch (CryptoException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    /**
     * Opens a writable handle, runs one statement with bound parameters and releases the handle
     * even if the statement throws.
     */
    public void execute(String sql, Object... params) {
        final SQLiteDatabase db = openWritable();

        try {
            db.execSQL(sql, params);
        } finally {
            release(db);
        }
    }
}
