/*
 * Runs Alipay SDK payments off the calling thread and hands the parsed result to a WebCallBack.
 * The shared instance is created lazily, and at creation it switches the SDK to its sandbox
 * environment when the configured environment of the last global sandbox is awsdev or awsqa,
 * compared case-insensitively.
 */
package com.solrotor.tni.service;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;

import java.util.Map;

public class AlipayService extends AbstractLuaTableCompatible {

    public static AlipayService instance;
    public static AlipayService getInstance(){
        if(instance == null){
            synchronized(AlipayService.class){
                instance = new AlipayService();
            }
        }
        return instance;
    }
    /**
     * The environment is read only once, here, so the SDK mode is fixed by whichever sandbox
     * exists when getInstance first builds the instance.
     */
    private AlipayService(){
        if("awsdev".equals(CAPManager.getLastGlobalSandbox().getConfig().getEnv().toLowerCase()) || "awsqa".equals(CAPManager.getLastGlobalSandbox().getConfig().getEnv().toLowerCase())){
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
    }

    public void pay(final String signStr, final WebCallBack callFunc){

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(CAPManager.getCurrentActivity());


                Map<String,String> result = alipay.payV2(signStr,true);

                PayResult payResult = new PayResult(result);

                if(callFunc!=null){
                    callFunc.back(payResult);
                }

            }
        };

        // payV2 runs on this new thread, so callFunc.back is invoked on that worker thread and not
        // on the caller's thread.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
