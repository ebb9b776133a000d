/*
 * Builds a quoted key="value" order string, signs it and passes the signed string to PayTask. The
 * activity and callback are kept from construction and reused by every pay call.
 */
package com.vellefen.android.common.pay.alipay;

import android.app.Activity;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Signs an order with Keys.PRIVATE and pays it through the Alipay SDK on a worker thread. The
 * callback gets the answer on the main thread; a failure to sign or pay gives a Result with no code.
 */
public class AliPayUtils {
	private Activity activity;
	private AliPayCallback callback;

	public AliPayUtils(Activity activity, AliPayCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Each call starts its own thread and returns at once, so the blocking signing and PayTask
	 * work stays off the main thread; the answer arrives later through callback.updateResult.
	 */
	public void pay(final String orderId, final String subject, final String body, final String price) {
		new Thread() {
			@Override
			public void run() {
				String raw = null;
				try {
					String orderInfo = "partner=\"" + Keys.DEFAULT_PARTNER + "\"&seller_id=\"" + Keys.DEFAULT_SELLER
							+ "\"&out_trade_no=\"" + orderId + "\"&subject=\"" + subject + "\"&body=\"" + body
							+ "\"&total_fee=\"" + price + "\"";
					// Base64 output can contain +, / and =, so the signature is URL-encoded before
					// it is appended.
					String sign = URLEncoder.encode(sign(orderInfo, Keys.PRIVATE), "UTF-8");
					raw = new PayTask(activity).pay(orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// raw stays null when signing or paying throws, and Result turns that into a null
				// code.
				final Result result = new Result(raw);
				// The callback runs on the activity's main thread, so it may touch views.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						callback.updateResult(result);
					}
				});
			}
		}.start();
	}

	/**
	 * Decodes a Base64 PKCS#8 RSA key, signs the UTF-8 bytes of content with SHA1withRSA and
	 * returns the signature as one-line Base64, since NO_WRAP adds no line breaks.
	 */
	private static String sign(String content, String privateKey) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(content.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
