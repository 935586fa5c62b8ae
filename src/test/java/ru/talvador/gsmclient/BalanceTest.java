/*
 * Robolectric tests of the Balance screen: the contract line, top-up by SMS, card and terminal,
 * the minimum sums, and the registration and unregistration of SMS result receivers. They also
 * check that BalanceCard posts the payment order into its WebView. PostingWebView records postUrl
 * so the posted url and body can be checked.
 */
package ru.talvador.gsmclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.talvador.gsmclient.tools.MyWebViewClient;

public class BalanceTest extends AppTestBase {

	/** Robolectric's WebView drops postUrl: record it. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Filled by postUrl during activity setup and read by the test afterwards.
		 */
		String url, body;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			this.url = url;
			this.body = new String(body);
		}
	}

	private String id;
	private ActivityController<Balance> screen;

	private Balance open() throws Exception {
		// Each call registers the user again on the server and starts a new screen.
		signIn("79001112233");
		screen = Robolectric.buildActivity(Balance.class).setup();
		Balance b = screen.get();
		View button = b.findViewById(R.id.add_balance_button);
		// The top-up button appears only once the balance has loaded, so waiting for it waits for
		// the server reply.
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		String text = ((TextView) b.findViewById(R.id.current_balance)).getText().toString();
		assertTrue(text, text.matches("Договор №\\d+, 0\\.00 руб\\."));
		assertEquals(View.VISIBLE, button.getVisibility());
		// "Договор №" is 9 characters, so for "Договор №1001, 0.00 руб." this yields "1001".
		id = text.substring(9, text.indexOf(','));
		return b;
	}

	/** Top-up button, route item, the sum typed, "Продолжить": the dialog shown last. */
	private AlertDialog topUp(Balance b, int route, String sum) {
		// Clears earlier toasts, so lastToast only sees what this top-up shows.
		ShadowToast.reset();
		b.findViewById(R.id.add_balance_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(route);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A null sum skips the amount dialog, as needed for the terminal route, which only shows
		// information.
		if (sum != null) {
			((EditText) shadowOf(d).getView()).setText(sum);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private int smsReceivers() {
		// Counts only receivers for the SMS sent and delivered results.
		return (int) shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction("SMS_SENT") || r.intentFilter.hasAction("SMS_DELIVERED")).count();
	}

	@Test
	public void balanceShowsContractAndTopsUpBySmsCardAndTerminal() throws Exception {
		Balance b = open();
		AlertDialog d = topUp(b, 0, "300");
		assertEquals("Будет отправлено смс на номер 900 с текстом: gsm-inform " + id + " 300", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("900", sms.getDestinationAddress());
		assertEquals("gsm-inform " + id + " 300", sms.getText());
		// sent again, then the screen is left: one receiver per result, none after
		topUp(b, 0, "300").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, smsReceivers());
		screen.pause().stop().destroy();
		// Destroying the screen must unregister every result receiver.
		assertEquals(0, smsReceivers());

		b = open();
		topUp(b, 1, "300");
		Intent card = shadowOf(b).getNextStartedActivity();
		assertEquals(BalanceCard.class.getName(), card.getComponent().getClassName());
		assertEquals("300", card.getStringExtra("sum"));
		assertEquals(id, card.getStringExtra("user_id"));

		// Route 2 shows a dialog whose text mentions the terminal.
		assertTrue(shadowOf(topUp(b, 2, null)).getMessage().toString().contains("терминал"));
	}

	@Test
	public void topUpMinimums() throws Exception {
		Balance b = open();
		topUp(b, 0, "9");
		assertEquals("Некорректная сумма, минимальная - 10 руб.", lastToast());
		assertTrue(shadowOf(topUp(b, 0, "10")).getMessage().toString().endsWith("gsm-inform " + id + " 10"));
		// A valid sum shows no toast.
		assertNull(lastToast());
		// The card minimum is 300, and non-numeric text is rejected the same way as a sum below
		// it. No card screen is started.
		for (String sum : new String[] { "299", "сто" }) {
			topUp(b, 1, sum);
			assertEquals("Некорректная сумма, минимальная - 300 руб.", lastToast());
			assertNull(shadowOf(b).getNextStartedActivity());
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void cardPaymentPostsOrderInWebView() {
		BalanceCard c = Robolectric.buildActivity(BalanceCard.class,
				new Intent(app, BalanceCard.class).putExtra("sum", "300").putExtra("user_id", "1001")).setup().get();
		WebView w = c.findViewById(R.id.webView);
		PostingWebView s = Shadow.extract(w);
		assertEquals("https://payments153.paysecure.ru/pay/order.cfm", s.url);
		// The body is form-encoded, so splitting on "&" gives the fields.
		List<String> fields = Arrays.asList(s.body.split("&"));
		assertTrue(s.body, fields.contains("OrderAmount=300"));
		// The order number is the user id, a dash, and then digits.
		assertTrue(s.body, fields.stream().anyMatch(f -> f.matches("OrderNumber=1001-\\d+")));
		assertTrue(s.getWebViewClient() instanceof MyWebViewClient);
		// MyWebViewClient returns true and loads the url into the same view, which
		// getLastLoadedUrl then shows.
		assertTrue(s.getWebViewClient().shouldOverrideUrlLoading(w, "https://payments153.paysecure.ru/pay/step2"));
		assertEquals("https://payments153.paysecure.ru/pay/step2", s.getLastLoadedUrl());
	}
}
