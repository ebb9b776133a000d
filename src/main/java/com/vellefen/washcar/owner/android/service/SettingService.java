/*
 * Sends account setting changes to the server and reports each outcome back to the screen that
 * asked for it. Every method packs userId, token and the changed values into request parameters
 * and posts them to a URL from Constants, handling the answer in an anonymous IRequestResult. Only
 * a state of 200 counts as success. For user info and mobile changes, success updates the cached
 * account in AppContext and writes it through TokenKeeper. Car and address changes instead pass
 * the parsed object back. Every callback path calls the view's result method once, with a failure
 * value when anything goes wrong.
 */
package com.vellefen.washcar.owner.android.service;

import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.RequestParams;
import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.entity.AccountInfo;
import com.vellefen.washcar.owner.android.entity.CarProperty;
import com.vellefen.washcar.owner.android.entity.CarStopPosition;
import com.vellefen.washcar.owner.android.ui.AddressActivity;
import com.vellefen.washcar.owner.android.ui.CarsInfoActivity;
import com.vellefen.washcar.owner.android.ui.ModifyMobileActivity;
import com.vellefen.washcar.owner.android.ui.UserInfoActivity;
import com.vellefen.washcar.owner.android.common.Constants;

/**
 * 账户信息设定
 * 
 */
public class SettingService extends BaseRequest {
	/**
	 * 修改用户信息(性别、姓名)
	 * 
	 * @param userId
	 * @param token
	 * @param gender
	 * @param lastName
	 * @param view
	 */
	public void modifyUserInfo(String userId, String token, final String gender,
			final String lastName, final UserInfoActivity view) {
		// Every value goes as a query string parameter; userId and token identify the account,
		// while gender and lastName are the new values.
		RequestParams param = new RequestParams();
		param.addQueryStringParameter("gender", gender);
		param.addQueryStringParameter("userId", userId);
		param.addQueryStringParameter("token", token);
		param.addQueryStringParameter("lastName", lastName);

		String url = Constants.MODIFYUSERINFO_URL;

		// postRequest answers through this callback: onSuccess with the response state and body,
		// or onFailure with an error text, and each branch calls backReulst exactly once.
		postRequest(url, param, new IRequestResult() {

			@Override
			public void onSuccess(int state, String result) {
				AppContext app = (AppContext) view.getApplication();
				// On state 200 the cached account takes the same gender and lastName that were
				// sent, because the response body is not read here; the whole account map is then
				// written through TokenKeeper under Constants.APPID.
				if (state == 200) {
					app.getAccount().setLastName(lastName);
					app.getAccount().setGender(gender);

					TokenKeeper.writeAccessToken(app, app.getAccount().toMap(),
							Constants.APPID);
					view.backReulst(true);
				} else {
					// Any other state passes false back and shows the raw response body in the
					// toast.
					view.backReulst(false);
					Toast.makeText(view, "修改用户信息失败，错误:" + result,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(String error) {
				view.backReulst(false);
				Toast.makeText(view, "修改用户信息失败，请检查网络配置",
						Toast.LENGTH_SHORT).show();
			}

		});
	}

	/**
	 * 修改绑定手机
	 * 
	 * @param userId
	 * @param token
	 * @param mobile
	 * @param carNumber
	 * @param view
	 */
	public void modifyMobile(String userId, String token,
			final String mobile, String carNumber, final ModifyMobileActivity view) {
		RequestParams param = new RequestParams();
		param.addQueryStringParameter("mobile", mobile);
		param.addQueryStringParameter("userId", userId);
		param.addQueryStringParameter("token", token);
		param.addQueryStringParameter("carNumber", carNumber);

		String url = Constants.MODIFYMOBILE_URL;

		postRequest(url, param, new IRequestResult() {

			@Override
			public void onSuccess(int state, String result) {
				
				if (state == 200) {
					AccountInfo info = null;
					// An empty-string accountData value is rewritten to JSON null before parsing,
					// so {"accountData":""} becomes {"accountData":null} and the field is read as
					// null rather than as an empty string.
					String s = result.replaceAll("\"accountData\":\"\"", "\"accountData\":null");
					try {
						info = JSON.parseObject(s, AccountInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A parse failure is only printed and leaves info null, which is reported to
					// the view with finishLogin(null), the same as a rejected request.
					if (info != null) {
						AppContext context = (AppContext)view.getApplication();
						// The mobile comes from the argument, while expireIn, token, userId, cars,
						// positions, account data and the other fields are replaced from the
						// response, so the cached account matches the server's answer before it is
						// saved and handed to finishLogin.
						context.getAccount().setMobile(mobile);
						context.getAccount().setExpireIn(info.getExpireIn());
						context.getAccount().setGender(info.getGender());
						context.getAccount().setToken(info.getToken());
						context.getAccount().setUserId(info.getUserId());
						context.getAccount().setCarsInfo(info.getPropertiesData());
						context.getAccount().setCarsPositon(info.getPositionsData());
						context.getAccount().setAccountData(info.getAccountData());
						context.getAccount().setLastName(info.getLastName());
						TokenKeeper.writeAccessToken(context, context.getAccount().toMap(), Constants.APPID);

						view.finishLogin(context.getAccount());
						Toast.makeText(view, "绑定成功", Toast.LENGTH_SHORT).show();
					} else {
						view.finishLogin(null);
						Toast.makeText(view, "绑定失败, 解析绑定响应失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					view.finishLogin(null);
					Toast.makeText(view, "绑定失败," + result ,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(String error) {
				view.finishLogin(null);
				Toast.makeText(view, "绑定失败," + error,
						Toast.LENGTH_SHORT).show();
			}

		});
	}
	
	/**
	 * 修改爱车数据
	 * 
	 * @param userId
	 * @param token
	 * @param carProperty
	 * @param view
	 */
	public void modifyCarInfo(String userId, String token,
			final CarProperty carProperty, final CarsInfoActivity view) {
		RequestParams param = new RequestParams();
		// The whole car is sent as the JSON text from CarProperty.toJson in a single parameter.
		param.addQueryStringParameter("carProperty", carProperty.toJson());
		param.addQueryStringParameter("userId", userId);
		param.addQueryStringParameter("token", token);

		String url = Constants.MODIFYCAR_URL;

		postRequest(url, param, new IRequestResult() {

			@Override
			public void onSuccess(int state, String result) {
				// car stays null when the state is not 200 or the body does not parse; backResult
				// receives it on every path, so null always means the save did not go through.
				CarProperty car = null;
				try {
					if (state == 200)
						car = JSON.parseObject(result, CarProperty.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (car == null)
					Toast.makeText(view, "保存车辆信息失败，错误:" + result,
							Toast.LENGTH_SHORT).show();
				view.backResult(car);
			}

			@Override
			public void onFailure(String error) {
				Toast.makeText(view, "保存车辆信息失败，请检查网络配置",
						Toast.LENGTH_SHORT).show();
				view.backResult(null);
			}

		});
	}

	/**
	 * 修改停车位置
	 * 
	 * @param userId
	 * @param token
	 * @param carPosition
	 * @param view
	 */
	public void modifyCarAddr(String userId, String token,
			final CarStopPosition carPosition, final AddressActivity view) {
		RequestParams param = new RequestParams();
		param.addQueryStringParameter("carStopPosition", carPosition.toJson());
		param.addQueryStringParameter("userId", userId);
		param.addQueryStringParameter("token", token);

		String url = Constants.MODIFYPOSITION_URL;

		postRequest(url, param, new IRequestResult() {

			@Override
			public void onSuccess(int state, String result) {
				// Same pattern as modifyCarInfo: a null addr after a non-200 state or a failed
				// parse shows the body in a toast, and AddressActivity.backResult then keeps its
				// screen open.
				CarStopPosition addr = null;
				try {
					if (state == 200)
						addr = JSON.parseObject(result, CarStopPosition.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (addr == null)
					Toast.makeText(view, "保存地址信息失败，错误:" + result,
							Toast.LENGTH_SHORT).show();
				view.backResult(addr);
			}

			@Override
			public void onFailure(String error) {
				Toast.makeText(view, "保存地址信息失败，请检查网络配置",
						Toast.LENGTH_SHORT).show();
				view.backResult(null);
			}
		});
	}
}
