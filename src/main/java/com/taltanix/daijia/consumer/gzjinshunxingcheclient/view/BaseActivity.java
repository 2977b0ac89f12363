/*
 * Base screen that other activities extend. In onCreate it registers with AppManager and builds a
 * CrashHandler, and in onDestroy it removes itself from AppManager. Between onStart and onStop it
 * keeps six broadcast receivers registered. Each receiver shows an AlertDialog, and its confirm
 * button opens another screen, chosen from the saved login and agreement flags or from the name of
 * the activity currently in front. It also provides a loading HUD, toasts, a snackbar, accessors
 * for the "em" preferences, and a runtime-permission helper that remembers, per request code,
 * whether it has already asked.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.github.mrengineer13.snackbar.SnackBar;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.R;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.adapter.AppManager;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.app.App;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.app.Application;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.Utils;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.widget.ProgressHUD;

/**
 * 默认base view
 */
public class BaseActivity extends FragmentActivity implements BaseViewInterface, SnackBar.OnMessageClickListener {
    /**
     * Each action string is used as an IntentFilter action in onStart. A sender must use the exact
     * string and hold BROADCAST_PERMISSION, because every registration passes that permission as
     * required.
     */
    public static final String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.NEW_NOTICE_ARRIVED";
    public static final String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.NEW_ACTIVITY_ARRIVED";
    public static final String ORDER_ACCEPT = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ACCEPT";
    public static final String ORDER_ARRIVE = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_ARRIVE";
    public static final String ORDER_CONFIRM = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CONFIRM";
    public static final String ORDER_CANCEL = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.activity.ORDER_CANCEL";
    //只收本应用发出的广播
    public static final String BROADCAST_PERMISSION = "com.taltanix.daijia.consumer.gzjinshunxingcheclient.permission.BROADCAST";
    /**
     * Holds the HUD last created by showLoading. hideLoading only sees this reference, so after
     * two showLoading calls it can reach only the second HUD.
     */
    ProgressHUD dialog;
    /**
     * The receivers are kept in fields because unregisterReceiver in onStop must get the same
     * instances that onStart registered. Fresh instances are created on every onStart.
     */
    protected NewNoticeBroadcastReceiver newNoticeReceiver;
    protected NewActivityBroadcastReceiver newActivityReceiver;
    protected OrderAcceptBroadcastReceiver orderAcceptReceiver;
    protected OrderArriveBroadcastReceiver orderArriveReceiver;
    protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
    protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;
    protected Application mApp;

    /**
     * The snack last shown by snackBarShow, which onMessageClick clears and hides.
     */
    SnackBar snackBar;

    String message = "";

    /**
     * Builds and shows a short snack with this activity as its click listener, so tapping the
     * snack reaches onMessageClick below.
     */
    public void snackBarShow(String message) {
        snackBar = new SnackBar.Builder(this)
                .withOnClickListener(this)
                .withMessage(message)
                .withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withDuration(SnackBar.SHORT_SNACK)
                .show();
    }

    /***
     * 沉倾式
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStateBar() {
        // Below API 21 the method does nothing, so the status bar keeps its default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Takes the first child of the content frame. Before setContentView there is no child,
            // getChildAt returns null and the fitsSystemWindows step is skipped, so call this
            // after setting the layout.
            ViewGroup mContentView = (ViewGroup) this.findViewById(Window.ID_ANDROID_CONTENT);
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                //注意不是设置 ContentView 的 FitsSystemWindows, 而是设置 ContentView 的第一个子 View . 使其不为系统 View 预留空间.
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds this activity to AppManager's list. onDestroy removes it again, so the list follows
        // live activities.
        AppManager.getAppManager().addActivity(this);
        mApp = (Application) Application.getContext();
        // A CrashHandler is built with the application context each time any subclass activity is
        // created.
        new CrashHandler(mApp);
    }

    /**
     * Registering here and unregistering in onStop means the dialogs below only appear while this
     * activity is started. The null handler argument makes each onReceive run on the main thread,
     * which the AlertDialog code requires.
     */
    protected void onStart() {
        super.onStart();
        //add the receiver
        //if we need notice alertDialog
        newNoticeReceiver = new NewNoticeBroadcastReceiver();
        IntentFilter newNoticeFilter = new IntentFilter(NEW_NOTICE_ARRIVED);
        registerReceiver(newNoticeReceiver, newNoticeFilter, BROADCAST_PERMISSION, null);

        newActivityReceiver = new NewActivityBroadcastReceiver();
        IntentFilter newActivityFilter = new IntentFilter(NEW_ACTIVITY_ARRIVED);
        registerReceiver(newActivityReceiver, newActivityFilter, BROADCAST_PERMISSION, null);

        //订单被接 跳转到订单详情界面runningDetail
        orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
        IntentFilter orderAcceptFileter = new IntentFilter(ORDER_ACCEPT);
        registerReceiver(orderAcceptReceiver, orderAcceptFileter, BROADCAST_PERMISSION, null);

        //订单到达 跳转到订单详情界面
        orderArriveReceiver = new OrderArriveBroadcastReceiver();
        IntentFilter orderArriveFileter = new IntentFilter(ORDER_ARRIVE);
        registerReceiver(orderArriveReceiver, orderArriveFileter, BROADCAST_PERMISSION, null);

        orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
        IntentFilter orderConfirmFileter = new IntentFilter(ORDER_CONFIRM);
        registerReceiver(orderConfirmBroadcastReceiver, orderConfirmFileter, BROADCAST_PERMISSION, null);

        orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
        IntentFilter orderCancelFileter = new IntentFilter(ORDER_CANCEL);
        registerReceiver(orderCancelBroadcastReceiver, orderCancelFileter, BROADCAST_PERMISSION, null);
    }

