/*
 * Manages messages.db with a messages table and a contacts table. IMService stores polled server
 * messages through saveMessagesToDataBase, which skips ids already present and saves the last id
 * seen in settings. Readers build Message and Contact arrays from raw SQL whose values are escaped
 * with _quote. Message reads drop hidden rows unless the "show_hidden_messages" setting is on.
 * Exceptions are swallowed, so a failed query yields an empty array, false, 0 or -1 instead of an
 * error.
 */
package ru.talvador.gsmclient.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.types.Contact;
import ru.talvador.gsmclient.types.Message;

public class LocalStorageHandler extends SQLiteOpenHelper {

	private static final String TAG = LocalStorageHandler.class.getSimpleName();

	/**
	 * Raising this makes onUpgrade drop both tables, which erases every stored message and
	 * contact.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "messages.db";

	/**
	 * The id column has no unique constraint; duplicates are kept out only by the check in
	 * addMessageToDataBase. readed and hidden start at 0, and message_id is never filled by this
	 * class.
	 */
	private static final String TABLE_MESSAGE_CREATE = "CREATE TABLE messages "
			+ " (id INTEGER NOT NULL, " + " `from` VARCHAR(50), "
			+ " `date` VARCHAR(30), " + " `to` VARCHAR(50), "
			+ " message TEXT, " + " user VARCHAR(15), "
			+ " image_url VARCHAR(250), " + " readed INTEGER DEFAULT 0, "
			+ " hidden INTEGER DEFAULT 0, " + " message_id VARCHAR(50) "
			+ " ) ";
	private static final String TABLE_MESSAGE_DROP = "DROP TABLE IF EXISTS messages";

	/**
	 * phone is not declared unique; addContactToDatabase checks for it first, then updates or
	 * inserts.
	 */
	private static final String TABLE_CONTACTS_CREATE = "CREATE TABLE contacts "
			+ " (name VARCHAR(100), "
			+ " phone VARCHAR(50), "
			+ " use INTEGER DEFAULT 0, "
			+ " `order` INTEGER DEFAULT 0, "
			+ " os VARCHAR(50), "
			+ " photo VARCHAR(250) "
			+ " ) ";
	private static final String TABLE_CONTACTS_DROP = "DROP TABLE IF EXISTS contacts";

