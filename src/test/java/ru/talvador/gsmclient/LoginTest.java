/*
 * Robolectric tests of the sign-in screen, launched the way the launcher does. They cover typed
 * sign-in, stored credentials, registration, password reset and reminder through phone dialogs,
 * reading the password from an incoming SMS, and the push token flow together with the settings
 * screen. Each dialog action types a number into the AlertDialog's own view and confirms it, and
 * results are read from toasts and from the recorded outgoing SMS. pdu builds a raw incoming
 * message so the app's SMS receiver gets it as a real delivery.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.services.MyInstanceIDListenerService;
import ru.talvador.gsmclient.services.MyRegistrationIntentService;

public class LoginTest extends AppTestBase {

	/**
	 * Also checks that the package's launch intent points at Login.
	 */
	private Login open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Login.class, launch).setup().get();
	}

	private static String text(Login login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	private static void type(Login login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/** Clicks the button, types the phone into its dialog and continues. */
	private static void dialog(Login login, int button, String phone) {
		login.findViewById(button).performClick();
		// Expects the dialog's custom view to be the EditText itself.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(phone);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Delivers an incoming SMS the way the host does. */
	private void receiveSms(String text) {
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// One PDU per broadcast. The "3gpp" format tells the platform parser how to read it.
		i.putExtra("pdus", new Object[] { pdu("79001234567", text) });
		i.putExtra("format", "3gpp");
		app.sendBroadcast(i);
		idle();
	}

	/** A 3GPP SMS-DELIVER PDU with a UCS2 text. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(4);
		// The address length is the count of digits, not of bytes.
		b.write(from.length());
		b.write(0x91);
		// Digits are packed two per byte with the nibbles swapped, and an odd count is padded with
		// F. For example, "79001234567" gives the pairs 79,00,12,34,56,7F, written as
		// 0x97,0x00,0x21,0x43,0x65,0xF7.
		String d = from + (from.length() % 2 == 1 ? "F" : "");
		for (int i = 0; i < d.length(); i += 2)
			b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		b.write(0);
		b.write(8);
		// A constant seven-byte block follows, and no test asserts its value.
		b.writeBytes(new byte[] { 0x42, 0x10, 0x10, 0, 0, 0, 0 });
		byte[] t = text.getBytes(StandardCharsets.UTF_16BE);
		// The length is one byte counting UTF-16 bytes, so "Привет" gives 12. Texts over 255 bytes
		// do not fit.
		b.write(t.length);
		b.writeBytes(t);
		return b.toByteArray();
	}

	@Test
	public void signInWithTypedLoginOpensFriendList() {
		String password = register("79001112233");
		Login login = open();
		type(login, R.id.userName, "79001112233");
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();

		assertEquals("79001112233", MyUtils.settings.getString("login", ""));
		assertEquals(password, MyUtils.settings.getString("password", ""));
		// The registration service starts before IMService, and the two getNextStartedService
		// calls rely on that order.
		assertEquals(MyRegistrationIntentService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertEquals(IMService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertEquals(FriendList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void signInErrorsShowToastAndStay() {
		register("79001112233");
		Login login = open();
		// Empty fields and a wrong password each give a toast and leave Login open with no screen
		// started.
		login.findViewById(R.id.login).performClick();
		assertEquals("Введите логин и пароль.", lastToast());
		type(login, R.id.userName, "79001112233");
		type(login, R.id.password, "1");
		login.findViewById(R.id.login).performClick();
		assertEquals("Неверный логин или пароль.", lastToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void savedLoginSignsInAtStart() {
		// With the login and password already saved, opening Login moves straight on to the chat
		// list.
		signIn("79001112233");
		Login login = open();
		assertEquals(FriendList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerSetsLoginAndSendsPasswordSms() {
		Login login = open();
		// A stray password typed before registering is cleared, and the new number goes into the
		// login field. The SMS password is six digits.
		type(login, R.id.password, "1");
		dialog(login, R.id.regButton, "79005556677");
		assertEquals("79005556677", text(login, R.id.userName));
		assertEquals("", text(login, R.id.password));
		assertEquals("Регистрация прошла успешно, пароль отправлен по смс на указанный номер.", lastToast());
		assertTrue(lastSms("+79005556677").matches("Ваш пароль: \\d{6}"));
		dialog(login, R.id.regButton, "79005556677");
		assertEquals("Номер уже зарегистрирован.", lastToast());
	}

	@Test
	public void resetSendsNewPasswordAndRemindTheCurrentOne() {
		String old = register("79005556677");
		Login login = open();
		dialog(login, R.id.restoreButton, "79009998877");
		assertEquals("Номер не зарегистрирован.", lastToast());
		// Reset also clears the typed password and fills in the login, and it sends a password
		// different from the registered one.
		type(login, R.id.password, "1");
		dialog(login, R.id.restoreButton, "79005556677");
		assertEquals("79005556677", text(login, R.id.userName));
		assertEquals("", text(login, R.id.password));
		assertEquals("Новый пароль отправлен по смс на указанный номер.", lastToast());
		String sms = lastSms("+79005556677");
		assertNotEquals("Ваш пароль: " + old, sms);

		// Remind for an unknown number fails the same way as reset. For a known number it resends
		// exactly the last reset SMS and shows the reset's toast again.
		dialog(login, R.id.remindButton, "79009998877");
		assertEquals("Номер не зарегистрирован.", lastToast());
		int size = smsOut.size();
		dialog(login, R.id.remindButton, "79005556677");
		assertEquals("Новый пароль отправлен по смс на указанный номер.", lastToast());
		assertTrue(smsOut.size() > size);
		assertEquals(sms, lastSms("+79005556677"));
	}

	@Test
	public void passwordSmsFillsPasswordAndSignsIn() {
		Login login = open();
		dialog(login, R.id.regButton, "79005556677");
		// An SMS without the password prefix leaves the field empty. The real SMS fills the field
		// with the text after the prefix and signs in.
		receiveSms("Привет");
		assertEquals("", text(login, R.id.password));
		String sms = lastSms("+79005556677");
		receiveSms(sms);
		assertEquals(sms.substring("Ваш пароль: ".length()), text(login, R.id.password));
		assertEquals(FriendList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushTokenSavedShownCopiedAndRefreshed() {
		Login login = open();
		Intent i = shadowOf(login).getNextStartedService();
		assertEquals(MyRegistrationIntentService.class.getName(), i.getComponent().getClassName());
		TextView view = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.settings_push_token);
		// Before the registration service runs there is no token, and settings shows the prompt to
		// sign in again.
		assertEquals("Push token не получен, перезайдите в приложение", view.getText().toString());

		// Running the captured intent by hand is what stores the token.
		Robolectric.buildIntentService(MyRegistrationIntentService.class, i).create().handleIntent();
		String token = MyUtils.settings.getString("token", "");
		assertFalse(token.isEmpty());
		view = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.settings_push_token);
		assertEquals("Push token: " + token, view.getText().toString());
		// A long press copies the token to the clipboard and confirms it with a toast.
		view.performLongClick();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(ClipboardManager.class);
		assertEquals(token, cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Push token скопирован в буфер обмена.", lastToast());

		// Cleared so that the next check sees only the service started by the token-refresh
		// listener.
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
		assertEquals(MyRegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
