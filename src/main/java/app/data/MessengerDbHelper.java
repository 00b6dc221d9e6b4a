/*
 * Defines the schema of messenger.db at version 4. onCreate builds the contacts and messages
 * tables, with every column the upgrades add, plus the three message indexes. onUpgrade brings
 * older files forward with cumulative blocks, so a version 1 file runs the steps for 2, 3 and 4 in
 * order. SQLiteOpenHelper calls one of these when a connection is first opened, and DaoBase
 * reaches the helper through getInstance.
 */
package app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.garlavio.messenger.Messenger;

public class MessengerDbHelper extends SQLiteOpenHelper {
    public static MessengerDbHelper instance = null;

    /**
     * The helper is built from Messenger.getInstance(), so that object must exist before the first
     * database access.
     */
    public static MessengerDbHelper getInstance() {
        synchronized (MessengerDbHelper.class) {
            if (instance == null) {
                instance = new MessengerDbHelper(Messenger.getInstance());
            }

            return instance;
        }
    }

    public MessengerDbHelper(Context context) {
        // Raising this version makes SQLiteOpenHelper call onUpgrade with the old number, so a new
        // column needs both an onCreate entry and a new upgrade block.
        super(context, "messenger.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // ACCOUNT is UNIQUE, which ContactDao.addContact's INSERT OR IGNORE depends on; encrypted
        // values are stored as BLOB.
        sqLiteDatabase.execSQL("CREATE TABLE contacts (" +
                "_id INTEGER PRIMARY KEY," +
                "ACCOUNT TEXT NOT NULL UNIQUE," +
                "FLAGS INTEGER," +
                "NAME BLOB NOT NULL," +
                "PUBLIC_KEY BLOB," +
                "RECV_KEY BLOB," +
                "SEND_KEY BLOB," +
                "SEND_KEY_TS INTEGER" +
                ")");

        // SEND_TS may be NULL, and ChatSummaryDao leaves such messages out when it picks each
        // chat's newest message.
        sqLiteDatabase.execSQL("CREATE TABLE messages (" +
                "_id INTEGER PRIMARY KEY," +
                "CONTACT TEXT NOT NULL," +
                "IDENT TEXT NOT NULL UNIQUE," +
                "FLAGS INTEGER," +
                "SEND_TS INTEGER," +
                "RECV_TS INTEGER," +
                "BODY BLOB," +

                "NOTIFIED INTEGER DEFAULT 0," +
                "READ INTEGER DEFAULT 0," +

                "ATTACHMENT_TYPE INTEGER DEFAULT 0," +
                "ATTACHMENT_STATE INTEGER DEFAULT 0," +
                "ATTACHMENT_TOKEN TEXT," +
                "ATTACHMENT_HASH BLOB," +
                "ATTACHMENT_FILE TEXT," +

                "ATTACHMENT_KEY BLOB," +
                "ATTACHMENT_META BLOB" +
                ")");

        sqLiteDatabase.execSQL(MessageIndexes.contactIndexSql);
        sqLiteDatabase.execSQL(MessageIndexes.notifiedIndexSql);
        sqLiteDatabase.execSQL(MessageIndexes.readIndexSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN ATTACHMENT_KEY BLOB");
        }

        if (oldVersion < 3) {
            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN NOTIFIED INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN READ INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL(MessageIndexes.notifiedIndexSql);
            sqLiteDatabase.execSQL(MessageIndexes.readIndexSql);

            /* Existing messages with flag 1 start out notified and read */
            sqLiteDatabase.execSQL("UPDATE messages SET NOTIFIED = 1, READ = 1 WHERE (FLAGS & 1) != 0");
        }

        if (oldVersion < 4) {
            // ADD COLUMN with DEFAULT 0 gives existing rows NONE and DEFAULT before the
            // AttachmentSql updates below overwrite the matching ones.
            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN ATTACHMENT_TYPE INTEGER DEFAULT 0");
            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN ATTACHMENT_STATE INTEGER DEFAULT 0");

            sqLiteDatabase.execSQL("ALTER TABLE messages ADD COLUMN ATTACHMENT_META BLOB");

            // Order matters: compressedStateSql runs last, so a row that has FLAGS bit 2 and also
            // matched an earlier state ends up COMPRESSED.
            sqLiteDatabase.execSQL(AttachmentSql.attachmentTypeSql);
            sqLiteDatabase.execSQL(AttachmentSql.retrievedStateSql);
            sqLiteDatabase.execSQL(AttachmentSql.acknowledgedStateSql);
            sqLiteDatabase.execSQL(AttachmentSql.compressedStateSql);
        }
    }
}
