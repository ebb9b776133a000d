/*
 * Sends GET or POST requests through xUtils and turns each reply into a call on an IRequestResult.
 * A network failure passes the library's message to onFailure. A reply body is parsed as a JSON
 * object whose integer "code" and string "content" go to onSuccess. Each call builds its own
 * client with a 15000 ms timeout and a zero-size response cache, so calls share no state. A null
 * callback is allowed and simply drops the result.
 */
package com.vellefen.android.common.http;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses call getRequest or postRequest; the two differ only in the HTTP method they send.
 */
public class BaseRequest {

    /**
     * get请求
     */
    protected void getRequest(String url, RequestParams params,
                              final IRequestResult callback) {
        // 使用Get方式去请求
        HttpUtils http = new HttpUtils(15000);
        // A zero-size cache keeps no earlier reply for reuse, so each call reaches the server.
        http.configHttpCacheSize(0);
        http.send(HttpRequest.HttpMethod.GET, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        if (null != callback)
                            callback.onFailure(msg);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // A body that is not a JSON object, or that lacks "code" or "content",
                            // ends in the catch, which reports it through onFailure.
                            JSONObject jsonObj = new JSONObject(
                                    responseInfo.result);
                            // getInt also converts a numeric string, so both {"code":1} and
                            // {"code":"1"} give 1; a non-numeric code throws and is reported by
                            // the catch below.
                            int state = jsonObj.getInt("code");
                            if (null != callback)
                                callback.onSuccess(state,jsonObj.getString("content"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (null != callback)
                                callback.onFailure(e.getMessage());
                        }
                    }
                });
    }

    /**
     * POST请求
     */
    protected void postRequest(String url, RequestParams params,
                               final IRequestResult callback) {
        // 使用Post方式去请求
        HttpUtils http = new HttpUtils(15000);
        http.configHttpCacheSize(0);
        // Same client setup and reply handling as getRequest; only the method differs.
        http.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException exception, String msg) {
                        if (null != callback)
                            callback.onFailure(msg);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // Same parsing as getRequest. A failed parse is reported through
                            // onFailure.
                            JSONObject jsonObj = new JSONObject(
                                    responseInfo.result);
                            int state = jsonObj.getInt("code");
                            if (null != callback)
                                callback.onSuccess(state,jsonObj.getString("content"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (null != callback)
                                callback.onFailure(e.getMessage());
                        }
                    }
                });
    }
}
