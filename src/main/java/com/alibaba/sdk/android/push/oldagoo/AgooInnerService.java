/*
 * Receives push intents either as start commands or as Messenger messages from bound clients, and
 * passes each to onHandleIntent inside a task handed to c_2.a. A RECEIVE intent is checked,
 * decrypted through AgooFactory, cached and reported, deduplicated by message id in
 * MessageLocalStore, and then forwarded to the app. A REPORT intent uploads cached reports when
 * online and may delete expired logs. The factory, notify manager and local store fields are set
 * only inside the onCreate task, so handling that runs before it finds them null; the resulting
 * throwable is caught and logged.
 */
package com.alibaba.sdk.android.push.oldagoo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.oldagoo.common.MsgDO;
import com.alibaba.sdk.android.push.oldagoo.control.AgooFactory;
import com.alibaba.sdk.android.push.oldagoo.control.NotifManager;
import com.alibaba.sdk.android.push.oldagoo.dispatch.IntentDispatch;
import com.alibaba.sdk.android.push.oldagoo.message.MessageLocalStore;
import com.alibaba.sdk.android.push.oldagoo.utl.AdapterUtilityImpl;

import j.c_2;

public class AgooInnerService extends Service {

    private static final AmsLogger LOGGER = AmsLogger.getLogger("AgooInnerService");

    private Context mContext = null;

    public static final String AGOO_RECEIVE_ACTION = "com.alibaba.sdk.android.push.RECEIVE";

    /**
     * The string "4", stamped as the status of every MsgDO built in handleRemoteMessage.
     */
    private static final String msgStatus = Integer.toString(4);

    private AgooFactory agooFactory;
    private NotifManager notifyManager;
    private MessageLocalStore messageLocalStore;

