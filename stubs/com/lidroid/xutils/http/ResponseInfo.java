// Stands in for xUtils 2's ResponseInfo: the result of a finished request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    /** The body as text for HttpUtils.send, the written file for HttpUtils.download. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
