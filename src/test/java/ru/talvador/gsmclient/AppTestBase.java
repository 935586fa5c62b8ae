package ru.talvador.gsmclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.services.IMService;
import standin.StandInServer;

/** Starts the stand-in server for each test, points the app at it and does the host's part for IMService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	protected ByteArrayOutputStream smsOut = new ByteArrayOutputStream();
	protected Application app;
	protected IMService service;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0, new PrintStream(smsOut, true, "UTF-8"));
		System.setProperty("gsmclient.server", "http://127.0.0.1:" + server.port() + "/");
		app = RuntimeEnvironment.getApplication();
		MyUtils.restoreSettingsContext(app);
		service = Robolectric.buildService(IMService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), service.onBind(null));
	}

	@After
	public void stopServer() {
		service.exit();
		server.stop();
	}

	/** The text of the last SMS the server wrote to the number. */
	protected String lastSms(String number) {
		String out = new String(smsOut.toByteArray(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("SMS " + Pattern.quote(number) + " (.*)").matcher(out);
		String text = null;
		while (m.find())
			text = m.group(1);
		return text;
	}

	/** Registers the phone with the server and returns its password, read from the SMS. */
	protected String register(String login) {
		MessageReader.requestJSON(MyUtils.getURLCmd("reg_user", login, ""));
		return lastSms("+" + login).substring("Ваш пароль: ".length());
	}

	/** Registers the phone and saves it as the app's signed-in user. */
	protected void signIn(String login) {
		MyUtils.settingsEditor.putString("login", login).putString("password", register(login)).commit();
	}

	/** A user other than the app's sends through the stand-in server with the app's own MessageReader. */
	protected static void sendAs(String login, String password, String to, Bitmap photo, String... texts) {
		String myLogin = MyUtils.settings.getString("login", ""), myPassword = MyUtils.settings.getString("password", "");
		MyUtils.settingsEditor.putString("login", login).putString("password", password).commit();
		for (String text : texts)
			MessageReader.requestCMD("send_message_from_app", Map.of("to", to, "message", text), photo, null);
		MyUtils.settingsEditor.putString("login", myLogin).putString("password", myPassword).commit();
	}

	/** Runs the main looper, layout frames too, until the app's background work is done. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call())
				return;
			Thread.sleep(50);
		}
		fail();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String lastToast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}
}
