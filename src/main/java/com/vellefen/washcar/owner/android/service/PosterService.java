/*
 * Fetches the home screen's service content with no request parameters and hands the raw response
 * text to MainActivity.updateContent. On a 200 answer it also stores that text with TokenKeeper
 * under MainActivity.IMAGE_CACHE_URL and the app id. Any other status, or a network failure, shows
 * a toast and passes an empty string to the view instead.
 */
package com.vellefen.washcar.owner.android.service;

import android.widget.Toast;

import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.android.common.utils.TokenKeeper;
import com.vellefen.washcar.owner.android.common.Constants;
import com.vellefen.washcar.owner.android.ui.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class PosterService extends BaseRequest {
    public void getServiceContent(final MainActivity view)
    {

        String url = Constants.SERVICECONTENT_URL;
        postRequest(url, null, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                if(state==200)
                {
                    view.updateContent(result);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put(MainActivity.IMAGE_CACHE_URL, result);
                    TokenKeeper.writeAccessToken(view, map, Constants.APPID);
                }else
                {
                    Toast.makeText( view,
                            "获取服务项目失败，错误:"+result, Toast.LENGTH_SHORT)
                            .show();
                    view.updateContent("");
                }
            }

            @Override
            public void onFailure(String errString) {
                Toast.makeText( view,
                        "获取服务项目失败，请检查网络设置!", Toast.LENGTH_SHORT)
                        .show();
                view.updateContent("");
            }
        });
    }
}
