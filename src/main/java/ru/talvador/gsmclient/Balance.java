/*
 * Shows the account balance and offers three ways to top it up. On each resume, loadBalance
 * fetches the balance on a worker thread. It hands the result back as a broadcast tagged with this
 * instance's token, and MessageReceiver writes the text, reveals the top-up button and remembers
 * the contract id in userId. The button opens a chooser: the SMS path checks the sum and sends a
 * text with userId to 900; the card path opens BalanceCard with sum and user_id extras; the
 * terminal path only shows instructions. onResume binds the service and registers the balance
 * receiver, and onPause releases both.
 */
package ru.talvador.gsmclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

import ru.talvador.gsmclient.communication.MessageReader;
import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.interfaces.IAppManager;
import ru.talvador.gsmclient.services.IMService;
import ru.talvador.gsmclient.tools.LocalStorageHandler;

public class Balance extends Activity {

	private Button addBalanceButton;
	private TextView currentBalance;
	private AlertDialog.Builder builder;
	/**
	 * Set and cleared by mConnection; null until the service binding connects and again after it
	 * is lost.
	 */
	private IAppManager imService = null;
	/**
	 * Contract id from the latest balance broadcast, used in the SMS text and the card extras;
	 * null until the first balance arrives.
	 */
	private String userId = null;
	private LocalStorageHandler localstoragehandler;
	/**
	 * Random per activity instance; MessageReceiver ignores any "Take BALANCE" broadcast not
	 * carrying this exact value, so another instance's result is not shown here.
	 */
	private final String balanceToken = UUID.randomUUID().toString();
	/** The receivers of the last sendSMS, replaced by the next send and released at destroy. */
	private BroadcastReceiver sentReceiver, deliveredReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.balance_screen);
		this.localstoragehandler = new LocalStorageHandler(this);

		this.addBalanceButton = (Button) this.findViewById(R.id.add_balance_button);
		this.currentBalance = (TextView) this.findViewById(R.id.current_balance);

		this.setTitle("Баланс");
		MyUtils.updateActionBar(this);

		// Built once and shown on every button press; the tapped item index picks the branch in
		// the switch below.
		this.builder = new AlertDialog.Builder(this);
		this.builder.setTitle("Пополнение баланса");
		final CharSequence[] items = {
				"Сбербанк (sms), комиссия - 0%",
				"Любой картой, комиссия - 4%",
				"Через терминал, комиссия - 10%"};

		this.builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					AlertDialog.Builder builder = new AlertDialog.Builder(Balance.this);
					builder.setTitle("Пополнение баланса");
					builder.setMessage("Введите сумму для пополнения:");


					final EditText input = new EditText(Balance.this);
					// Prefilled with 300 and limited to numeric input, but the text is still
					// parsed and range-checked on confirm.
					input.setText("300");
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					builder.setView(input);

					builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String balance = input.getText().toString();
							// Stays 0 when parseInt throws, for example on empty text or a number
							// too large for int, so bad input falls through to the minimum-sum
							// message.
							int sum = 0;
							try {
								sum = Integer.parseInt(balance);
							} catch (Exception e) {
							}
							// For example "5" gives sum 5 and only the toast, while "300" with
							// userId "42" yields the text "gsm-inform 42 300".
							if (sum >= 10) {
								final String sms = String.format("gsm-inform %s %d", userId, sum);
								String sendSmsText = "Будет отправлено смс на номер 900 с текстом: " + sms;
								MyUtils.createDialog(Balance.this,
										sendSmsText,
										"Пополнение баланса",
										null,
										null,
										"Отправить смс",
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Runs only after the second confirmation dialog, so
										// nothing is sent on the first confirm.
										sendSMS("900", sms);
									}
								}).show();

							} else {
								MyUtils.toast(Balance.this, "Некорректная сумма, минимальная - 10 руб.");
							}
						}
					});
					builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();

					break;
				}
				case 1: {
					AlertDialog.Builder builder = new AlertDialog.Builder(Balance.this);
					builder.setTitle("Пополнение баланса");
					builder.setMessage("Введите сумму для пополнения:");


					final EditText input = new EditText(Balance.this);
					input.setText("300");
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					builder.setView(input);

					builder.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String balance = input.getText().toString();
							int sum = 0;
							try {
								sum = Integer.parseInt(balance);
							} catch (Exception e) {
							}
							// Card payments need at least 300; the sum goes on as a string because
							// BalanceCard reads it with getStringExtra.
							if (sum >= 300) {
								Intent s = new Intent(Balance.this, BalanceCard.class);
								s.putExtra("sum", String.valueOf(sum));
								s.putExtra("user_id", Balance.this.userId);
								startActivity(s);
							} else {
								MyUtils.toast(Balance.this, "Некорректная сумма, минимальная - 300 руб.");
							}
						}
					});

					builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					builder.show();

					break;
				}
				// The terminal option takes no input and only shows the instructions dialog.
				case 2:
					String textTerminal =
							"Чтобы пополнить баланс через терминал, найдите ближайший, более удобный и выгодный вам терминал, " +
									"затем зайдите в раздел Другие, найдите кнопку нашего сервиса GSM-Inform, введите id вашего кабинета и " +
									"необходимую сумму и произведите оплату.";
					// todo: придумать формат текста
					MyUtils.createDialog(Balance.this, textTerminal, "Пополнение баланса", null).show();

					break;
				// Any index other than the three items just closes the chooser.
				default:
					dialog.dismiss();
				}
			}
		});

		this.addBalanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.show();
			}
		});

	}

	/**
	 * Shows a placeholder, then requests the balance off the main thread; the result reaches the
	 * views through a broadcast, whose receiver runs on the main thread.
	 */
	private void loadBalance() {
		this.currentBalance.setText("Получаю...");
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					final JSONObject b = MessageReader.requestCMD("get_balance");
					if (MyUtils.notError(b)) {
						Intent i = new Intent("Take BALANCE");
						// Restricting the package keeps the broadcast inside this app.
						i.setPackage(Balance.this.getPackageName());
						i.putExtra("token", Balance.this.balanceToken);
						// getString throws JSONException if a key is absent, which lands in the
						// catch below and shows the generic failure toast.
						i.putExtra("balance", b.getString("balance"));
						i.putExtra("currency", b.getString("currency"));
						i.putExtra("id", b.getString("id"));
						Balance.this.sendBroadcast(i);
					} else {
						MyUtils.toastError(Balance.this, b);
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyUtils.toast(Balance.this, "Не удалось получить информацию о балансе.");
				}
			}
		};
		t.start();
	}

	/**
	 * Keeps imService in step with the IMService binding made in onResume and dropped in onPause.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// called when the service is connected
			Balance.this.imService = ((IMService.IMBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// called when the service connection is lost
			Balance.this.imService = null;
		}
	};

	public MessageReceiver messageReceiver = new MessageReceiver();

	public class MessageReceiver extends BroadcastReceiver {

		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("Broadcast receiver ", "received a balance");
			// Both the action and the per-instance token must match; anything else is ignored
			// without changing the screen.
			if (intent.getAction().equals("Take BALANCE")
					&& Balance.this.balanceToken.equals(intent.getStringExtra("token"))) {
				Balance.this.userId = intent.getStringExtra("id");
				// todo: string resource
				String text = String.format("Договор №%s, %s %s",
						Balance.this.userId, intent.getStringExtra("balance"), intent.getStringExtra("currency"));
				Balance.this.currentBalance.setText(text);
				Balance.this.addBalanceButton.setVisibility(View.VISIBLE);
				// Set again on every accepted broadcast so the long press copies the current
				// userId; returning false leaves the event unconsumed.
				Balance.this.currentBalance.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						MyUtils.setClipboard(Balance.this, Balance.this.userId);
						// todo: string resource
						MyUtils.toast(Balance.this, "Ваш номер договора скопирован в буфер обмена.");
						return false;
					}
				});


			}
		}
	}

	@Override
	protected void onPause() {
		// Undoes exactly what onResume registered and bound; the pairing must stay intact, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		unregisterReceiver(this.messageReceiver);
		unbindService(this.mConnection);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The SMS result receivers are released only here or on the next send, not in onPause, so
		// they stay registered while the activity is paused.
		unregisterSmsReceivers();
		super.onDestroy();
	}

	/**
	 * sendSMS always registers both receivers together, so a non-null sentReceiver stands for both
	 * being registered.
	 */
	private void unregisterSmsReceivers() {
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
			unregisterReceiver(deliveredReceiver);
			sentReceiver = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.restoreSettingsContext(this);
		Log.i("settings list", "restore");
		// Binding, receiver registration and the balance reload all repeat on each resume, so
		// returning from BalanceCard or the SMS flow shows a fresh balance.
		bindService(new Intent(this, IMService.class), this.mConnection, Context.BIND_AUTO_CREATE);
		IntentFilter i1 = new IntentFilter();
		i1.addAction("Take BALANCE");
		registerReceiver(this.messageReceiver, i1);
		this.loadBalance();
	}

	private void sendSMS(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Fires a broadcast with action SMS_SENT whose result code sentReceiver reads; deliveredPI
		// does the same with SMS_DELIVERED.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);

		// Drops the previous send's receivers first so repeated sends do not stack receivers and
		// show duplicate result dialogs.
		unregisterSmsReceivers();
		//---when the SMS has been sent---
		registerReceiver(sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// RESULT_OK means the message left the device; any other code, such as a radio or
				// service failure, shows the error dialog.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					MyUtils.createDialog(Balance.this, "Смс отправлено на номер 900, подтвердите пополнение баланса в ответном смс.",
							"Отправка смс", null).show();
					break;
				default:
					MyUtils.createDialog(Balance.this, "Не удалось отправить сообщение", "Ошибка", null).show();
					break;
				}
			}
		}, new IntentFilter(SENT));

		//---when the SMS has been delivered---
		registerReceiver(deliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
			}
		}, new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();
		// A null service-center address uses the default; sentPI and deliveredPI trigger the
		// receivers registered above.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}
}
