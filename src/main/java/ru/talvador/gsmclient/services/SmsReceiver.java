package ru.talvador.gsmclient.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talvador.gsmclient.Manifest;

/**
 * Reads the password SMS the service sends after registration or a password reset and hands the
 * password to Login. Other SMS are left alone.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final Pattern PASSWORD_SMS = Pattern.compile("Ваш пароль: (\\S+)");

	@Override
	public void onReceive(Context context, Intent intent) {
		// The parts of one long SMS come together; their bodies make up the text.
		String text = "";
		for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent))
			text += part.getMessageBody();
		Matcher m = PASSWORD_SMS.matcher(text);
		if (m.matches()) {
			Intent i = new Intent(IMService.NEW_PASSWORD_READED_FROM_SMS);
			i.putExtra("password", m.group(1));
			context.sendBroadcast(i, Manifest.permission.C2D_MESSAGE);
		}
	}
}
