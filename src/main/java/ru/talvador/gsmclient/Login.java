/*
 * Shows the login screen: it fills the fields from saved settings, starts
 * MyRegistrationIntentService, and logs in at once when both fields are already filled. A
 * successful "auth" request starts IMService, opens FriendList and closes this screen. The other
 * three buttons each open a phone-number dialog that sends "reg_user", "reset_password" or
 * "remind_password". On success the dialog clears the password and takes the login from the reply.
 * Between onResume and onPause the activity stays bound to IMService and listens for "Take New
 * Password" broadcasts, which fill an empty password field and log in again.
 */
package ru.talvador.gsmclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.services.MyRegistrationIntentService;

public class Login extends Activity {
	/**
	 * SIGN_UP_ID is derived from this, so changing EXIT_APP_ID shifts it too (2 gives 1).
	 */
	public static final int EXIT_APP_ID = 2;
	public static final int SIGN_UP_ID = EXIT_APP_ID - 1;

	/**
	 * Codes 0 to 3, one for each login problem.
	 */
	protected static final int NOT_CONNECTED_TO_SERVICE = 0;
	protected static final int FILL_BOTH_USERNAME_AND_PASSWORD = 1;
	protected static final int MAKE_SURE_USERNAME_AND_PASSWORD_CORRECT = 2;
	protected static final int NOT_CONNECTED_TO_NETWORK = 3;

	public static final String AUTHENTICATION_FAILED = "0";

	public static final String FRIEND_LIST = "FRIEND_LIST";

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null whenever the
	 * activity is not bound.
	 */
	private IAppManager imService;

	private EditText usernameText;
	private EditText passwordText;
	private Button loginButton;
	private Button regButton;
	private Button restoreButton;
	private Button remindButton;

