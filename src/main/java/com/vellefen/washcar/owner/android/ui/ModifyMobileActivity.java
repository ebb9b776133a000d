/*
 * Rebinds the logged-in account to a new mobile number. The form takes the number and a plate,
 * validates both locally, shows a progress dialog and calls SettingService.modifyMobile with the
 * account's user id and token. finishLogin ends the operation: a non-null account returns
 * RESULT_OK with mobile and name extras. Back from the title or the back key simply finishes.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.washcar.owner.android.Account;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.service.SettingService;

public class ModifyMobileActivity extends BaseActivity {

	@ViewInject(R.id.carNumber) EditText carNumber;

	@ViewInject(R.id.numberText) EditText mobile;

	private ProgressDialog dialog;
	
	SettingService settingSvc = new SettingService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_mobile);
		ViewUtils.inject(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@OnClick(R.id.modifyMobileOK)
	public void onClickLoginBtn(View view) {
				
		String phone = mobile.getText().toString();
		// The account is read without a null check, so this screen assumes a logged-in user.
		AppContext app = (AppContext)getApplication();
		
		// Checks run in order: empty, same as the current mobile, then the pattern; the first that
		// fails shows its message and nothing is sent.
		if (phone.isEmpty()) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}

		else if ( phone.equals(app.getAccount().getMobile()) ) {
			Toast.makeText(this, " 不能绑定当前手机号", Toast.LENGTH_SHORT).show();
		}
		
		else if (!phone.matches(Constants.mobileExpression)) {
			Toast.makeText(this, "输入手机号格式错误，请重新输入", Toast.LENGTH_SHORT)
					.show();
		}

		else {
			
			// Upper-cased for the pattern check, and sent so.
			String number = carNumber.getText().toString().toUpperCase();
			
			if (number.isEmpty())
				Toast.makeText(this, "请输入车牌", Toast.LENGTH_SHORT).show();
			else {

				if ( !number
						.matches(Constants.regExpression)) {
					Toast.makeText(this, "请输入车牌错误，请重新输入!", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				dialog = new ProgressDialog(this);
				dialog.setMessage("正在重新绑定，请稍后...");
				dialog.setCancelable(false);// 不能用“返回键”取消
				dialog.setInverseBackgroundForced(false);
				dialog.show();
				
				// The new number is read from the field again instead of from phone; at this point
				// it holds the same text.
				settingSvc.modifyMobile( app.getAccount().getUserId().toString(), app.getAccount().getToken().toString(), mobile.getText().toString(), number, this);
			}
		}
	}
	
	public void finishLogin(Account account) {
		
		// Dismisses the dialog shown by onClickLoginBtn, so a request must have been made first;
		// on a null account the user stays to correct the input.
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
	@Override
	public void onBackPressed() {
		
		// No result is set, so the caller receives the Activity default of RESULT_CANCELED.
		finish();
	}
	
	
	@OnClick(R.id.loginTitleText)
	public void onClickBack(View view) {
		
		finish();
	}
}
