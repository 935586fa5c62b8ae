/*
 * Opens a card payment page in a WebView by POSTing order fields. The amount and user_id come from
 * the intent extras set by Balance. The order number joins user_id with the current Unix time in
 * seconds.
 */
package ru.talvador.gsmclient;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

import ru.talvador.gsmclient.communication.MyUtils;
import ru.talvador.gsmclient.tools.MyWebViewClient;

public class BalanceCard extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Оплата с карты");
		MyUtils.updateActionBar(this);
		this.setContentView(R.layout.balance_card_screen);
		WebView webView = (WebView) this.findViewById(R.id.webView);
		webView.setWebViewClient(new MyWebViewClient());

		HashMap<String, String> params = new HashMap<String, String>();
		// Whole seconds since the epoch; for example 1234567 ms gives "1234", so the order id
		// becomes "<user_id>-1234" and differs for each second.
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		String orderId = this.getIntent().getStringExtra("user_id") + "-" + ts;
		params.put("Merchant_ID", "YOUR_MERCHANT_ID");
		params.put("OrderNumber", orderId);
		params.put("OrderCurrency", "RUB");
		params.put("OrderComment", "GSM-INFORM");
		params.put("URL_RETURN", "");
		params.put("OrderAmount", this.getIntent().getStringExtra("sum"));
		params.put("FirstName", "GSM-INFORM");
		params.put("LastName", "GSM-INFORM");
		params.put("Email", "support@shop.example");
		params.put("MobilePhone", "");
		params.put("Address", "");
		params.put("City", "");
		params.put("AssistIdPayment", "0");
		String postData = "";
		String formatTerm;
		// Joins the pairs as key=value with "&" only between them; HashMap gives no fixed order,
		// so the field order in the body can vary.
		for (Map.Entry<String, String> entity : params.entrySet()) {
			formatTerm = String.format("%s=%s", entity.getKey(), entity.getValue());
			if (postData.length() > 0) {
				postData += "&";
			}
			postData += formatTerm;
		}
		String url = "https://payments153.paysecure.ru/pay/order.cfm";
		// postUrl loads the URL with a POST request carrying these bytes as the body.
		webView.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
	}
}
