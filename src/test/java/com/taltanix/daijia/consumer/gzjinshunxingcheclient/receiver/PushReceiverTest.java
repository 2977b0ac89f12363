/*
 * Sends push payload broadcasts with action 10001 to the app's receiver and checks what the user
 * sees. With the app in the foreground that is an AlertDialog whose button opens the next screen;
 * in the background it is a notification whose tap intent opens that screen. The isAgreed and
 * login flags, the activity on top of the task and the payload type together choose the target
 * screen and its extras. Robolectric's ActivityManager and NotificationManager shadows supply the
 * process and task lists and capture notifications.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.receiver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.R;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.BaseActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.LoginActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.PostPaid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push service's part is played by sending its broadcast to the manifest-declared receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private Application app;
    private ActivityManager activityManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Writes the two flags the receiver consults; commit makes them visible before the next push.
     */
    private void flags(boolean agreed, boolean login) {
        app.getSharedPreferences("em", Context.MODE_PRIVATE).edit()
                .putBoolean("isAgreed", agreed).putBoolean("login", login).commit();
    }

    private void background() {
        // Reports only this app's process, with IMPORTANCE_CACHED, so Utils.isRunningInBackground
        // returns true; until this runs the tests expect the foreground dialog path.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
    }

    private <T extends BaseActivity> ActivityController<T> current(Class<T> screen) {
        // setup runs create, start and resume, so the screen is resumed when the push arrives.
        ActivityController<T> activity = Robolectric.buildActivity(screen).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        // Making it the top task is what Utils.getCurrentActivityName reports, which lets the
        // receiver act differently on an order screen, as pushOnItsOwnScreen checks.
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
        return activity;
    }

    private void push(String type, String data) throws Exception {
        Intent intent = new Intent("com.igexin.sdk.action.YOUR_APP_ID");
        intent.putExtra("action", 10001);
        // A null type sends no payload extra at all, covering the empty push; data is inserted as
        // raw JSON, e.g. 42 or null.
        if (type != null) {
            String json = "{\"type\":\"" + type + "\",\"title\":\"订单提醒\",\"description\":\"您的订单有新进展\",\"data\":" + data + "}";
            intent.putExtra("payload", json.getBytes("UTF-8"));
        }
        app.sendBroadcast(intent);
        // Idling delivers the broadcast and lets any dialog or notification be posted before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // Each notification is expected under id 1, so a later push replaces the earlier one; null
        // means none was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Checks the notification's text and the screen that a tap on it opens; returns that intent. */
    private Intent tapped(int text, Class<?> screen) {
        Notification notification = notification();
        assertEquals(app.getString(R.string.tips1), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(text), shadowOf(notification).getContentText());
        // The content intent is a PendingIntent; its saved intent shows the screen and extras a
        // tap would start.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Checks the dialog shows the server's title and description, then presses its button. */
    private void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("订单提醒", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("您的订单有新进展", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling runs the click handler, which may start a screen or finish the current one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private Intent opened(BaseActivity activity, Class<?> screen) {
        // If the activity started nothing, the intent is null and the component lookup throws,
        // failing the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void newNoticeNotifiesInBackgroundAndAsksInForeground() throws Exception {
        flags(true, true);
        LoginActivity activity = current(LoginActivity.class).get();
        // data is JSON null here; only order pushes carry a number.
        push("NEW_NOTICE", "null");
        press(DialogInterface.BUTTON_POSITIVE);
        // The message extra is true for notices and false for activities, so both kinds share one
        // screen.
        assertTrue(opened(activity, MessageNotifiActionActivity.class).getBooleanExtra("message", false));

        background();
        push("NEW_NOTICE", "null");
        Intent intent = tapped(R.string.new_msg, MessageNotifiActionActivity.class);
        assertTrue(intent.getBooleanExtra("message", false));
    }

    @Test
    public void newActivityNotifiesInBackgroundAndAsksInForeground() throws Exception {
        flags(true, true);
        LoginActivity activity = current(LoginActivity.class).get();
        push("NEW_ACTIVITY", "null");
        press(DialogInterface.BUTTON_POSITIVE);
        // A default of true makes a missing extra fail, so this proves the extra is present and
        // false.
        assertFalse(opened(activity, MessageNotifiActionActivity.class).getBooleanExtra("message", true));

        background();
        push("NEW_ACTIVITY", "null");
        Intent intent = tapped(R.string.new_active_msg, MessageNotifiActionActivity.class);
        assertFalse(intent.getBooleanExtra("message", true));
    }

    @Test
    public void noticesLeadToAgreementThenLogin() throws Exception {
        // Not agreed but logged in: agreement takes precedence, for both push kinds and both
        // modes.
        flags(false, true);
        LoginActivity activity = current(LoginActivity.class).get();
        push("NEW_ACTIVITY", "null");
        press(DialogInterface.BUTTON_POSITIVE);
        opened(activity, AgreementActivity.class);

        background();
        push("NEW_ACTIVITY", "null");
        tapped(R.string.new_active_msg, AgreementActivity.class);
        push("NEW_NOTICE", "null");
        tapped(R.string.new_msg, AgreementActivity.class);
        // Once agreed, a missing login sends both kinds of notice to LoginActivity instead.
        flags(true, false);
        push("NEW_ACTIVITY", "null");
        tapped(R.string.new_active_msg, LoginActivity.class);
        push("NEW_NOTICE", "null");
        tapped(R.string.new_msg, LoginActivity.class);
    }

    @Test
    public void acceptedOrderOpensRunningOrder() throws Exception {
        flags(true, true);
        PostPaid activity = current(PostPaid.class).get();
        // Data 42 becomes the long orderId 42; the ERRAND suffix gives orderType 3.
        push("ORDER_ACCEPT_ERRAND", "42");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = opened(activity, OrderDetailRunning.class);
        assertEquals(42L, intent.getLongExtra("orderId", 0));
        assertEquals(3, intent.getIntExtra("orderType", -1));

        background();
        // The ZHUANCHE suffix gives orderType 1 and the driver_accept text.
        push("ORDER_ACCEPT_ZHUANCHE", "43");
        intent = tapped(R.string.driver_accept, OrderDetailRunning.class);
        assertEquals(43L, intent.getLongExtra("orderId", 0));
        assertEquals(1, intent.getIntExtra("orderType", -1));
    }

    @Test
    public void orderPushesWaitForLogin() throws Exception {
        // Agreed but not logged in: order pushes show neither a dialog in the foreground nor a
        // notification in the background.
        flags(true, false);
        current(PostPaid.class);
        push("ORDER_ACCEPT", "42");
        assertNull(ShadowDialog.getLatestDialog());
        background();
        push("ARRIVE_PLACE", "42");
        assertNull(notification());
    }

    @Test
    public void confirmedOrderOpensPayment() throws Exception {
        // No flags are written, so neither key is stored; the confirm dialog is still expected.
        LoginActivity activity = current(LoginActivity.class).get();
        push("ORDER_CONFIRM", "42");
        // The dialog must not be cancelable, so the user has to pick a button.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        // The negative button only closes the dialog and starts nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        push("ORDER_CONFIRM", "42");
        press(DialogInterface.BUTTON_POSITIVE);
        Intent intent = opened(activity, PostPaid.class);
        assertEquals(42L, intent.getLongExtra("orderId", 0));
        // ORDER_CONFIRM with no suffix gives orderType 0; the FREIGHT suffix below gives 2.
        assertEquals(0, intent.getIntExtra("orderType", -1));

        background();
        push("ORDER_CONFIRM_FREIGHT", "44");
        intent = tapped(R.string.go_pay, PostPaid.class);
        assertEquals(44L, intent.getLongExtra("orderId", 0));
        assertEquals(2, intent.getIntExtra("orderType", -1));
    }

    @Test
    public void cancelledOrderOpensOrderList() throws Exception {
        LoginActivity activity = current(LoginActivity.class).get();
        push("CANCEL_ORDER_ZHUANCHE", "42");
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        press(DialogInterface.BUTTON_POSITIVE);
        // serviceType carries the resource's text, e.g. R.string.zhuance for a ZHUANCHE cancel.
        assertEquals(app.getString(R.string.zhuance), opened(activity, MyOrderActivity.class).getStringExtra("serviceType"));

        background();
        push("CANCEL_ORDER_FREIGHT", "43");
        Intent intent = tapped(R.string.cancel_huoyun, MyOrderActivity.class);
        // FREIGHT maps to the huoyun service type and the cancel_huoyun notification text.
        assertEquals(app.getString(R.string.huoyun), intent.getStringExtra("serviceType"));
    }

    @Test
    public void pushOnItsOwnScreen() throws Exception {
        flags(true, true);
        // Each block makes a different screen current, then pauses and stops it, so it no longer
        // shows dialogs for later pushes, as BaseActivityTest.lifeCycle checks.
        ActivityController<PostPaid> postPaid = current(PostPaid.class);
        push("ORDER_CONFIRM_ZHUAN", "42");
        press(DialogInterface.BUTTON_POSITIVE);
        // Already on PostPaid: confirming starts nothing and keeps the screen open.
        assertNull(shadowOf(postPaid.get()).getNextStartedActivity());
        assertFalse(postPaid.get().isFinishing());
        postPaid.pause().stop();

        ActivityController<OrderDetailRunning> running = current(OrderDetailRunning.class);
        push("ORDER_CONFIRM_ZHUAN", "42");
        press(DialogInterface.BUTTON_POSITIVE);
        // From OrderDetailRunning the same push opens PostPaid with orderType 1 for ZHUAN and
        // finishes the running screen.
        assertEquals(1, opened(running.get(), PostPaid.class).getIntExtra("orderType", -1));
        assertTrue(running.get().isFinishing());
        running.pause().stop();

        // A new OrderDetailRunning is needed because the previous one has finished.
        running = current(OrderDetailRunning.class);
        push("ARRIVE_PLACE", "42");
        // ARRIVE_PLACE on the running screen finishes it without starting another.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(running.get()).getNextStartedActivity());
        assertTrue(running.get().isFinishing());
        running.pause().stop();

        ActivityController<MyOrderActivity> orders = current(MyOrderActivity.class);
        MyOrderActivity shown = orders.get();
        push("CANCEL_ORDER", "42");
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(shown).getNextStartedActivity());
        // The controller now holds a new instance, so the order list was recreated in place
        // instead of being started again.
        assertNotSame(shown, orders.get());
    }

    @Test
    public void unknownOrEmptyPushIsIgnored() throws Exception {
        // Unknown types and broadcasts without a payload must produce nothing in either mode.
        flags(true, true);
        current(LoginActivity.class);
        push("SOMETHING_ELSE", "42");
        push(null, null);
        assertNull(ShadowDialog.getLatestDialog());
        background();
        push("SOMETHING_ELSE", "42");
        push(null, null);
        assertNull(notification());
    }
}
