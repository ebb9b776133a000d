/*
 * Edits the account's name and gender, prefilled from AppContext, and sends them through
 * SettingService.modifyUserInfo while a progress dialog is open. backReulst closes that dialog
 * and, on success, returns RESULT_OK so the settings screen can show the name again. Back and the
 * back image button return RESULT_CANCELED.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.service.SettingService;

public class UserInfoActivity extends BaseActivity {
    @ViewInject(R.id.nameText)EditText editName;
    @ViewInject(R.id.maleText) TextView male;
    @ViewInject(R.id.femalText) TextView femal;
    /**
     * The gender choice is sent on save as "male" or "femal"; the colours of the two TextViews
     * show which one is selected.
     */
    boolean bmale = true;
    SettingService settingSvc = new SettingService();
    private ProgressDialog dialog;
    
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ViewUtils.inject(this);
        
        AppContext app = (AppContext)getApplication();
		if(!app.getAccount().getLastName().isEmpty()) {
			editName.setText(app.getAccount().getLastName());
		}
		
        // Only the exact string "femal" selects female; anything else, including an empty string,
        // shows male.
        if(app.getAccount().getGender().equals("femal")) {
        	femal.setTextColor(0xff00aff0);
    		male.setTextColor(0xffababab);
    		bmale = false;
        } else {
        	male.setTextColor(0xff00aff0);
        	femal.setTextColor(0xffababab);
        	bmale = true;
        }
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
   
	@OnClick(R.id.femalBtn)
	public void onClickAboveText(View view) {
		male.setTextColor(0xffababab);
		femal.setTextColor(0xff00aff0);
		bmale = false;
	}
    
	@OnClick(R.id.maleBtn)
	public void onClickBelowText(View view)
	{
		male.setTextColor(0xff00aff0);
		femal.setTextColor(0xffababab);
		bmale = true;
	}
	
	@OnClick(R.id.nameOKBtn) public void onClickInfoOk(View view)
	{
		// A name must be 1 to 10 Java chars long; a name made only of spaces still passes the
		// empty check.
		if(editName.getText().toString().isEmpty()) {
			Tools.AlertOK(this, "提示", "请输入称谓!");
		} else if(editName.getText().toString().length() > 10) {
			Tools.AlertOK(this, "提示", "称谓长度不能大于10个字符！");
		} else {
			AppContext app = (AppContext)getApplication();
		    dialog = new ProgressDialog(this);
			dialog.setMessage("正在保存用户信息，请稍后...");
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.show();
			// The activity itself is passed along with the user id, token, gender and name.
			settingSvc.modifyUserInfo(app.getAccount().getUserId().toString(), 
					app.getAccount().getToken(), bmale?"male":"femal", editName.getText().toString(), this);
		}
	}
	
	/**
	 * Uses the dialog shown in onClickInfoOk, so it must run only after that. On failure the
	 * dialog closes and the screen stays open for another try.
	 */
	public void backReulst(boolean isSuccess) {
		dialog.dismiss();
		if(isSuccess) {
			Intent in = new Intent();
			setResult(RESULT_OK, in);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent in = new Intent();
		setResult(RESULT_CANCELED, in);
		finish();
	}
	
	@OnClick(R.id.backimgbtn)
	public void onClickBack(View view) {
		Intent in = new Intent();
		setResult(RESULT_CANCELED, in);
		finish();
	}
}
