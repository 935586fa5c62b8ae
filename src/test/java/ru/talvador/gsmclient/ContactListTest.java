/*
 * Robolectric test of the contact import screen against a fake phone book. Book serves the
 * contacts and their numbers, the activity builds its list from them, and the test then checks
 * app-user marking, search filtering and the two tap actions. register and signIn run before the
 * activity is built, because the expected rows depend on which numbers have accounts and who is
 * signed in.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.talvador.gsmclient.tools.LocalStorageHandler;

public class ContactListTest extends AppTestBase {

	/** The phone book: contact i has the numbers PHONES[i]. */
	static final String[][] PHONES = { {}, { "8 (900) 555-00-11" }, { "+7 900 123 45 67", "9001234567" }, { "+1 555 0100" } };
	/**
	 * Index 0 of both arrays is a placeholder, since query only visits contacts 1 to 3.
	 */
	static final String[] NAMES = { "", "Иван", "Пётр", "John" };

	/**
	 * Answers only two paths. "/contacts" lists every contact with has_phone_number set, and
	 * "/data/phones" returns the numbers of the contact whose id is args[0]. Any other path yields
	 * an empty cursor.
	 */
	public static class Book extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number", "data1" });
			for (int i = 1; i < 4; i++) {
				if (uri.getPath().equals("/contacts"))
					c.addRow(new Object[] { i, NAMES[i], 1, null });
				else if (uri.getPath().equals("/data/phones") && args[0].equals("" + i))
					for (String n : PHONES[i])
						c.addRow(new Object[] { i, null, 1, n });
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Renders row i through the adapter and flattens it to "name phone", adding " app" when the
	 * app icon is visible.
	 */
	private static String row(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		return ((TextView) v.findViewById(R.id.contactName)).getText() + " " + ((TextView) v.findViewById(R.id.contactPhone)).getText()
				+ (v.findViewById(R.id.contactAppIcon).getVisibility() == View.VISIBLE ? " app" : "");
	}

	/**
	 * Clicks row i, checks that the confirm dialog's positive button shows the expected label,
	 * then presses it. Both idle calls let queued work finish before the next step.
	 */
	private static void tap(ListView lv, int i, String button) {
		lv.performItemClick(null, i, 0);
		idle();
		View b = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(button, ((TextView) b).getText());
		b.performClick();
		idle();
	}

	@Test
	public void importMarksUsersSearchesAndWritesFirst() throws Exception {
		Robolectric.setupContentProvider(Book.class, "com.android.contacts");
		register("79005550011");
		signIn("79001112233");
		ContactList c = Robolectric.buildActivity(ContactList.class,
				new Intent(app, ContactList.class).putExtra("auto_start", true)).setup().get();
		ListView lv = c.getListView();
		waitFor(() -> c.getListAdapter() != null);
		// Three rows: the feedback entry and two contacts. John's number is not among them, and
		// Пётр's two numbers end up as a single row.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("Обратная связь +70000000000 app", row(lv, 0));
		assertEquals("Иван +79005550011 app", row(lv, 1));
		assertEquals("Пётр +79001234567", row(lv, 2));
		assertEquals(View.VISIBLE, lv.getVisibility());
		LocalStorageHandler db = new LocalStorageHandler(app);
		assertEquals("android", db.fetchOneContactFromDataBase("+79005550011").os);

		// Lowercase "иван" still finds "Иван", and "1234" matches on the phone digits.
		shadowOf(c).clickMenuItem(R.id.contact_list_find);
		EditText search = c.findViewById(R.id.searchContact);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.setText("иван");
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Иван +79005550011 app", row(lv, 0));
		search.setText("1234");
		waitFor(() -> lv.getAdapter().getCount() == 1 && row(lv, 0).startsWith("Пётр"));
		// The full list is back right after clearing, and the count is checked without waiting.
		search.setText("");
		assertEquals(3, lv.getAdapter().getCount());

		// Row 1 belongs to a registered number, so its dialog offers sending. Row 2 does not, so
		// its dialog offers an invitation SMS that names the signed-in login.
		tap(lv, 1, "Отправить");
		assertEquals("Сообщение отправлено.", lastToast());
		waitFor(() -> db.alreadyReceiveMessage("+79005550011"));
		assertEquals("Привет!", db.fetchMessagesFromDataBase("+79005550011", 0)[0].message);

		tap(lv, 2, "Да");
		assertEquals("+79001112233 приглашает вас общаться в приложении GSM-клиент.", lastSms("+79001234567"));
	}
}
