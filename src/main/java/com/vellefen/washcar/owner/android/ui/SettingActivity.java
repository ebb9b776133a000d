/*
 * Shows the signed-in account held by AppContext (name, mobile, balance, and lists of cars and
 * parking addresses) and lets the user edit each part through child activities started for a
 * result. onResume rebuilds every view from the account. onActivityResult changes only the part
 * that was edited, keeping each account list and its rows in the same order so that a list index
 * is also a row index. Logout clears the account and asks the hosting MainSwitchActivity to show
 * its main page, so this activity has to run with that parent.
 */
package com.vellefen.washcar.owner.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.CarProperty;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.service.LogoutService;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {
	/**
	 * The request codes tell onActivityResult which child activity answered, so each one is
	 * distinct.
	 */
	protected static final int ACCOUNT_REQCODE = 0;
	private static final int CARINFO_REQCODE = 1;
	private static final int CARADDRESS_REQCODE = 2;
	private static final int USERINFO_REQCODE = 3;
	@ViewInject(R.id.myPhone) TextView phone;
	@ViewInject(R.id.myProfile) TextView profile;
	@ViewInject(R.id.balanceText) TextView balance;
	@ViewInject(R.id.addCar) LinearLayout carList;
	@ViewInject(R.id.addAddress) LinearLayout addrList;
	LogoutService logoutSvc = new LogoutService();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ViewUtils.inject(this);
    }
    
    @Override 
    protected void onStart() { 
    	super.onStart();

    }

    @Override
    protected void onResume() {
    	super.onResume();
    	AppContext app = (AppContext) getApplication();
    	Double value = 0.0;
    	if(app.getAccount().getAccountData() != null) {
    		// The stored amount is read as an integer in hundredths, so 1234 shows as 12.34; with
    		// no account data the balance shows 0.0.
    		value = app.getAccount().getAccountData().getAmount().intValue() / 100.0;
    	}
    	
    	// An empty name falls back to a fixed label, and the same rule runs again after the user
    	// info screen returns.
    	if(app.getAccount().getName().isEmpty()) 
    		profile.setText("称谓");
    	else {
    	    profile.setText(app.getAccount().getName());
    	}
    	phone.setText(app.getAccount().getMobile());
    	balance.setText("余额 " + value.toString() + "元");
    	
    	// Both lists are rebuilt from scratch on every resume, so rows that onActivityResult added
    	// are replaced here by the account's current contents.
    	carList.removeAllViews();
    	addrList.removeAllViews();
        ArrayList<CarStopPosition> positions = app.getAccount().getCarsStopPosition();
        // show at most the first five stored addresses
    	int cnt = 5;
    	if(cnt > positions.size())
    		cnt = positions.size();
    	// addAddr inserts at index 0, so walking from cnt - 1 down to 0 leaves the rows in list
    	// order. With three addresses, entry 2 goes in first, then entry 1 above it, then entry 0
    	// on top.
    	for (int i = 0; i < cnt; i++) {
    		addAddr(positions.get(cnt - 1 - i).toString());
    	}
    	
    	ArrayList<CarProperty> cars = app.getAccount().getCarsProperty();
    	// This is the same reverse walk as for the addresses but with no cap, so every car gets a
    	// row and row i matches list entry i.
    	for(int i = 0; i < cars.size(); i++) {
    		addCar(cars.get((cars.size() - 1 - i)).toString());
    	}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@OnClick(R.id.backimgbtn)
	public void onClickBack(View view) {}

	@OnClick(R.id.logoutBtn) 
	public void onClickLogoutBtn(View view) {
		Tools.AlertOKCancel(this, "提示", "你是否需要退出？", new Tools.AlertCB() {

			@Override 
			public void onOK() { 
				// The account is cleared only after Logout returns. The cast that follows needs
				// this activity to sit inside a MainSwitchActivity; a standalone launch gives a
				// null parent and the call fails there.
				logoutSvc.Logout();
				AppContext app = (AppContext) getApplication();
				app.clearAccount();
				((MainSwitchActivity) SettingActivity.this.getParent()).onClickMainPage(null);
			}
			});
	}
	@OnClick(R.id.editBtn)
	public void onClickEditBtn(View view) {
		Intent in = new Intent(this, UserInfoActivity.class);
		startActivityForResult(in, USERINFO_REQCODE);
	}
	
	@OnClick(R.id.numberBtn)
	public void onClickNumberBtn(View view)
	{
		Tools.AlertOKCancel(this, "提示", "确定将旧号码关联至当前账户？", new Tools.AlertCB() {

			@Override 
			public void onOK() { 
				Intent in = new Intent(SettingActivity.this, ModifyMobileActivity.class);
				startActivityForResult(in, ACCOUNT_REQCODE);
			}
			});
	}
	
	@OnClick(R.id.addCarBtn) 
	public void onClickAddCar(View v) {
		Intent in = new Intent(this, CarsInfoActivity.class);
		in.putExtra("setting", "setting");
		startActivityForResult(in, CARINFO_REQCODE);
	}
	
	@OnClick(R.id.addAddressBtn) 
	public void onClickAddAddress(View v) {
		Intent in = new Intent(this, AddressActivity.class);
		in.putExtra("setting", "setting");
		startActivityForResult(in, CARADDRESS_REQCODE);
	}
	
	/**
	 * The row is inflated without a parent, so the layout params that addCar and addAddr pass are
	 * the ones that apply.
	 */
	View getView(String text)
	{
		TextView tw = (TextView)LayoutInflater.from(this).inflate(R.layout.info_item_text, null);
		tw.setText(text);
		return tw;
	}
	
	void addCar(String text)
	{
		View v = getView(text);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// New rows go on top, matching add(0, ...) on the account list.
		carList.addView(v, 0, param);
	}
	void addAddr(String text)
	{
		View v = getView(text);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addrList.addView(v, 0, param);
	}
	
	@Override 
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
 		if(requestCode == ACCOUNT_REQCODE) {
			if(resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String mobile = bundle.getString("mobile");
		    	bundle.getString("name");
		    	phone.setText(mobile);
			}
		} else if(requestCode == CARINFO_REQCODE) {
			if(resultCode == RESULT_OK) {
				// Only the first returned car is used, and it is matched to the stored cars by car
				// number.
				ArrayList<CarProperty> cars = data.getParcelableArrayListExtra("result");
				if(cars.size() > 0) {
					AppContext app = (AppContext) getApplication();
					int index = -1;
					for(int i = 0; i < app.getAccount().getCarsProperty().size(); i++) {
						if(app.getAccount().getCarsProperty().get(i).getCarNumber().equals(cars.get(0).getCarNumber())) {
							index = i;
							break;
						}
					}
					// A stored car with the same number is removed from the list, and its row at
					// the same index is removed too; this works because rows mirror list order.
					// The car is then put first, so re-saving the car at index 2 moves it to the
					// top instead of adding a second copy.
					if(index >= 0) {
						app.getAccount().getCarsProperty().remove(index);
						carList.removeViewAt(index);
					}
					app.getAccount().getCarsProperty().add(0, cars.get(0));
					addCar(cars.get(0).toString());
				}
			}
		} else if(requestCode == CARADDRESS_REQCODE) {
			if(resultCode == RESULT_OK) {
				ArrayList<CarStopPosition> positions = data.getParcelableArrayListExtra("result");
				if(positions.size() > 0) {
					AppContext app = (AppContext) getApplication();
					// cnt is taken before the list changes, so it equals the number of address
					// rows shown.
					int cnt = 5;
					if(cnt > app.getAccount().getCarsStopPosition().size()) {
						cnt = app.getAccount().getCarsStopPosition().size();
					}
					int index = -1;
					for(int i = 0; i < app.getAccount().getCarsStopPosition().size(); i++) {
						if(app.getAccount().getCarsStopPosition().get(i).toString().equals(positions.get(0).toString())) {
							index = i;
							break;
						}
					}
					// A matching address, compared by toString(), is moved to the front, and its
					// row goes when it has one. Otherwise the new one goes to the front, and once
					// five are shown the last shown row (index cnt - 1) is dropped, so at most five
					// are shown; the account keeps that address. For example, with five or more
					// stored addresses, the fifth row is removed.
					if(index >= 0) {
						app.getAccount().getCarsStopPosition().remove(index);
					}
					if(index >= 0 && index < cnt) {
						addrList.removeViewAt(index);
					}
					else if(cnt >= 5) {
						addrList.removeViewAt(cnt - 1);
					}
					app.getAccount().getCarsStopPosition().add(0, positions.get(0));
					addAddr(positions.get(0).toString());
				}
			}
		} else if(requestCode == USERINFO_REQCODE) {
			if(resultCode == RESULT_OK) {
				AppContext app = (AppContext) getApplication();
		    	// The name is read back from the account, not from the result intent.
		    	if(app.getAccount().getName().isEmpty()) 
		    		profile.setText("称谓");
		    	else {
		    		profile.setText(app.getAccount().getName());
		    	}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
