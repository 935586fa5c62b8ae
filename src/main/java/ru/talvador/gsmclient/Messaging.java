/*
 * Shows the conversation with one contact, whose id arrives as the "from" intent extra, and lets
 * the user send text and an optional picture to that contact. Stored messages are read from local
 * storage up to a per-contact page limit and shown by an inner adapter, which lists messages still
 * being sent after the stored ones. A send runs on a worker thread that posts its outcome back to
 * the main thread through a Handler; on success the bound service is asked to read new messages,
 * and a "Take Message List" broadcast then drops the pending rows and reloads. Static maps keep
 * each contact's page limit and scroll position across new instances of the screen. A picture from
 * the gallery or camera is shrunk, turned upright by its EXIF tag and previewed before it is sent.
 */
package ru.talvador.gsmclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.imageutils.ImageLoader;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.tools.LocalStorageHandler;
import ru.talvador.gsmclient.types.Contact;
import ru.talvador.gsmclient.types.Message;

public class Messaging extends Activity {
	private static final int MESSAGE_CANNOT_BE_SENT = 0;

	public String username;

	private Cursor dbCursor;
	private EditText messageText;
	private ListView list;
	private ProgressBar progressBar;
	private EditText messageHistoryText;
	private AlertDialog.Builder builder;
	private Button sendMessageButton;
	private Button cancelButton;
	private Button attachButton;
	private ImageView attachImageView;
	private RelativeLayout attachRelativeLayout;
	private RelativeLayout container;

	private LocalStorageHandler localstoragehandler;
	private MessageListAdapter messageAdapter;
	/**
	 * Contact id from the intent extra. It is the key into both static maps, and a row counts as
	 * incoming when its sender equals this value.
	 */
	private String from;
	private Contact contact;
	private Button downloadPreviosMessages;
	/**
	 * Number of stored messages fetched per reload. Each tap of the history button adds 30, and
	 * the value is saved per contact in lastLimitList.
	 */
	private int limit = 30;

	/**
	 * True from onCreate until the first updateData that actually shows rows. While it is true,
	 * showDownloadButton does nothing.
	 */
	private boolean firstLoaded;

	/**
	 * Multi-select mode. When true, rows show checkboxes and the options menu items become
	 * visible.
	 */
	private boolean selectable = false;

	/**
	 * Ids of checked messages, kept as strings. Entering select mode, check all and uncheck all
	 * each replace it with a fresh list.
	 */
	private ArrayList<String> selectedIdList = new ArrayList<String>();

	public ImageLoader imgLoader;

	/**
	 * Static, so these entries outlive the activity for as long as the process lives. In
	 * scrollPosition, -1 means no restore is pending.
	 */
	private static HashMap<String, Integer> lastLimitList = new HashMap<String, Integer>();
	private static HashMap<String, Integer> scrollPosition = new HashMap<String, Integer>();

	/**
	 * Static so the attachment preview survives the activity being rebuilt. onCreate passes it to
	 * showHideAttachImage together with lastAttachBitmap.
	 */
	private static boolean sendAttach = false;

	/**
	 * Last image put into the preview. It is set only in previewCapturedImage.
	 */
	private static Bitmap lastAttachBitmap = null;

