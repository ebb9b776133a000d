/*
 * Posts ordering and payment requests and delivers each asynchronous result to the screen that
 * asked for it. getServiceItem, getServiceTimes, GetKeys and PayOrder take their target activity
 * as a parameter, while commitOrder reports to the OrderActivity field set by the constructor.
 * Each callback converts a 200 answer into typed values. Any other status, parse error or network
 * failure becomes a failure update: a null list, a null map with time 0, order id -1 or a false
 * flag. The PayOrder cases noted below are the only ones that may produce no reply.
 */
package com.vellefen.washcar.owner.android.service;

import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.lidroid.xutils.http.RequestParams;
import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.ServiceItem;
import com.vellefen.washcar.owner.android.entity.ServiceItemContent;
import com.vellefen.washcar.owner.android.entity.UserAccount;
import com.vellefen.washcar.owner.android.ui.OrderActivity;
import com.vellefen.washcar.owner.android.ui.PayActivity;
import com.vellefen.washcar.owner.android.ui.ServiceTimeActivity;
import com.vellefen.washcar.owner.android.ui.ServiceTitleActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderService extends BaseRequest {
    /**
     * Set only by the one-argument constructor; commitOrder reports through it, so that method
     * needs an OrderService built with an OrderActivity.
     */
    OrderActivity view;
    public OrderService(OrderActivity activity)
    {
        this.view = activity;
    }
    public OrderService()
    {
        this.view = null;
    }
    /**
     * The two dates are not sent to the server; after parsing they are passed to
     * ServiceItem.getItems, which selects the items handed to the view.
     */
    public void getServiceItem(String userId, String communityId, String carNumber, String token, final ServiceTitleActivity view,
                               final Long  startDate, final Long endDate)
    {
        final RequestParams param = new RequestParams();
        param.addQueryStringParameter("userId",userId);
        param.addQueryStringParameter("communityId", communityId);
        param.addQueryStringParameter("carNumber", carNumber);
        param.addQueryStringParameter("token", token);
        String url = Constants.GETSERVICEITEM_URL;
        postRequest(url, param, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                if(state==200)
                {
                    // Any exception in this block, including a null parse result, ends in a toast
                    // and updateServices(null).
                    try {
                        ServiceItem svc = JSON.parseObject(result, ServiceItem.class);
                        List<ServiceItemContent> svcItems = svc.getItems(startDate,endDate);
                        view.updateServices(svcItems);
                    }catch(Exception e)
                    {
                        Toast.makeText( view,
                                "解析服务项数据失败", Toast.LENGTH_SHORT)
                                .show();
                        view.updateServices(null);
                    }
                }else
                {
                    view.updateServices(null);
                    Toast.makeText( view,
                            "获取服务项失败，错误:"+result, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFailure(String errString) {
                Toast.makeText( view,
                        "获取服务项目失败，请检查网络设置!", Toast.LENGTH_SHORT)
                        .show();
                view.updateServices(null);
            }
        });
    }
    /**
     * The type argument is sent as the date parameter and echoed back to updateSvcCnt, so the view
     * can tell which request each answer belongs to.
     */
    public void getServiceTimes(String userId, final Integer type, String communityId, String token, final ServiceTimeActivity view)
    {
        final RequestParams param = new RequestParams();
        param.addQueryStringParameter("userId",userId);
        param.addQueryStringParameter("date", type.toString());
        param.addQueryStringParameter("communityId", communityId);
        param.addQueryStringParameter("token", token);
        String url = Constants.GETSERVICETIME_URL;
        postRequest(url, param, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                //解析预约时间点，进行设置
                if(state==200) {
                    try {
                        // The body is a JSON object. Its scheduledTime entry is parsed by fastjson
                        // into a map of string keys to integer counts, and its now entry is read
                        // as the server time, a long.
                        JSONObject obj = new JSONObject(result);
                        Map<String, Integer> svcTimesCount = JSON.parseObject(obj.getString("scheduledTime"), new TypeReference<Map<String, Integer>>() {});
                        //读取系统当前时间
                        Long now =  obj.getLong("now");
                        view.updateSvcCnt(type, svcTimesCount, now);
                    }catch(JSONException ex){
                        ex.printStackTrace();
                        view.updateSvcCnt(type, null,0L);
                    }
                }else{
                    view.updateSvcCnt(type, null,0L);
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateSvcCnt(type, null,0L);
            }
        });
    }

    /**
     * Sends every argument as a query parameter; the carStopPosistion argument goes out under the
     * key carStopPosition.
     */
    public void commitOrder(String userId, String communityId, String serviceItemId, String reserveStart,
                            String reserveEnd, String carProperty, String carStopPosistion, String remark,
                            String isPromotion, String token){
        final RequestParams param = new RequestParams();
        param.addQueryStringParameter("userId",userId);
        param.addQueryStringParameter("communityId", communityId);
        param.addQueryStringParameter("serviceItemId", serviceItemId);
        param.addQueryStringParameter("reserveStart", reserveStart);
        param.addQueryStringParameter("reserveEnd", reserveEnd);
        param.addQueryStringParameter("carProperty", carProperty);
        param.addQueryStringParameter("carStopPosition", carStopPosistion);
        param.addQueryStringParameter("remark", remark);
        param.addQueryStringParameter("isPromotion", isPromotion);
        param.addQueryStringParameter("token", token);

        String url = Constants.COMMITORDER_URL;

        postRequest(url, param, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                if(state==200)
                {
                    try{
                        JSONObject obj = new JSONObject(result);
                        // A successful answer must carry account, orderId as an int and
                        // mangerPhone. A missing key throws JSONException, which is reported as a
                        // failure with orderId -1 and the exception message.
                        view.updateOrderResult(obj.getString("account"), obj.getInt("orderId"), obj.getString("mangerPhone"), true, "");
                    }catch(JSONException ex)
                    {
                        ex.printStackTrace();
                        view.updateOrderResult("", -1,"",false, ex.getMessage());
                    }
                }else
                {
                    view.updateOrderResult("", -1,"",false, result);
                }
            }

            @Override
            public void onFailure(String errString) {
                view.updateOrderResult("", -1,"",false, errString);
            }
        });
    }
    /**
     * Reads four fields from a 200 answer and passes them to the pay screen. Any missing field or
     * parse error yields updatePayKey(false) with empty strings and a fixed message.
     */
    public void GetKeys(String userId, String token, final PayActivity view){
        final RequestParams param = new RequestParams();
        param.addQueryStringParameter("userId",userId);
        param.addQueryStringParameter("token", token);
        String url = Constants.GETKEY_URL;
        postRequest(url, param, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                if(state == 200)
                {
                    try {
                        JSONObject json = new JSONObject(result);
                        String partner = json.getString("DEFAULT_PARTNER");
                        String seller = json.getString("DEFAULT_SELLER");
                        String privateKey = json.getString("PRIVATE");
                        String publicKey = json.getString("PUBLIC");
                        view.updatePayKey(true, partner, seller, privateKey, publicKey, "");
                    }catch(Exception e)
                    {
                        view.updatePayKey(false, "", "", "", "","解析响应错误，致使本次操作失败!" );
                    }
                }else{
                    view.updatePayKey(false, "", "", "", "", result );
                }
            }

            @Override
            public void onFailure(String error) {
                view.updatePayKey(false, "", "", "", "","网络异常，请在畅通的网络下支付!" );
            }
        });
    }
    /**
     * The type decides both what is parsed and whether failures are reported. For Alipay only the
     * manager phone is read, and non-200 answers produce no callback.
     */
    public void PayOrder(final String type, String orderId, String userId, String token, final PayActivity view){
        final RequestParams param = new RequestParams();
        param.addQueryStringParameter("userId",userId);
        param.addQueryStringParameter("token", token);
        param.addQueryStringParameter("type", type);
        param.addQueryStringParameter("orderId", orderId);

        String url = Constants.PAYORDER_URL;

        postRequest(url, param, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                if(state==200)
                {
                    // In the non-Alipay branch, an empty 200 body skips parsing and calls no view
                    // method at all.
                    if(!type.equals(Constants.PayType.ALIPAY.getValue())) {
                        if (!"".equals(result)) {
                            AppContext app = (AppContext) view.getApplication();
                            String number = "";
                            try {
                                JSONObject json = new JSONObject(result);
                                // For the balance type, a non-empty userAccount entry is parsed
                                // and replaces the account data stored on the application.
                                if(type.equals(Constants.PayType.BALANCE.getValue())) {
                                    if (json.getString("userAccount") != null && !json.getString("userAccount").isEmpty()) {
                                        UserAccount account = UserAccount.parseUserAccount(json.getString("userAccount"));
                                        app.getAccount().setAccountData(account);
                                    }
                                }
                                // Every parsed answer must contain mangerPhone: if the key is
                                // absent, getString throws and the payment is reported as a parse
                                // failure even though the server answered 200.
                                if(! json.getString("mangerPhone").isEmpty())
                                {
                                    number = json.getString("mangerPhone");
                                }

                            }catch(Exception e)
                            {
                                view.updatePayResult(false,"",  "解析响应错误，致使本次操作失败!");
                                // Returning here stops the success update below from also running
                                // after a failure.
                                return;
                            }
                            view.updatePayResult(true, number, "");
                        }
                    }
                    else{
                        try {
                            JSONObject json = new JSONObject(result);
                            String number = "";
                            if (!json.getString("mangerPhone").isEmpty()) {
                                number = json.getString("mangerPhone");
                            }
                            view.updatePayResult(true, number, "");
                        }catch(Exception e)
                        {
                            view.updatePayResult(false, "", "解析响应错误，致使本次操作失败!");
                            return;
                        }
                    }
                }else{
                    if(!type.equals(Constants.PayType.ALIPAY.getValue())) {
                        view.updatePayResult(false, "", result);
                    }
                    //支付宝响应丢弃
                }
            }

            @Override
            public void onFailure(String error) {
                // A network failure is reported for every pay type, Alipay included.
                view.updatePayResult(false, "", "网络异常，请在畅通的网络下支付!");
            }
        });
    }
}
