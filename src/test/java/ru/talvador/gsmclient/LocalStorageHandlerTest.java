/*
 * Tests the local database helper directly. Messages are saved from JSON arrays, fetched per
 * correspondent in windows of the newest rows, grouped into one row per chat, and hidden or shown,
 * with the show_hidden_messages setting bringing hidden ones back. A second test checks contact
 * ordering and how the app-user update changes it. The first test sets the login in settings
 * before saving anything.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.tools.LocalStorageHandler;
import ru.talvador.gsmclient.types.Contact;
import ru.talvador.gsmclient.types.Message;

public class LocalStorageHandlerTest extends AppTestBase {
	static final String ME = "+79001112233", A = "+79000000001", B = "+79000000002";

	/**
	 * Builds a complete message entry, where the user field is the login without "+".
	 */
	private static JSONObject msg(int id, String from, String to) throws Exception {
		return new JSONObject().put("id", id).put("from", from).put("to", to).put("message", "m" + id)
				.put("date", "2024-01-01 10:00:00").put("user", ME.substring(1)).put("image_url", "");
	}

	private static String ids(Message[] list) {
		return Arrays.toString(Arrays.stream(list).mapToInt(m -> m.id).toArray());
	}

	@Test
	public void messagesSavedFetchedAndGrouped() throws Exception {
		MyUtils.settingsEditor.putString("login", ME.substring(1)).commit();
		LocalStorageHandler db = new LocalStorageHandler(app);
		JSONArray first = new JSONArray();
		for (int id = 1; id <= 12; id++)
			first.put(msg(id, A, ME));
		first.put(msg(13, ME, A)).put(msg(14, B, ME));
		// Returns the number of rows stored and records the last id in settings.
		assertEquals(14, db.saveMessagesToDataBase(first));
		assertEquals(14, MyUtils.settings.getLong("last_id", 0));

		JSONObject bad = msg(16, B, ME);
		bad.remove("message");
		// Of 15, the duplicate 5 and a 16 without a message, only 15 is stored. last_id ends at 5,
		// the last well-formed entry of the batch, not the highest id.
		assertEquals(1, db.saveMessagesToDataBase(new JSONArray().put(msg(15, B, ME)).put(msg(5, A, ME)).put(bad)));
		assertEquals(5, MyUtils.settings.getLong("last_id", 0));
		assertEquals("[14, 15]", ids(db.fetchMessagesFromDataBase(B, -1)));

		// A count of 0 gives the ten newest of the 13 messages with A (both directions), oldest
		// first. A count of 3 gives the newest three, and hiding 13 shifts that window back by
		// one.
		assertEquals("[4, 5, 6, 7, 8, 9, 10, 11, 12, 13]", ids(db.fetchMessagesFromDataBase(A, 0)));
		assertEquals("[11, 12, 13]", ids(db.fetchMessagesFromDataBase(A, 3)));
		db.hideOrShowMessage("13", true);
		assertEquals("[10, 11, 12]", ids(db.fetchMessagesFromDataBase(A, 3)));

		// B comes first because its newest message, 15, is newer than A's newest, 13.
		Message[] groups = db.fetchMessagesFromDataBaseGroup();
		assertEquals(2, groups.length);
		assertEquals(B, groups[0].from);
		assertEquals(A, groups[1].from);
		db.hideOrShowChat(B, true);
		assertEquals(1, db.fetchMessagesFromDataBaseGroup().length);

		// With the setting on, hidden messages and hidden chats are counted again.
		MyUtils.settingsEditor.putBoolean("show_hidden_messages", true).commit();
		assertEquals("[11, 12, 13]", ids(db.fetchMessagesFromDataBase(A, 3)));
		assertEquals(2, db.fetchMessagesFromDataBaseGroup().length);
		// every cursor read above is closed
		assertFalse(ShadowCloseGuard.getErrors().stream().anyMatch(e -> Arrays.toString(e.getStackTrace()).contains("CursorWindow")));
	}

	private static String names(Contact[] list) {
		StringBuilder b = new StringBuilder();
		for (Contact c : list)
			b.append(c.name).append(c.use).append(c.os).append(' ');
		return b.toString().trim();
	}

	@Test
	public void contactOrderAndUseApp() throws Exception {
		LocalStorageHandler db = new LocalStorageHandler(app);
		String[][] rows = { { "Борис", "+79000000001", "0", "0" }, { "Галя", "+79000000004", "0", "0" },
				{ "Вера", "+79000000003", "0", "1" }, { "Анна", "+79000000002", "0", "0" }, { "Связь", "+70000000000", "-1", "1" } };
		for (String[] r : rows) {
			Contact c = new Contact();
			c.name = r[0];
			c.phone = r[1];
			c.order = Integer.parseInt(r[2]);
			c.use = Integer.parseInt(r[3]);
			c.os = "";
			db.addContactToDatabase(c);
		}
		// Связь, with order -1, leads. Contacts with use 1 come before those with use 0, and each
		// group is sorted by name. The update sets use to 1 and records the os for the two numbers
		// it lists, which moves Анна and Борис up.
		assertEquals("Связь1 Вера1 Анна0 Борис0 Галя0", names(db.fetchContactsFromDataBase()));
		db.updateUseAppInformation(new JSONObject().put("+79000000001", "ios").put("+79000000002", "android"));
		assertEquals("Связь1 Анна1android Борис1ios Вера1 Галя0", names(db.fetchContactsFromDataBase()));
	}
}
