/*
 * Robolectric tests of the settings screen. Toggling show-hidden-messages saves the flag and
 * broadcasts refresh requests, and the permissions button opens the system app-details page. The
 * reset button wipes stored data only on the fourth tap. open signs in first, so settings written
 * before it, such as show_hidden_messages, are in place when the screen reads them.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Switch;

import java.io.File;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.tools.LocalStorageHandler;
import ru.talvador.gsmclient.types.Contact;

public class SettingsTest extends AppTestBase {

	private Settings open() {
		signIn("79001112233");
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		idle();
		return s;
	}

	@Test
	public void showHiddenSwitchAndPermissions() {
		MyUtils.settingsEditor.putBoolean("show_hidden_messages", true).commit();
		Settings s = open();
		Switch sw = s.findViewById(R.id.settings_show_hidden_messages);
		assertTrue(sw.isChecked());
		// No broadcast goes out until the switch changes.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		sw.performClick();
		assertFalse(MyUtils.settings.getBoolean("show_hidden_messages", true));
		// Turning the switch off broadcasts the two refresh actions in this order.
		assertEquals("[Take Friend List, Take Message List]",
				shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList()).toString());

		s.findViewById(R.id.settings_permissions_button).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:ru.talvador.gsmclient", i.getDataString());
	}

	@Test
	public void resetAfterFourTaps() throws Exception {
		LocalStorageHandler db = new LocalStorageHandler(app);
		// Seeds a message, a contact and a cached image so the reset has something to delete.
		db.saveMessagesToDataBase(new JSONArray("[{id:1,from:'+79001234567',to:'+79001112233',message:'a',date:'',user:'',image_url:''}]"));
		Contact c = new Contact();
		c.phone = "+79001234567";
		db.addContactToDatabase(c);
		File cached = new File(MyUtils.getCacheDir(), "1.jpg");
		assertTrue(cached.createNewFile());
		Settings s = open();
		// Each of the first three taps only counts down in a toast.
		for (String left : new String[] { "3 раза", "2 раза", "1 раз" }) {
			s.findViewById(R.id.settings_reset_button).performClick();
			assertEquals("Нажмите еще " + left, lastToast());
		}
		// Nothing is deleted before the fourth tap.
		assertEquals(1, db.fetchContactsFromDataBase().length);
		s.findViewById(R.id.settings_reset_button).performClick();

		// The fourth tap stops the service and clears every setting except login, the stored
		// contacts and messages, and the cache file. It then shows a dialog.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("[login]", MyUtils.settings.getAll().keySet().toString());
		assertEquals("79001112233", MyUtils.settings.getString("login", ""));
		assertEquals(0, db.fetchContactsFromDataBase().length);
		assertEquals(0, db.fetchMessagesFromDataBase("+79001234567", -1).length);
		assertFalse(cached.exists());

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Все настройки сброшены, приложение будет закрыто. Запустите его заново по необходимости.", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the dialog sets full_reset and finishes the screen.
		assertTrue(MyUtils.settings.getBoolean("full_reset", false));
		assertTrue(s.isFinishing());
	}
}
