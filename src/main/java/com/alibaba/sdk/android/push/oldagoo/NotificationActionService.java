/*
 * Started-only service, since onBind returns null: an intent whose action equals
 * PushConfigHolder.SERVICE_CONTAINER_ACTION goes, with the application context, to the e_2
 * listener, and the call returns START_NOT_STICKY; a null intent, empty action or other action
 * falls back to Service's default return.
 */
package com.alibaba.sdk.android.push.oldagoo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;

import m.e_2;

public class NotificationActionService extends Service {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("NotificationActionService");

    /**
     * A single instance is kept per service object and reused for each matching start.
     */
    e_2 listener = new e_2();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            LOGGER.d("intent null");
            return super.onStartCommand(intent, flags, startId);
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return super.onStartCommand(intent, flags, startId);
        }

        LOGGER.d("NotificationActionService onStartCommand begin...action=" + action);
        if (TextUtils.equals(action, PushConfigHolder.SERVICE_CONTAINER_ACTION)) {
            listener.a(intent, getApplicationContext());
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
