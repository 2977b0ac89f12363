/*
 * Receives push broadcasts and either hands each message to the app's open screens or posts a
 * system notification, and also registers the push client id with the server. onReceive reads the
 * int extra "action". For 10001 it turns the "payload" bytes into a PushMessage and passes it to
 * handlePushMessage. For 10002 it passes the "clientid" string to bindDevice. handlePushMessage
 * branches on the message type and asks Utils whether the app is in the background: if so it calls
 * one of five show*Notify helpers, and if not it sends an app broadcast with title, message and,
 * for order types, orderId and orderType. Several branches, the notification helpers and
 * bindDevice share flags in the private preferences file "em", and bindDevice is the only code
 * here that writes one ("bindDevice").
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.R;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.app.ApiService;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.app.RetrofitUtils;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.params.ApiResult;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.params.PushMessage;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.LogUtil;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.Utils;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.LoginActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.PostPaid;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 新消息推送
 */
@SuppressLint("CommitPrefEdits")
public class PushReceiver extends BroadcastReceiver {
    public static final String ACTIVCE_MESSAGE = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ACTIVCE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every value below comes from the extras Bundle, and "action" selects which of them are
        // read.
        Bundle bundle = intent.getExtras();
        // An action value other than 10001 or 10002 matches no case, so the broadcast is ignored.
        switch (bundle.getInt("action")) {
            case 10001: {
                // The payload is the raw JSON text of the message, and a null payload is skipped
                // without parsing.
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    //解析jason包
                    String message = new String(payload);
                    // The line above decodes the bytes with the platform default charset, and Gson
                    // then maps the JSON fields onto PushMessage by name.
                    Gson gson = new Gson();
                    PushMessage pushMessage = gson.fromJson(message, PushMessage.class);
                    // All routing by message type happens in handlePushMessage; onReceive only
                    // decodes.
                    handlePushMessage(context, pushMessage);
                }
            }
            // This break sits after the case block and ends case 10001.
            break;
            case 10002: {
                // A missing "clientid" extra gives null, which is skipped, so bindDevice is only
                // called with a real id.
                String clientId = bundle.getString("clientid");
                if (clientId != null) {
                    bindDevice(context, clientId);
                }
                break;
            }
        }
    }

    /**
     * Compares pushMessage.type against fixed strings by calling equals on the literal, so a null
     * or unknown type matches no branch and the message is dropped. Each branch has the same
     * two-way shape: in the background it posts a notification whose tap opens a screen, and in
     * the foreground it sends a broadcast with a fixed action string for screens that are
     * listening. Order branches read pushMessage.data as a long order id.
     */
    private void handlePushMessage(Context context, PushMessage pushMessage) {
        // Notices are not gated on login here, because showNewMessageNotify checks the login and
        // agreement flags itself when it picks the tap target.
        if ("NEW_NOTICE".equals(pushMessage.type)) {//新通知
            //判断是否在后台运行
            if (Utils.isRunningInBackground(context)) {
                showNewMessageNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.new_msg),
                        R.drawable.lg_launcher);
            } else {
                // The foreground notice broadcast carries only title and message, with no order
                // data.
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.NEW_NOTICE_ARRIVED");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_ACCEPT".equals(pushMessage.type)) {//司机接单
            //判断是否在后台运行
            Long orderID = pushMessage.data.getAsLong();
            // For ORDER_ACCEPT the order id is logged before the login check, so it is logged even
            // when the message is then dropped.
            LogUtil.e("datadata", "orderId---->" + orderID);

            // Accept and arrival branches require the "login" flag, which defaults to false. If it
            // was never stored, the message is dropped in both the background and the foreground
            // case.
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    // orderType 0 goes into the OrderDetailRunning intent, so tapping the
                    // notification opens that screen with orderId and orderType 0.
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.driver_accept),
                            R.drawable.lg_launcher, orderID, 0);
                } else {
                    // The broadcast carries the same orderId and orderType as the notification
                    // path, so a foreground screen gets the same values a tap would give.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 0);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("ARRIVE_PLACE".equals(pushMessage.type)) {//司机到达
            //判断是否在后台运行
            Long orderID = pushMessage.data.getAsLong();
            // ARRIVE_PLACE repeats the login check from ORDER_ACCEPT, with the same "em" file and
            // key.
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);

            if (isLogin) {
                // The notification reuses showOrderNotify, so an arrival notification opens the
                // same OrderDetailRunning screen as an acceptance, only with driver_arrived text.
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.driver_arrived),
                            R.drawable.lg_launcher, orderID, 0);
                } else {
                    // Arrivals use their own ORDER_ARRIVE action, which keeps them apart from
                    // ORDER_ACCEPT broadcasts.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ARRIVE");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 0);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("WAIT_ORDER_FREIGHT".equals(pushMessage.type)) {
            // WAIT_ORDER_FREIGHT is handled like ARRIVE_PLACE, with the same driver_arrived text
            // and ORDER_ARRIVE action, but with orderType 2 in place of 0.
            Long orderID = pushMessage.data.getAsLong();
            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);

            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.driver_arrived),
                            R.drawable.lg_launcher, orderID, 2);
                } else {
                    // Because WAIT_ORDER_FREIGHT and ARRIVE_PLACE share ORDER_ARRIVE, a listener
                    // can tell them apart only by the orderType extra (2 versus 0).
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ARRIVE");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 2);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("ORDER_ACCEPT_FREIGHT".equals(pushMessage.type)) {
            // ORDER_ACCEPT_FREIGHT goes out as ORDER_ACCEPT with orderType 2, and its notification
            // text is look_driver rather than driver_accept.
            Long orderID = pushMessage.data.getAsLong();

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);

            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.look_driver),
                            R.drawable.lg_launcher, orderID, 2);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 2);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("NEW_ACTIVITY".equals(pushMessage.type)) {//有优惠信息
            //判断是否在后台运行
            if (Utils.isRunningInBackground(context)) {
                // Activity pushes skip the login check, like notices, because showActiveNotify
                // picks the tap target from the stored flags.
                showActiveNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.new_active_msg),
                        R.drawable.lg_launcher);
            } else {
                // Activity pushes use their own NEW_ACTIVITY_ARRIVED action and, like notices,
                // carry only title and message.
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.NEW_ACTIVITY_ARRIVED");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM_ZHUAN".equals(pushMessage.type)) {//专车完成，付款
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            // Confirm branches have no login check, so payment prompts are shown whatever the
            // "login" flag holds.
            LogUtil.e("datadata", "orderId--->" + orderId);
            // The four confirm branches differ only in this number: ORDER_CONFIRM 0, _ZHUAN 1,
            // _FREIGHT 2, _ERRAND 3. The numbering matches the accept branches (ORDER_ACCEPT 0,
            // _ZHUANCHE 1, _FREIGHT 2, _ERRAND 3).
            int orderType = 1;
            if (Utils.isRunningInBackground(context)) {
                // Confirm notifications open PostPaid, not OrderDetailRunning, and pass the same
                // orderId and orderType.
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.go_pay),
                        R.drawable.lg_launcher, orderId, orderType);
            } else {
                // All four confirm types share the ORDER_CONFIRM action, so a listener must read
                // orderType to know which kind of order to pay for.
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", orderType);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM_FREIGHT".equals(pushMessage.type)) {//货运完成，付款
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            // Freight confirmations use orderType 2, the same value the freight accept and wait
            // branches send.
            int orderType = 2;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.go_pay),
                        R.drawable.lg_launcher, orderId, orderType);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", orderType);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM_ERRAND".equals(pushMessage.type)) {//跑腿完成，付款
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            // Errand confirmations use orderType 3, the same value ORDER_ACCEPT_ERRAND and
            // RUN_ORDER_ERRAND send.
            int orderType = 3;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.go_pay),
                        R.drawable.lg_launcher, orderId, orderType);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", orderType);
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_CONFIRM".equals(pushMessage.type)) {//代驾完成，付款
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            LogUtil.e("datadata", "orderId--->" + orderId);
            // Plain ORDER_CONFIRM uses orderType 0, matching ORDER_ACCEPT and ARRIVE_PLACE.
            int orderType = 0;
            if (Utils.isRunningInBackground(context)) {
                showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.go_pay),
                        R.drawable.lg_launcher, orderId, orderType);
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CONFIRM");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("orderId", orderId);
                intent.putExtra("orderType", orderType);
                context.sendBroadcast(intent);
            }
        } else if ("CANCEL_ORDER".equals(pushMessage.type)) {//代驾取消订单
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            // Cancel branches identify the service by a string resource (daijia, zhuance, huoyun)
            // rather than by the numeric orderType the other branches use.
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                // The notification goes through showCancelNotify, which opens MyOrderActivity with
                // serviceType in the intent.
                showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.cancel_daijia),
                        R.drawable.lg_launcher, orderId,
                        context.getResources().getString(R.string.daijia));
            } else {
                // The cancel broadcast carries title, message and serviceType, but no orderId.
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CANCEL");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("serviceType", context.getResources().getString(R.string.daijia));
                context.sendBroadcast(intent);
            }
        } else if ("CANCEL_ORDER_ZHUANCHE".equals(pushMessage.type)) {//专车取消订单
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            // CANCEL_ORDER_ZHUANCHE differs from CANCEL_ORDER only in its cancel_zhuance text and
            // zhuance service type.
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.cancel_zhuance),
                        R.drawable.lg_launcher, orderId,
                        context.getResources().getString(R.string.zhuance));
            } else {
                // All three cancel types share the ORDER_CANCEL action, so serviceType is what
                // tells them apart.
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CANCEL");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("serviceType", context.getResources().getString(R.string.zhuance));
                context.sendBroadcast(intent);
            }
        } else if ("CANCEL_ORDER_FREIGHT".equals(pushMessage.type)) {//货运取消订单
            //判断是否在后台运行
            Long orderId = pushMessage.data.getAsLong();
            // Freight cancellations follow the same pattern with cancel_huoyun text and the huoyun
            // service type.
            LogUtil.e("datadata", "orderId--->" + orderId);
            if (Utils.isRunningInBackground(context)) {
                showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                        context.getResources().getString(R.string.tips1),
                        context.getResources().getString(R.string.cancel_huoyun),
                        R.drawable.lg_launcher, orderId,
                        context.getResources().getString(R.string.huoyun));
            } else {
                Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CANCEL");
                intent.putExtra("title", pushMessage.title);
                intent.putExtra("message", pushMessage.description);
                intent.putExtra("serviceType", context.getResources().getString(R.string.huoyun));
                context.sendBroadcast(intent);
            }
        } else if ("ORDER_ACCEPT_ZHUANCHE".equals(pushMessage.type)) {//专车司机接单
            //判断是否在后台运行
            Long orderID = pushMessage.data.getAsLong();
            // ORDER_ACCEPT_ZHUANCHE matches ORDER_ACCEPT, including the driver_accept text, except
            // that orderType is 1.
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.driver_accept),
                            R.drawable.lg_launcher, orderID, 1);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 1);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("ORDER_ACCEPT_ERRAND".equals(pushMessage.type)) {
            Long orderID = pushMessage.data.getAsLong();
            // Errand acceptance uses service_accept text and orderType 3, behind the same login
            // check.
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.service_accept),
                            R.drawable.lg_launcher, orderID, 3);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 3);
                    context.sendBroadcast(intent);
                }
            }
        } else if ("RUN_ORDER_ERRAND".equals(pushMessage.type)) {
            Long orderID = pushMessage.data.getAsLong();
            // RUN_ORDER_ERRAND uses service_begin text, but it is sent as ORDER_ACCEPT with
            // orderType 3. In the foreground it therefore looks like ORDER_ACCEPT_ERRAND apart
            // from its title and message.
            LogUtil.e("datadata", "orderId---->" + orderID);

            SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
            boolean isLogin = sp.getBoolean("login", false);
            if (isLogin) {
                if (Utils.isRunningInBackground(context)) {
                    showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.service_begin),
                            R.drawable.lg_launcher, orderID, 3);
                } else {
                    Intent intent = new Intent("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ACCEPT");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderID);
                    intent.putExtra("orderType", 3);
                    context.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Builds a tappable notification that opens OrderDetailRunning with orderId and orderType. The
     * five notify helpers share this build sequence and differ only in target screen and extras.
     * tips becomes the ticker, while title and content are the visible lines.
     */
    private void showOrderNotify(Context context, String tips, String title, String content, int icon, long orderID, int orderType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, OrderDetailRunning.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        LogUtil.e("showOrderNotify", "orderType-->" + orderType);
        // With CLEAR_TOP, if OrderDetailRunning is already in the task, the activities above it
        // are finished instead of stacking another copy on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for the same
        // target and replaces its extras. For example, if the notice for order 5 is followed by
        // one for order 7, a tap opens order 7.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        // The timestamp shown is when the notification was built, not when the server sent the
        // push.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        // AUTO_CANCEL removes the notification from the shade once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every helper here posts with id 1, so a new notification of any kind replaces one still
        // showing rather than adding a second.
        mNotificationManager.notify(1, notification);
    }

    /**
     * Same sequence as showOrderNotify, but the tap opens PostPaid with the order's id and type so
     * it can be paid.
     */
    private void showPostPaidNotify(Context context, String tips, String title, String content, int icon, long orderID, int orderType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, PostPaid.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PostPaid is a different target from OrderDetailRunning, so this PendingIntent is
        // separate from the order one even with the same request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }

    /**
     * The tap opens MyOrderActivity with only serviceType, a display string such as the daijia
     * resource, in its intent.
     */
    private void showCancelNotify(Context context, String tips, String title, String content, int icon, long orderID, String serviceType) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MyOrderActivity.class);
        notificationIntent.putExtra("serviceType", serviceType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
    }


    /**
     * Picks the tap target from two "em" flags read when the notification is posted, not when it
     * is tapped. Not agreed goes to AgreementActivity whatever the login flag is. Agreed but not
     * logged in goes to LoginActivity. Agreed and logged in goes to MessageNotifiActionActivity.
     * For example, isAgreed=true and login=false gives LoginActivity.
     */
    private void showNewMessageNotify(Context context, String tips, String title, String content, int icon) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;

        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);

        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                // The boolean "message" extra set to true marks a notice, and showActiveNotify
                // sets it to false.
                notificationIntent.putExtra("message", true);
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, AgreementActivity.class);
        }
        // CLEAR_TOP is added in every branch, so whichever screen is chosen, any copy already in
        // the task is brought forward with the screens above it finished.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each of the three targets is a different component, so each gets its own PendingIntent
        // despite sharing request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting under id 1 means a new notice replaces any order or payment notification still
        // showing.
        mNotificationManager.notify(1, notification);
    }

    /**
     * Builds the notification for NEW_ACTIVITY pushes, with the same agreement and login checks as
     * showNewMessageNotify, read when it is posted.
     */
    private void showActiveNotify(Context context, String tips, String title, String content, int icon) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;

        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login", false);
        boolean isAgreed = sp.getBoolean("isAgreed", false);

        // Same routing as showNewMessageNotify, except message is false here to mark an activity
        // push.
        if (isAgreed) {
            if (isLogin) {
                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                notificationIntent.putExtra("message", false);
            } else {
                notificationIntent = new Intent(context, LoginActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, AgreementActivity.class);
        }
        // As in the other helpers, CLEAR_TOP and AUTO_CANCEL are set so the screen is not stacked
        // again and the notification clears on tap.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(icon);
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Shares id 1 with the other helpers, so it replaces whatever notification this receiver
        // posted last.
        mNotificationManager.notify(1, notification);
    }

    /**
     * 此时应该向服务器发送设备id
     *
     * @param context
     * @param clientId
     */
    private void bindDevice(final Context context, final String clientId) {
        // Sends the request only while the "bindDevice" flag is false, so after one accepted
        // registration later client-id broadcasts do nothing here.
        final SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        // With no stored phone the request still goes out, with an empty phone value.
        String phone = sp.getString("phone", "");
        String appKey = "YOUR_APP_KEY";
        // The timestamp is milliseconds since the epoch as a decimal string, and it is new on
        // every call and every retry.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // deviceType is sent as the fixed string "3".
        String deviceType = "3";
        boolean bindDevice = sp.getBoolean("bindDevice", false);
        if (!bindDevice) {
            // The service is built on each call, and the request below runs through a Retrofit
            // Callback rather than blocking onReceive.
            ApiService apiService = RetrofitUtils.create(ApiService.class);
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("deviceType", deviceType);
            params.put("cid", clientId);
            params.put("appKey", appKey);
            params.put("timestamp", timestamp);
            // The token is computed from exactly these five values, and the call below must send
            // the same ones.
            String token = SecurityUtils.getToken(params);

            // The arguments are passed in the same order the params map was filled, so the server
            // receives exactly the values the token was computed from.
            apiService.bindDevice(phone, deviceType, clientId, appKey, timestamp, token, new Callback<ApiResult>() {
                @Override
                public void success(ApiResult apiResult, Response response) {
                    // Only result code 0 stores the flag. Any other code that arrives through
                    // success stores nothing and schedules no retry, so the next client-id
                    // broadcast tries again.
                    if (apiResult.code == 0) {
                        // The editor is handed to ApiAdapterFactory's adapter rather than
                        // committed here, which matches the CommitPrefEdits lint suppression on
                        // the class.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("bindDevice", true);
                        ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    //失败之后隔一段时间再次调用
                    // Each failure calls bindDevice again one second later, without holding the
                    // main thread meanwhile. That call re-reads the flag, so the repeats stop once
                    // a success has stored it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The retry passes the same clientId, but bindDevice rebuilds the
                            // timestamp and token, so each attempt is signed afresh instead of
                            // resending old values.
                            bindDevice(context, clientId);
                        }
                    }, 1000);
                }
            });
        }
    }
}