    /**
     * Its binder is what onBind returns; a client's Message must carry an Intent under the key
     * "intent" in its data Bundle, and a message without one is dropped with nothing but a log
     * line.
     */
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                LOGGER.i("handleMessage on receive msg msg:" + msg.toString());
                final Intent intent = (Intent) msg.getData().getParcelable("intent");
                if (intent != null) {
                    LOGGER.i("handleMessage get intent success intent:" + intent.toString());
                    c_2.a(new Runnable() {
                        @Override
                        public void run() {
                            onHandleIntent(intent);
                        }
                    });
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        c_2.a(new Runnable() {
            @Override
            public void run() {
                onHandleIntent(intent);
            }
        });
        // Returns before the handed-off work finishes; START_NOT_STICKY tells the system not to
        // recreate the service after a kill unless start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        c_2.a(new Runnable() {
            @Override
            public void run() {
                // The same counter is incremented again in onHandleIntent's finally block.
                i.a_2.f.incrementAndGet();
                agooFactory = AgooFactory.getInstance(getApplicationContext());
                notifyManager = agooFactory.getNotifyManager();
                messageLocalStore = agooFactory.getMessageLocalStore();
            }
        });
    }

    /**
     * mContext is refreshed on each call. Calls with a null intent or empty action return before
     * the try block, so they skip the counter increment in finally; actions other than the two
     * below are only logged.
     */
    protected void onHandleIntent(Intent intent) {
        mContext = getApplicationContext();
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        LOGGER.i("onHandleIntent,action=" + action);
        try {
            if (action.equals("org.agoo.android.intent.action.RECEIVE")) {
                handleRemoteMessage(mContext, intent);
            } else if (TextUtils.equals(action, "org.agoo.android.intent.action.REPORT")) {
                try {
                    // The upload is skipped offline, but the expired-log check below runs either
                    // way.
                    if (AdapterUtilityImpl.isNetworkConnected(mContext)) {
                        agooFactory.reportCacheMsg();
                    }
                    long currentTime = System.currentTimeMillis();
                    // Both calls get the same timestamp, so the logged value and the decision use
                    // one time; on true, j.a_2.b receives that time before the expired logs are
                    // deleted.
                    LOGGER.i("is clear all msg=" + j.a_2.a(mContext, currentTime));
                    if (j.a_2.a(mContext, currentTime)) {
                        j.a_2.b(mContext, currentTime);
                        messageLocalStore.deleteExpiredLogs();
                    }
                }catch (Throwable t){
                    LOGGER.e("reportCacheMsg",t);
                }
            }
        } catch (Throwable t) {
            LOGGER.e("onHandleIntent deal error", t);
        }finally {
            i.a_2.f.incrementAndGet();
        }

    }

    private void handleRemoteMessage(Context context, Intent intent) {
        MsgDO msgDo = null;
        try {
            String msgId = intent.getStringExtra("id");
            String message = intent.getStringExtra("body");
            String notify = intent.getStringExtra("type");
            String messageSource = intent.getStringExtra("message_source");
            String reportStr = intent.getStringExtra("report");
            String encrypted = intent.getStringExtra("encrypted");
            String extData = intent.getStringExtra("extData");
            String oriData = intent.getStringExtra("oriData");
            // fromPkg falls back to "oldsdk" when the "source" extra is missing or empty; a
            // failure reading these extras is only logged.
            String fromPkg = null;
            String fromAppkey = null;
            try {
                fromPkg = intent.getStringExtra("source");
                if(TextUtils.isEmpty(fromPkg)){
                    fromPkg = "oldsdk";
                }
                fromAppkey = intent.getStringExtra("fromAppkey");
            }catch (Throwable t){
                LOGGER.e("_trace,t="+t);
            }

            LOGGER.i("handleRemoteMessage message:" + message + " source:" + messageSource + " msgId:" + msgId + " utdid:" + AdapterUtilityImpl.getDeviceId(context)+" fromPkg:"+fromPkg+" fromAppkey:"+fromAppkey);
            msgDo = new MsgDO();
            msgDo.msgIds = msgId;
            msgDo.extData = extData;
            msgDo.messageSource = messageSource;
            msgDo.msgStatus = msgStatus;
            msgDo.reportStr = reportStr;
            msgDo.fromPkg = fromPkg;
            msgDo.fromAppkey = fromAppkey;
            msgDo.isStartProc = i.a_2.b();
            msgDo.notifyEnable = AdapterUtilityImpl.isNotificationEnabled(mContext);

            // Rejections come in this order, each setting an error code and returning before any
            // caching, report or dedup: empty body gives "21", a wrong encrypted flag gives "24",
            // and an empty decryption result gives "22".
            if (TextUtils.isEmpty(message)) {
                try {
                    msgDo.errorCode = "21";
                }catch(Throwable d) {};
                LOGGER.e("handleMessage--->[null]");
                return;
            }

            // Only the exact string "4" passes; a null flag or another value such as "1" is
            // rejected.
            if (!Integer.toString(4).equals(encrypted)) {
                LOGGER.e("msg encrypted flag not exist~~");
                try {
                    msgDo.errorCode = "24";
                }catch(Throwable d) {};
                return;
            } else {
                LOGGER.i("message is encrypted, attempt to decrypt msg");
                message = AgooFactory.parseEncryptedMsg(message);
                if (TextUtils.isEmpty(message)) {
                    try {
                        msgDo.errorCode = "22";
                    }catch(Throwable d) {};
                    LOGGER.e("handleRemoteMessage error: decrypt failed, msgId=" + msgId + ", errorCode=" + msgDo.errorCode);
                    return;
                }
            }

            // The decrypted text replaces the body extra, so onMessage and the intent it forwards
            // carry plaintext.
            intent.putExtra("body", message);
            // 上报
            try {
                // The "accs" fallback applies only to the cached log; msgDo keeps the original,
                // possibly empty, messageSource.
                String reportSource = messageSource;
                if (TextUtils.isEmpty(reportSource)) {
                    reportSource = "accs";
                }
                // Caching and reporting happen before the duplicate check, so a repeated message
                // id is cached and reported again on each arrival.
                messageLocalStore.cacheReportLog(msgId, oriData, "0", reportSource);
                notifyManager.report(msgDo);
            } catch (Throwable t) {
                LOGGER.e("report message Throwable--->t=" + t.toString());
            }
            // 去重
            if (messageLocalStore.hasMessageDuplicate(msgId)) {
                LOGGER.i("handleRemoteMessage hasMessageDuplicate,messageId=" + msgId + ",utdid=" + AdapterUtilityImpl.getDeviceId(context));
                return;
            }

            LOGGER.i("handleMessage--->[" + message + "],[" + messageSource + "]");
            // type stays -1 when the "notify" extra is missing or not numeric, because parseInt
            // throws on null or "abc".
            int type = -1;
            try {
                type = Integer.parseInt(intent.getStringExtra("notify"));
            } catch (Throwable t) {
            }
            // The "type" extra is passed as notify and the parsed "notify" extra as type; storing
            // msgId here makes a later intent with the same id stop at the duplicate check above.
            messageLocalStore.addMessageForDedup(msgId, message, notify, type);

            Log.d("AgooInnerService", "before onMessage");
            onMessage(context, intent);
        } catch (Throwable t) {
            // Any failure in the steps above ends here and is only logged.
            Log.d("AgooInnerService", "handleRemoteMessage error: " + Log.getStackTraceString(t));
        }
    }

    /**
     * Builds a new intent with AGOO_RECEIVE_ACTION, limited to this app's package, that carries
     * every extra of the incoming intent, including the decrypted body.
     */
    private void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("body");
        String messageId = intent.getStringExtra("id");
        String taskId = intent.getStringExtra("task_id");
        LOGGER.i("onMessage:id:" + messageId + ", task_id:" + taskId + ", body:" + message);
        LOGGER.i(printBundle(intent.getExtras(), 1));
        final Intent intent2 = new Intent();
        intent2.putExtras(intent.getExtras());
        intent2.setAction(AGOO_RECEIVE_ACTION);
        intent2.setPackage(context.getPackageName());

        try {
            // With no custom service class configured the message goes out as a broadcast;
            // otherwise the intent is made explicit and handed to IntentDispatch.
            Class<?> serviceClazz = PushConfigHolder.getCustomMessageIntentService();
            if (serviceClazz == null) {
                LOGGER.d("Send broadcast");
                // Only receivers holding the package's AGOO permission get the broadcast
                context.sendBroadcast(intent2, context.getPackageName() + ".AGOO");
            } else {
                LOGGER.d("Start service:" + serviceClazz.getName());
                intent2.setClass(context, serviceClazz);
                IntentDispatch.dispatchIntent(context, intent2, serviceClazz.getName());
            }
        } catch (Throwable t) {
            LOGGER.e("Send message failed.", t);
        }
    }

    /**
     * Recursive dump for logging: each entry is indented by spacesCount tabs, followed by a type
     * tag, the key and the value. A nested Bundle recurses with one more tab. For example,
     * {id="7", ex={n=3}} at 1 gives "\tString\tid\t7\n\tBundle\tex\t\n\t\tint\tn\t3\n"; null or
     * other types are tagged "unknown".
     */
    private static String printBundle(Bundle bundle, int spacesCount) {
        StringBuilder res = new StringBuilder();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            for (int i = 0; i < spacesCount; i++) {
                res.append('\t');
            }
            if (value instanceof String) {
                res.append("String\t").append(key).append('\t').append(value).append('\n');
            } else if (value instanceof Integer) {
                res.append("int\t").append(key).append('\t').append(value).append('\n');
            } else if (value instanceof Long) {
                res.append("long\t").append(key).append('\t').append(value).append('\n');
            } else if (value instanceof Boolean) {
                res.append("boolean\t").append(key).append('\t').append(value).append('\n');
            } else if (value instanceof Bundle) {
                res.append("Bundle\t").append(key).append("\t\n").append(printBundle((Bundle) value, spacesCount + 1));
            } else {
                res.append("unknown\t").append(key).append('\t').append(value).append('\n');
            }
        }

        return res.toString();
    }

}
