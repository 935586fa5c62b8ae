/*
 * Shows the list of chat conversations stored locally, one row per chat, and opens a conversation
 * when a row is tapped. updateData reloads the rows through LocalStorageHandler. It runs when the
 * IMService binding connects, when a "Take Friend List" broadcast arrives, after a chat is hidden
 * or shown, and from some menu items. onResume binds the service and registers the receiver, and
 * onPause releases both. updateData also drives the first-run dialogs, the permission agreement
 * and then the contact import tip, each gated by a settings flag.
 */
package ru.talvador.gsmclient;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.tools.LocalStorageHandler;
import ru.talvador.gsmclient.types.Contact;
import ru.talvador.gsmclient.types.Message;

public class FriendList extends ListActivity {
	private ListView listView;
	private TextView textView;
	private IAppManager imService = null;
	private FriendListAdapter friendAdapter;
	/**
	 * -1 means there is no scroll position to restore. It is set before the list is reloaded or
	 * left, and updateData uses it once and then resets it.
	 */
	private int restoreScrollPosition = -1;
	private LocalStorageHandler localstoragehandler;

	/**
	 * Shown at most once. The flag is cleared and committed before the dialog appears, so
	 * dismissing the dialog without choosing also counts as seen.
	 */
	private void showTipsContacts() {
		// Показываем подсказку об импорте адресной книги.
		if (MyUtils.settings.getBoolean("show_tips_contact", true)) {
			MyUtils.settingsEditor.putBoolean("show_tips_contact", false);
			MyUtils.settingsEditor.commit();

			String text = "Чтобы общаться с друзьями, импортируйте "
					+ "вашу адресную книгу. "
					+ "Сообщения также будут приходить от друзей, а не от "
					+ "номера телефона.";
			// The listener paired with the "Импортировать" label opens ContactList with auto_start
			// set. The other listener closes the dialog and shows a tip about importing later by
			// hand.
			MyUtils.createDialog(FriendList.this, text, null, null,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
							MyUtils.createTips(FriendList.this,
									"Импорт контактов можно сделать позже"
											+ " вручную, нажав на иконку "
											+ "книги вверху справа.");

						}
					}, "Импортировать", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent i = new Intent(FriendList.this,
									ContactList.class);
							i.putExtra("auto_start", true);
							startActivity(i);
						}
					}).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_screen);

		MyUtils.hideActionBarLogo(getActionBar(), this);
		MyUtils.setActionBarCorpColor(getActionBar());
		

		localstoragehandler = new LocalStorageHandler(this);

		friendAdapter = new FriendListAdapter(this);
		setTitle("Диалоги");
		MyUtils.restoreSettingsContext(this);

		textView = (TextView) findViewById(R.id.loading);
		listView = getListView();
		// Long-pressing a row now calls onCreateContextMenu with the ListView as the view, which
		// is what the id check there matches.
		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == listView.getId()) {
			// создаем меню
			getMenuInflater().inflate(R.menu.chats_context, menu);
			// When hidden chats are not shown, the "show" item is removed and only hideChat stays
			// in the menu.
			if (!MyUtils.settings.getBoolean("show_hidden_messages", false)) {
				menu.removeItem(R.id.showChat);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		Message message = null;
		// getItem throws if the adapter has no array yet or the position is out of range. The
		// exception is caught, message stays null, and the item falls through to the superclass.
		try {
			message = friendAdapter.getItem(info.position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (message == null) {
			result = super.onContextItemSelected(item);
		} else {
			String from = message.from;
			switch (item.getItemId()) {
			case R.id.showChat:
			case R.id.hideChat:
				// Saved so that the updateData call below scrolls back to the same place after the
				// rows are rebuilt.
				restoreScrollPosition = listView.getFirstVisiblePosition();
				// Passes true for hideChat and false for showChat, so one handler serves both
				// items.
				localstoragehandler.hideOrShowChat(from, item
						.getItemId() == R.id.hideChat);
				updateData();
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;

	}

	/**
	 * Loads the chat array from storage. A non-empty array replaces the adapter's data; an empty
	 * one shows the loading_empty text in place of the list. After that it always runs the
	 * first-run dialog chain, so the permission dialog comes back on every refresh until it is
	 * accepted.
	 */
	public void updateData() {
		try {
			Message[] chats = localstoragehandler
					.fetchMessagesFromDataBaseGroup();
			if (chats.length > 0) {
				friendAdapter.setChatList(chats);
				// The adapter is attached on the first non-empty load only. Later loads just
				// notify it, which keeps the ListView and its scroll state.
				if (getListAdapter() == null) {
					setListAdapter(friendAdapter);
				} else {
					friendAdapter.notifyDataSetChanged();
				}
				// Reset after use so that a later refresh, for example from a broadcast, does not
				// jump back to an old position.
				if (restoreScrollPosition != -1) {
					setSelection(restoreScrollPosition);
					restoreScrollPosition = -1;
				}
				showHideLoadingMessage(false);
			} else {
				textView.setText(R.string.loading_empty);
				showHideLoadingMessage(true);
			}
		} catch (Exception e) {

		}

		// The flag only turns false on acceptance. The other button finishes the activity and ends
		// the process.
		if (MyUtils.settings.getBoolean("show_tips_permission", true)) {
			String text = "Для корректной работы программы необходимы:\n\n"
					+ "1. Доступ в Интернет (GSM или Wi-Fi).\n"
					+ "2. Доступ к камере и накопителю (отправка и прием фото).\n"
					+ "3. Чтение смс (восстановление пароля и регистрация).\n"
					+ "4. Доступ к контактам (общение с друзьями).\n"
					+ "5. Запись на накопитель (пересылка информации).\n\n"
					+ "Пользуясь приложением, вы принимаете условия "
					+ "соглашения http://messenger.example/license/app/\n\n"
					+ "Если вы с чем-то не согласны, то удалите приложение.";

			MyUtils.createDialog(this, text, null, null, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
					System.exit(0);
				}
			}, "Я согласен(на)", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyUtils.settingsEditor.putBoolean("show_tips_permission",
							false);
					MyUtils.settingsEditor.commit();
					// Accepting leads straight to the contacts tip, so the two dialogs always
					// appear in this order.
					showTipsContacts();
				}
			}).show();
		} else {
			showTipsContacts();
		}
	}

	/**
	 * Switches between the text view and the list; exactly one of them is visible afterward. In
	 * both cases the text is reset to loading_empty.
	 */
	public void showHideLoadingMessage(boolean show) {
		if (show) {
			textView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		textView.setText(R.string.loading_empty);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Kept so that on return, onResume rebinds the service, updateData runs from
		// onServiceConnected and the list scrolls back here.
		restoreScrollPosition = l.getFirstVisiblePosition();
		Message message = friendAdapter.getItem(position);
		// The chat is marked read before Messaging opens, so its row shows in normal weight when
		// the list reloads.
		localstoragehandler.markMessagesAsReaded(message.from);
		Intent i = new Intent(FriendList.this, Messaging.class);
		i.putExtra("from", message.from);
		startActivity(i);
	}

	@Override
	protected void onPause() {
		// Mirrors onResume. Each pause must follow a resume that registered and bound, because
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		unregisterReceiver(messageReceiver);
		unbindService(mConnection);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.restoreSettingsContext(this);
		Log.i("friend list", "restore");

		// The flag is used once: it is cleared and committed, and then the process ends before any
		// binding happens.
		if (MyUtils.settings.getBoolean("full_reset", false)) {
			MyUtils.settingsEditor.putBoolean("full_reset", false);
			MyUtils.settingsEditor.commit();
			finish();
			System.exit(0);
		}

		// BIND_AUTO_CREATE starts the service if needed. When the connection arrives,
		// onServiceConnected calls updateData, so each resume reloads the list.
		bindService(new Intent(FriendList.this, IMService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		// This action string must match the one in the broadcast sent to refresh the list.
		filter.addAction("Take Friend List");
		registerReceiver(messageReceiver, filter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.chats, menu);
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// imService is non-null only between onServiceConnected and onServiceDisconnected. Before
		// that, this item only reloads the stored list and "about" shows no network type.
		case R.id.chats_reload:
			updateData();
			if (imService != null)
				imService.readNewMessages();
			break;
		case R.id.chats_contacts:
			Intent i = new Intent(FriendList.this, ContactList.class);
			i.putExtra("find", true);
			startActivity(i);
			break;
		case R.id.chats_balance:
			Intent b = new Intent(FriendList.this, Balance.class);
			startActivity(b);
			break;
		case R.id.chats_all_read:
			// Marks messages read in storage and then reloads, so the bold rows turn normal.
			localstoragehandler.markMessagesAsReaded("");
			updateData();
			break;
		case R.id.chats_settings:
			Intent s = new Intent(FriendList.this, Settings.class);
			startActivity(s);
			break;
		case R.id.check_update:
			// Opens the store page for this app's own package name.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id="
							+ getPackageName()));
			startActivity(goToMarket);
			break;
		case R.id.chats_exit:
			// Clearing the stored password before opening Login means the next start cannot reuse
			// the old credentials.
			MyUtils.settingsEditor.putString("password", "");
			MyUtils.settingsEditor.commit();

			Intent startActivity = new Intent(FriendList.this, Login.class);
			startActivity(startActivity);
			FriendList.this.finish();
			break;
		case R.id.chats_about:
			String text = "Официальный клиент Example Messenger,\n"
					+ "версия %s (%s), %s,\n" + "логин: %s, %s"
					+ "\n\nКонтактная информация\n"
					+ "\nООО \"Пример\"\n"
					+ "\n000000, Россия, г. Примерск, ул. Примерная, 1, оф. 1\n"
					+ "\nТел.: +7 (000) 00-00-00, 8 800 000 00 00\n"
					+ "\nwww.messenger.example\n" + "web@messenger.example";

			// The five %s placeholders are filled in order: version name, version code, device
			// name, login, then network type. The last one is empty while the service is not
			// connected.
			text = String.format(text, MyUtils.getAppVersion(this),
					MyUtils.getAppVersionCode(this), MyUtils.getDeviceName(),
					MyUtils.settings.getString("login", ""),
					imService != null ? imService.getNetworkTypeName() : "");

			MyUtils.createDialog(this, text, "О программе", null)
					.show();
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the array set by setChatList. getCount and getItem dereference it, so the adapter may
	 * only be attached after setChatList, as updateData does.
	 */
	private class FriendListAdapter extends BaseAdapter {
		private Message[] chats = null;
		private LayoutInflater mInflater;

		public FriendListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public void setChatList(Message[] chats) {
			this.chats = chats;
		}

		@Override
		public int getCount() {
			return chats.length;
		}

		@Override
		public Message getItem(int position) {
			return chats[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs once per
			// inflated row and not on every bind.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.friend_list_screen,
						null);

				holder = new ViewHolder();
				holder.from = (TextView) convertView.findViewById(R.id.from);
				holder.message = (TextView) convertView
						.findViewById(R.id.message);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.contactPhoto = (ImageView) convertView.findViewById(R.id.contactPhoto);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Message msg = chats[position];
			// Looks up the contact by sender each time a row is bound, and uses it for both the
			// name and the photo.
			Contact contact = localstoragehandler
					.fetchOneContactFromDataBase(msg.from);
			holder.from.setText(contact.name);
			// Bold if not readed message.
			if (msg.readed == 0) {
				// Unread rows use bold text at size 16, and read rows use normal text at size 14.
				// Both branches set the style, because recycled views keep the previous row's
				// style.
				holder.from.setTypeface(null, Typeface.BOLD);
				holder.from.setTextSize(16);
			} else {
				holder.from.setTypeface(null, Typeface.NORMAL);
				holder.from.setTextSize(14);
			}
			// Shows the text if there is any. Otherwise it shows a photo label when an image URL
			// exists, and otherwise an empty line, which clears the recycled view's old text.
			if (msg.message != null && msg.message.length() > 0) {
				holder.message.setText(msg.message);
			} else if (msg.imageUrl != null && msg.imageUrl.length() > 0) {
				holder.message.setText("Получена фотография");
			} else {
				holder.message.setText("");
			}
			holder.date.setText(MyUtils.dateToDateAgo(msg.date));

			// Hidden flag
			holder.from.setTextColor(Color.parseColor((msg.hidden == 1) ? "#999999"
					: "#232323"));
			
			MyUtils.setContactRoundedImage(contact.photoUri, holder.contactPhoto, 5);
			
			return convertView;
		}

		class ViewHolder {
			TextView from;
			TextView message;
			TextView date;
			ImageView contactPhoto;
			
		}

	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast requires the service to run in this process and return an IMBinder. It sets
			// imService, which the menu checks for null.
			imService = ((IMService.IMBinder) service).getService();
			updateData();
			Log.i("friend list", "service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			imService = null;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts are only handled while the
	 * activity is in the foreground.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Broadcast receiver ", "received a message");
			String action = intent.getAction();

			if (action.equals("Take Friend List")) {
				updateData();
			} else if (action.equals("Take LOGOUT")) {
				FriendList.this.finish();
				System.exit(0);
			}

		}
	}
}
