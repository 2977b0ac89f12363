/*
 * Exercises the shared screen behaviour through LoginActivity under Robolectric: registration in
 * AppManager's stack, CrashHandler installation, the notice dialog that only a resumed screen
 * shows, the loading dialog, toasts, the custom snack bar, the translucent status bar, the
 * permission flow with its rationale and settings Snackbars, and the shared "em" preferences.
 */
package com.taltanix.daijia.consumer.gzjinshunxingcheclient.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltanix.daijia.consumer.gzjinshunxingcheclient.R;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.adapter.AppManager;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.app.App;
import com.taltanix.daijia.consumer.gzjinshunxingcheclient.utils.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so each test starts from a resumed screen.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
    }

    private List<?> stack() {
        // Reads AppManager's private stack by reflection, since the class offers no getter.
        return ReflectionHelpers.getField(AppManager.getAppManager(), "activityStack");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the shown design Snackbar's text, then taps its Ensure and lets it go. */
    private void ensure(String text) {
        idle();
        assertEquals(text, ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void lifeCycle() throws Exception {
        // Creation alone must have pushed the screen onto the stack, set mApp to the Application
        // and installed CrashHandler.
        assertTrue(stack().contains(activity));
        assertSame(RuntimeEnvironment.getApplication(), activity.mApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // another installed app, which lacks the app's broadcast permission, reaches no receiver
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        activity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(BaseActivity.NEW_NOTICE_ARRIVED));
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Sent by the app itself, the same broadcast shows a dialog while the screen is resumed.
        activity.sendBroadcast(new Intent(BaseActivity.NEW_NOTICE_ARRIVED));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // After pause and stop the screen must ignore the broadcast, so the latest dialog is still
        // the dismissed one.
        controller.pause().stop();
        activity.sendBroadcast(new Intent(BaseActivity.NEW_NOTICE_ARRIVED));
        idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Destroying the screen must remove it from the stack.
        controller.destroy();
        assertFalse(stack().contains(activity));
    }

    @Test
    public void loading() {
        // Expects a dialog with the message view ProgressHUD's layout uses, showing please_wait;
        // hideLoading must dismiss that same dialog.
        activity.showLoading(activity);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        assertEquals(activity.getString(R.string.please_wait), ((TextView) hud.findViewById(R.id.message)).getText().toString());
        activity.hideLoading(activity);
        assertFalse(hud.isShowing());
    }

    @Test
    public void message() {
        activity.showMessage(activity, "已提交");
        assertEquals("已提交", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void snackBar() {
        // snackBarShow uses the screen's own snack views, not the design Snackbar that ensure
        // reads.
        activity.snackBarShow("网络不给力");
        View message = activity.findViewById(R.id.snackMessage);
        assertEquals("网络不给力", ((TextView) message).getText().toString());
        // The part whose visibility changes is the message's grandparent, so the check is made
        // there.
        View container = (View) message.getParent().getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        // The button hides the bar once the main looper runs.
        activity.findViewById(R.id.snackButton).performClick();
        idle();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void stateBar() {
        // The test supplies its own content child to check that setStateBar marks it
        // fitsSystemWindows.
        View child = new FrameLayout(activity);
        activity.setContentView(child);
        activity.setStateBar();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertTrue(child.getFitsSystemWindows());
    }

    @Test
    public void permissions() {
        // A one-element array lets the anonymous callback count its calls.
        final int[] accepted = {0};
        BaseActivity.PermissionCallback callback = new BaseActivity.PermissionCallback() {
            @Override
            public void perAccept() {
                accepted[0]++;
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        View root = activity.findViewById(android.R.id.content);

        // With a rationale due, the first text is shown, Ensure requests with code 7, and no
        // first-ask key is stored.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.myCheckPermission(camera, "需要相机", "请在设置中打开相机", 7, root, callback);
        ensure("需要相机");
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(App.me().getSharedPreferences().getBoolean("notFirstLocPer7", false));

        // With no rationale and the key unset, the request goes out at once and notFirstLocPer8 is
        // stored: one key per request code.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.myCheckPermission(camera, "需要相机", "请在设置中打开相机", 8, root, callback);
        assertEquals(8, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(App.me().getSharedPreferences().getBoolean("notFirstLocPer8", false));

        // The same call again, now with the key set, shows the second text, and Ensure opens this
        // app's details page in Settings.
        activity.myCheckPermission(camera, "需要相机", "请在设置中打开相机", 8, root, callback);
        ensure("请在设置中打开相机");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        assertEquals(0, accepted[0]);
        // Once granted, perAccept runs inside the call itself, so the count goes from 0 to 1 right
        // away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.myCheckPermission(camera, "需要相机", "请在设置中打开相机", 8, root, callback);
        assertEquals(1, accepted[0]);
    }

    @Test
    public void preferencesAndFinish() {
        // The editor writes the same "em" file that App.me and getMyPreferences read.
        activity.getPreferencesEditor().putString("phone", "13800000000").commit();
        assertEquals("13800000000", App.me().getSharedPreferences().getString("phone", null));
        assertEquals("13800000000", activity.getMyPreferences().getString("phone", null));
        activity.finishActivity();
        assertTrue(activity.isFinishing());
        // A second screen checks that backAction accepts a null view and finishes the screen.
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        other.backAction(null);
        assertTrue(other.isFinishing());
    }
}
