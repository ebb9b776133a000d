/*
 * Collects the parts of a car-wash booking (owner, car, parking position, service time and service
 * item) and submits them as an order. Each part is picked in another activity started for result;
 * onActivityResult uses the request code to store the pick in a field and show it on a label.
 * Picks depend on earlier ones: the time picker needs a parking position, and the service picker
 * needs the account, car, time and position. Changing the car, position or time therefore clears
 * the chosen service item. onClickCommitOrder validates everything, shows a progress dialog and
 * calls OrderService.commitOrder; updateOrderResult dismisses that dialog and on success opens
 * PayActivity, whose result is passed back to this screen's caller.
 */
package com.vellefen.washcar.owner.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellefen.android.common.ui.HtmlTagHandler;
import com.vellefen.android.common.utils.Tools;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.entity.CarProperty;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.entity.ServiceItemContent;
import com.vellefen.washcar.owner.android.entity.UserAccount;
import com.vellefen.washcar.owner.android.service.OrderService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/*
 * 一次预约的相关信息
 */

public class OrderActivity extends BaseActivity {

	/*
	 * 相关activity的request code
	 */
	private static final int ACCOUNT_REQCODE = 1;
	/**
	 * These codes must stay distinct, since onActivityResult picks its branch by comparing
	 * requestCode with each one.
	 */
	private static final int CARINFO_REQCODE = 2;
	private static final int CARADDRESS_REQCODE = 3;
	private static final int SERVICE_REQCODE = 4;
	private static final int TIME_REQCODE = 5;
	private static final int PAY_REQCODE = 6;

	/**
	 * Created on each submit and dismissed in updateOrderResult, which relies on a submit having
	 * set it.
	 */
	ProgressDialog dialog;
	OrderService orderSvc;

	@ViewInject(R.id.carOwnerText)
	TextView carOwner;
	@ViewInject(R.id.carOwnerNext)
	ImageView ownerNext;
	@ViewInject(R.id.carInfoText)
	TextView carInfo;
	@ViewInject(R.id.addressText)
	TextView carAddr;
	@ViewInject(R.id.svcTimeText)
	TextView svcTime;
	@ViewInject(R.id.serviceText)
	TextView svcPrice;
	@ViewInject(R.id.svcRemarkEdit)
	EditText orderRemark;