	/**
	 * Reloads up to limit stored messages for this contact. Until there is a row, stored or still
	 * being sent, an empty result changes nothing and the adapter stays detached.
	 */
	public void updateData(boolean goToBottom) {
		// Any exception from storage or the adapter is printed and swallowed, and the list keeps
		// showing what it had.
		try {
			Message[] list = localstoragehandler.fetchMessagesFromDataBase(
					from, limit);

			// Once the adapter is attached, the third condition holds, so a later empty fetch
			// still replaces the rows and clears them.
			if (list.length > 0 || messageAdapter.sendingMessages != null || this.list.getAdapter() != null) {

				messageAdapter.setMessageList(list);
				if (this.list.getAdapter() == null) {
					this.list.setAdapter(messageAdapter);
				} else {
					messageAdapter.notifyDataSetChanged();
				}

				// A saved position, from onPause or from a hide or reload action, wins over
				// goToBottom and is reset to -1, so it is applied only once. For example, if
				// onPause saved 12, the next reload selects row 12 and stores -1.
				if (scrollPosition.get(from) != null
						&& scrollPosition.get(from) != -1) {
					this.list.setSelection(scrollPosition.get(from));
					scrollPosition.put(from, -1);
				} else {
					if (goToBottom)
						scrollToBottom();
				}
				// Cleared only once the list is shown, which keeps the history button hidden until
				// then.
				firstLoaded = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shown only when a full page of limit rows is loaded. Fewer rows means the whole history
	 * already fits. The count also includes messages still being sent.
	 */
	protected void showDownloadButton() {
		
		// The outer check skips the call when the button is already visible.
		if (downloadPreviosMessages.getVisibility() != View.VISIBLE)
			if (!firstLoaded && messageAdapter != null
					&& messageAdapter.getCount() >= limit)
				downloadPreviosMessages.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of showDownloadButton. It only touches the view when the button is not already gone.
	 */
	protected void hideDownloadButton() {
		if (downloadPreviosMessages.getVisibility() != View.GONE)
			downloadPreviosMessages.setVisibility(View.GONE);
	}

	/**
	 * Needs a "from" string extra naming a stored contact, because contact.name is read straight
	 * away. No messages are loaded here; the first load happens when the service connects after
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything loads so the history button cannot appear until updateData has shown
		// data.
		firstLoaded = true;
		localstoragehandler = new LocalStorageHandler(this);
		// Created now but attached to the ListView only when updateData first has rows to show.
		messageAdapter = new MessageListAdapter(this);

		setContentView(R.layout.messaging_screen);

		messageText = (EditText) findViewById(R.id.message);
		list = (ListView) findViewById(R.id.list);
		sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
		downloadPreviosMessages = (Button) findViewById(R.id.button);
		attachButton = (Button) findViewById(R.id.attachButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		attachImageView = (ImageView) findViewById(R.id.attachImageView);
		attachRelativeLayout = (RelativeLayout) findViewById(R.id.attachRelativeLayout);
		container = (RelativeLayout) findViewById(R.id.container);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		from = getIntent().getExtras().getString("from");
		contact = localstoragehandler.fetchOneContactFromDataBase(from);

		setTitle(contact.name);
		MyUtils.updateActionBar(this, contact.photoUri);

		// Returning to a chat shows as many messages as were loaded last time. A first visit
		// starts at 30 and records that value.
		if (lastLimitList.get(from) != null)
			limit = lastLimitList.get(from);
		else {
			limit = 30;
			lastLimitList.put(from, limit);
		}

		list.setDivider(null);

		imgLoader = new ImageLoader(this);

		hideDownloadButton();
		downloadPreviosMessages.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Keeps the same message in view after older ones are added at the top, by moving
				// the first visible index down by the number of rows gained. For example, with 30
				// rows and row 0 at the top, the limit becomes 60, 60 rows load, and selection
				// goes to 0 + 30 = 30, the same message as before.
				int prev_count = messageAdapter.getCount();
				int prev_first_position = list.getFirstVisiblePosition();

				limit += 30;

				lastLimitList.put(from, limit);

				// Passing false avoids the jump to the bottom; the setSelection below sets the
				// final position.
				updateData(false);

				int new_count = messageAdapter.getCount();

				int new_message_count = new_count - prev_count;

				int new_first_position = prev_first_position
						+ new_message_count;

				list.setSelection(new_first_position);

				// Hidden after loading. onScroll shows it again once the top is reached and a full
				// page is loaded.
				hideDownloadButton();

			}

		});

		// The gallery item uses request code 1 and the camera item uses request code 0.
		// onActivityResult tells the two results apart by these codes.
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Отправка фотографии");
		CharSequence[] items = { "Фото из альбома", "Снимок с камеры" };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// gallery

					Intent pickPhoto = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(pickPhoto, 1);

					break;
				case 1:
					// take a photo
					Intent takePicture = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(takePicture, 0);

					break;
				default:
					dialog.dismiss();
					break;
				}

			}
		});

		attachButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				builder.show();

			}
		});

		// Hides the preview and clears sendAttach, so the next send carries text only.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showHideAttachImage(false, null);

			}
		});

		// message and reply are fields of this one listener, so every send shares them, and the
		// worker thread and its posted runnables read them.
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			CharSequence message;
			JSONObject reply;

			// Created on the main thread while onCreate runs, so every runnable posted to it runs
			// on the UI thread.
			Handler handler = new Handler();

			@Override
			public void onClick(View arg0) {

				message = messageText.getText();

				// A send needs text or an attachment; an empty message with no attachment is
				// ignored.
				if (message.length() > 0 || sendAttach) {

					Message _msg = new Message();
					_msg.message = message.toString();
					// The sender is the stored login, or an empty string if the setting is
					// missing.
					_msg.from = MyUtils.settings.getString("login","");
					_msg.to = from;
					// The "nophoto" marker makes the pending row show the placeholder picture,
					// since getView draws noimage for it.
					if (sendAttach)
						_msg.imageUrl = "nophoto";
					
					// The message appears at once as a pending row after the stored ones. The
					// returned index is used to remove that row if the send fails.
					final int sendingIndex = messageAdapter
							.addMessageToSendingList(_msg);
					updateData(true);
					messageText.setText("");
					// The progress bar replaces the send button until the worker finishes; the
					// last posted runnable restores both.
					sendMessageButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);

					Thread thread = new Thread() {

						public void run() {
							// error stays true unless MyUtils.notError accepts the reply, so both
							// an error reply and a thrown exception remove the pending row.
							boolean error = true;

							try {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("to", from);
								params.put("message", message.toString());

								// The image sent is the preview's bitmap, which
								// previewCapturedImage has already resized and rotated.
								if (sendAttach) {
									BitmapDrawable dr = (BitmapDrawable) attachImageView.getDrawable();
									Bitmap bitmap = dr
											.getBitmap();
									reply = MessageReader.requestCMD(
											"send_message_from_app", params,
											bitmap, null);

								} else
									reply = MessageReader.requestCMD("send_message_from_app",
											params);

								// On success the pending row stays in place. It is dropped when
								// MessageReceiver handles a "Take Message List" broadcast.
								if (MyUtils.notError(reply)) {
									error = false;
									handler.post(new Runnable() {

										@Override
										public void run() {
											messageText.setText("");
											if (sendAttach)
												showHideAttachImage(false, null);
											imService.readNewMessages();
										}
									});

								} else {
									handler.post(new Runnable() {

										@Override
										public void run() {
											MyUtils.toastError(
													getApplicationContext(),
													reply);

										}
									});
								}

							} catch (Exception e) {
								// Any exception during the request ends in this generic toast.
								handler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(
												getApplicationContext(),
												R.string.message_cannot_be_sent,
												Toast.LENGTH_LONG).show();

									}
								});
							}

							// Removing the pending row and reloading run on the UI thread, because
							// the adapter backs the ListView.
							if (error)
								handler.post(new Runnable() {

									@Override
									public void run() {
										messageAdapter
												.deleteMessageFromSendingList(sendingIndex);
										updateData(true);

									}
								});

							// Always posted, whatever the outcome, so the send button comes back.
							handler.post(new Runnable() {

								@Override
								public void run() {
									sendMessageButton
											.setVisibility(View.VISIBLE);
									progressBar.setVisibility(View.GONE);
								}
							});

						}
					};
					thread.start();
				}
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
				// The button is offered only while the first row is visible; showDownloadButton
				// adds its own checks.
				if (firstVisibleItem == 0)
					showDownloadButton();
				else
					hideDownloadButton();
			}
		});

		// A long press on a row then goes through onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(list);

		// Restores the attachment state held in the static fields, for example after the screen is
		// rotated.
		showHideAttachImage(sendAttach, lastAttachBitmap);

		// firstLoaded is still true here, because nothing has loaded yet, so the keyboard is
		// hidden every time the screen is created.
		if (firstLoaded) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Uri selectedImage;
		switch (requestCode) {
		// Camera result. If the returned intent has no URI, the small bitmap in its "data" extra
		// is used instead.
		case 0:
			if (resultCode == RESULT_OK) {

				selectedImage = imageReturnedIntent.getData();

				Bitmap imageBitmap = null;
				if (selectedImage == null) {
					imageBitmap = (Bitmap) imageReturnedIntent.getExtras().get(
							"data");
				}

				previewCapturedImage(selectedImage, imageBitmap);

			}

			break;
		// Gallery result, which is only read through its URI. Cancelled results and other request
		// codes leave the preview unchanged.
		case 1:

			if (resultCode == RESULT_OK) {
				selectedImage = imageReturnedIntent.getData();
				previewCapturedImage(selectedImage, null);
			}
			break;
		}
	}

	/**
	 * Makes the longer side scaleSize and scales the other side by the aspect ratio, truncated.
	 * For example, 4000x3000 at 800 gives width 800, factor 0.75 and height 600. A square gets
	 * scaleSize on both sides, and smaller images are enlarged the same way, so 400x300 becomes
	 * 800x600.
	 */
	public Bitmap resizeImageForImageView(Bitmap bitmap, int scaleSize) {
		int originalWidth = bitmap.getWidth();
		int originalHeight = bitmap.getHeight();
		int newWidth = -1;
		int newHeight = -1;
		float multFactor = -1.0F;
		if (originalHeight > originalWidth) {
			newHeight = scaleSize;
			multFactor = (float) originalWidth / (float) originalHeight;
			newWidth = (int) (newHeight * multFactor);
		} else if (originalWidth > originalHeight) {
			newWidth = scaleSize;
			multFactor = (float) originalHeight / (float) originalWidth;
			newHeight = (int) (newWidth * multFactor);
		} else if (originalHeight == originalWidth) {
			newHeight = scaleSize;
			newWidth = scaleSize;
		}
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight,
				false);
	}

	/**
	 * Showing swaps the text input container for the preview and swaps the attach button for the
	 * cancel button. A null bitmap leaves the ImageView's current picture in place. Hiding only
	 * changes visibility and the flag.
	 */
	private void showHideAttachImage(boolean show, Bitmap bitmap) {
		if (show) {
			sendAttach = true;
			if (bitmap != null)
				attachImageView.setImageBitmap(bitmap);
			attachRelativeLayout
					.setVisibility(RelativeLayout.VISIBLE);
			container.setVisibility(RelativeLayout.GONE);
			cancelButton.setVisibility(Button.VISIBLE);
			attachButton.setVisibility(Button.GONE);
		} else {
			attachRelativeLayout.setVisibility(RelativeLayout.GONE);
			container.setVisibility(RelativeLayout.VISIBLE);
			cancelButton.setVisibility(Button.GONE);
			attachButton.setVisibility(Button.VISIBLE);
			sendAttach = false;
		}

	}

	/**
	 * A camera bitmap is used as it is. Otherwise the URI is resolved to a file path through
	 * MediaStore and decoded at reduced size. Any exception, such as an unresolved path or a
	 * failed decode, hides the preview instead.
	 */
	private void previewCapturedImage(final Uri selectedImage,
			final Bitmap externalBitmap) {
		Bitmap thumbnail;
		try {

			String picturePath = null;
			if (externalBitmap != null)
				thumbnail = externalBitmap;
			else {
				picturePath = getPath(selectedImage);
				BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
				// Reads the size first and decodes near the 800 px of the resize below, so a
				// full-resolution photo is not held in memory whole.
				sizeOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, sizeOptions);
				sizeOptions.inSampleSize = calculateInSampleSize(sizeOptions, 800, 800);
				sizeOptions.inJustDecodeBounds = false;
				thumbnail = BitmapFactory.decodeFile(picturePath, sizeOptions);
			}

			// The camera bitmap is resized here too, to 800 on its longer side.
			thumbnail = resizeImageForImageView(thumbnail, 800);

			Bitmap thumbnail_r = thumbnail;
			// Only file-based images are rotated, because the EXIF tag is read from the file path.
			if (picturePath != null)
				thumbnail_r = imageOrientationValidator(thumbnail, picturePath);

			// Kept statically so onCreate can restore the preview later.
			lastAttachBitmap = thumbnail_r;

			showHideAttachImage(true, thumbnail_r);

		} catch (Exception e) {

			showHideAttachImage(false, null);
			e.printStackTrace();
		}
	}

	/**
	 * Reads the EXIF orientation, defaulting to 1 (normal), and rotates by 90, 180 or 270 degrees
	 * for those tags. All other values fall to the default and leave the bitmap unchanged. An
	 * IOException returns the bitmap unrotated.
	 */
	private Bitmap imageOrientationValidator(Bitmap bitmap, String path) {

		ExifInterface ei;
		try {
			ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					1);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateImage(bitmap, 90);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateImage(bitmap, 180);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateImage(bitmap, 270);
				break;

			case ExifInterface.ORIENTATION_NORMAL:
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns a new rotated bitmap, drawn with filtering. On OutOfMemoryError it recycles the
	 * source, deletes a file named after the current time (MM-dd-yy-hh-mm-ss) under RYB_pic on
	 * external storage if one exists, and returns null. With null, lastAttachBitmap becomes null
	 * and the preview keeps whatever picture it had.
	 */
	private Bitmap rotateImage(Bitmap source, float angle) {
		Bitmap bitmap = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		try {
			bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
					source.getHeight(), matrix, true);
		} catch (OutOfMemoryError err) {
			source.recycle();
			CharSequence s = DateFormat.format("MM-dd-yy-hh-mm-ss",
					new Date().getTime());

			String fullPath = Environment.getExternalStorageDirectory()
					+ "/RYB_pic/" + s.toString() + ".jpg";

			if (new File(fullPath).exists()) {
				new File(fullPath).delete();
			}
			bitmap = null;
			err.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns the rounded smaller of the two ratios, not a power of two, so neither side drops far
	 * below the request. For example, 4000x3000 with a request of 800x600 gives ratios 5 and 5, so
	 * 5. An image that already fits gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		// outHeight and outWidth are only set after a bounds-only decode, so call this after one.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Otherwise 1 is returned. Example with unequal ratios: a 3000-wide, 4000-high image with
		// a request of 800x800 gives heightRatio 5 and widthRatio round(3.75) = 4, so 4, which
		// leaves a width of 750.
		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}
		return inSampleSize;
	}

	/**
	 * Looks up the file path in the MediaStore DATA column of the first row for the URI.
	 * managedQuery ties the cursor to this activity's lifecycle. An empty result makes getString
	 * throw, and previewCapturedImage catches that.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Cancels the notification with the given id through the system NotificationManager.
	 */
	public static void cancelNotification(Context ctx, int notifyId) {
		NotificationManager nMgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(notifyId);
	}

	/**
	 * Set only while the service is bound; it is null before onServiceConnected and after a
	 * disconnect.
	 */
	private IAppManager imService;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			imService = ((IMService.IMBinder) serviceBinder).getService();

			// The first load after each onResume happens here, scrolled to the bottom unless a
			// saved position is pending.
			updateData(true);
		}

		public void onServiceDisconnected(ComponentName className) {
			imService = null;

			Toast.makeText(Messaging.this, R.string.local_service_stopped,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so the two calls stay paired.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver();

	/**
	 * Undoes what onResume set up and saves the first visible row so the next updateData restores
	 * it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(messageReceiver);
		unbindService(mConnection);

		scrollPosition.put(from, list.getFirstVisiblePosition());

	}

	@Override
	protected void onResume() {
		super.onResume();

		bindService(new Intent(this, IMService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		IntentFilter i = new IntentFilter();
		// Must match the action of the broadcasts sent elsewhere in the app.
		i.addAction("Take Message List");
		registerReceiver(messageReceiver, i);

		MyUtils.restoreSettingsContext(this);
	}

	/**
	 * Posted so the selection is applied after the ListView has laid out the new data. The count
	 * includes pending rows, so the newest pending message ends up in view.
	 */
	private void scrollToBottom() {
		list = (ListView) findViewById(R.id.list);
		list.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...

				list.setSelection(list.getCount() - 1);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (localstoragehandler != null)
			localstoragehandler.close();

		if (dbCursor != null)
			dbCursor.close();

	}

	/**
	 * Lists stored messages first and pending ones after them; position p at or past
	 * messages.length maps to sendingMessages[p - messages.length]. For example, with 30 stored
	 * and 2 pending, position 31 is sendingMessages[1]. getCount and getItem read messages.length,
	 * so setMessageList must run before either is used.
	 */
	private class MessageListAdapter extends BaseAdapter {

		private Message[] messages = null;
		private Message[] sendingMessages = null;
		private LayoutInflater mInflater;

		public MessageListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setMessageList(Message[] list) {
			messages = list;
		}

		public void setSendingList(Message[] list) {
			sendingMessages = list;
		}

		public void clearSendingList() {
			sendingMessages = null;
		}

		public int getCount() {
			int cnt = messages.length;
			if (sendingMessages != null)
				cnt += sendingMessages.length;
			return cnt;
		}

		public Message getItem(int position) {
			return position >= messages.length ? sendingMessages[position
					- messages.length] : messages[position];
		}

		/**
		 * Copies the array into a new one that is one longer and returns the index of the added
		 * message: 0 for the first, otherwise the old length. For example, with two pending it
		 * returns 2, and the array now holds 3.
		 */
		public int addMessageToSendingList(Message message) {
			int length;
			if (sendingMessages == null) {
				sendingMessages = new Message[1];
				sendingMessages[0] = message;
				length = 0;
			} else {
				length = sendingMessages.length;
				Message _temp[] = new Message[length + 1];
				System.arraycopy(sendingMessages, 0, _temp, 0, length);
				_temp[length] = message;
				sendingMessages = _temp;
			}
			return length;
		}

		/**
		 * Ignores an out-of-range index. Removing the last remaining element sets the list back to
		 * null; otherwise the elements are copied without the one at index. For example, length 3
		 * and index 1 keeps elements 0 and 2.
		 */
		public void deleteMessageFromSendingList(int index) {
			if (this.sendingMessages != null) {
				int length = sendingMessages.length;
				if (index < 0 || index >= length)
					return;

				if (length == 1)
					clearSendingList();
				else {
					Message _tmp[] = new Message[length - 1];
					int i = 0;
					int j = 0;
					while (i < length) {
						if (i == index) {
							i++;
						} else
							_tmp[j++] = sendingMessages[i++];
					}
					sendingMessages = _tmp;
				}
			}
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Two types, so a recycled row always comes from the layout that matches its direction.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Message msg = getItem(position);
			// Type 0 is a message sent by the contact and uses in_row; type 1 is the user's own
			// message and uses out_row.
			return msg.from.equals(from) ? 0 : 1;
		}

		/**
		 * Views are recycled, so each visible property of the row is set again for every position.
		 * The holder saves repeated findViewById calls.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Message msg = getItem(position);
			int itemType = getItemViewType(position);
			if (convertView == null) {
				if (itemType == 0)
					convertView = mInflater.inflate(R.layout.in_row, null);
				else
					convertView = mInflater.inflate(R.layout.out_row, null);

				holder = new ViewHolder();
				holder.message = (TextView) convertView
						.findViewById(R.id.message);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.messageCheckBox);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// With no URL the image is hidden; "nophoto" shows the placeholder background, and any
			// other URL is loaded by ImageLoader.
			if (msg.imageUrl == null || msg.imageUrl.length() <= 0) {
				holder.image.setVisibility(View.GONE);
			} else {
				if (msg.imageUrl.equals("nophoto"))
					holder.image.setBackgroundResource(R.drawable.noimage);
				else
					imgLoader.DisplayImage(msg.imageUrl, holder.image);
				holder.image.setVisibility(View.VISIBLE);
				// The position is kept in the tag so the click handler opens this row's message
				// even after the view is reused.
				holder.image.setTag(position);

				holder.image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Message msg = getItem((Integer) v.getTag());
						Intent i = new Intent(Messaging.this, FullScreenImage.class);
						i.putExtra("image_file", imgLoader.fileCache
								.getFullFileName(msg.imageUrl));
						i.putExtra("text", msg.message);
						startActivity(i);
					}

				});
				// Hidden messages are drawn with half-transparent images and grey text.
				holder.image.setAlpha(msg.hidden == 1 ? 0.5f : 1f);
			}
			// msg.message must not be null, because its length is read here.
			if (msg.message.length() <= 0)
				holder.message.setVisibility(View.GONE);
			else {
				holder.message.setText(msg.message);
				holder.message.setVisibility(View.VISIBLE);
			}

			if (msg.date == null || msg.date.length() <= 0)
				holder.date.setVisibility(View.GONE);
			else {
				holder.date.setText(MyUtils.dateToDateAgo(msg.date));
				holder.date.setVisibility(View.VISIBLE);
			}

			holder.position = position;

			holder.message
					.setTextColor(Color.parseColor(msg.hidden == 1 ? "#999999"
							: "#232323"));

			// The checkbox tag carries the message id. Its checked state comes from
			// selectedIdList, and a click updates that list and the count in the title.
			if (selectable) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setTag(Integer.valueOf(msg.id));
				holder.checkBox.setChecked(selectedIdList.indexOf(String
						.valueOf(msg.id)) != -1);
				holder.checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox checkBox = (CheckBox) v;
						String id = String.valueOf(checkBox.getTag());
						if (checkBox.isChecked()) {
							selectedIdList.add(id);
						} else {
							selectedIdList.remove(id);
						}
						updateSelectedItemCount();

					}
				});
			} else
				holder.checkBox.setVisibility(View.GONE);

			return convertView;
		}

		class ViewHolder {
			TextView message;
			TextView date;
			ImageView image;
			CheckBox checkBox;
			int position;
		}

	}

	/**
	 * Inflates the full menu and then removes items that do not apply. Hidden messages keep
	 * "show", while others keep "hide" and "hideSelect"; "reload" stays only for real image URLs.
	 * If something fails, the exception is printed and whatever is left of the menu is shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.getId() == list.getId()) {
			getMenuInflater().inflate(R.menu.message, menu);
			try {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				Message message = messageAdapter.getItem(info.position);

				if (message.hidden == 1) {
					menu.removeItem(R.id.hide);
					menu.removeItem(R.id.hideSelect);
				} else {
					menu.removeItem(R.id.show);
				}

				if (message.imageUrl == null || message.imageUrl.length() <= 0
						|| message.imageUrl.equals("nophoto")) {
					menu.removeItem(R.id.reload);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Message message = null;
		try {
			message = messageAdapter.getItem(info.position);
		} catch (Exception e) {
			message = null;
			e.printStackTrace();
		}
		if (message == null)
			return super.onContextItemSelected(item);
		else {
			switch (item.getItemId()) {
			// Empty text copies nothing. Exceptions are swallowed, and the item still counts as
			// handled.
			case R.id.copy:
				try {
					if (message.message != null && message.message.length() > 0) {
						MyUtils.setClipboard(this, message.message);
						MyUtils.toast(this,
								"Текст сообщения скопирован в буффер обмена.");
					}
				} catch (Exception e) {
				}
				return true;

			// An image URL, including "nophoto", goes through MyUtils.shareImage together with any
			// text already put in the intent. Text alone is sent as text/plain, and a message with
			// neither shares nothing.
			case R.id.share:
				try {
					boolean text = message.message != null
							&& message.message.length() > 0;
					boolean image = message.imageUrl != null
							&& message.imageUrl.length() > 0;

					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					if (text)
						shareIntent.putExtra(Intent.EXTRA_TEXT, message.message);
					if (image) {
						// send image

						File shareImage = new File(imgLoader.fileCache.getFullFileName(message.imageUrl));
						MyUtils.shareImage(this, shareIntent, shareImage);
					} else if (text) {
						// share text only...
						shareIntent.setType("text/plain");
						startActivity(shareIntent);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;

			case R.id.hide:
			// Both items call hideOrShowMessage, with true meaning hide. The scroll position is
			// saved first so the reload keeps the view in place.
			case R.id.show:

				this.localstoragehandler.hideOrShowMessage(
						String.valueOf(message.id),
						item.getItemId() == R.id.hide);
				scrollPosition.put(from, list.getFirstVisiblePosition());
				updateData(false);

				return true;

			// Enters select mode with an empty selection: the title shows the count, the options
			// menu is rebuilt to show its items, and rows are redrawn with checkboxes. Nothing
			// happens if select mode is already on.
			case R.id.hideSelect:
				if (!selectable) {
					selectable = true;
					selectedIdList = new ArrayList<String>();

					updateSelectedItemCount();

					invalidateOptionsMenu();

					messageAdapter.notifyDataSetChanged();
				}
				return true;

			case R.id.reload:
				try {
					boolean image = message.imageUrl != null
							&& message.imageUrl.length() > 0
							&& message.imageUrl.equals("nophoto") == false;

					// Deletes the cached file and the memory entry so that ImageLoader has to
					// fetch the image again when the rows are redrawn.
					if (image) {
						// drop the cached copy so the image is loaded again

						String fileName = imgLoader.fileCache
								.getFullFileName(message.imageUrl);
						new File(fileName).delete();
						imgLoader.memoryCache.remove(message.imageUrl);

						scrollPosition.put(from, list.getFirstVisiblePosition());
						updateData(false);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;

			default:
				return super.onContextItemSelected(item);
			}

		}
	}

	public void updateSelectedItemCount() {

		setTitle("Элем.: " + selectedIdList.size());
	}

	/**
	 * invalidateOptionsMenu calls this again whenever select mode changes. Outside select mode
	 * every item is hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.messages_check, menu);
		if (!selectable)
			for (int i = 0; i < menu.size(); ++i)
				menu.getItem(i).setVisible(false);

		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Leaves select mode and restores the contact name as the title.
		case R.id.messages_check_cancel:
			selectable = false;
			invalidateOptionsMenu();
			setTitle(localstoragehandler.getContactName(from));
			messageAdapter.notifyDataSetChanged();
			break;

		// Selects stored messages only; pending rows are not included.
		case R.id.messages_check_all:
			selectedIdList = new ArrayList<String>();
			for (Message message : messageAdapter.messages) {
				selectedIdList.add(String.valueOf(message.id));
			}
			updateSelectedItemCount();
			messageAdapter.notifyDataSetChanged();
			break;

		case R.id.messages_uncheck_all:
			selectedIdList = new ArrayList<String>();
			updateSelectedItemCount();
			messageAdapter.notifyDataSetChanged();
			break;

		// Hides each selected message and then reloads. Select mode and the selection stay as they
		// are, and an empty selection only shows a toast.
		case R.id.messages_trash:
			if (selectedIdList.size() > 0) {
				for (String id : selectedIdList) {
					localstoragehandler.hideOrShowMessage(id, true);
				}
				updateData(false);
				break;
			} else {
				MyUtils.toast(this, "Выберите сообщения для удаления.");
				break;
			}

		default:
			return super.onMenuItemSelected(featureId, item);
		}
		return true;

	}

	/**
	 * Handles the "Take Message List" broadcast. It drops all pending rows, reloads scrolled to
	 * the bottom, marks this contact's messages as read, and then sends a "Take Friend List"
	 * broadcast.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Broadcast receiver", "received a messages");
			if (intent.getAction().equals("Take Message List")) {
				messageAdapter.clearSendingList();
				updateData(true);
				localstoragehandler.markMessagesAsReaded(from);
				Intent i1 = new Intent("Take Friend List");
				sendBroadcast(i1);
			}
		}
	}

}
