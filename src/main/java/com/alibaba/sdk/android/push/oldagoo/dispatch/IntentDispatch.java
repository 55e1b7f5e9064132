/*
 * Sends an intent to a service with the given action. When binder support is reported, it goes
 * through one lazily created, shared BinderDispatcher; otherwise it is started with startService.
 * Errors are only logged.
 */
package com.alibaba.sdk.android.push.oldagoo.dispatch;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

import l.ServiceConnector;
import l.BinderDispatcher;

import n.BinderSupport;

/**
 * INTENT调度类
 */
public class IntentDispatch {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("IntentDispatch");

    /**
     * Created on the first binder-supported call and reused by every later call.
     */
    private static BinderDispatcher binderDispatcher;

    /**
     * 发送intent
     */
    public static void dispatchIntent(Context context, Intent intent, String action) {

        if (context == null || intent == null) {
            LOGGER.e("dispatchIntent context or intent is null");
            return;
        }

        // The cached dispatcher's connector then holds the application context, not the caller's.
        context = context.getApplicationContext();

        try {
            if (BinderSupport.isSupported(context)) {
                if (binderDispatcher == null) {
                    binderDispatcher = new BinderDispatcher(new ServiceConnector(context));
                }
                binderDispatcher.dispatch(action, intent);
            } else {
                LOGGER.i("dispatchIntent start service ");
                context.startService(intent);
            }
        } catch (Exception e) {
            LOGGER.e("dispatchIntent method call with exception " + e.toString());
            e.printStackTrace();
        }
    }
}