    /**
     * Private preferences file "em". The notice receivers read its "login" and "isAgreed" keys.
     */
    public SharedPreferences getMyPreferences() {
        return getSharedPreferences("em", MODE_PRIVATE);
    }

    /**
     * Returns an editor without committing it, so the caller must call apply or commit. That is
     * why the commit lint warning is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor getPreferencesEditor() {
        return getMyPreferences().edit();
    }


    @Override
    public void showLoading(Context context) {
        // Skips showing when the activity is finishing, so no dialog window is attached to an
        // activity on its way out.
        if (!isFinishing()) {
            dialog = ProgressHUD.show(context, getResources().getString(R.string.please_wait), false, true, null);
        }
    }


    @Override
    public void hideLoading(Context context) {
        // With the null and isShowing checks, calling this before any showLoading, or twice in a
        // row, does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    @Override
    public void showMessage(Context context, String string) {
        ToastUtil.showMessage(context, string);
    }


    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onMessageClick(Parcelable token) {
        // snackBar is only set by snackBarShow, so a click can arrive while it is still null.
        if (snackBar != null) {
            snackBar.clear();
            snackBar.hide();
        }
    }

    /**
     * Missing "title" or "message" extras come back as null and the dialog is built with them as
     * they are. The dialog has a single confirm button.
     */
    class NewNoticeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    final boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    // Routing on confirm: if the agreement is not accepted, AgreementActivity
                    // opens whatever the login flag says. If it is accepted and "login" is true,
                    // MessageNotifiActionActivity opens. If it is accepted and "login" is false,
                    // LoginActivity opens.
                    if (isAgreed) {
                        if (isLogin) {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            // The boolean extra is true here and false in the activity receiver,
                            // which is how the target screen tells a notice from an activity
                            // message.
                            intent.putExtra("message", true);
                            BaseActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, LoginActivity.class);
                            BaseActivity.this.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        BaseActivity.this.startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * Same dialog and routing as the notice receiver, except that the "message" extra passed to
     * MessageNotifiActionActivity is false.
     */
    class NewActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    final boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            intent.putExtra("message", false);
                            BaseActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, LoginActivity.class);
                            BaseActivity.this.startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        BaseActivity.this.startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * 订单已经接单
     */
    class OrderAcceptBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A missing "orderId" or "orderType" defaults to 0, and that 0 is forwarded as it is
            // to OrderDetailRunning.
            final Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Compares the front activity's name with a hard-coded fully qualified class
                    // name. If OrderDetailRunning is already in front, this activity is finished
                    // instead of stacking a second copy. Moving or renaming that class stops the
                    // match without any error.
                    String currentName = Utils.getCurrentActivityName(context);
                    if (!currentName.equals("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.OrderDetailRunning")) {
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        BaseActivity.this.startActivity(intent);
                    } else {
                        BaseActivity.this.finish();
                    }
                }
            }).show();
        }
    }

    /**
     * 订单已经到达
     */
    class OrderArriveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Reads the same extras as the accept receiver, with the same 0 defaults.
            final Long orderID = intent.getLongExtra("orderId", 0);
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final int type = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Same rule as in the accept receiver: open OrderDetailRunning unless it is
                    // already the front activity, otherwise finish this activity.
                    String currentName = Utils.getCurrentActivityName(context);
                    if (!currentName.equals("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.OrderDetailRunning")) {
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", type);
                        BaseActivity.this.startActivity(intent);
                    } else {
                        BaseActivity.this.finish();
                    }
                }
            }).show();
        }
    }

    /**
     * 订单确认
     */
    class OrderConfirmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            final long orderId = intent.getLongExtra("orderId", 0);
            final int orderType = intent.getIntExtra("orderType", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable, so neither the back key nor a tap outside dismisses it; the user
            // must press confirm or cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Two independent checks. For example, with OrderDetailRunning in front,
                    // PostPaid is started and this activity is also finished. With PostPaid in
                    // front, neither applies and only the dialog closes.
                    if (!currentName.equals("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.PostPaid")) {
                        Intent intent = new Intent();
                        intent.setClass(context, PostPaid.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("orderType", orderType);
                        BaseActivity.this.startActivity(intent);
                    }

                    if (currentName.equals("com.taltanix.daijia.consumer.gzjinshunxingcheclient.view.OrderDetailRunning")) {
                        BaseActivity.this.finish();
                    }
                }
            }).setNegativeButton(BaseActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    /**
     * Takes a View so it matches the signature that android:onClick in a layout requires.
     */
    public void backAction(View view) {
        finish();
    }

    /**
     * The "serviceType" string extra is forwarded unchanged to MyOrderActivity.
     */
    class OrderCancelBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            final String serviceType = intent.getStringExtra("serviceType");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(BaseActivity.this.getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                        // If this activity is already MyOrderActivity, its onRefresh is called in
                        // place instead of starting another instance.
                        if (!(BaseActivity.this instanceof MyOrderActivity)) {
                        Intent intent = new Intent();
                        intent.setClass(context, MyOrderActivity.class);
                        intent.putExtra("serviceType", serviceType);
                        BaseActivity.this.startActivity(intent);
                    } else {
                            ((MyOrderActivity)BaseActivity.this).onRefresh();
                    }
                }
            }).setNegativeButton(BaseActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregisters exactly the six receivers registered in onStart. The framework pairs onStart
        // with onStop, so each was registered first.
        unregisterReceiver(newNoticeReceiver);
        unregisterReceiver(newActivityReceiver);
        unregisterReceiver(orderAcceptReceiver);
        unregisterReceiver(orderArriveReceiver);
        unregisterReceiver(orderConfirmBroadcastReceiver);
        unregisterReceiver(orderCancelBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances addActivity from onCreate.
        AppManager.getAppManager().removeActivity(this);
    }

    /**
     * Called only when every requested permission is already granted at check time. A grant made
     * later from the system dialog does not reach it; that result arrives in the activity's
     * permission-result callback.
     */
    public interface PermissionCallback {
        void perAccept();
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void myCheckPermission(final String[] permissions, String shouldShowStr, String refuseStr,
                                     final int requestCode, View rootView, PermissionCallback callback) {
        // canNext is the AND of all grant results. For example, with two permissions where one is
        // denied it ends false. An empty array leaves it true, so the callback runs.
        boolean canNext = true;
        int[] per = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            per[i] = ContextCompat.checkSelfPermission(BaseActivity.this, permissions[i]);
            canNext &= per[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (canNext) {
            callback.perAccept();
        } else {
            // The rationale decision uses only the first permission in the array, whichever one
            // was actually denied.
            boolean shouldShow = shouldShowRequestPermissionRationale(permissions[0]);
            Log.e("shouldShow", shouldShow + "");
            // When the rationale flag is true, the snackbar's confirm action asks for the whole
            // array again with the same requestCode.
            if (shouldShow) {//需要提示
                Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG)
                        .setAction(R.string.ensure, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                            }
                        }).show();
            } else {
                // This branch covers both a first request and a request that can no longer be
                // shown. The flag "notFirstLocPer" plus requestCode tells them apart; for example,
                // requestCode 1 uses key "notFirstLocPer1". The flag lives in App's preferences,
                // not in the "em" file.
                SharedPreferences preferences = App.me().getSharedPreferences();
                SharedPreferences.Editor edit = preferences.edit();
                boolean notFirstShow = preferences.getBoolean("notFirstLocPer" + requestCode, false);
                // If the flag is set, this permission was requested before, so the snackbar opens
                // this app's details page in system settings, where the user can grant it by hand.
                if (notFirstShow) {
                    Snackbar.make(rootView, refuseStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String packageName = "";
                            PackageManager packageManager = getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                packageName = packageInfo.packageName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Builds a "package:" URI from the looked-up package name, which
                            // ACTION_APPLICATION_DETAILS_SETTINGS needs to pick the app.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).show();
                } else {
                    // First time: request the permissions directly and set the flag, so the next
                    // call that lands in this branch shows the settings route instead. apply
                    // writes in the background.
                    requestPermissions(permissions, requestCode);
                    edit.putBoolean("notFirstLocPer" + requestCode, true);
                    edit.apply();
                }
            }
        }
    }
}