	/**
	 * A null field means that part is not chosen yet; the submit and picker checks read these
	 * together with the label text.
	 */
	CarProperty car = null;
	CarStopPosition carStopPosition = null;
	ServiceItemContent price = null;
	/**
	 * Built from epoch milliseconds returned by ServiceTimeActivity and sent back out as
	 * milliseconds.
	 */
	Date startDate = null;
	Date endDate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		ViewUtils.inject(this);
		orderSvc = new OrderService(this);
		initOrderData();
	}

	/**
	 * 初始化默认的预约信息
	 */
	void initOrderData() {
		// Defaults come from the first car and first position on the account; onActivityResult
		// moves each new pick to index 0, so these are the most recent ones.
		AppContext app = (AppContext) getApplication();

		if (app.getAccount() != null) {

			String mobile = app.getAccount().getMobile();
			String name = app.getAccount().getName();
			carOwner.setTextColor(Color.BLACK);
			carOwner.setText(mobile + " " + name);
			// Once an account exists, the arrow is hidden; onClickOwnerImg opens login only when
			// not logged in.
			ownerNext.setVisibility(View.GONE);

			ArrayList<CarProperty> cars = app.getAccount().getCarsProperty();
			if (cars.size() > 0) {
				car = cars.get(0);
				carInfo.setTextColor(Color.BLACK);
				carInfo.setText(cars.get(0).toString());
			} else {
				car = null;
			}

			ArrayList<CarStopPosition> positions = app.getAccount()
					.getCarsStopPosition();
			if (positions.size() > 0) {
				carStopPosition = positions.get(0);
				carAddr.setTextColor(Color.BLACK);
				carAddr.setText(positions.get(0).toString());
			} else {
				carStopPosition = null;
			}

		} else {
			car = null;
			carStopPosition = null;
			ownerNext.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@OnClick(R.id.titleBack)
	public void onClickTitleText(View view) {
		finish();
	}

	@OnClick(R.id.carOwnerImage)
	public void onClickOwnerImg(View view) {
		AppContext app = (AppContext) getApplication();
		// When already logged in, the tap does nothing.
		if (app.isLogined() == false) {
			Intent in = new Intent(this, LoginActivity.class);
			startActivityForResult(in, ACCOUNT_REQCODE);
		}

	}

	@OnClick(R.id.submitOrder)
	public void onClickCommitOrder(View view) {
		AppContext app = (AppContext) getApplicationContext();

		// Checks run in booking order and the first failure shows its alert; for example, with a
		// car and position chosen but no time set, the time message appears.
		if (carOwner.getText().toString().isEmpty()
				|| app.getAccount() == null) {
			Tools.AlertOK(this, "提示", "请先添加车主信息!");
		} else if (carInfo.getText().toString().isEmpty() || car == null) {
			Tools.AlertOK(this, "提示", "请先添加车辆信息!");
		} else if (carAddr.getText().toString().isEmpty()
				|| carStopPosition == null) {
			Tools.AlertOK(this, "提示", "请先添加车辆停放位置!");
		} else if (svcTime.getText().toString().isEmpty()
				|| this.startDate == null || this.endDate == null) {
			Tools.AlertOK(this, "提示", "请选择服务时间!");
		} else if (svcPrice.getText().toString().isEmpty() || price == null) {
			Tools.AlertOK(this, "提示", "请选择服务项目!");
		} else if (orderRemark.getText().toString().length() > 256) {
			Tools.AlertOK(this, "提示", "您的嘱咐最多仅能输入256个字符");
		} else {
			dialog = new ProgressDialog(this);
			dialog.setMessage("正在提交订单，请稍后...");
			dialog.setCancelable(false);
			dialog.setInverseBackgroundForced(false);
			dialog.show();

			// Ids go as strings, the times as millisecond strings (a start of 1000 ms becomes
			// "1000"), car and position as JSON, and the promotion flag as "true" or "false", with
			// the account token last.
			orderSvc.commitOrder(app.getAccount().getUserId().toString(),
					this.carStopPosition.getCommunityId().toString(),
					this.price.getId().toString(),
					new Long(startDate.getTime()).toString(),
					new Long(endDate.getTime()).toString(), car.toJson(),
					this.carStopPosition.toJson(),
					orderRemark.getText().toString(), this.price.isPromotion()
							.toString(), app.getAccount().getToken());
		}
	}

	/**
	 * Receives the submit outcome; on failure it shows the reason and leaves the form as it was so
	 * the user can try again.
	 */
	public void updateOrderResult(String account, Integer orderId,
			String managerPhone, boolean isSuccess, String reason) {
		dialog.dismiss();

		if (isSuccess) {
			Toast.makeText(this, "提交订单成功", Toast.LENGTH_SHORT).show();

			String name;
			String balance = "0";
			String time;
			String carInfo;
			String svcItem;

			// 获取用户帐号昵称
			AppContext app = (AppContext) getApplication();
			name = app.getAccount().getName();

			// 获取用户帐户余额
			if (account.length() > 0) {
				app.getAccount().setAccountData(
						UserAccount.parseUserAccount(account));
				balance = app.getAccount().getAccountData().getAmount()
						.toString();
			}

			// 获取预约时间
			time = this.svcTime.getText().toString();

			// 获取车辆信息
			carInfo = this.car.toString();

			// 获取服务项目内容
			svcItem = this.price.toString();

			Intent in = new Intent(this, PayActivity.class);
			in.putExtra("name", name);
			in.putExtra("balance", balance);
			in.putExtra("svcTime", time);
			in.putExtra("carInfo", carInfo);
			in.putExtra("svcItem", svcItem);
			in.putExtra("price", price.getPriceValue());
			in.putExtra("orderId", orderId.toString());
			in.putExtra("managerPhone", managerPhone);
			// Passed as epoch milliseconds.
			in.putExtra("endDate", endDate.getTime());

			// PayActivity's result is handled in the PAY_REQCODE branch.
			startActivityForResult(in, PAY_REQCODE);
		} else {
			Toast.makeText(this, "提交订单失败," + reason, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACCOUNT_REQCODE) {
			if (resultCode == RESULT_OK) {
				// initOrderData then reloads the defaults from the newly logged-in account and
				// sets the owner label again.
				Bundle bundle = data.getExtras();
				String mobile = bundle.getString("mobile");
				String name = bundle.getString("name");
				carOwner.setTextColor(Color.BLACK);
				carOwner.setText(mobile + " " + name);

				initOrderData();
			}
		} else if (requestCode == CARINFO_REQCODE) {
			if (resultCode == RESULT_OK) {
				ArrayList<CarProperty> cars = data
						.getParcelableArrayListExtra("result");
				// The pick is moved to the front of the account's car list by car number, so it
				// becomes the default next time; for example, picking B in [A,B,C] gives [B,A,C],
				// and a new D gives [D,A,B,C].
				if (cars.size() > 0) {
					car = cars.get(0);
					carInfo.setTextColor(Color.BLACK);
					carInfo.setText(cars.get(0).toString());

					AppContext app = (AppContext) getApplication();
					int index = -1;
					for (int i = 0; i < app.getAccount().getCarsProperty()
							.size(); i++) {
						if (app.getAccount().getCarsProperty().get(i)
								.getCarNumber().equals(cars.get(0).getCarNumber())) {
							index = i;
							break;
						}
					}

					if (index >= 0)
						app.getAccount().getCarsProperty().remove(index);
					app.getAccount().getCarsProperty().add(0, cars.get(0));

					// clear service item
					svcPrice.setText("");
					svcPrice.setHint("服务项目");
					// The service item depends on the car type and number, so a new car requires a
					// new item to be picked.
					this.price = null;
				}
			}
		} else if (requestCode == CARADDRESS_REQCODE) {
			if (resultCode == RESULT_OK) {
				ArrayList<CarStopPosition> positions = data
						.getParcelableArrayListExtra("result");
				if (positions.size() > 0) {
					carStopPosition = positions.get(0);
					carAddr.setTextColor(Color.BLACK);
					carAddr.setText(positions.get(0).toString());

					AppContext app = (AppContext) getApplication();

					// cnt is the smaller of 5 and the list size; it decides whether an entry is
					// dropped before the pick is inserted at index 0.
					int cnt = 5;
					if (cnt > app.getAccount().getCarsStopPosition().size()) {
						cnt = app.getAccount().getCarsStopPosition().size();
					}

					// Positions match by toString; for example, a new pick Q in [P1..P5] removes
					// P5 and gives [Q,P1,P2,P3,P4], while picking P3 gives [P3,P1,P2,P4,P5].
					int index = -1;
					for (int i = 0; i < app.getAccount().getCarsStopPosition()
							.size(); i++) {
						if (app.getAccount().getCarsStopPosition().get(i)
								.toString().equals(positions.get(0).toString())) {
							index = i;
							break;
						}
					}

					if (index >= 0)
						app.getAccount().getCarsStopPosition().remove(index);
					else if (cnt >= 5)
						app.getAccount().getCarsStopPosition().remove(4);
					app.getAccount().getCarsStopPosition().add(0, positions.get(0));

					// clear service item
					svcPrice.setText("");
					svcPrice.setHint("服务项目");
					// The service item depends on the community of the position, so it is cleared
					// here as well.
					this.price = null;
				}
			}
		} else if (requestCode == SERVICE_REQCODE) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The item arrives as a Serializable extra under "result".
				price = (ServiceItemContent) bundle.getSerializable("result");
				svcPrice.setTextColor(Color.BLACK);

				// parse html text for price
				svcPrice.setText(Html.fromHtml(price.toString(), null, new HtmlTagHandler()));
			}
		} else if (requestCode == TIME_REQCODE) {
			if (resultCode == RESULT_OK) {
				// A missing extra gives 0, which becomes the epoch date.
				Long start = data.getLongExtra("start", 0);
				Long end = data.getLongExtra("end", 0);
				startDate = new Date(start);
				endDate = new Date(end);

				// get some format strings

				Date now = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				String startTime = formatter.format(startDate);
				String endTime = formatter.format(endDate);

				SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd");
				String svcDate = formatter1.format(startDate);

				svcTime.setTextColor(Color.BLACK);
				// The day counts as today when its month and day of month equal now's; otherwise
				// the "MM-dd" date comes first, followed by a range such as "14:00-16:00".
				if (startDate.getMonth() == now.getMonth()
						&& startDate.getDate() == now.getDate()) {
					svcTime.setText("今天, " + startTime + "-" + endTime);
				} else {
					svcTime.setText(svcDate + ", " + startTime + "-" + endTime);
				}

				// clear service item
				svcPrice.setText("");
				svcPrice.setHint("服务项目");
				// ServiceTitleActivity receives start and end, so the item depends on the time and
				// must be picked again.
				this.price = null;
			}
		} else if (requestCode == PAY_REQCODE) {
			// Any result code from payment, cancel included, is passed back, and this screen
			// closes.
			Intent in = new Intent();
			setResult(resultCode, in);
			finish();
		}
	}

	@OnClick(R.id.carInfoImage)
	public void onClickCarInfo(View view) {
		Intent in = new Intent(this, CarsInfoActivity.class);

		AppContext app = (AppContext) getApplication();
		if (app.getAccount() != null) {
			ArrayList<CarProperty> cars = app.getAccount().getCarsProperty();
			// The account's full car list goes to the picker, which returns the chosen car first
			// in "result".
			in.putParcelableArrayListExtra("cars", cars);
			startActivityForResult(in, CARINFO_REQCODE);
		} else {
			Tools.AlertOK(this, "提示", "请先添加车主信息!");
		}
	}

	@OnClick(R.id.addressImage)
	public void onClickCarAddress(View view) {
		AppContext app = (AppContext) getApplication();
		if (app.getAccount() == null) {
			Tools.AlertOK(this, "提示", "请先添加车主信息!");
		} else {
			Intent in = new Intent(this, AddressActivity.class);
			ArrayList<CarStopPosition> addrs = app.getAccount()
					.getCarsStopPosition();
			in.putParcelableArrayListExtra("addrs", addrs);
			startActivityForResult(in, CARADDRESS_REQCODE);
		}
	}

	@OnClick(R.id.serviceImage)
	public void onClickService(View view) {
		AppContext app = (AppContext) getApplication();
		if (app.getAccount() == null) {
			Tools.AlertOK(this, "提示", "请先添加车主信息!");
		} else if (car == null) {
			Tools.AlertOK(this, "提示", "请先添加车辆信息!");
		} else if (startDate == null || endDate == null) {
			Tools.AlertOK(this, "提示", "请先选择洗车时间!");
		} else if (carStopPosition == null) {
			Tools.AlertOK(this, "提示", "请先添加停车位置!");
		} else {
			Intent in = new Intent(this, ServiceTitleActivity.class);
			// These values let the service picker offer items that fit this car, community and
			// time window.
			in.putExtra("carType", car.getCarType());
			in.putExtra("carNumber", car.getCarNumber());
			in.putExtra("communityId", carStopPosition.getCommunityId());
			in.putExtra("start", startDate.getTime());
			in.putExtra("end", endDate.getTime());
			startActivityForResult(in, SERVICE_REQCODE);
		}
	}

	@OnClick(R.id.timeImage)
	public void onClickTimeImage(View view) {
		AppContext app = (AppContext) getApplication();
		if (app.getAccount() == null) {
			Tools.AlertOK(this, "提示", "请先添加车主信息!");
		} else if (carStopPosition == null) {
			Tools.AlertOK(this, "提示", "请先添加停车位置!");
		} else {
			// The time picker needs the community id, which is why the parking position is checked
			// before it opens.
			Intent in = new Intent(this, ServiceTimeActivity.class);
			in.putExtra("communityId", carStopPosition.getCommunityId());
			startActivityForResult(in, TIME_REQCODE);
		}
	}

}
