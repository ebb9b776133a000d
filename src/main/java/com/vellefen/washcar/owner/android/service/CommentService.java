/*
 * Submits an order evaluation, or a complaint with pictures, on behalf of the calling activity.
 * Both methods send the user id, token and order id as query parameters and post to the matching
 * endpoint. On a 200 reply they parse the body with fastjson into an Evaluation or a Complaint and
 * report it through the activity's updateResult. A parse error, any other code or a transport
 * failure reports false with null instead. The activity is passed in on each call, so one instance
 * can serve both screens.
 */
package com.vellefen.washcar.owner.android.service;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.RequestParams;
import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.washcar.owner.android.adapter.ImagePath;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.entity.Complaint;
import com.vellefen.washcar.owner.android.entity.Evaluation;
import com.vellefen.washcar.owner.android.ui.CommentActivity;
import com.vellefen.washcar.owner.android.ui.ComplaintActivity;

import java.io.File;
import java.util.List;

public class CommentService extends BaseRequest {

    /**
     * @param userId   用户ID
     * @param orderId  订单ID
     * @param level    评分
     * @param remark   备注
     * @param token    认证标识
     * @param view
     * @Title: publishComment
     * @Description: 发布评论
     * @return: void
     */
    public void publishComment(String userId, String orderId, String level, String remark, String token,
                               final CommentActivity view) {

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("orderId", orderId);
        params.addQueryStringParameter("level", level);
        params.addQueryStringParameter("remark", remark);
        params.addQueryStringParameter("token", token);
        params.addQueryStringParameter("userId", userId);

        String url = Constants.COMMENT_URL;

        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {

                if (code == 200) {
                    try {
                        // Parsing sits inside the try so that a malformed body is reported as a
                        // failed submission instead of throwing out of the callback.
                        Evaluation data = JSON.parseObject(result, Evaluation.class);

                        view.updateResult(true, data);      // 返回结果
                    } catch (Exception e) {
                        view.updateResult(false, null);       // 返回结果
                    }
                } else {
                    view.updateResult(false, null);     // 返回结果
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateResult(false, null);     // 返回结果
            }
        });
    }

    public void publishComplaint(String userId, String token, String orderId, String complaint, List<ImagePath> paths,
                                 final ComplaintActivity view) {

        RequestParams params = new RequestParams();
        params.addQueryStringParameter("orderId", orderId);
        params.addQueryStringParameter("complaintContent", complaint);
        params.addQueryStringParameter("token", token);
        params.addQueryStringParameter("userId", userId);

        // Each picture adds two file parts, the compressed file and then the thumbnail, under
        // numeric names that count down from the list size. For three pictures the names are 3 and
        // 2, then 1 and 0, then -1 and -2. Each step lowers the base by two and each pair takes
        // two consecutive values, so no name repeats. An empty list sends no file parts.
        for (int i = 0; i < paths.size(); i++) {
            params.addBodyParameter(String.valueOf(paths.size() - i*2), new File(paths.get(i).getCompressPath()));
            params.addBodyParameter(String.valueOf(paths.size() - i*2 - 1), new File(paths.get(i).getThumPath()));
        }

        String url = Constants.COMPLAINT_URL;


        postRequest(url, params, new IRequestResult() {

            @Override
            public void onSuccess(int code, String result) {

                if (code == 200) {
                    try {
                        Complaint data = JSON.parseObject(result, Complaint.class);

                        view.updateResult(true, data);      // 返回结果
                    } catch (Exception e) {
                        view.updateResult(false, null);       // 返回结果
                    }
                } else if (code == 400) {
                    view.updateStatus(result);
                } else {
                    view.updateResult(false, null);     // 返回结果
                }
            }

            @Override
            public void onFailure(String error) {
                view.updateResult(false, null);     // 返回结果
            }
        });

    }

}
