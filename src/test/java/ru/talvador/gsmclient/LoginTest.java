package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.services.MyRegistrationIntentService;

public class LoginTest extends AppTestBase {

	private Login open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(Login.class, launch).setup().get();
	}

	@Test
	public void signInWithTypedLoginOpensFriendList() {
		String password = register("79001112233");
		Login login = open();
		((EditText) login.findViewById(R.id.userName)).setText("79001112233");
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();

		assertEquals("79001112233", MyUtils.settings.getString("login", ""));
		assertEquals(password, MyUtils.settings.getString("password", ""));
		assertEquals(MyRegistrationIntentService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertEquals(IMService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		assertEquals(FriendList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
