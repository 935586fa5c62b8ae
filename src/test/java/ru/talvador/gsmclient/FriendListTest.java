/*
 * Robolectric tests of the chat list screen. Messages from other users are seeded through send
 * before the activity starts. The screen then goes through the first-run agreement and tip
 * dialogs, reloads its list, and is probed through row views and the options menu. Settings flags
 * for the two dialogs decide whether they appear, so tests that don't look at the dialogs set both
 * flags to false first. One test makes the background service unbindable, to check that reload and
 * about still respond before it connects.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.services.IMService;

public class FriendListTest extends AppTestBase {
	private static final String A = "79001110001", B = "79002220002", C = "79003330003";

	/** A new user sends to A. */
	private void send(String login, Bitmap photo, String... texts) {
		// register returns the new user's password, which sendAs uses to send as that user.
		sendAs(login, register(login), "+" + A, photo, texts);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean bold(View row) {
		Typeface t = ((TextView) row.findViewById(R.id.from)).getTypeface();
		// A row without a typeface counts as not bold. In these checks, bold marks an unread chat.
		return t != null && t.getStyle() == Typeface.BOLD;
	}

	/** Taps the options menu item; returns the screen it starts. */
	private static Intent menu(FriendList f, int itemId) {
		assertTrue(shadowOf(f).getOptionsMenu().performIdentifierAction(itemId, 0));
		idle();
		// Returns null when the item starts no screen, as with reload and about.
		return shadowOf(f).getNextStartedActivity();
	}

	@Test
	public void chatListAfterAgreementShowsLastMessagePerSender() throws Exception {
		signIn(A);
		send(B, null, "Привет", "Как дела?");
		// A photo with empty text, which the list later shows as a received photo.
		send(C, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "");
		var screen = Robolectric.buildActivity(FriendList.class).setup();
		FriendList f = screen.get();
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(agreement).getMessage().toString().contains("Чтение смс"));
		// declining exits the process: nothing saved before
		assertFalse(MyUtils.settings.contains("show_tips_permission"));
		TextView agree = agreement.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Я согласен(на)", agree.getText());
		agree.performClick();
		idle();
		// Agreeing stores the flag as false. The contact tip that follows has already cleared its
		// own flag while it is still on screen.
		assertFalse(MyUtils.settings.getBoolean("show_tips_permission", true));
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(tip).getMessage().toString().contains("импортируйте"));
		assertFalse(MyUtils.settings.getBoolean("show_tips_contact", true));
		tip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		menu(f, R.id.chats_reload);
		ListView list = f.getListView();
		waitFor(() -> list.getChildCount() == 2);
		// Reloading must not open another dialog.
		assertSame(tip, ShadowAlertDialog.getLatestAlertDialog());
		// C's row comes first. B's row shows only its latest message and is bold because it is
		// unread.
		assertEquals("+" + C, text(list.getChildAt(0), R.id.from));
		assertEquals("Получена фотография", text(list.getChildAt(0), R.id.message));
		assertEquals("Как дела?", text(list.getChildAt(1), R.id.message));
		assertTrue(bold(list.getChildAt(1)));

		list.performItemClick(list.getChildAt(1), 1, 0);
		var chat = shadowOf(f).getNextStartedActivity();
		assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
		assertEquals("+" + B, chat.getStringExtra("from"));
		// Pausing and resuming refreshes the rows: B, now read, loses bold while C stays bold.
		screen.pause().resume();
		waitFor(() -> !bold(list.getChildAt(1)) && bold(list.getChildAt(0)));

		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// The context menu for a chat holds a single entry, hiding it. After the click only B's
		// row remains.
		assertEquals(1, items.getCount());
		assertEquals(R.id.hideChat, ((MenuItem) items.getItemAtPosition(0)).getItemId());
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("+" + B, text(list.getChildAt(0), R.id.from));
	}

	@Test
	public void reloadAndAboutBeforeTheServiceConnects() throws Exception {
		signIn(A);
		// Both tip flags are off, so no dialog covers the screen.
		MyUtils.settingsEditor.putBoolean("show_tips_permission", false).putBoolean("show_tips_contact", false).commit();
		// With binding refused, the about text carries ", \n" after the login. The next test, with
		// binding allowed, shows ", None" instead.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, IMService.class));
		FriendList f = Robolectric.buildActivity(FriendList.class).setup().get();
		menu(f, R.id.chats_reload);
		menu(f, R.id.chats_about);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("логин: " + A + ", \n"));
	}

	@Test
	public void optionsMenuMarksAllReadShowsAboutOpensScreensAndExits() throws Exception {
		signIn(A);
		MyUtils.settingsEditor.putBoolean("show_tips_permission", false).putBoolean("show_tips_contact", false).commit();
		send(B, null, "Привет");
		FriendList f = Robolectric.buildActivity(FriendList.class).setup().get();
		ListView list = f.getListView();
		menu(f, R.id.chats_reload);
		waitFor(() -> list.getChildCount() == 1 && bold(list.getChildAt(0)));
		// Marking all read clears bold without a reload.
		menu(f, R.id.chats_all_read);
		waitFor(() -> !bold(list.getChildAt(0)));

		menu(f, R.id.chats_about);
		String about = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(about.contains("версия 1.0 (1)"));
		assertTrue(about.contains("логин: " + A + ", None"));

		Intent contacts = menu(f, R.id.chats_contacts);
		assertEquals(ContactList.class.getName(), contacts.getComponent().getClassName());
		// Contacts opens with the find extra set.
		assertTrue(contacts.getBooleanExtra("find", false));
		assertEquals(Balance.class.getName(), menu(f, R.id.chats_balance).getComponent().getClassName());
		assertEquals(Settings.class.getName(), menu(f, R.id.chats_settings).getComponent().getClassName());
		Intent market = menu(f, R.id.check_update);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=ru.talvador.gsmclient", market.getDataString());
		// Exit opens Login, blanks the saved password and finishes the list.
		assertEquals(Login.class.getName(), menu(f, R.id.chats_exit).getComponent().getClassName());
		assertEquals("", MyUtils.settings.getString("password", null));
		assertTrue(f.isFinishing());
	}
}
