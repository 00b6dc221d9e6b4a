/*
 * Reads and writes the contacts table through DaoBase's reference-counted connections. NAME and
 * the key columns are encrypted with SecureStorage when written and decrypted when read. Every
 * method opens a connection, closes any cursor and releases the connection in nested finally
 * blocks. readContact and readKeys map a cursor row to a Contact or a ContactKeys; findContact
 * uses both, while loadContacts returns contacts without keys, sorted by name. The key setters
 * update one row matched by ACCOUNT and change nothing when no row matches.
 */
package app.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.SecretKey;

import app.crypto.protocol.CryptoUtil;
import codec.AttachmentSerializer;

public class ContactDao extends DaoBase {
    public static ContactDao instance = null;

    public static ContactDao getInstance() {
        synchronized (ContactDao.class) {
            if (instance == null) {
                instance = new ContactDao();
            }

            return instance;
        }
    }

    /**
     * Returned contacts have keys left null; the sort puts null names first and orders the rest
     * ignoring case.
     */
    public List<Contact> loadContacts() {
        final SQLiteDatabase db = openReadable();

        try {
            Cursor cursor = db.query("contacts", null, null, null, null, null, null);

            try {
                final List<Contact> result = new ArrayList<Contact>();

                while (cursor.moveToNext()) {
                    result.add(readContact(cursor));
                }

                Collections.sort(result, new ContactNameComparator(this));
                return result;
            } finally {
                cursor.close();
            }
        } finally {
            release(db);
        }
    }

    /**
     * Needs the _id, ACCOUNT and NAME columns; a NAME that fails to decrypt surfaces as
     * CryptoRuntimeException.
     */
    public final Contact readContact(Cursor cursor) {
        final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        final String account = cursor.getString(cursor.getColumnIndexOrThrow("ACCOUNT"));
        final String name = decryptText(cursor.getBlob(cursor.getColumnIndexOrThrow("NAME")));

        return new Contact(contactId, account, name);
    }

    /**
     * Expects a cursor over a full contacts row; the key columns are decrypted with decryptBytes.
     */
    public final ContactKeys readKeys(Cursor cursor) {
        final ContactKeys keys = new ContactKeys();
        keys.flags = cursor.getInt(cursor.getColumnIndexOrThrow("FLAGS"));
        keys.publicKey = decryptBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("PUBLIC_KEY")));
        keys.recvKey = decryptBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("RECV_KEY")));
        keys.sendKey = decryptBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("SEND_KEY")));
        // SEND_KEY_TS holds the milliseconds-since-epoch time that setSendKey wrote.
        keys.sendKeyTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("SEND_KEY_TS"));
        return keys;
    }

    /**
     * ACCOUNT is UNIQUE, so adding an existing account is ignored and keeps its old name. A new
     * row starts with FLAGS 0 and no keys.
     */
    public void addContact(String accountId, String nick) {
        final SQLiteDatabase db = openWritable();

        try {
            db.execSQL("INSERT OR IGNORE INTO contacts(" +
                    "ACCOUNT," +
                    "FLAGS," +
                    "NAME) " +
                    "VALUES(?,?,?)", new Object[] {
                    accountId,
                    0,
                    encryptText(nick)
            });
        } finally {
            release(db);
        }
    }

    /**
     * ACCOUNT is unique, so there is at most one row; the contact comes back with its keys, or
     * null when the account is unknown.
     */
    public Contact findContact(String account) {
        final SQLiteDatabase db = openReadable();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM contacts WHERE ACCOUNT= ?", new String[] {account});

            try {
                if (cursor.moveToNext()) {
                    final Contact result = readContact(cursor);
                    // The same row is read twice, which works because SELECT * brings both the
                    // contact and the key columns.
                    result.keys = readKeys(cursor);
                    return result;
                }
            } finally {
                cursor.close();
            }
        } finally {
            release(db);
        }

        return null;
    }

    /**
     * Throws IllegalArgumentException before touching the database when
     * AttachmentSerializer.isEmpty reports the contact as empty or when the key is null.
     */
    public void setPublicKey(String contact, PublicKey key) {
        if (AttachmentSerializer.isEmpty(contact) || key == null) {
            throw new IllegalArgumentException();
        }

        final SQLiteDatabase db = openWritable();

        try {
            db.execSQL("UPDATE contacts SET PUBLIC_KEY=? WHERE ACCOUNT=?", new Object[] {
                    encryptBytes(CryptoUtil.encodePublicKey(key)),
                    contact
            });
        } finally {
            release(db);
        }
    }

    /**
     * Unlike setSendKey, no timestamp is stored; ContactKeys.getRecvKey turns the stored bytes
     * back into a key with toBlowfishKey.
     */
    public void setRecvKey(String account, SecretKey secretKey) {
        final SQLiteDatabase db = openWritable();

        try {
            db.execSQL("UPDATE contacts SET RECV_KEY= ? WHERE ACCOUNT= ?", new Object[] {
                    encryptBytes(CryptoUtil.encodeSecretKey(secretKey)),
                    account
            });
        } finally {
            release(db);
        }
    }

    /**
     * Overwrites SEND_KEY and its time for the account; no row changes if the account is unknown.
     */
    public void setSendKey(String account, SecretKey secretKey) {
        final SQLiteDatabase db = openWritable();

        try {
            // The time recorded is the wall-clock time of this write, not the time the key was
            // made.
            db.execSQL("UPDATE contacts SET SEND_KEY= ?, SEND_KEY_TS= ? WHERE ACCOUNT= ?", new Object[] {
                    encryptBytes(CryptoUtil.encodeSecretKey(secretKey)),
                    System.currentTimeMillis(),
                    account
            });
        } finally {
            release(db);
        }
    }

    /**
     * Returns the same keys that findContact attaches, without the contact; null when no row
     * matches.
     */
    public ContactKeys findKeys(String account) {
        final SQLiteDatabase db = openReadable();

        try {
            Cursor c = db.rawQuery("SELECT * FROM contacts WHERE ACCOUNT= ?", new String[] {account});

            try {
                if (c.moveToNext()) {
                    return readKeys(c);
                }
            } finally {
                c.close();
            }
        } finally {
            release(db);
        }

        return null;
    }

    /**
     * When no row matches, the account id passed in is returned in place of a name.
     */
    public String getContactName(String contact) {
        SQLiteDatabase db = openReadable();

        try {
            Cursor c = db.rawQuery("SELECT NAME FROM contacts WHERE ACCOUNT= ?", new String[] {contact});

            try {
                if (c.moveToNext()) {
                    return decryptText(c.getBlob(0));
                }
            } finally {
                c.close();
            }
        } finally {
            release(db);
        }

        return contact;
    }

}
