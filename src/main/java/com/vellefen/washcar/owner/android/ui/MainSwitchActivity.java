/*
 * Hosts the app's bottom tabs as an ActivityGroup. Each tab starts MainActivity,
 * HistoryOrderActivity, SettingActivity or MoreActivity through the local activity manager and
 * swaps that activity's decor view into the container. position records the shown tab (0 main, 1
 * orders, 2 settings, 4 more), so clicking the current tab does nothing. The order and profile
 * tabs need an account; without one they launch LoginActivity for result.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.R;

public class MainSwitchActivity extends ActivityGroup {

	private LocalActivityManager mLocalActivityManager;

	int position = 0;

	static final int LOGINCODE = 0;
	
	@ViewInject(R.id.container) LinearLayout activitys;

	@ViewInject(R.id.mainPageBtn) RadioButton mainPageBtn;
	
	@ViewInject(R.id.historyOrderBtn) RadioButton orderBtn;
	
	@ViewInject(R.id.myProfileBtn) RadioButton settingBtn;
	
	@ViewInject(R.id.moreBtn) RadioButton moreBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_switch);
		ViewUtils.inject(this);

		position = 0;
		View v = getLocalActivityManager().startActivity(
				"mainPage", // id
				new Intent(this, MainActivity.class)// 跳转路径
				).getDecorView();

		activitys.addView(v);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@OnClick(R.id.mainPageBtn)
	public void onClickMainPage(View view) {
		
		mainPageBtn.setChecked(true);
		
		if (position != 0) {
			// The container is cleared before each swap so only one child's decor view is attached
			// at a time.
			activitys.removeAllViews();// 移除所有视图
			View v = getLocalActivityManager().startActivity(
					"mainPage",
					new Intent(this, MainActivity.class)).getDecorView();

			activitys.addView(v);
			position = 0;
		}
	}

	@OnClick(R.id.myProfileBtn)
	public void onClickMyBtn(View view) {
		
		settingBtn.setChecked(true);
		
		AppContext app = (AppContext)getApplication();
		
		// 检查是否登录
		if (app.getAccount() == null) {	
			// The tab is not switched here; position keeps the previous tab until the login result
			// arrives.
			Intent in = new Intent(this, LoginActivity.class);
			startActivityForResult(in, LOGINCODE);
		
		} else if (position != 2) {
			activitys.removeAllViews();// 移除所有视图
			View v = getLocalActivityManager().startActivity("setting",
					new Intent(this, SettingActivity.class)).getDecorView();

			activitys.addView(v);
			position = 2;
		}
	}

	@OnClick(R.id.historyOrderBtn)
	public void onClickHistoryOrder(View view) {
		
		orderBtn.setChecked(true);

		AppContext app = (AppContext)getApplication();
		
		// 检查是否登录
		if (app.getAccount() == null) {			
			Intent in = new Intent(this, LoginActivity.class);
			startActivityForResult(in, LOGINCODE);
		
		} else
		
		if ( position != 1) {
			activitys.removeAllViews();// 移除所有视图
			View v = getLocalActivityManager().startActivity("orderlist",
					new Intent(this, HistoryOrderActivity.class)).getDecorView();

			activitys.addView(v);
			position = 1;
		}
	}

	@OnClick(R.id.moreBtn)
	public void onClickMoreBtn(View view) {
		
		moreBtn.setChecked(true);
		
		if (position != 4) {
			activitys.removeAllViews();// 移除所有视图
			View v = getLocalActivityManager().startActivity("more",
					new Intent(this, MoreActivity.class)).getDecorView();

			activitys.addView(v);
			position = 4;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both RESULT_OK and RESULT_CANCELED lead back to the main tab, which also re-checks the
		// main radio button that the tab click had moved.
		if (requestCode == LOGINCODE)
		{
			onClickMainPage(null);
		}
	}
}
