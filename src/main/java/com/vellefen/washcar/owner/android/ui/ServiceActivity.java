/*
 * Shows the server's service description page in a WebView and closes when the title's back
 * control is tapped. ViewUtils.inject fills the annotated webView field and binds onClickBack. It
 * must therefore run after setContentView and before webView is used.
 */
package com.vellefen.washcar.owner.android.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;

/**
 * 服务说明：在 WebView 中显示服务端的服务内容页面
 */
public class ServiceActivity extends BaseActivity {

	@ViewInject(R.id.webView1)
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);
		ViewUtils.inject(this);

		// The page loads asynchronously inside the WebView; onCreate does not wait for it.
		webView.loadUrl(Constants.SERVICEPAGE_URL);
	}

	@OnClick(R.id.titleBack)
	public void onClickBack(View v) {
		finish();
	}
}
