/*
 * End-to-end chat tests between A, who is signed in, and B, whose messages are sent through
 * MessageReader. poll starts one service read and waits on the service's private reading flag. The
 * helpers drag rows into view and pick context menu items. The tests cover storing, broadcasts and
 * notifications, paging the last 30 messages, rollback of a refused send, photo sending, the
 * context menu, and the full-screen photo.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.tools.LocalStorageHandler;
import ru.talvador.gsmclient.types.Message;

public class ChatTest extends AppTestBase {
	/**
	 * Logins are phone numbers without "+", while chat addresses carry the "+".
	 */
	private static final String A = "79001110001", B = "79002220002";
	private String pwB;

	@Before
	public void users() {
		signIn(A);
		pwB = register(B);
	}

	private void fromB(String text, Bitmap photo) {
		sendAs(B, pwB, "+" + A, photo, text);
	}

	/** One poll of the service, waited for to its end. */
	private void poll() throws Exception {
		// reading is private, so reflection is needed. waitFor gives up and fails after 200
		// rounds.
		var reading = IMService.class.getDeclaredField("reading");
		reading.setAccessible(true);
		service.readNewMessages();
		waitFor(() -> !reading.getBoolean(service));
	}

	private Messaging open() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(Messaging.class, new Intent().putExtra("from", "+" + B)).setup().get();
	}

	/** The row on screen, dragged into view the way a user would. */
	private static View row(ListView list, int position) throws Exception {
		// Scrolls 100 px per round toward the row until it lies between the first and last visible
		// positions.
		waitFor(() -> {
			int first = list.getFirstVisiblePosition();
			if (position >= first && position <= list.getLastVisiblePosition())
				return true;
			list.scrollListBy(position < first ? -100 : 100);
			return false;
		});
		// ListView children are indexed from the first visible row, not from the adapter start.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static Message item(ListView list, int position) {
		return (Message) list.getAdapter().getItem(position);
	}

	/** Width of the photo a row shows (the placeholder's is 64). */
	private static int photoWidth(View row) {
		var d = ((ImageView) row.findViewById(R.id.image)).getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	/** A long press on the row, then a tap on the menu item. */
	private static void context(ListView list, int position, int itemId) throws Exception {
		list.showContextMenuForChild(row(list, position));
		var menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		// The menu is searched by item id, and the test fails if the item is absent.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		fail();
	}

	@Test
	public void pollStoresMessagesBroadcastsAndNotifiesOnlyInBackground() throws Exception {
		// A's reply goes first, so B's message is id 2 and ends up last in the chat.
		MessageReader.requestCMD("send_message_from_app", Map.of("to", "+" + B, "message", "Ответ"));
		fromB("Привет", null);
		var process = app.getSystemService(ActivityManager.class).getRunningAppProcesses().get(0);
		// Setting importance to cached makes the app count as in the background; foreground keeps
		// the original value for later.
		int foreground = process.importance, cached = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		process.importance = cached;
		poll();
		Message[] rows = new LocalStorageHandler(app).fetchMessagesFromDataBase("+" + B, 30);
		assertEquals(2, rows.length);
		assertEquals("Привет", rows[1].message);
		assertEquals(2, MyUtils.settings.getLong("last_id", 0));
		var sent = shadowOf(app).getBroadcastIntents();
		assertEquals(IMService.FRIEND_LIST_UPDATED, sent.get(0).getAction());
		assertEquals(IMService.MESSAGE_LIST_UPDATED, sent.get(1).getAction());
		var nm = shadowOf(app.getSystemService(NotificationManager.class));
		assertEquals(1, nm.size());
		var n = nm.getAllNotifications().get(0);
		assertEquals("+" + B, shadowOf(n).getContentTitle());
		assertEquals("Привет", shadowOf(n).getContentText());
		assertEquals("+" + B, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("from"));

		poll();
		// A poll with nothing new sends no broadcast, so the count stays at 2.
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());

		// foreground: one sound, no notification
		process.importance = foreground;
		int[] sounds = {0};
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
		fromB("Как дела?", null);
		fromB("Где ты?", null);
		poll();
		// Two messages in one foreground poll play one sound.
		assertEquals(1, sounds[0]);
		assertEquals(1, nm.size());

		// the saved last_id is sent: only the new message is notified
		process.importance = cached;
		fromB("Ау", null);
		poll();
		assertEquals(2, nm.size());
		assertEquals(5, MyUtils.settings.getLong("last_id", 0));
		// Three polls brought messages, and each sent two broadcasts, so the total is 6.
		assertEquals(6, shadowOf(app).getBroadcastIntents().size());
		// stacked: the earlier notification still opens its chat
		assertFalse(shadowOf(n.contentIntent).isCanceled());

		// destroyed by the system without exit(): the polling timer is cancelled
		service.onDestroy();
		var timer = IMService.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// Timer.schedule throws IllegalStateException only on a cancelled timer, which proves
		// onDestroy cancelled it.
		assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(service)).schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
	}

	@Test
	public void chatShowsLast30AndTwoUsersExchangeTextAndPhoto() throws Exception {
		for (int i = 1; i <= 31; i++)
			fromB("m" + i, null);
		// 31 messages are stored, but the chat opens with the last 30, so the first row is m2 and
		// "more" adds m1.
		poll();
		Messaging m = open();
		ListView list = m.findViewById(R.id.list);
		assertEquals(30, list.getCount());
		assertEquals("m2", item(list, 0).message);
		row(list, 0);
		View more = m.findViewById(R.id.button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		assertEquals(31, list.getCount());
		assertEquals("m1", item(list, 0).message);

		// refused: error shown, message taken back
		View send = m.findViewById(R.id.sendMessageButton);
		TextView text = m.findViewById(R.id.message);
		// A wrong login makes the server refuse the send. The message first appears as row 32,
		// then is removed again once the error arrives.
		MyUtils.settingsEditor.putString("login", "79000000000").commit();
		text.setText("Ответ");
		send.performClick();
		assertEquals(32, list.getCount());
		waitFor(() -> send.getVisibility() == View.VISIBLE);
		assertEquals("Неверный логин или пароль.", lastToast());
		assertEquals(31, list.getCount());

		MyUtils.settingsEditor.putString("login", A).commit();
		text.setText("Ответ");
		send.performClick();
		// Server id 32 is B's 31 messages plus this reply.
		waitFor(() -> list.getCount() == 32 && item(list, 31).id == 32);
		assertEquals("Ответ", item(list, 31).message);

		m.findViewById(R.id.attachButton).performClick();
		// Item 1 of the attach dialog starts the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(m).receiveResult(camera, Messaging.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)));
		View attached = m.findViewById(R.id.attachRelativeLayout);
		assertEquals(View.VISIBLE, attached.getVisibility());
		send.performClick();
		// Waits until row 32 shows the sent photo. At 800 px wide, max side / 2 = 400 < 800, so
		// ImageLoader decodes it without subsampling.
		waitFor(() -> photoWidth(row(list, 32)) == 800);
		String url = item(list, 32).imageUrl;
		assertTrue(new File(m.imgLoader.fileCache.getFullFileName(url)).exists());
		assertEquals(View.GONE, attached.getVisibility());

		// Reading as B confirms the server stored A's text at index 31 and the photo, with the
		// same url, at index 32.
		var got = MessageReader.requestJSON(MyUtils.getURLCmd("get_messages", B, pwB)).getJSONArray("messages");
		assertEquals("+" + A, got.getJSONObject(31).getString("from"));
		assertEquals("Ответ", got.getJSONObject(31).getString("message"));
		assertEquals(url, got.getJSONObject(32).getString("image_url"));
	}

	private Messaging chatWithPhoto() throws Exception {
		fromB("Привет", null);
		fromB("Как дела?", null);
		fromB("Пока", null);
		fromB("Фото с дачи", Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888));
		poll();
		Messaging m = open();
		ListView list = m.findViewById(R.id.list);
		// 120 px means the photo is fully loaded and not subsampled: 120 / 2 = 60 < 800 keeps the
		// scale at 1.
		waitFor(() -> photoWidth(row(list, 3)) == 120);
		return m;
	}

	@Test
	public void chatContextMenuCopiesHidesSelectedAndReloadsPhoto() throws Exception {
		Messaging m = chatWithPhoto();
		ListView list = m.findViewById(R.id.list);
		context(list, 0, R.id.copy);
		assertEquals("Привет", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

		context(list, 0, R.id.hide);
		// Hiding one of the four messages leaves three.
		assertEquals(3, list.getCount());
		assertEquals("Как дела?", item(list, 0).message);

		context(list, 0, R.id.hideSelect);
		row(list, 0).findViewById(R.id.messageCheckBox).performClick();
		row(list, 1).findViewById(R.id.messageCheckBox).performClick();
		assertEquals("Элем.: 2", m.getTitle());
		var menu = shadowOf(m).getOptionsMenu();
		assertTrue(menu.findItem(R.id.messages_trash).isVisible());
		assertTrue(menu.performIdentifierAction(R.id.messages_trash, 0));
		// The two checked rows go to the trash, leaving only the photo message.
		assertEquals(1, list.getCount());

		String url = item(list, 0).imageUrl;
		File cached = new File(m.imgLoader.fileCache.getFullFileName(url));
		context(list, 0, R.id.reload);
		// Reload deletes both the cached file and the memory entry, then downloads the photo
		// again.
		assertFalse(cached.exists());
		assertNull(m.imgLoader.memoryCache.get(url));
		waitFor(() -> cached.exists() && m.imgLoader.memoryCache.get(url) != null);
	}

	@Test
	public void photoOpensFullScreenWithItsTextClosesAndShares() throws Exception {
		Messaging m = chatWithPhoto();
		ListView list = m.findViewById(R.id.list);
		String url = item(list, 3).imageUrl;
		row(list, 3).findViewById(R.id.image).performClick();
		Intent full = shadowOf(m).getNextStartedActivity();
		assertEquals(FullScreenImage.class.getName(), full.getComponent().getClassName());
		// The full-screen screen gets the photo's file-cache path, not its url.
		assertEquals(m.imgLoader.fileCache.getFullFileName(url), full.getStringExtra("image_file"));

		FullScreenImage f = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
		assertEquals(120, ((ImageView) f.findViewById(R.id.imgDisplay)).getDrawable().getIntrinsicWidth());
		assertEquals("Фото с дачи", ((TextView) f.findViewById(R.id.fullImageTextView)).getText());
		f.findViewById(R.id.btnShare).performClick();
		// The chooser carries the ACTION_SEND intent as EXTRA_INTENT.
		Intent share = shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Фото с дачи", share.getStringExtra(Intent.EXTRA_TEXT));
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		f.findViewById(R.id.btnClose).performClick();
		assertTrue(f.isFinishing());
	}
}
