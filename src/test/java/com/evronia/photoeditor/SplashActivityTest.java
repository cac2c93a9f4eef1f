/*
 * Robolectric tests for the splash activity. Each test starts it, idles until the remote config
 * fetch has failed and the activity shows its pager or has finished, then clicks views found by
 * their text. They assert on toasts, dialogs, started intents and Prefs. The billing manager is
 * read from the activity by reflection, so tests can call its callbacks directly to simulate setup
 * and purchase results.
 */
package com.evronia.photoeditor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evronia.photoeditor.billing.BillingManager;
import com.evronia.photoeditor.ui.MainActivity;
import com.pixplicity.easyprefs.library.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private ActivityController<SplashActivity> controller;
    private SplashActivity activity;
    private BillingManager billing;

    // Idles until remote config is done and the activity shows its pages or has left.
    private void start() throws Exception {
        controller = Robolectric.buildActivity(SplashActivity.class).setup();
        activity = controller.get();
        billing = ReflectionHelpers.getField(activity, "mBillingManager");
        // Waits at most 200 rounds of 50 ms, about 10 seconds, and stops early once the "Fetch
        // Failed" log exists and the activity has either finished or shown R.id.pager.
        for (int i = 0; i < 200 && !(ShadowLog.getLogs().toString().contains("Fetch Failed") && (activity.isFinishing() || activity.findViewById(R.id.pager) != null)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private ArrayList<View> find(boolean inDialog, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> views = new ArrayList<>();
        // For dialog searches an empty list means the latest dialog is no longer showing, which is
        // how the tests check that a dialog was closed.
        if (!inDialog || dialog.isShowing()) {
            (inDialog ? dialog.getWindow() : activity.getWindow()).getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return views;
    }

    private void click(boolean inDialog, String text) {
        // Clicks the first view with matching text, then idles the looper so work posted by the
        // click runs before the assertions.
        find(inDialog, text).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingResult result(int code) {
        // The debug message becomes "Error <code>", so result(6) yields the toast "BillingError
        // Error 6".
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("Error " + code).build();
    }

    private Intent mainStarted() {
        // Takes the next started intent off the queue, so each call checks a separate launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void newUserWalksFullScreenOnboardingToMainScreen() throws Exception {
        start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Setup fails under Robolectric, so the error toast appears while onboarding still runs.
        assertEquals("BillingError Billing service unavailable on device.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ViewPager pager = activity.findViewById(R.id.pager);
        click(false, "Tap to continue");
        // "Tap to continue" moves to page 1, each "Next" advances one page, and "Next" on page 2
        // starts the main screen.
        assertEquals(1, pager.getCurrentItem());
        click(false, "Next");
        assertEquals(2, pager.getCurrentItem());
        click(false, "Next");
        mainStarted();
    }

    @Test
    public void premiumUserOpensMainScreen() throws Exception {
        // With the premium flag already set, start should launch the main screen directly;
        // building MainActivity from that intent checks it can start.
        Prefs.putBoolean("premium", true);
        start();
        Robolectric.buildActivity(MainActivity.class, mainStarted()).setup();
    }

    @Test
    public void buyDialogTrialRestoreAndAdOnExit() throws Exception {
        start();
        click(false, "Go Premium");
        // The trial button reads "Subscribe" only when the dialog is in review mode. The next
        // assertion relies on the "Sku details" log written in the SKU query callback.
        click(true, "Subscribe");
        assertTrue(ShadowLog.getLogs().toString().contains("Sku details"));
        click(true, "Restore purchases");
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(true, "Close");
        assertTrue(find(true, "Ad").isEmpty());
        // With showAdsOnExit set, closing the buy dialog shows an ad whose text names the first
        // network in the ad order, expected here to be "admob".
        ReflectionHelpers.setField(activity, "showAdsOnExit", true);
        click(false, "Go Premium");
        click(true, "Close");
        assertEquals(1, find(true, "Ad admob").size());
    }

    @Test
    public void billingErrorsPurchaseAndRestoredHistory() throws Exception {
        start();
        billing.onPurchasesUpdated(result(6), null);
        assertEquals("BillingError Error 6", ShadowToast.getTextOfLatestToast());
        // A billing error is expected to show the ad dialog.
        assertEquals(1, find(true, "Ad admob").size());
        Prefs.putBoolean("premium", true);
        billing.onBillingSetupFinished(result(0));
        // A successful setup with no owned subscription must clear the premium flag.
        assertFalse(Prefs.getBoolean("premium", true));
        billing.onPurchasesUpdated(result(0), Collections.singletonList(new Purchase("{\"productId\":\"premium\"}", "")));
        mainStarted();
        // The SKU recorded by the purchase above stays in the owned set, so this setup must set
        // premium to true.
        billing.onBillingSetupFinished(result(0));
        assertTrue(Prefs.getBoolean("premium", false));
        controller.destroy();
        // Destroying the activity must close the ad dialog.
        assertTrue(find(true, "Ad").isEmpty());
    }

    @Test
    public void backPressedTwiceWithinTwoSecondsLeaves() throws Exception {
        start();
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        // After two seconds the first press has expired, so this press only warns again; the next
        // press within the window finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
