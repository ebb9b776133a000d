package com.vellefen.android.common.http;

/**
 * Server-side error codes arrive through onSuccess. onFailure only carries the xUtils failure
 * message.
 */
public interface IRequestResult {
    /**返回成功
     *
     * @param state 服务器返回的状态码
     * @param content 服务器返回的内容
     */
	public void onSuccess(int state,String content);
	
	public void onFailure(String msg);
}