	public LocalStorageHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_MESSAGE_CREATE);
		db.execSQL(TABLE_CONTACTS_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TABLE_MESSAGE_DROP);
		db.execSQL(TABLE_CONTACTS_DROP);
		onCreate(db);
	}
	
	public void recreateTables(){		
		try{			
			SQLiteDatabase db = this.getWritableDatabase();
			// onUpgrade ignores the version numbers, so -1 only serves as a placeholder while both
			// tables are dropped and recreated empty.
			onUpgrade(db, -1, -1);
		}catch ( Exception e ){
			e.printStackTrace();
		}
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String _quote(String value) {
		// A null argument becomes the text 'null'; the text it's becomes 'it''s'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns how many messages were inserted. last_id follows the last entry that was either
	 * inserted or already present; failed entries leave it unchanged. For example, ids 5 (new), 6
	 * (known) and one malformed entry give a count of 1 and save last_id 6. Nothing is saved when
	 * no entry succeeded.
	 */
	public long saveMessagesToDataBase(JSONArray messages) {
		long countNewmessages = 0;
		long last_id = -1;
		for (int i = 0; i < messages.length(); i++) {
			long selectedId = 0;
			try {
				selectedId = addMessageToDataBase(messages.getJSONObject(i));
				if (selectedId > 0) {
					last_id = selectedId;
					countNewmessages += 1;
				} else if ( selectedId == 0) {
					last_id = messages.getJSONObject(i).getLong("id");
				}

			} catch (Exception e) {
			}
		}
		if (last_id != -1) {
			MyUtils.settingsEditor
					.putLong("last_id", last_id);
			MyUtils.settingsEditor.commit();
		}

		return countNewmessages;
	}

	/**
	 * Returns the server id when a row was inserted, 0 when the id already exists, and -1 when a
	 * field is missing or the insert fails.
	 */
	public long addMessageToDataBase(JSONObject message) {
		long result = -1;
		try {
			boolean exists = messageExistsInDataBase(message.getString("id"));
			if (exists == false) {
				SQLiteDatabase db = this.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", message.getInt("id"));
				// from, date and to are wrapped in backticks, since from and to are SQL keywords.
				values.put("`from`", message.getString("from"));
				values.put("message", message.getString("message"));
				values.put("`date`", message.getString("date"));
				values.put("`to`", message.getString("to"));
				values.put("user", message.getString("user"));
				values.put("image_url", message.getString("image_url"));
				result = db.insert("messages", null, values);
				if (result > 0) {
					result = message.getLong("id");
				}
			} else {
				result = 0;
			}
		} catch (Exception e) {
		}

		return result;
	}

	public Boolean messageExistsInDataBase(String id) {
		Boolean ret = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			// The id is passed as quoted text; the INTEGER affinity of the column converts it for
			// the comparison.
			String SELECT_QUERY = "SELECT 1 FROM messages WHERE id = " + _quote(id);
			Cursor cursor = db.rawQuery(SELECT_QUERY, null);
			ret = (cursor.getCount() > 0);
			cursor.close();
		} catch (Exception e) {
		}
		return ret;
	}

	private String _getColumnValueAsString(Cursor cur, String name) {
		int index = cur.getColumnIndex(name);
		// A missing column gives "" here and 0 in the int variant, instead of an exception.
		return (index >= 0 ? cur.getString(index) : "");
	}

	private int _getColumnValueAsInt(Cursor cur, String name) {
		int index = cur.getColumnIndex(name);
		return (index >= 0 ? cur.getInt(index) : 0);
	}

	private String _getWhereHiddenMessagesOnSettings(String operator){
		boolean showHidden = MyUtils.settings.getBoolean("show_hidden_messages", false);
		// Returns "" when hidden messages are shown; otherwise the filter joined by the given
		// operator, for example " and hidden = 0 ".
		return ( showHidden ? "" : String.format(" %s hidden = 0 ", operator) );
	}
	
	public Message[] fetchMessagesFromDataBaseGroup(){
		// If no login is saved, the placeholder matches no sender, so no sender is excluded.
		String from = _quote("+" + MyUtils.settings.getString("login", "---error---"));
		String where = _getWhereHiddenMessagesOnSettings("and");		
		// With max(id) SQLite takes the bare columns from each sender's newest row.
		String QUERY = "select *, max(id) from (select * from messages where `from` != "+from+""+where+") group by `from` order by id desc";
		return _fetchMessagesFromData(QUERY);
	}
	
	public Message[] fetchMessagesFromDataBase(
			String contactPhone,
			int limit	
	) {
		// 0 means the default of 10, and a negative value means effectively no limit.
		if (limit == 0)
			limit = 10;
		else if (limit < 0)
			limit = 1000000;
		String where = _getWhereHiddenMessagesOnSettings("and");		
		// The inner query takes the newest rows and the outer one puts them back in ascending
		// order. With limit 0 and 25 messages, you get the 10 newest, oldest of those first.
		String QUERY = "select * from (select * from messages where (`from` = " + _quote(contactPhone) + " or `to` = " + _quote(contactPhone) + ")"+where+" order by id desc limit " + limit + ") order by id";
		
		return _fetchMessagesFromData(QUERY);
	}

	private Message[] _fetchMessagesFromData( String QUERY ){
		
		Cursor cur = null;
		int count = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			cur = db.rawQuery(QUERY, null);
			// On failure count stays 0, so an empty array is returned and the loop never touches a
			// null cursor.
			count = cur.getCount();
		} catch (Exception e) {
		}
		
		Message chats[] = new Message[count];

		if (count > 0) {
			int i = 0;
			while (cur.moveToNext()) {
				Message item = new Message();

				// Columns are looked up by their plain names, without backticks.
				item.date = _getColumnValueAsString(cur, "date");
				item.from = _getColumnValueAsString(cur, "from");
				item.hidden = _getColumnValueAsInt(cur, "hidden");
				item.readed = _getColumnValueAsInt(cur, "readed");
				item.id = _getColumnValueAsInt(cur, "id");
				item.imageUrl = _getColumnValueAsString(cur, "image_url");
				item.message = _getColumnValueAsString(cur, "message");
				item.messageId = _getColumnValueAsString(cur, "message_id");
				item.to = _getColumnValueAsString(cur, "to");
				item.user = _getColumnValueAsString(cur, "user");

				chats[i++] = item;
			}
		}
		if (cur != null)
			cur.close();
		return chats;
	}
	
	public Contact[] fetchContactsFromDataBase() {
		return _fetchContactsFromDataBase(null);
	}
	
	public Contact fetchOneContactFromDataBase(String phone) {
		Contact arr[] = _fetchContactsFromDataBase(phone);
		Contact contact = new Contact();
		// With no stored contact, a placeholder is built that uses the phone as its name, so
		// callers always get a non-null name.
		if (arr.length > 0) {
			contact = arr[0];
		} else {
			contact.name = phone;
			contact.phone = phone;
			contact.photoUri = "";
			contact.os = "";
			contact.use = 0;
			contact.order = 0;
		}
		return contact;
	}

	public String getContactName(String phone) {
		Contact contact = fetchOneContactFromDataBase(phone);
		return contact.name;
	}

	/**
	 * A null phone returns every contact, sorted by order, then by use descending, then by name.
	 */
	public Contact[] _fetchContactsFromDataBase(String phone) {
		Cursor cur = null;
		int count = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String condition = "";
			if (phone != null) {
				condition = " where phone = " + _quote(phone);
			}
			cur = db.rawQuery("select * from contacts " + condition + " order by `order`, use desc, name",
					null);
			count = cur.getCount();
		} catch (Exception e) {
		}
		Contact list[] = new Contact[count];

		if (count > 0) {
			int i = 0;
			while (cur.moveToNext()) {
				Contact item = new Contact();
				item.phone = _getColumnValueAsString(cur, "phone");
				item.os = _getColumnValueAsString(cur, "os");
				item.use = _getColumnValueAsInt(cur, "use");
				item.order = _getColumnValueAsInt(cur, "order");
				item.name = _getColumnValueAsString(cur, "name");
				item.photoUri = _getColumnValueAsString(cur, "photo");
				
				list[i++] = item;
			}
		}
		if (cur != null)
			cur.close();
		return list;
	}
	
	public String[] fetchPhonesFromDataBase() {
		Cursor cur = null;
		int count = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// This sorts by use ascending, unlike the contact list, which sorts by use descending.
			cur = db.rawQuery("select phone from contacts order by use, name", null);
			count = cur.getCount();
		} catch (Exception e) {
		}
		String list[] = new String[count];

		if (count > 0) {
			int i = 0;
			while (cur.moveToNext()) {
				list[i++] = _getColumnValueAsString(cur, "phone");
			}
		}
		if (cur != null)
			cur.close();
		return list;
	}

	public void markMessagesAsReaded(String group) {
		// An empty group leaves no WHERE clause, so every message is marked as read.
		String s = (group.length() > 0 ? " where `from` = " + _quote(group)
				: group);
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String QUERY = "update messages set readed = 1 " + s;
			db.execSQL(QUERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideOrShowMessage(String messageId, Boolean hide) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String QUERY = "update messages set hidden = "
					+ (hide ? "1" : "0") + " where id = " + _quote(messageId);
			db.execSQL(QUERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideOrShowChat(String from, Boolean hide) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String QUERY = "update messages set hidden = " + (hide ? "1" : "0")
					+ " where `from` = " + _quote(from) + " or `to` = " + _quote(from);
			db.execSQL(QUERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addContactToDatabase(Contact contact) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("name", contact.name);
			values.put("phone", contact.phone);
			values.put("os", contact.os);
			values.put("`order`", contact.order);
			values.put("use", contact.use);
			values.put("photo", contact.photoUri);

			// Upsert keyed by phone: an existing row is overwritten with all six fields.
			boolean exists = contactExistsInDataBase(contact.phone);
			if (exists)
				db.update("contacts", values, " phone = " + _quote(contact.phone), null);
			else
				db.insert("contacts", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Boolean contactExistsInDataBase(String phone) {
		Boolean ret = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			String SELECT_QUERY = "SELECT 1 FROM contacts WHERE phone = "
					+ _quote(phone);
			Cursor cursor = db.rawQuery(SELECT_QUERY, null);
			ret = (cursor.getCount() > 0);
			cursor.close();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * True if any message was sent to or received from that number.
	 */
	public Boolean alreadyReceiveMessage(String phone) {
		Boolean ret = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			String SELECT_QUERY = "SELECT 1 FROM messages WHERE `to` = "
					+ _quote(phone) + " or `from` = " + _quote(phone);
			Cursor cursor = db.rawQuery(SELECT_QUERY, null);
			ret = (cursor.getCount() > 0);
			cursor.close();
		} catch (Exception e) {
		}
		return ret;
	}

	public void deleteAllContactFromDataBase() {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String QUERY = "delete from contacts";
			db.execSQL(QUERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are phone numbers and values are platforms. Every listed phone gets use = 1 and os
	 * "android", and then the "ios" ones are overwritten. So {"+100":"ios","+200":"android"} marks
	 * both as used, with +100 as ios and +200 as android. Contacts not listed are left unchanged.
	 */
	public void updateUseAppInformation(JSONObject phones) {
		if (phones != null) {
			// phones are kept already quoted for the "in (...)" lists below
			ArrayList<String> apple = new ArrayList<String>();
			ArrayList<String> all = new ArrayList<String>();
			Iterator<String> keysItr = phones.keys();
			while (keysItr.hasNext()) {
				try {
					String key = keysItr.next();
					String value = phones.getString(key);
					all.add(_quote(key));
					if (value.equals("ios")) {
						apple.add(_quote(key));
					}

				} catch (Exception e) {
				}
			}
			try {
				String tableName = "contacts";
				SQLiteDatabase db = this.getWritableDatabase();
				ContentValues values;
				if (all.size() > 0) {
					values = new ContentValues();
					values.put("use", 1);
					values.put("os", "android");
					db.update(
							tableName,
							values,
							" phone in (" + TextUtils.join(",", all.toArray()) + ")",
							null);
				}
				// Must run after the first update, or it would be overwritten back to "android".
				if (apple.size() > 0) {
					values = new ContentValues();
					values.put("os", "ios");
					db.update(
							tableName,
							values,
							" phone in (" + TextUtils.join(",", apple.toArray()) + ")",
							null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
