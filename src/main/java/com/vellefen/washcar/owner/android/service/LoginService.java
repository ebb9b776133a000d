/*
 * Sends the login requests for the car owner app through BaseRequest.postRequest and routes each
 * asynchronous answer back to the login screen or the application context. getAuthCode asks for a
 * validation code and toggles the car-number bar. LoginForAuthCode and LoginQuick post the phone,
 * code, device id and car number. On a 200 answer they build an Account, store it on the
 * AppContext, persist its map with TokenKeeper and call finishLogin. LoginForUserId refreshes an
 * account already held by the context using a saved user id and token. Login failures set the
 * context's logged-in flag to false.
 */
package com.vellefen.washcar.owner.android.service;

import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.RequestParams;
import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.washcar.owner.android.Account;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.AccountInfo;
import com.vellefen.washcar.owner.android.ui.LoginActivity;

public class LoginService extends BaseRequest {
    /**
     * Null when built from an AppContext; every method except LoginForUserId then returns without
     * sending anything.
     */
    private LoginActivity loginView = null;
    /**
     * Shared application object that receives the account and the logged-in flag; LoginForUserId
     * also uses it for toasts because it does not rely on the activity.
     */
    private AppContext context = null;
    public LoginService(AppContext context)
    {
        this.context = context;
    }
    /**
     * Takes the application object from the activity, so both fields are set and all four requests
     * can run.
     */
    public LoginService(LoginActivity view)
    {
        this.loginView = view;
        this.context = (AppContext)view.getApplication();
    }
    /**
     * Posts the phone with type fixed to "1" to the validation-code endpoint; nothing is sent
     * unless an activity is attached.
     */
    public void getAuthCode(String phone){
        if(loginView != null) {
            RequestParams param = new RequestParams();
            param.addQueryStringParameter("mobile", phone);
            param.addQueryStringParameter("type", "1");
            String url = Constants.GETVALIDCODE_URL;
            postRequest(url, param, new IRequestResult() {
                @Override
                public void onSuccess(int state, String result) {
                    if(state==200){
                        // A 200 body must be a plain integer string: for example "2" shows the
                        // car-number bar and "0" hides it. Any other text makes parseInt throw
                        // inside the callback.
                        int count = Integer.parseInt(result);
                        if(count != 0)
                        {
                            loginView.showCarNumberBar();
                        }else
                        {
                            loginView.hideCarNumberBar();
                        }
                        Toast.makeText( loginView,
                                "获取校验请求发送成功", Toast.LENGTH_SHORT)
                                .show();
                    }else{
                        Toast.makeText( loginView,
                                "获取校验请求发送失败, 原因:"+result, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                @Override
                public void onFailure(String error) {
                    Toast.makeText( loginView,
                            "获取校验请求发送失败,"+ error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Posts to the quick-login endpoint. Unlike LoginForAuthCode, no status code gets special
     * handling, so every non-200 answer ends in finishLogin(null).
     */
    public void LoginQuick(String phone, String authCode, String deviceId, String carNumber){
        if(loginView != null){
            RequestParams param = new RequestParams();
            param.addQueryStringParameter("mobile", phone);
            param.addQueryStringParameter("validCode", authCode);
            param.addQueryStringParameter("deviceId", deviceId);
            param.addQueryStringParameter("carNumber", carNumber);

            String url = Constants.LOGINQUICK_URL;
            postRequest(url, param, new IRequestResult() {
                @Override
                public void onSuccess(int state, String result) {

                    if(state==200){
                        Account account = new Account();
                        AccountInfo accountInfo = null;
                        // The literal pattern turns an empty-string accountData into JSON null
                        // before parsing, so {"accountData":""} becomes {"accountData":null} and
                        // the parser does not try to map an empty string onto that field. A
                        // variant with spaces around the colon is left unchanged.
                        String rsp = result.replaceAll("\"accountData\":\"\"","\"accountData\":null");
                        // Parse errors are only logged; accountInfo then stays null and the else
                        // branch reports the failure.
                        try{
                            accountInfo = JSON.parseObject(rsp, AccountInfo.class);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if(accountInfo != null) {
                            account.setExpireIn(accountInfo.getExpireIn());
                            account.setGender(accountInfo.getGender());
                            account.setToken(accountInfo.getToken());
                            account.setUserId(accountInfo.getUserId());
                            account.setCarsInfo(accountInfo.getPropertiesData());
                            account.setCarsPositon(accountInfo.getPositionsData());
                            account.setAccountData(accountInfo.getAccountData());
                            // Only the mobile number comes from the method argument; every other
                            // field is taken from the parsed response.
                            account.setMobile(phone);
                            account.setLastName(accountInfo.getLastName());
                            // The account is set on the context and written via TokenKeeper before
                            // the logged-in flag is raised and finishLogin is called. The activity
                            // therefore already finds the stored account when it is notified.
                            context.setAccount(account);
                            TokenKeeper.writeAccessToken(context, account.toMap(), Constants.APPID);

                            context.setLogined(true);
                            loginView.finishLogin(account);
                            Toast.makeText(loginView,
                                    "登录成功", Toast.LENGTH_SHORT)
                                    .show();
                        }else{
                            context.setLogined(false);
                            loginView.finishLogin(null);
                            Toast.makeText(loginView,
                                    "登录失败, 解析登录响应失败", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }else{
                        context.setLogined(false);
                        loginView.finishLogin(null);
                        Toast.makeText(loginView,
                                "登录失败, 错误:"+result, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onFailure(String error) {
                    context.setLogined(false);
                    loginView.finishLogin(null);
                    Toast.makeText(loginView,
                            "登录失败,  错误:"+error, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }
    /**
     * Builds the same request fields and handles success the same way as LoginQuick, but posts to
     * the user-login endpoint and treats one status code specially.
     */
    public void LoginForAuthCode(String phone, String authCode, String deviceId, String carNumber){
        if(loginView != null){
            RequestParams param = new RequestParams();
            param.addQueryStringParameter("mobile", phone);
            param.addQueryStringParameter("validCode", authCode);
            param.addQueryStringParameter("deviceId", deviceId);
            param.addQueryStringParameter("carNumber", carNumber);
            String url = Constants.USERLOGIN_URL;
            postRequest(url, param, new IRequestResult() {
                @Override
                public void onSuccess(int state, String result) {
                    if(state==200){
                        Account account = new Account();
                        AccountInfo accountInfo = null;
                        String rsp = result.replaceAll("\"accountData\":\"\"","\"accountData\":null");
                        try{
                            accountInfo = JSON.parseObject(rsp, AccountInfo.class);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if(accountInfo != null) {
                            account.setExpireIn(accountInfo.getExpireIn());
                            account.setGender(accountInfo.getGender());
                            account.setToken(accountInfo.getToken());
                            account.setUserId(accountInfo.getUserId());
                            account.setCarsInfo(accountInfo.getPropertiesData());
                            account.setCarsPositon(accountInfo.getPositionsData());
                            account.setAccountData(accountInfo.getAccountData());
                            account.setMobile(phone);
                            account.setLastName(accountInfo.getLastName());
                            context.setAccount(account);
                            TokenKeeper.writeAccessToken(context, account.toMap(), Constants.APPID);
                            context.setLogined(true);
                            loginView.finishLogin(account);
                            Toast.makeText( loginView,
                                    "登录成功", Toast.LENGTH_SHORT)
                                    .show();
                        }else{
                            context.setLogined(false);
                            loginView.finishLogin(null);
                            Toast.makeText( loginView,
                                    "登录失败, 解析登录响应失败", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }else if(state == 50161){//用户未注册
                        // For this status the activity is switched to quick login; the logged-in
                        // flag is left unchanged and finishLogin is not called.
                        loginView.quickLogin();
                    }
                    else{
                        context.setLogined(false);
                        loginView.finishLogin(null);
                        Toast.makeText( loginView,
                                "登录失败, 错误:"+result, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onFailure(String error) {
                    context.setLogined(false);
                    loginView.finishLogin(null);
                    Toast.makeText( loginView,
                            "登录失败,  错误:"+error, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }
    /**
     * Needs only the context, so it runs with either constructor. It expects context.getAccount()
     * to be set already, because a successful answer updates only that account's data, cars info
     * and positions in place.
     */
    public void LoginForUserId(String userId, String token){
        if(context != null) {
            RequestParams param = new RequestParams();
            param.addQueryStringParameter("token", token);
            param.addQueryStringParameter("userId", userId);
            String url = Constants.USERINFO_URL;
            postRequest(url, param, new IRequestResult() {
                @Override
                public void onSuccess(int state, String result) {
                    AccountInfo accountInfo=null;
                    if(state==200){
                        String rsp = result.replaceAll("\"accountData\":\"\"","\"accountData\":null");
                        try{
                            accountInfo = JSON.parseObject(rsp, AccountInfo.class);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if(accountInfo != null) {
                            context.getAccount().setAccountData(accountInfo.getAccountData());
                            context.getAccount().setCarsInfo(accountInfo.getPropertiesData());
                            context.getAccount().setCarsPositon(accountInfo.getPositionsData());
                            // Only the refreshed fields change; the token, user id and mobile
                            // already on the account are kept.
                            context.setLogined(true);
                        }else{
                            // A failed refresh clears the stored account as well as the flag, so
                            // the old account is not kept after a failed sync.
                            context.setLogined(false);
                            context.clearAccount();
                            // Toasts here use the application context because no activity is
                            // involved in this request.
                            Toast.makeText( context,
                                    "解析服务数据失败", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    }else{
                        context.setLogined(false);
                        context.clearAccount();
                        Toast.makeText( context,
                                "同步服务数据失败, 原因:"+result, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onFailure(String error) {
                    context.setLogined(false);
                    context.clearAccount();
                    Toast.makeText( context,
                            "同步服务数据失败, 原因:"+error, Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }
    }
}