	static GoogleCloudMessaging gcm;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			imService = ((IMService.IMBinder) service).getService();
			Log.i("Login", "service started");
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			imService = null;
			Toast.makeText(Login.this, R.string.local_service_stopped,
					Toast.LENGTH_SHORT).show();
		}
	};

	private void registerBackground() {
		Intent intent = new Intent(this, MyRegistrationIntentService.class);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_screen);
		setTitle("Авторизация");

		loginButton = (Button) findViewById(R.id.login);
		regButton = (Button) findViewById(R.id.regButton);
		remindButton = (Button) findViewById(R.id.remindButton);
		restoreButton = (Button) findViewById(R.id.restoreButton);
		usernameText = (EditText) findViewById(R.id.userName);
		passwordText = (EditText) findViewById(R.id.password);

		// Runs before MyUtils.settings is read below and before the listeners use settingsEditor.
		MyUtils.restoreSettingsContext(this);

		registerBackground();

		usernameText.setText(MyUtils.settings.getString("login", ""));
		passwordText.setText(MyUtils.settings.getString("password", ""));
		// With a saved login, focus goes straight to the password.
		if (usernameText.length() > 0)
			passwordText.requestFocus();
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyUtils.settingsEditor.putString("login", usernameText.getText()
						.toString());
				MyUtils.settingsEditor.putString("password",
						passwordText.getText().toString());
				// Both fields are committed before the empty check, so empty values are saved as
				// well.
				MyUtils.settingsEditor.commit();
				// Both fields must be non-empty, otherwise only a hint toast is shown.
				if (usernameText.length() > 0 && passwordText.length() > 0) {
					String cmd = "auth";
					JSONObject json = MessageReader.requestCMD(cmd);
					if (MyUtils.notError(json)) {
						// Starting the service, not only binding to it, keeps IMService running
						// after onPause unbinds from it.
						startService(new Intent(Login.this, IMService.class));

						Intent i = new Intent(Login.this, FriendList.class);
						startActivity(i);
						// Finishing removes the login screen from the back stack, so Back from
						// FriendList does not return here.
						Login.this.finish();
					} else {
						MyUtils.toastError(getApplicationContext(), json);
					}
				} else {
					MyUtils.toast(getApplicationContext(),
							"Введите логин и пароль.");
				}
			}
		});

		regButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setTitle("Регистрация");

				final EditText input = new EditText(Login.this);
				// The dialog starts with the current login, and the number keypad and hint ask for
				// a phone number.
				input.setText(usernameText.getText());

				input.setHint("79001234567");
				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				builder.setView(input);
				builder.setPositiveButton("Продолжить",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								final String login = input.getText()
										.toString();
								String url = MyUtils.getURLCmd("reg_user",
										login, "");
								JSONObject json = MessageReader
										.requestJSON(url);
								if (MyUtils.notError(json)) {
									// Clearing the password lets MessageReceiver fill in the
									// password that arrives later, since it only writes into an
									// empty field.
									passwordText.setText("");
									// If the reply has no "login" key, the exception is swallowed
									// and the username field is left as it was.
									try {
										usernameText.setText(json
												.getString("login"));
									} catch (Exception e) {

									}
									dialog.cancel();
									MyUtils.toast(
											getApplicationContext(),
											"Регистрация прошла успешно, пароль отправлен по смс на указанный номер.");
								} else {
									MyUtils.toastError(
											getApplicationContext(),
											json);
								}
							}
						});
				builder.setNegativeButton("Отмена",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
				builder.show();

			}
		});

		restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setTitle("Восстановление пароля");

				final EditText input = new EditText(Login.this);
				// Same dialog as registration, but it sends "reset_password" for the entered
				// number.
				input.setText(usernameText.getText());

				input.setHint("79001234567");
				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				builder.setView(input);
				builder.setPositiveButton("Продолжить",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								final String login = input.getText()
										.toString();
								String url = MyUtils
										.getURLCmd(
												"reset_password",
												login, "");
								JSONObject json = MessageReader
										.requestJSON(url);
								if (MyUtils.notError(json)) {
									// Emptying the field again lets a broadcast password be filled
									// in automatically.
									passwordText.setText("");
									try {
										usernameText.setText(json
												.getString("login"));
									} catch (Exception e) {

									}
									dialog.cancel();
									MyUtils.toast(
											getApplicationContext(),
											"Новый пароль отправлен по смс на указанный номер.");
								} else {
									MyUtils.toastError(
											getApplicationContext(),
											json);
								}
							}
						});
				builder.setNegativeButton("Отмена",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
				builder.show();

			}
		});

		remindButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
				builder.setTitle("Восстановление пароля");

				final EditText input = new EditText(Login.this);
				// Same flow as the reset dialog, but it sends "remind_password".
				input.setText(usernameText.getText());

				input.setHint("79001234567");
				input.setInputType(InputType.TYPE_CLASS_NUMBER);

				builder.setView(input);
				builder.setPositiveButton("Продолжить",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								final String login = input.getText()
										.toString();
								String url = MyUtils
										.getURLCmd(
												"remind_password",
												login, "");
								JSONObject json = MessageReader
										.requestJSON(url);
								if (MyUtils.notError(json)) {
									// As in the other dialogs, an empty password field is what
									// lets MessageReceiver auto-fill it.
									passwordText.setText("");
									try {
										usernameText.setText(json
												.getString("login"));
									} catch (Exception e) {

									}
									dialog.cancel();
									MyUtils.toast(
											getApplicationContext(),
											"Новый пароль отправлен по смс на указанный номер.");
								} else {
									MyUtils.toastError(
											getApplicationContext(),
											json);
								}
							}
						});
				builder.setNegativeButton("Отмена",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
							}
						});
				builder.show();

			}
		});

		// Auto-login on launch: with saved credentials the screen runs the same click path without
		// user input.
		if (usernameText.length() > 0 && passwordText.length() > 0)
			loginButton.performClick();

	}

	@Override
	protected void onPause() {
		// Undoes what onResume set up, and the two must stay paired: unbinding or unregistering
		// something that was never set up throws.
		unbindService(mConnection);

		unregisterReceiver(messageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Settings are restored again on each resume before the service is bound.
		MyUtils.restoreSettingsContext(this);
		// BIND_AUTO_CREATE creates IMService if needed, so imService becomes usable once
		// onServiceConnected fires.
		bindService(new Intent(this, IMService.class), mConnection, BIND_AUTO_CREATE);

		IntentFilter i = new IntentFilter();
		i.addAction("Take New Password");
		// Passing the permission means only senders that hold C2D_MESSAGE can deliver this
		// broadcast to the receiver.
		registerReceiver(messageReceiver, i, Manifest.permission.C2D_MESSAGE, null);

		super.onResume();
	}

	/**
	 * Created once with the activity, so onResume and onPause register and unregister the same
	 * instance.
	 */
	MessageReceiver messageReceiver = new MessageReceiver();

	public class MessageReceiver extends BroadcastReceiver {
		public MessageReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Broadcast receiver", "received a messages");
			// The filter allows only this action, and the check repeats it before the extras are
			// read.
			if (intent.getAction().equals("Take New Password")) {
				String pass = intent.getExtras().getString("password");

				// The password is applied only if it is non-empty and the user has not typed one,
				// so typed input is never overwritten. Setting it and clicking login then repeats
				// the normal auth path.
				if (pass != null && pass.length() > 0 && passwordText.length() == 0) {
					passwordText.setText(pass);
					loginButton.performClick();
				}

			}
		}
	}
}
