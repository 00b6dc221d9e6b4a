/*
 * Persists messages in the messages table, encrypting the body, attachment key and serialized
 * attachment metadata on write and decrypting them in readMessage. Every query method opens a
 * database handle and releases it in a finally block, closing any cursor first, and returns null
 * or an empty list when no row matches. Notification and read state live in the NOTIFIED and READ
 * columns, updated either for one row or for one contact up to a row id. Two in-memory sets, each
 * guarded by its own monitor, track idents and attachment tokens that callers mark as pending;
 * they are not written to the database.
 */
package app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import app.attachment.AttachmentMeta;
import app.crypto.protocol.CryptoException;

import codec.AttachmentSerializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageStore extends DaoBase
{
	public static MessageStore instance;

	/**
	 * Holds Message.ident values; every access below synchronizes on this set.
	 */
	public final Set<String> pendingIdents = new HashSet<>();
	public final Set<String> pendingTokens = new HashSet<String>();

	public static MessageStore getInstance()
	{
		synchronized(MessageStore.class)
		{
			if(instance==null) instance = new MessageStore();
			return instance;
		}
	}
	
	/**
	 * Returns true only when the row was written, in which case m.id receives the new row id. A
	 * constraint violation returns false and leaves m.id untouched, while any other exception
	 * propagates after the handle is released.
	 */
	public boolean insertMessage(Message m)
	{
		boolean insertOkay = false;
		SQLiteDatabase db = openWritable();

		try
		{
			ContentValues values = new ContentValues();
			values.put("CONTACT",m.contact);
			values.put("IDENT",m.ident);
			values.put("FLAGS",m.flags);
			values.put("BODY",encryptText(m.body));
			values.put("SEND_TS",m.sendTime);
			values.put("RECV_TS",m.fallbackTimestamp);

			values.put("ATTACHMENT_TYPE",m.attachmentType.code);
			values.put("ATTACHMENT_STATE",m.attachmentState.code);
			values.put("ATTACHMENT_TOKEN",m.attachmentToken);
			values.put("ATTACHMENT_HASH",m.attachmentHash);
			values.put("ATTACHMENT_FILE",m.attachmentFile);
			values.put("ATTACHMENT_KEY",encryptBytes(m.attachmentKey));
			values.put("ATTACHMENT_META",encryptBytes(AttachmentSerializer.serialize(m.attachmentMeta)));

			// insertOrThrow makes a constraint failure surface as SQLiteConstraintException, so it
			// can be told apart from success.
			m.id = db.insertOrThrow("messages",null,values);
			insertOkay = true;
		}
		catch(SQLiteConstraintException e) { /* pass */ }
		finally
		{
			release(db);
		}

		return insertOkay;
	}

	public void deleteMessage(long id)
	{
		SQLiteDatabase db = openWritable();

		try
		{
			db.execSQL("DELETE FROM messages WHERE _id = ?",new Object[]{id});
		}
		finally
		{
			release(db);
		}
	}

	public final void removeFlags(String ident, int flags)
	{
		SQLiteDatabase db = openWritable();

		try
		{
			// Binding ~flags clears only the given bits. For example, FLAGS 0b1011 with flags
			// 0b0010 becomes 0b1001. Rows are matched on IDENT, which holds m.ident.
			db.execSQL("UPDATE messages SET FLAGS = FLAGS & ? WHERE IDENT = ?",new Object[]{~flags, ident});
		}
		finally
		{
			release(db);
		}
	}

	/**
	 * Sets the given bits and stamps timestampColumn in one statement; for example FLAGS 0b1001
	 * with flags 0b0010 becomes 0b1011.
	 */
	public final void addFlags(String ident, int flags, String timestampColumn, long timestamp)
	{
		SQLiteDatabase db = openWritable();

		try
		{
			// the column name is inserted as is, only the values are bound
			db.execSQL(
				"UPDATE messages SET FLAGS = FLAGS | ?, " + timestampColumn + " = ? WHERE IDENT = ?",
				new Object[]{flags, timestamp, ident}
			);
		}
		finally
		{
			release(db);
		}
	}

	public Message getMessage(long id)
	{
		SQLiteDatabase db = openReadable();

		try
		{
			// Only the first row is read; the cursor is closed in the inner finally before the
			// handle is released in the outer one.
			Cursor cursor = db.query(
				"messages",
				null,
				"_id= ?",
				new String[]{String.valueOf(id)},
				null,
				null,
				null
			);

			try
			{
				if(cursor.moveToFirst())
					return readMessage(cursor);
			}
			finally { cursor.close(); }
		}
		finally{ release(db); }

		return null;
	}

	/**
	 * Returns rows whose NOTIFIED is 0 and whose lowest FLAGS bit (value 1) is set, oldest RECV_TS
	 * first, or an empty list when none match.
	 */
	public List<Message> getUnnotifiedMessages()
	{
		SQLiteDatabase db = openReadable();

		try
		{
			Cursor cursor = db.query(
				"messages",
				null,
				"NOTIFIED= 0 AND (FLAGS & ?) != 0",
				new String[]{String.valueOf(1)},
				null,
				null,
				"RECV_TS ASC"
			);

			try
			{
				List<Message> messages = new ArrayList<>();

				while(cursor.moveToNext())
					messages.add(readMessage(cursor));

				return messages;
			}
			finally { cursor.close(); }
		}
		finally { release(db); }
	}

	public void markNotified(long id)
	{
		execute(
			"UPDATE messages SET " +
				"NOTIFIED = ?" +
			" WHERE _id = ?",
			1,id
		);
	}

	/**
	 * The _id <= lastId bound limits the update to rows the caller has already seen, so messages
	 * inserted afterwards stay unnotified; for lastId 40, rows 41 and above are untouched.
	 */
	public void markContactNotified(String contact, long lastId)
	{
		execute(
			"UPDATE messages SET " +
				"NOTIFIED = 1" +
			" WHERE (FLAGS & ?) != 0" +
			" AND NOTIFIED = 0" +
			" AND CONTACT = ?" +
			" AND _id <= ?",
			1, contact, lastId
		);
	}

	/**
	 * Marking a row read also marks it notified, so it drops out of getUnnotifiedMessages.
	 */
	public void markRead(long id)
	{
		execute(
			"UPDATE messages SET " +
				"NOTIFIED = 1, " +
				"READ = 1" +
			" WHERE _id = ?",
			id
		);
	}

	public void markContactRead(String contact, long lastId)
	{
		execute(
			"UPDATE messages SET " +
				"NOTIFIED = 1, " +
				"READ = 1" +
			" WHERE (FLAGS & ?) != 0" +
			" AND READ = 0" +
			" AND CONTACT = ?" +
			" AND _id <= ?",
			1, contact, lastId
		);
	}

	/**
	 * Same as markContactNotified, but across all contacts.
	 */
	public void markNotifiedUpTo(long lastId)
	{
		execute(
			"UPDATE messages SET " +
				"NOTIFIED = 1" +
			" WHERE (FLAGS & ?) != 0" +
			" AND NOTIFIED = 0" +
			" AND _id <= ?",
			1, lastId
		);
	}

	/**
	 * Empties the pending ident set; rows in the database are unaffected.
	 */
	public void clearPendingIdents()
	{
		synchronized(pendingIdents) { pendingIdents.clear(); }
	}
	
	public void clearPendingTokens()
	{
		synchronized(pendingTokens) { pendingTokens.clear(); }
	}
	
	public void addIdent(Message m)
	{
		synchronized(pendingIdents) { pendingIdents.add(m.ident); }
	}
	
	public final void removeIdent(Message m)
	{
		synchronized(pendingIdents) { pendingIdents.remove(m.ident); }
	}
	
	public void addPendingToken(String token)
	{
		synchronized(pendingTokens) { pendingTokens.add(token); }
	}
	
	public final void removePendingToken(String token)
	{
		synchronized(pendingTokens) { pendingTokens.remove(token); }
	}
	
	/**
	 * The check runs under the same lock as adds and removes, so the set is seen in a consistent
	 * state. The answer may no longer hold once the lock is released.
	 */
	public final boolean hasPendingToken(String token)
	{
		synchronized(pendingTokens) { return pendingTokens.contains(token); }
	}
	
	public final boolean hasIdent(Message m)
	{
		synchronized(pendingIdents) { return pendingIdents.contains(m.ident); }
	}

	/**
	 * Builds a Message from the cursor's current row, which must include every column named here,
	 * since getColumnIndexOrThrow throws otherwise. If decrypting ATTACHMENT_META throws
	 * CryptoException, attachmentMeta keeps whatever the Message constructor set.
	 */
	public final Message readMessage(Cursor c)
	{
		Message m = new Message(c.getString(c.getColumnIndexOrThrow("CONTACT")));
		m.id = c.getLong(c.getColumnIndexOrThrow("_id"));
		m.ident = c.getString(c.getColumnIndexOrThrow("IDENT"));
		m.flags = c.getInt(c.getColumnIndexOrThrow("FLAGS"));
		m.body = decryptText(c.getBlob(c.getColumnIndexOrThrow("BODY")));
		m.sendTime = c.getLong(c.getColumnIndexOrThrow("SEND_TS"));
		m.fallbackTimestamp = c.getLong(c.getColumnIndexOrThrow("RECV_TS"));

		m.attachmentType = Message.AttachmentType.fromCode(c.getInt(c.getColumnIndexOrThrow("ATTACHMENT_TYPE")));
		m.attachmentState = Message.AttachmentState.fromCode(c.getInt(c.getColumnIndexOrThrow("ATTACHMENT_STATE")));
		m.attachmentToken = c.getString(c.getColumnIndexOrThrow("ATTACHMENT_TOKEN"));
		m.attachmentHash = c.getBlob(c.getColumnIndexOrThrow("ATTACHMENT_HASH"));
		m.attachmentFile = c.getString(c.getColumnIndexOrThrow("ATTACHMENT_FILE"));

		try
		{
			m.attachmentMeta = AttachmentSerializer.deserialize(
				decryptBytes(c.getBlob(c.getColumnIndexOrThrow("ATTACHMENT_META")))
			);
		}
		catch(CryptoException e) {}
		return m;
	}

	/**
	 * Returns the first row with this IDENT, or null.
	 */
	public Message getMessageByIdent(String ident)
	{
		SQLiteDatabase db = openReadable();

		try
		{
			Cursor cursor = db.query(
				"messages",
				null,
				"IDENT= ?",
				new String[]{ident},
				null,null,null
			);

			try
			{
				if(cursor.moveToFirst())
					return readMessage(cursor);
			}
			finally { cursor.close(); }
		}
		finally { release(db); }

		return null;
	}

	/**
	 * The path argument is matched against ATTACHMENT_TOKEN, not ATTACHMENT_FILE; a null path
	 * returns null without opening the database.
	 */
	public byte[] getAttachmentKey(String path)
	{
		if(path==null) return null;
		
		SQLiteDatabase db = openReadable();
		
		try
		{
			Cursor cursor = db.query(
				"messages",
				new String[] { "ATTACHMENT_KEY" },
				"ATTACHMENT_TOKEN= ?",
				new String[] { path },
				null,null,null
			);

			try
			{
				if(cursor.moveToNext())
					return decryptBytes(cursor.getBlob(0));
			}
			finally { cursor.close(); }
		}
		finally { release(db); }
		
		return null;
	}

	/**
	 * Unlike the key and hash lookups, this one matches on ATTACHMENT_FILE.
	 */
	public AttachmentMeta getAttachmentMeta(String file)
	{
		if(file==null) return null;

		SQLiteDatabase db = openReadable();

		try
		{
			Cursor cursor = db.query(
				"messages",
				new String[] { "ATTACHMENT_META" },
				"ATTACHMENT_FILE= ?",
				new String[] { file },
				null,null,null
			);

			try
			{
				if(cursor.moveToNext())
					return AttachmentSerializer.deserialize(
						decryptBytes(cursor.getBlob(0))
					);
			}
			catch(CryptoException e)
			{
				// unreadable metadata is treated as absent
			}
			finally { cursor.close(); }
		}
		finally { release(db); }

		return null;
	}
	
	public byte[] getAttachmentHash(String path)
	{
		if(path==null) return null;
		
		SQLiteDatabase db = openReadable();
		
		try
		{
			Cursor cursor = db.query(
				"messages",
				new String[] { "ATTACHMENT_HASH" },
				"ATTACHMENT_TOKEN= ?",
				new String[] { path },
				null,null,null
			);
			
			try
			{
				// The hash is returned as stored, unlike the key, which goes through decryptBytes.
				if(cursor.moveToNext())
					return cursor.getBlob(0);
			}
			finally { cursor.close(); }
		}
		finally { release(db); }
		
		return null;
	}

	/**
	 * Looks up the row by ATTACHMENT_TOKEN and returns the ATTACHMENT_FILE it held before the
	 * call, or null if no row matched. It then marks the attachment RETRIEVED, stores
	 * attachmentFile as its new file and clears its hash and key.
	 */
	public String retrieveAttachmentFile(String path, String attachmentFile)
	{
		String retrievalPath = null;
		SQLiteDatabase db = openWritable();

		try
		{
			Cursor cursor = db.rawQuery(
				"SELECT ATTACHMENT_FILE" +
					" FROM messages" +
					" WHERE ATTACHMENT_TOKEN= ?",
				new String[] { path }
			);

			try
			{
				// The old path is read first because the UPDATE below overwrites ATTACHMENT_FILE.
				if(cursor.moveToFirst())
					retrievalPath = cursor.getString(0);

				// Runs even when no row matched, in which case it updates nothing.
				db.execSQL(
					"UPDATE messages SET " +
						"ATTACHMENT_STATE= ?," +
						"ATTACHMENT_FILE= ?," +
						"ATTACHMENT_HASH= NULL," +
						"ATTACHMENT_KEY= NULL" +
					" WHERE ATTACHMENT_TOKEN = ?",
					new Object[] { Message.AttachmentState.RETRIEVED.code, attachmentFile, path }
				);
			}
			finally { cursor.close(); }
		}
		finally { release(db); }

		return retrievalPath;
	}
}
