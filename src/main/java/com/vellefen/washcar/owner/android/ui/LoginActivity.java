/*
 * Runs the owner's sign-in screen: the user enters a mobile number, requests a verification code,
 * types the code and, when the car-number row is shown, a plate. These go to LoginService together
 * with the device id. Requesting a code disables its button and starts a one-second countdown
 * driven by a Handler. getCodeCnt records that a code was asked for, so login is refused before
 * then. finishLogin and quickLogin end a request by closing the progress dialog, and the result
 * goes back through setResult: RESULT_OK with mobile and name, or RESULT_CANCELED on back.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.Account;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.service.LoginService;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.carNumberLayout)
	RelativeLayout carNumberBar;

	@ViewInject(R.id.carNumberEdit)
	EditText carNumberEdit;

	@ViewInject(R.id.numberText)
	EditText mobileNum;

	@ViewInject(R.id.getAuthCodeBtn)
	Button getCodeBtn;

	@ViewInject(R.id.authCode)
	EditText authCode;

	private ProgressDialog dialog;

	/**
	 * Seconds left before another code may be requested; sendValCoderunnable counts it down and
	 * setSendTimes puts it back to 60 once it reaches zero.
	 */
	private int maxWaiteCount = 60;
	private String buttonText = "获取验证码";
	/**
	 * Counts code requests since the mobile number was last found empty or malformed; login is
	 * refused while it is zero or less.
	 */
	int getCodeCnt = 0;

	/**
	 * 通讯相关
	 */
	LoginService loginSvc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ViewUtils.inject(this);
		
		loginSvc = new LoginService(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@OnClick(R.id.getAuthCodeBtn)
	public void onClickGetAuthCode(View view) {
		String mobile = mobileNum.getText().toString();
		if (mobile.isEmpty())
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		else if (!mobile.matches(Constants.mobileExpression)) {
			getCodeCnt = 0; // 如果改变手机号，获取验证码得重新获取
			Toast.makeText(this, "输入手机号格式错误，请重新输入", Toast.LENGTH_SHORT)
					.show();
		} else {
			getCodeCnt++;

			// The button stays disabled until the countdown runs out; the first tick is posted one
			// second later, and the code request is sent at the same time.
			getCodeBtn.setEnabled(false);
			getCodeBtn.setTextColor(0xFFABABAB);
			getCodeBtn.setText(maxWaiteCount + "秒后再获取");
			handler.postDelayed(sendValCoderunnable, 1000);
			loginSvc.getAuthCode(mobile);
		}
	}

	@OnClick(R.id.loginBtn)
	public void onClickLoginBtn(View view) {
		String mobile = mobileNum.getText().toString();
		if (mobile.isEmpty()) {
			getCodeCnt = 0;
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}

		else if (!mobile.matches(Constants.mobileExpression)) {
			getCodeCnt = 0;
			Toast.makeText(this, "输入手机号格式错误，请重新输入", Toast.LENGTH_SHORT)
					.show();
		}

		else if (getCodeCnt <= 0)
			Toast.makeText(this, "请先获取校验码", Toast.LENGTH_SHORT).show();
		else {

			String code = authCode.getText().toString();
			if (code.isEmpty())
				Toast.makeText(this, "请输入校验码", Toast.LENGTH_SHORT).show();
			else {
				String carNumber = carNumberEdit.getText().toString()
						.toUpperCase();

				// The plate is checked only while its row is visible; when the row is hidden,
				// whatever the field holds, even empty text, is still passed on.
				if (carNumberBar.getVisibility() == View.VISIBLE) {
					if (carNumber.isEmpty()) {
						Toast.makeText(this, "请输入车牌", Toast.LENGTH_SHORT).show();
						return;
					}

					if (!carNumber
							.matches(Constants.regExpression)) {
						Toast.makeText(this, "输入车牌号格式错误, 请重新输入!例如:川A00000",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// 开始发送登录请求 。。。
				
				AppContext app = (AppContext)this.getApplication();
				
				// A fresh non-cancelable dialog is made for each attempt; finishLogin and
				// quickLogin dismiss it, so each expects a login request to have been started
				// first.
				dialog = new ProgressDialog(this);
				dialog.setMessage("正在登陆，请稍后...");
				dialog.setCancelable(false);// 不能用“返回键”取消
				dialog.setInverseBackgroundForced(false);
				dialog.show();

				loginSvc.LoginForAuthCode(mobile, code, app.getTelephonyDeviceId(),
						carNumber);
			}
		}
	}

	@OnClick(R.id.loginTitleText)
	public void onClickLoginTitleText(View view) {

		Intent backIntent = new Intent();
		// Back from the title and the hardware back key both report RESULT_CANCELED, so the caller
		// can tell this apart from a successful login.
		LoginActivity.this.setResult(RESULT_CANCELED, backIntent);

		LoginActivity.this.finish();
	}

	@Override
	public void onBackPressed() {

		Intent backIntent = new Intent();
		LoginActivity.this.setResult(RESULT_CANCELED, backIntent);

		LoginActivity.this.finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the countdown stops updating the button once the activity is
		// gone.
		handler.removeCallbacks(sendValCoderunnable);
	}

	/**
	 * Each tick lowers the count and reposts itself after one second. From 60 the first tick shows
	 * 59 and the sixtieth reaches 0. The next tick resets the count and re-enables the button,
	 * about 61 seconds after the click.
	 */
	Runnable sendValCoderunnable = new Runnable() {

		@Override
		public void run() {
			if (maxWaiteCount <= 0) {
				setSendTimes();
				getCodeBtn.setEnabled(true);
				getCodeBtn.setTextColor(0xFFF33B31);
				getCodeBtn.setText(buttonText);
			} else {
				maxWaiteCount--;
				getCodeBtn.setText(maxWaiteCount + "秒后可发送");
				handler.postDelayed(this, 1000);
			}
		}
	};
	private Handler handler = new Handler();

	public void showCarNumberBar() {
		carNumberBar.setVisibility(View.VISIBLE);
	}

	public void hideCarNumberBar() {
		carNumberBar.setVisibility(View.GONE);
	}

	private void setSendTimes() {
		maxWaiteCount = 60;
	}

	
	
	/**
	 * 登陆结束，如果验证成功，则返回，否则待用户重新输入
	 * 
	 * @param account
	 */
	public void finishLogin(Account account) {
		
		// The dialog is dismissed in both cases; only a non-null account ends the activity,
		// sending mobile and name back under the keys "mobile" and "name".
		dialog.dismiss();
		
		if (account != null)
		{
			Intent backIntent = new Intent();
			
			Bundle bundle = new Bundle();

			bundle.putString("mobile", account.getMobile());
			bundle.putString("name", account.getName());
			
			backIntent.putExtras(bundle);

			this.setResult(RESULT_OK, backIntent);
			
			this.finish();
		}
	}

	public void quickLogin() {
		
		// Asks for confirmation; on OK the fields are read again and LoginQuick is sent instead of
		// LoginForAuthCode.
		dialog.dismiss();
		// 登陆失败后，再次输入，需要用户确定，避免用户输入错误。
		Tools.AlertOKCancel(this, "提示", "该车牌不是您曾下过订单的车牌，如果您是新用户请选择创建新账号，否则请重输。", new Tools.AlertCB() {
			@Override
			public void onOK() {
				// Rechecks that the mobile and code are non-empty and, while its row is visible,
				// the plate; the mobile pattern and getCodeCnt are not checked again here.
				String mobile = mobileNum.getText().toString();
				if (mobile.isEmpty()) 
					Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				else {

					String code = authCode.getText().toString();
					if (code.isEmpty()) 
						Toast.makeText(LoginActivity.this, "请输入校验码", Toast.LENGTH_SHORT).show();
					else {

						String carNumber = carNumberEdit.getText().toString().toUpperCase();

						if (carNumberBar.getVisibility() == View.VISIBLE) {
							if (carNumber.isEmpty()) {
								Toast.makeText(LoginActivity.this, "请输入车牌", Toast.LENGTH_SHORT).show();
								return;
							}

							if (!carNumber                 
									.matches(Constants.regExpression)) {
								Toast.makeText(LoginActivity.this, "请输入车牌错误，请重新输入!",Toast.LENGTH_SHORT).show();
								return;
							}
						}
						// 开始发送登录请求 。。。
						
						AppContext app = (AppContext)LoginActivity.this.getApplication();
						
						dialog = new ProgressDialog(LoginActivity.this);
						dialog.setMessage("正在登陆，请稍后...");
						dialog.setCancelable(false);// 不能用“返回键”取消
						dialog.setInverseBackgroundForced(false);
						dialog.show();
						
						loginSvc.LoginQuick(mobile, code, app.getTelephonyDeviceId(), carNumber);
					}
				}

			}

		});
	}
}
