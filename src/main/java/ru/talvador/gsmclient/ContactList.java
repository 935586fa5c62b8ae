/*
 * Shows the stored contacts as a searchable list and lets the user open a conversation, send a
 * first message or send an invitation. A reload runs on a worker thread. It clears the stored
 * contacts, adds one fixed entry, imports phone-book numbers that normalize to "+7" plus ten
 * digits, and reports progress through "Take Contact List" broadcasts. The activity's own receiver
 * turns each broadcast into loading text. The final broadcast, with null text and show false, asks
 * the server which stored numbers use the app and then reloads the adapter from storage. onResume
 * binds IMService and registers the receiver, and onPause releases both; the connection callback
 * does the first data load.
 */
package ru.talvador.gsmclient;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.tools.LocalStorageHandler;
import ru.talvador.gsmclient.types.Contact;

public class ContactList extends ListActivity {
	private ListView listView;
	private TextView textView;

	/**
	 * Set when the binding connects and cleared on disconnect; used only to ask the service to
	 * read new messages after a first message is sent.
	 */
	private IAppManager imService = null;

	private LocalStorageHandler localstoragehandler;
	private ContactListAdapter contactListAdapter;
	private EditText searchText;

	/**
	 * Runs after every bind from onResume, so storage is re-read on each resume; "auto_start"
	 * takes priority over "find" when both extras are true.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			imService = ((IMService.IMBinder) service).getService();
			Log.i("friend list", "service connected");
			updateData();


			Bundle extras = getIntent().getExtras();
			if (extras.getBoolean("auto_start")) {
				startReloadContactList();
			}else if (extras.getBoolean("find")) {
        toggleSearchPanel();
      }
		}

		public void onServiceDisconnected(ComponentName className) {
			imService = null;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so it only updates views while the
	 * activity is in the foreground.
	 */
	MessageReceiver messageReceiver = new MessageReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_screen);

		localstoragehandler = new LocalStorageHandler(this);
		contactListAdapter = new ContactListAdapter(this);

		setTitle("Список контактов");

		MyUtils.updateActionBar(this);
		MyUtils.restoreSettingsContext(this);

		textView = (TextView) findViewById(R.id.contacts_loading);
		searchText = (EditText) findViewById(R.id.searchContact);

		listView = getListView();


		// A non-empty query filters the adapter; an empty one restores the full list and keeps the
		// panel open. It passes resetText false because setText("") would fire this watcher again.
		searchText.addTextChangedListener(new TextWatcher() {
		  @Override
      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          contactListAdapter.getFilter().filter(s.toString());
        } else {
          resetSearchFilter(false, false);
        }
      }

		  @Override
		  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		  }
		  @Override
		  public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
	}

  /**
   * A visible panel is cleared and hidden; a hidden one is shown, focused and given the soft
   * keyboard.
   */
  private void toggleSearchPanel() {
    if (searchText.getVisibility() == View.VISIBLE) {
      resetSearchFilter(true);
    } else {

      searchText.setVisibility(View.VISIBLE);

      searchText.requestFocus();

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }
  }


  private void resetSearchFilter(boolean hidePanel) {
    this.resetSearchFilter(hidePanel, true);
  }

  /**
   * The adapter is reset in every case; when resetText is true, clearing the field re-enters the
   * watcher, which resets the adapter a second time.
   */
  private void resetSearchFilter(boolean hidePanel, boolean resetText) {
    if (resetText) {
      searchText.setText("");
    }
    contactListAdapter.resetFilter();
    if (hidePanel) {
      searchText.setVisibility(View.GONE);

      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

  }

  /**
   * Must mirror onResume exactly: unregisterReceiver and unbindService throw if the receiver or
   * connection is not currently registered or bound.
   */
  @Override
	protected void onPause() {
		unregisterReceiver(messageReceiver);
		unbindService(mConnection);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.restoreSettingsContext(this);
		Log.i("contact list", "restore");

		// BIND_AUTO_CREATE starts the service if needed; the data load waits for
		// onServiceConnected.
		Intent i = new Intent(this, IMService.class);
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);

		IntentFilter mainFilter = new IntentFilter();
		mainFilter.addAction("Take Contact List");
		registerReceiver(messageReceiver, mainFilter);
	}

	/**
	 * Search is closed first, so the filter does not apply to a list that is about to be replaced.
	 * The refreshing text is broadcast before the thread starts.
	 */
	private void startReloadContactList() {

	  resetSearchFilter(true);
		postProccessInfo(getString(R.string.contacts_refreshing), true);

		Thread thread = new Thread() {
			public void run() {
				localstoragehandler.deleteAllContactFromDataBase();

				// This fixed entry is marked as using the app and has order -1, so onListItemClick
				// opens its conversation directly and skips the first-message dialog.
				Contact contact = new Contact();
				contact.use = 1;
				contact.order = -1;
				contact.os = "apple";

				contact.photoUri = "";

				contact.name = "Обратная связь";
				contact.phone = "+70000000000";
				localstoragehandler.addContactToDatabase(contact);

				// Views are never touched on this thread; progress goes out as broadcasts, and the
				// receiver handles them on the main thread.
				reloadContactList();

				postProccessInfo("Обновление информации...", true);

				try {
					sleep(1000);
				} catch (Exception e) {
				}
				// The one-second pause keeps the last text visible. This null-text, show-false
				// broadcast is the signal for the receiver to fetch app-usage flags and refresh
				// the list.
				postProccessInfo(null, false);
			}
		};
		thread.start();
	}

	/**
	 * Both extras are always set, so the receiver can read "show" even when text is null. The
	 * action string must match the filter registered in onResume.
	 */
	private void postProccessInfo(String text, boolean show) {
		Intent broadcastIntent = new Intent("Take Contact List");
		broadcastIntent.putExtra("text", text);
		broadcastIntent.putExtra("show", show);

		sendBroadcast(broadcastIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact, menu);

		// Kept so that showHideLoadingMessage can disable reload and search while loading. Before
		// the menu exists these fields are null, and that method catches the resulting exception.
		reloadItem = menu.findItem(R.id.contact_list_reload);
		findItem = menu.findItem(R.id.contact_list_find);

		return result;
	}

	private MenuItem reloadItem;
  private MenuItem findItem;

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contact_list_reload: {
			startReloadContactList();
			break;
		}
		case R.id.contact_list_find: {
		  toggleSearchPanel();
		  break;
		}
		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// position indexes the currently filtered list, not the full one.
		final Contact contact = contactListAdapter.getItem(position);

		if (contact.use == 1) {
			if ((contact.order != -1 ) && !localstoragehandler.alreadyReceiveMessage(contact.phone)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("Отправка сообщения");
				builder.setMessage(String.format("Вы еще не общались с %s, напишите первым.", contact.name));

        final EditText input = new EditText(this);
        input.setText("Привет!");
        input.setHint("Введите текст сообщения");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

				builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("to", contact.phone);
							params.put("message", input.getText().toString());

							// On success the dialog closes and the service is told to read new
							// messages. A server error is toasted from the JSON reply, and an
							// exception shows the generic cannot-send toast.
							JSONObject json = MessageReader.requestCMD("send_message_from_app", params);
							if (MyUtils.notError(json)) {
								dialog.cancel();
								MyUtils.toast(getApplicationContext(), "Сообщение отправлено.");

								imService.readNewMessages();
							} else
								MyUtils.toastError(getApplicationContext(), json);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				Intent i = new Intent(ContactList.this, Messaging.class);
				i.putExtra("from", contact.phone);

				startActivity(i);
			}
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Приглашение");
			builder.setMessage(String.format("Пригласить %s для обмена сообщениями?", contact.name));
			builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("to", contact.phone);

						// The reply is handled the same way as for a first message, but only the
						// recipient number is sent.
						JSONObject json = MessageReader.requestCMD("send_hello_message_from_app", params);
						if (MyUtils.notError(json)) {
							dialog.cancel();
							MyUtils.toast(getApplicationContext(), "Приглашение к обмену сообщениями отправлено.");
						} else
							MyUtils.toastError(getApplicationContext(), json);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.message_cannot_be_sent, Toast.LENGTH_LONG).show();
					}
				}
			});
			builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	/**
	 * list is what the ListView shows, and originalList is the full stored set that filtering
	 * reads from. setContactList points both at the same array. Filtering only replaces list with
	 * a new array, so originalList stays whole until the next setContactList.
	 */
	private class ContactListAdapter extends BaseAdapter implements Filterable {
		private Contact[] list = null;
		private Contact[] originalList = null;

		private LayoutInflater mInflater;
		private ItemFilter itemFilter = new ItemFilter();

		public ContactListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setContactList(Contact[] list) {
			this.list = originalList = list;
		}

		public void resetFilter() {
	    this.list = this.originalList;
	    this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Requires setContactList first; updateData only attaches the adapter after setting a
			// non-empty list.
			return list.length;
		}

		@Override
		public Contact getItem(int i) {
			return list[i];
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;

			// A new row is inflated and its child views cached in a tagged holder; recycled rows
			// reuse the holder and skip findViewById.
			if (view == null) {
				view = mInflater.inflate(R.layout.contact_row, null);

				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.contactName);
				holder.phone = (TextView) view.findViewById(R.id.contactPhone);
				holder.icon = (ImageView) view.findViewById(R.id.contactAppIcon);
				holder.photo = (ImageView) view.findViewById(R.id.contactPhoto);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Contact contact = this.list[i];
			holder.name.setText(contact.name);
			holder.phone.setText(contact.phone);

			// The else branch matters because a recycled row may still have a visible icon from a
			// contact that uses the app.
			if (contact.use == 1) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setBackgroundResource(R.drawable.ic_launcher);

			} else
				holder.icon.setVisibility(View.GONE);
			// The third argument, 5, is the same value reloadContactList passes to
			// deleteAvatarFile.
			MyUtils.setContactRoundedImage(contact.photoUri,holder.photo,5);
			return view;
		}

		class ViewHolder {
			TextView name;
			TextView phone;
			ImageView icon;
			ImageView photo;
		}

		@Override
		public Filter getFilter() {
			return itemFilter;
		}

		/**
		 * performFiltering runs on the Filter's worker thread, and publishResults runs on the UI
		 * thread. Matching is a case-insensitive substring test on name or phone; for example
		 * "900" matches the phone "+79001234567".
		 */
		private class ItemFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = null;
				if (constraint.length() >= 0) {
					if (originalList != null) {
						String filterString = constraint.toString()
								.toLowerCase();
						results = new FilterResults();

						int count = originalList.length;
						// The array is sized for the worst case, where every contact matches; only
						// the first real_count slots are filled, and publishResults copies exactly
						// that many.
						Contact[] nList = new Contact[count];
						int real_count = 0;
						for (int i = 0; i < count; i++) {
							Contact contact = originalList[i];

							if ((contact.name != null && contact.name.toLowerCase().contains(filterString)) || (contact.phone != null && contact.phone.toLowerCase().contains(filterString))) {
								nList[real_count++] = contact;
							}
						}

						results.values = nList;
						results.count = real_count;
					}
				}
				// Stays null when no list has been loaded yet.
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// A null result clears and hides the search panel. A query with no matches still
				// publishes a zero-length list, which shows an empty screen.
				if (results != null && results.values != null) {
					Contact[] _tmp = new Contact[results.count];
					System.arraycopy(results.values, 0, _tmp, 0, results.count);
					list = _tmp;
					notifyDataSetChanged();
				} else {
				  resetSearchFilter(true, true);
				}
			}
		}
	}

	/**
	 * Returns null unless the contact has at least one photo data row. The id is placed straight
	 * into the selection string, and any exception also yields null.
	 */
	public Uri getPhotoUri(long contactId) {

		ContentResolver contentResolver = getContentResolver();
		Uri photoUri = null;

	    Cursor cursor= null;
		try {

        cursor = contentResolver.query(
        		ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
                        + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                        + "'", null, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
            	return photoUri;
            }
        } else {
        	return photoUri;
        }
        // The URI is built from the contact id, not read from the cursor; the cursor only shows
        // that a photo row exists.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if (cursor != null) {
            cursor.close();
        }
    }
		return photoUri;
	}

	// Normalizes a number to the +7XXXXXXXXXX form, or returns null if it doesn't fit
	private String getCorrectPhone(String phoneNo)
	{
		// Example: "8 (912) 345-67-89" becomes "89123456789", then "79123456789", then
		// "+79123456789". "+7 912 345 67 89" keeps its eleven digits and gets the plus sign. A
		// ten-digit "9123456789" returns null.
		String s = phoneNo.replaceAll("[^0-9]", "");
		if (s.length() > 1) {
			String firstSymbol = s.substring(0, 1);
			if (firstSymbol.equals("8"))
			{
				s = "7" + s.substring(1);
			}
		}
		if (s.length() == 11) {
			String firstSymbol = s.substring(0, 1);
			if (firstSymbol.equals("7")) {
				s = "+" + s;

				return s;
			}
		}
		return null;
	}

	/**
	 * Called from the reload thread. It walks every phone-book contact that has a phone number,
	 * queries all of its numbers, and stores each normalizable number as a separate contact marked
	 * as not using the app. A single Contact instance is reused, with its fields overwritten
	 * before each add.
	 */
	public void reloadContactList() {
		ContentResolver cr = getContentResolver();

		Cursor cur = null;
		try {
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

			Contact contact = new Contact();

			int cnt = 0;
			int cnt_total = 0;
			String name, id;
			Cursor phones;
			Uri photoUri;
			long photoId;
			try {
				// If the count cannot be read, cnt_total stays 0 and nothing is imported.
				cnt_total = cur.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cnt_total > 0) {
				while (cur.moveToNext()) {
					cnt++;
					id = cur.getString(cur.getColumnIndex(BaseColumns._ID));
					name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

						// cnt counts every contact, including those without numbers. So "Импорт
						// 10/250" appears only when the tenth contact has a number.
						if ((cnt % 5) == 0) {
							postProccessInfo(String.format("Импорт %d/%d\n%s", cnt, cnt_total, name), true);
						}

						// The contact id is passed as a bound argument here, unlike the selection
						// string in getPhotoUri.
						phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

						photoId = Long.parseLong(id);

						photoUri = getPhotoUri(photoId);

						// Uses the same size argument, 5, that getView passes when loading the
						// rounded avatar for this photo URI.
						if (photoUri != null)
						    MyUtils.deleteAvatarFile(photoUri.toString(), 5);

						if (phones != null) {
							try {
								while (phones.moveToNext()) {
									String phoneNo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

									String correctPhone = this.getCorrectPhone(phoneNo);
									if (correctPhone == null) {
										Log.i("contact ignore", name + " = " + phoneNo);

										continue;
									}

									// An empty or missing display name falls back to the
									// normalized number.
									contact.name = (name == null || name.length() <= 0) ? correctPhone : name;
									contact.phone = correctPhone;
									contact.os = "";
									contact.use = 0;

									contact.photoUri = (photoUri != null) ? photoUri.toString() : "";
									localstoragehandler.addContactToDatabase(contact);
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								phones.close();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		  if (cur != null)
		    cur.close();
		}
	}

	/**
	 * While loading, the list and the search field are hidden and both menu items are disabled.
	 * Hiding the list does not make the search field visible again.
	 */
	public void showHideLoadingMessage(boolean show) {

		if (show) {
			textView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			searchText.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		try {
			reloadItem.setEnabled(!show);
			findItem.setEnabled(!show);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter is attached on the first non-empty load; later loads only notify it. When
	 * storage is empty, a prompt is broadcast with show true, which leaves the loading text
	 * visible. Any exception is ignored.
	 */
	public void updateData() {
		try {
			Contact[] list = localstoragehandler.fetchContactsFromDataBase();
			if (list.length > 0) {
				contactListAdapter.setContactList(list);

				if (getListAdapter() == null)
					setListAdapter(contactListAdapter);
				else
					contactListAdapter.notifyDataSetChanged();

				showHideLoadingMessage(false);
			} else
				postProccessInfo("Список контактов пуст, попробуйте его обновить.", true);
		} catch (Exception e) {

		}
	}

	/**
	 * Handles every progress broadcast. Only the final null-text, show-false broadcast triggers
	 * the network query and the list refresh.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Broadcast receiver", "received a contacts");

			String action = intent.getAction();
			if (action.equals("Take Contact List")) {
				Bundle extras = intent.getExtras();
				String text = extras.getString("text");
				boolean show = extras.getBoolean("show");

				if (text == null && !show) {
					try {
						String[] phones = localstoragehandler.fetchPhonesFromDataBase();

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("phones", TextUtils.join(",", phones));

						// All stored numbers are sent joined by commas. The "phones" object in the
						// reply updates the use flags before updateData re-reads storage.
						JSONObject json = MessageReader.requestCMD("get_use_app", null, null, params);
						if (MyUtils.notError(json))
							localstoragehandler.updateUseAppInformation(json.getJSONObject("phones"));
						else
							MyUtils.toastError(getApplicationContext(), json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Null text clears the TextView. updateData then runs after the loading text is
				// hidden, so the refreshed list becomes visible.
				textView.setText(text);
				showHideLoadingMessage(show);

				if (text == null && !show)
					updateData();
			}
		}
	}
}
