/*
 * Keeps a clock based on server time. A background thread requests the server time every 30
 * seconds, and each 200 answer records the server value together with the local time it arrived.
 * The fields are static, so every instance shares one offset.
 */
package com.vellefen.washcar.owner.android.service;

import com.vellefen.android.common.http.BaseRequest;
import com.vellefen.android.common.http.IRequestResult;
import com.vellefen.washcar.owner.android.common.Constants;

import java.util.Date;

public class ServiceTime extends BaseRequest {

    private volatile boolean isRun = true;

    private static Long svcNow = 0l;
    private static Long localCurrNow = 0l;

     /**
      * Adds the local time elapsed since the last sync to the server value. If the server said
      * 1000000 when the local clock read 999000, a later local reading of 1004000 gives 1005000.
      * Before any sync both fields are 0, so it returns plain local time.
      */
     public   static Long getNow(){
         synchronized (ServiceTime.class){
             Date date = new Date();
             Long diff = date.getTime() - localCurrNow;
             return svcNow + diff;
         }
     }

    /**
     * Interrupting this thread through stop ends the loop at its next sleep. start can be called
     * only once per instance, because a Thread cannot be restarted.
     */
    Thread thread = new Thread() {
        @Override
        public void run() {
            //重复执行的操作
            while (isRun) {
                try {
                    getSvcTime();
                    Thread.sleep(30000);//1000为1秒
                } catch (InterruptedException e) {
                    break;
                }
            }

        }
    };

    public void start() {
        thread.start();
    }

    public void stop() {
        thread.interrupt();
    }
    public void getSvcTime(){

        String url = Constants.SERVICETIME_URL;
        postRequest(url, null, new IRequestResult() {
            @Override
            public void onSuccess(int state, String result) {
                if(state==200)
                {
                    // Both values are written under the same class lock that getNow takes, so a
                    // reader never mixes a new local time with an old server time.
                    synchronized (ServiceTime.class){
                        Date date = new Date();
                        ServiceTime.localCurrNow = date.getTime();
                        svcNow = Long.parseLong(result);
                    }
                }
            }

            @Override
            public void onFailure(String errString) {

            }
        });
    }
}
