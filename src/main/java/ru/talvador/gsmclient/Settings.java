/*
 * Runs the settings screen. It has a switch for showing hidden messages, a multi-click reset, a
 * button that opens the system app-details page, and a label showing the push token. Values are
 * read from and written to MyUtils.settings and MyUtils.settingsEditor. The activity binds to
 * IMService in onResume and unbinds in onPause, so imService is set only while that connection is
 * up. The reset handler uses that binding to call exit before it wipes stored data.
 */
package ru.talvador.gsmclient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.tools.LocalStorageHandler;

public class Settings extends Activity
{
	private LocalStorageHandler localstoragehandler;
	private Switch showHiddenSwitch;
	/**
	 * Stays null until onServiceConnected fires after the bind in onResume, and goes back to null
	 * on disconnect.
	 */
	private IAppManager imService = null;
	private Button resetButton;
	private Button permissionButton;
	private TextView pushToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		this.setTitle("Настройки");
		MyUtils.updateActionBar(this);
		localstoragehandler = new LocalStorageHandler(this);
		showHiddenSwitch = (Switch) findViewById(R.id.settings_show_hidden_messages);
		resetButton = (Button) findViewById(R.id.settings_reset_button);
		permissionButton = (Button) findViewById(R.id.settings_permissions_button);
		pushToken = (TextView) findViewById(R.id.settings_push_token);
		// Runs before the switch listener is attached, so setting the stored state here does not
		// fire saveSettings.
		loadSettings();
		showHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				saveSettings();

			}
		});
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Cancels the previous countdown toast so the messages do not queue up.
				if (previosToast != null)
				{
					previosToast.cancel();
				}
				// The reset only happens after several consecutive clicks
				if (clickCount > 1)
				{
					// With clickCount starting at 4, clicks one to three show counts 3, 2 and 1.
					// The suffix is added only for 3 and 2. The fourth click reaches the reset
					// branch.
					clickCount--;
					previosToast = MyUtils.toast(Settings.this, String.format("Нажмите еще %d раз"+(clickCount>1?"а":""), clickCount));
				}
				else
				{
					try
					{
						imService.exit();
						// Keeps only the saved login across the full clear of preferences.
						String login = MyUtils.settings.getString("login", "");
						MyUtils.settingsEditor.clear();
						MyUtils.settingsEditor.putString("login", login);
						MyUtils.settingsEditor.commit();
						localstoragehandler.recreateTables();
						try
						{
							// A failure while deleting cached files is only logged, so the
							// confirmation dialog still appears.
							MyUtils.deleteAllFiles(Settings.this.getCacheDir());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						String text="Все настройки сброшены, приложение будет закрыто. Запустите его заново по необходимости.";
						MyUtils.createDialog(Settings.this, text, null, null, new DialogInterface.OnClickListener(){  
							@Override  
							public void onClick(DialogInterface dialog, int which)  
				            {  
								// The full_reset flag is written only when the user dismisses the
								// dialog, just before the activity finishes.
								MyUtils.settingsEditor.putBoolean("full_reset", true);
								MyUtils.settingsEditor.commit();
								dialog.cancel();  
								Settings.this.finish();
				            }  
				         }).show();  

					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

			}
		});
		  permissionButton.setOnClickListener(new View.OnClickListener() {

			  @Override
			  public void onClick(View v) {

				  Intent i = new Intent();
				  i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

				  Uri uri = Uri.fromParts("package", Settings.this.getPackageName(), null);
				  i.setData(uri);
				  startActivity(i);
			  }

		  });

	}
	
	private void loadSettings()
	{
		showHiddenSwitch.setChecked(MyUtils.settings.getBoolean("show_hidden_messages", false));
		String token = MyUtils.settings.getString("token", "");
		// An empty stored token gets a hint text and no long-click copy handler.
		if(token.length()>0)
		{
			token = String.format("Push token: %s", token);
			pushToken.setOnLongClickListener(new View.OnLongClickListener()
			{
				
				@Override
				public boolean onLongClick(View v)
				{
					// Reads the token again at click time rather than using the formatted label
					// text.
					MyUtils.setClipboard(Settings.this, MyUtils.settings.getString("token", ""));
					MyUtils.toast(Settings.this, "Push token скопирован в буфер обмена.");
					return false;
				}
			});
		}
		else
		{
			token = "Push token не получен, перезайдите в приложение";

		}
		pushToken.setText(token);
		
	}
	
	private void saveSettings()
	{
		// Commits the switch state, then broadcasts two list-refresh intents so listeners can
		// reload with the new visibility rule.
		MyUtils.settingsEditor.putBoolean("show_hidden_messages", showHiddenSwitch.isChecked());
		MyUtils.settingsEditor.commit();
		Intent i = new Intent("Take Friend List");
		sendBroadcast(i);
		i = new Intent("Take Message List");
		sendBroadcast(i);
	}
	
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			imService = ((IMService.IMBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			imService = null;
		}
	};

	@Override
	protected void onPause()
	{
		// Pairs with the bindService call in onResume, so the binding lasts only while the screen
		// is in the foreground.
		unbindService(mConnection);
		super.onPause();

	}
	
	/**
	 * Number of reset-button clicks still needed. It is only decremented, never restored, for the
	 * life of this activity.
	 */
	private int clickCount = 4;
	private Toast previosToast = null;
	@Override
	protected void onResume()
	{
		super.onResume();
		MyUtils.restoreSettingsContext(this);
		Log.i("settings list", "restore");
		Intent i = new Intent(this, IMService.class);
		// BIND_AUTO_CREATE starts IMService if it is not already running.
		bindService(i, mConnection, BIND_AUTO_CREATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Take LOGOUT");

	}
}
