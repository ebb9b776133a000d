/*
 * Extends BaseRequest with a Logout method that takes no arguments.
 */
package com.vellefen.washcar.owner.android.service;

import com.vellefen.android.common.http.BaseRequest;

public class LogoutService extends BaseRequest {
    public void Logout(){
        //TODO : 完成登出服务
    }
}
