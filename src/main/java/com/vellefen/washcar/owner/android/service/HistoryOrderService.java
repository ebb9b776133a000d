/*
 * Handles the order list, order detail and cancellation calls. Every method builds query
 * parameters including userId and token, posts through postRequest, and reports back from the
 * callback. getHistoryOrderList and the index-based cancelOrder report to the HistoryOrderActivity
 * held in the view field, so they need the constructor that takes it. The overloads that take an
 * OrderDetailActivity report to that parameter instead, so either constructor works for them.
 * Failures are signalled by null, false or OrderStatus.INVALID rather than by exceptions.
 */
package com.vellefen.washcar.owner.android.service;

import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lidroid.xutils.http.RequestParams;
import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.common.Constants.OrderStatus;
import com.vellefen.washcar.owner.android.entity.Complaint;
import com.vellefen.washcar.owner.android.entity.ComplaintHandle;
import com.vellefen.washcar.owner.android.entity.Evaluation;
import com.vellefen.washcar.owner.android.entity.HistoryOrderList;
import com.vellefen.washcar.owner.android.entity.Order;
import com.vellefen.washcar.owner.android.entity.Pay;
import com.vellefen.washcar.owner.android.ui.HistoryOrderActivity;
import com.vellefen.washcar.owner.android.ui.OrderDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrderService extends BaseRequest {

    /**
     * Null when the no-argument constructor is used, in which case the methods that rely on this
     * field throw NullPointerException inside their callbacks.
     */
    HistoryOrderActivity view;

    public HistoryOrderService() {
        view = null;
    }

    public HistoryOrderService(HistoryOrderActivity view) {
        this.view = view;
    }

    public void getServiceTime() {

    }

    /**
     * @Title: getHistoryOrderList
     * @Description: 获取订单列表
     * @param @param userId
     * @param @param pageNum
     * @param @param pageCnt
     * @param @param token
     * @return: void
     */
    public void getHistoryOrderList(String userId, Integer pageNum, Integer pageCnt, String token) {

        RequestParams params = new RequestParams();

        // pageNum and pageCnt are converted through toString, so a null for either throws before
        // any request is sent; they go out as cPage and pageSize.
        params.addQueryStringParameter("cPage", pageNum.toString());
        params.addQueryStringParameter("pageSize", pageCnt.toString());
        params.addQueryStringParameter("token", token);
        params.addQueryStringParameter("userId", userId);

        String url = Constants.HISTORYORDER_URL;

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {
                if (code == 200) {
                    try {
                        // A body that fastjson cannot map to HistoryOrderList is caught and
                        // reported with null, the same as a failed request.
                        HistoryOrderList list = JSON.parseObject(result, HistoryOrderList.class);

                        view.updateList(list);
                    } catch (Exception e) {
                        e.printStackTrace();
                        view.updateList(null);
                    }
                } else {
                    Toast.makeText(view, "获取订单列表失败, 原因:" + result, Toast.LENGTH_SHORT).show();
                    view.updateList(null);
                }
            }

            @Override
            public void onFailure(String error) {
                // A transport failure shows a fixed network message instead of the error text,
                // unlike the non-200 path above, which shows the body.
                Toast.makeText(view, "获取订单列表失败, 请检查网络配置", Toast.LENGTH_SHORT).show();
                view.updateList(null);
            }
        });

    }

    /**
     * @param userId  用户ID
     * @param orderId 订单ID
     * @param token   认证标识
     * @param index   当前记录位置
     * @Title: cancelOrder
     * @Description: 取消订单
     * @return: void
     */
    public void cancelOrder(String userId, String orderId, String token, Integer index) {
        // Declared final so the anonymous callback can report it; only the success path uses it.
        final OrderStatus os = OrderStatus.CANCEL_ORDER;

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("userId", userId);
        params.addQueryStringParameter("orderId", orderId);
        params.addQueryStringParameter("token", token);

        String url = Constants.CANCELORDER_URL;

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {

                if (code == 200) {
                    // The caller's index is echoed back unchanged on success. On any failure, -1
                    // with INVALID is sent instead, so the activity has to check for -1 before
                    // using the value as a position.
                    view.updateOrder(index, os);                       // 更新订单状态
                } else {
                    view.updateOrder(-1, OrderStatus.INVALID);       // 更新订单状态
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateOrder(-1, OrderStatus.INVALID);       // 更新订单状态
            }
        });
    }

    /**
     * Sends the same request as the index-based overload, but reports only a status to the given
     * detail activity: CANCEL_ORDER on a 200 reply, and INVALID otherwise.
     */
    public void cancelOrder(String userId, String orderId, String token, final OrderDetailActivity view) {
        final OrderStatus os = OrderStatus.CANCEL_ORDER;

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("userId", userId);
        params.addQueryStringParameter("orderId", orderId);
        params.addQueryStringParameter("token", token);

        String url = Constants.CANCELORDER_URL;

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {
                if (code == 200) {
                    view.updateOrderStatus(os);                     // 更新订单状态
                } else {
                    view.updateOrderStatus(OrderStatus.INVALID);    // 更新订单状态
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateOrderStatus(OrderStatus.INVALID);    // 更新订单状态
            }
        });
    }

    /**
     * Fetches one order's detail and splits the reply into its parts. A non-200 code, a transport
     * failure, or a body that is not a JSON object each report false with null entities and empty
     * strings.
     */
    public void getOrderDetail(String userId, String orderId, String token, final OrderDetailActivity view) {

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("userId", userId);
        params.addQueryStringParameter("orderId", orderId);
        params.addQueryStringParameter("token", token);

        String url = Constants.ORDERDETAIL_URL;

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {

                if (code == 200) {
                    try {
                        // org.json reads the outer object, and each nested value is then read as a
                        // string and parsed by fastjson into its entity. Only this constructor can
                        // reach the outer JSONException catch.
                        JSONObject obj = new JSONObject (result);

                        Order order = null;
                        String shopName = "";
                        String managerPhone = "";
                        Pay payData = null;
                        Complaint complaint = null;
                        ComplaintHandle complaintHandle = null;
                        Evaluation evaData = null;

                        // Each key is read inside its own try with an empty catch. A missing key,
                        // an empty value or an unparseable entity therefore leaves that part at
                        // its default (null, or an empty string for the two text values) without
                        // affecting the others. Example: a reply with only order and payData still
                        // reports true, with complaint, complaintHandle and evaData null.
                        try {
                            if (obj.getString("order") != null && !obj.getString("order").isEmpty()) {
                                order = JSON.parseObject(obj.getString("order"), Order.class);
                            }
                        } catch (Exception e) {

                        }

                        try {
                            // The key is spelled mangerPhone; renaming it here would make the code
                            // read a different key.
                            if (obj.getString("mangerPhone") != null && !obj.getString("mangerPhone").isEmpty()) {
                                managerPhone = obj.getString("mangerPhone");
                            }
                        } catch (Exception e) {

                        }

                        try {
                            if (obj.getString("shopName") != null && !obj.getString("shopName").isEmpty()) {
                                shopName = obj.getString("shopName");
                            }
                        } catch (Exception e) {

                        }

                        try {
                            if (obj.getString("payData") != null && !obj.getString("payData").isEmpty()) {
                                payData = JSON.parseObject(obj.getString("payData"), Pay.class);
                            }
                        } catch (Exception e) {

                        }

                        try {
                            if (obj.getString("complaint") != null && !obj.getString("complaint").isEmpty()) {
                                complaint = JSON.parseObject(obj.getString("complaint"), Complaint.class);
                            }
                        } catch (Exception e) {

                        }

                        try {
                            if (obj.getString("complaintHandle") != null && !obj.getString("complaintHandle").isEmpty()) {
                                // complaintHandle is parsed as an array and only its first element
                                // is kept. An empty array makes get(0) throw, and the catch turns
                                // that into a null handle.
                                JSONArray array = JSON.parseArray(obj.getString("complaintHandle"));
                                complaintHandle = JSON.parseObject(array.get(0).toString(), ComplaintHandle.class);
                            }
                        } catch (Exception e) {

                        }

                        try {
                            if (obj.getString("evaData") != null && !obj.getString("evaData").isEmpty()) {
                                evaData = JSON.parseObject(obj.getString("evaData"), Evaluation.class);
                            }
                        } catch (Exception e) {

                        }

                        // Reached whenever the outer object parses, so true only means the reply
                        // was a JSON object, not that any part was found.
                        view.updateOrderDetail(true, order, shopName, payData,
                                complaint, complaintHandle, evaData, managerPhone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.updateOrderDetail(false, null, "", null, null, null, null, "");
                    }
                } else {
                    view.updateOrderDetail(false, null, "", null, null, null, null, "");
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateOrderDetail(false, null, "", null, null, null, null, "");
            }
        });
    }
}
