/*
 * Decides at launch whether to skip straight to MainActivity or to show a three-page onboarding
 * pager with a purchase offer. onCreate wires up ads, billing, the deferred app-link fetch and
 * Firebase Remote Config, then a worker thread posts the screen choice back to the UI thread. A
 * stored "premium" preference supplies the cached subscription state. The billing callbacks and
 * the restore handler update that flag and preference, and open MainActivity once a purchase is
 * confirmed. Remote Config later overwrites the ad order, the exit-ad switch, the review mode and
 * the trial value used by the dialog and analytics callbacks.
 */
package com.evronia.photoeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ToxicBakery.viewpager.transforms.DepthPageTransformer;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.evronia.photoeditor.billing.BillingManager;
import com.evronia.photoeditor.dialogs.DialogBuy;
import com.evronia.photoeditor.fragments.Fragment1;
import com.evronia.photoeditor.fragments.Fragment2;
import com.evronia.photoeditor.fragments.Fragment3;
import com.evronia.photoeditor.ui.MainActivity;
import com.evronia.photoeditor.utils.AdManager;
import com.pixplicity.easyprefs.library.Prefs;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class SplashActivity extends AppCompatActivity implements DialogBuy.BuyClickListener {

    /**
     * Subscription flag, kept equal to the "premium" preference each time a billing path changes
     * it; read on the UI thread to choose the first screen.
     */
    Boolean isSubscribe = false;
    /**
     * Gate polled by the startup thread; the screen choice is posted only once this is true.
     */
    Boolean initDone = true;

    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press inside that
     * window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    private ViewPager pager;
    private Button btnNext;
    private BillingManager mBillingManager;
    private AdManager adManager;
    /**
     * These three hold fallback values until the Remote Config callback replaces them, so anything
     * run earlier sees exit ads off, review mode on and a trial value of "5".
     */
    private boolean showAdsOnExit = false;
    private String trialValue = "5";
    private boolean inReview = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // adManager must exist before billing and Remote Config start, because their callbacks
        // call showInterstitial and setOrder on it.
        initAD();
        initBuyNew();
        initSocial();
        initFirebaseRemoteConfig();

        // Wait until initialization is done, then open the main screen or the onboarding pages
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps in 700 ms steps while initDone is false; with its initial value of true
                // the loop body does not run and the UI step is posted at once.
                while (!initDone) {
                    try {
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Views may only be touched on the main thread, so the layout switch is posted
                // back from the worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSubscribe) {
                            gotoMainActivity();
                        } else {
                            setContentView(R.layout.activity_splash2);
                            initMain();
                        }
                    }
                });
            }
        }).start();
    }

    private void initFirebaseRemoteConfig() {
        FirebaseApp.initializeApp(this);
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // A 10-second minimum fetch interval lets a new fetch reach the server when the app is
        // relaunched 10 seconds or more after the previous one.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activate();
                } else {
                    Timber.d("Fetch Failed");
                }
                // These reads run whether or not the fetch succeeded, so on failure they return
                // the last activated values or the defaults from remote_config_defaults.
                adManager.setOrder(mFirebaseRemoteConfig.getString("ads"));
                showAdsOnExit = mFirebaseRemoteConfig.getBoolean("showAdsOnExit");
                inReview = mFirebaseRemoteConfig.getBoolean("inReview");
                trialValue = mFirebaseRemoteConfig.getString("trialValue");
            }
        });
    }

    private void initBuyNew() {
        // The cached preference gives the first-screen decision a value before the billing client
        // has reported anything.
        isSubscribe = Prefs.getBoolean("premium", false);
        mBillingManager = new BillingManager(this, new BillingManager.BuyListener() {
            @Override
            public void onProductPurchased(@NonNull String productId, Purchase purchase) {
                // Persisting before navigation means the next launch sees premium even if the
                // analytics calls below fail.
                isSubscribe = true;
                Prefs.putBoolean("premium", isSubscribe);
                sendYandexEvent(purchase);
                sendAppFlyer(purchase);
                // Revenue reporting failures are swallowed so the user still reaches MainActivity
                // after paying.
                try {
                    sendRevenue(purchase);
                } catch (Exception e) {
                }
                gotoMainActivity();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Only updates the flag and preference; it does not navigate, so the current
                // screen stays until the next launch or action.
                isSubscribe = mBillingManager.isSubscribedSome();
                Prefs.putBoolean("premium", isSubscribe);
            }

            @Override
            public void onBillingError(int errorCode, String errorMessage) {
                Timber.d("On Billing Error %s %s", errorCode, errorMessage);
                Toast.makeText(SplashActivity.this, "BillingError " + errorMessage, Toast.LENGTH_SHORT).show();
                // For these three billing error codes an interstitial is shown; any other code
                // only produces the toast and the analytics event.
                if (errorCode == 1 || errorCode == 6 || errorCode == 8) {
                    showAdFullScreen();
                }
                try {
                    JSONObject attributes = new JSONObject();
                    attributes.put("errorCode", errorCode);
                    attributes.put("errorMessage", errorMessage);
                    YandexMetrica.reportEvent("BillingError", attributes.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBillingInitialized() {
            }
        });
    }

    private void sendAppFlyer(Purchase purchase) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The reported revenue is the Remote Config trial value in USD, not the product's store
        // price, and the content id is the purchase's first SKU.
        eventValue.put(AFInAppEventParameterName.REVENUE, trialValue);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "Subscribtion");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, purchase.getSkus().get(0));
        eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), AFInAppEventType.START_TRIAL, eventValue);
    }

    private void sendYandexEvent(Purchase purchase) {
        // Each analytics step has its own try block so a failure in the event call does not stop
        // the revenue report.
        try {
            YandexMetrica.reportEvent("CustomProductPurchased");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SkuDetails skuDetails = mBillingManager.getProductDetails(purchase.getSkus().get(0));
            Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
                    .withData(purchase.getPurchaseToken())
                    .withSignature(purchase.getSignature())
                    .build();
            // The store price comes in micros, so a 199.00 price is passed as 199000000 and
            // labelled as roubles regardless of the store currency.
            YandexMetrica.reportRevenue(Revenue.newBuilderWithMicros(skuDetails.getPriceAmountMicros(), Currency.getInstance("RUB"))
                    .withProductID(skuDetails.getSku())
                    .withQuantity(1)
                    .withReceipt(receipt)
                    .withPayload("{\"source\":\"Google Play\"}")
                    .build());
        } catch (Exception e) {
        }
    }

    /**
     * Called only on the non-subscriber path, after activity_splash2 is set, since it looks up
     * views from that layout.
     */
    private void initMain() {
        btnNext = findViewById(R.id.btnNext);
        pager = findViewById(R.id.pager);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages 0 and 1 advance; page 2, the last of the adapter's three, leaves for
                // MainActivity.
                final int page = pager.getCurrentItem();
                switch (page) {
                    case 0:
                    case 1:
                        pager.setCurrentItem(pager.getCurrentItem() + 1);
                        break;
                    case 2:
                        gotoMainActivity();
                        break;
                }
            }
        });
    }

    private void initSocial() {
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
            }
        });
    }

    /**
     * Public with a View parameter so a layout onClick can call it; the dismiss listener shows an
     * interstitial only when Remote Config enabled exit ads.
     */
    public void onShowBuyDialog(View view) {
        DialogBuy dialogBuyNew = new DialogBuy(this, this, inReview);
        dialogBuyNew.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (showAdsOnExit) {
                    adManager.showInterstitial();
                }
            }
        });
    }

    @Override
    public void onClickFreeTrial() {
        try {
            // In review mode the "promo" product is offered, otherwise "premium"; if launching
            // throws, product details are re-queried so a later tap can succeed.
            if (inReview) {
                mBillingManager.launchBilling(this, "promo");
            } else {
                mBillingManager.launchBilling(this, "premium");
            }
        } catch (Exception e) {
            mBillingManager.querySkuDetails();
        }
        YandexMetrica.reportEvent("TryForFree");
    }

    @Override
    public void onClickRestore() {
        // The subscription check runs right after the load call, and the preference is overwritten
        // with its result, so a false result also clears a cached premium flag.
        if (mBillingManager != null) {
            mBillingManager.loadOwnedPurchasesFromGoogle();
            isSubscribe = mBillingManager.isSubscribed("premium");
            Prefs.putBoolean("premium", isSubscribe);
            if (isSubscribe) {
                gotoMainActivity();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (adManager != null) adManager.release();
        super.onDestroy();
    }

    /**
     * finish removes the splash from the back stack so Back in MainActivity does not return here.
     */
    private void gotoMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // Handler() binds to the calling thread's looper, here the main thread, so the reset runs
        // on the UI thread after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * pager is assigned only in initMain; ViewPager clamps the target, so on the last page this
     * stays put.
     */
    public void showNextPage(View view) {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    private void initAD() {
        adManager = new AdManager(this);
    }

    private void showAdFullScreen() {
        adManager.showInterstitial();
    }


    /**
     * Same receipt and price mapping as the revenue part of sendYandexEvent, but exceptions
     * propagate to the caller.
     */
    private void sendRevenue(Purchase purchase) {
        SkuDetails skuDetails = mBillingManager.getProductDetails(purchase.getSkus().get(0));
        Revenue.Receipt receipt = Revenue.Receipt.newBuilder()
                .withData(purchase.getPurchaseToken())
                .withSignature(purchase.getSignature())
                .build();
        YandexMetrica.reportRevenue(Revenue.newBuilderWithMicros(skuDetails.getPriceAmountMicros(), Currency.getInstance("RUB"))
                .withProductID(skuDetails.getSku())
                .withQuantity(1)
                .withReceipt(receipt)
                .withPayload("{\"source\":\"Google Play\"}")
                .build());

    }

    /**
     * Supplies the three onboarding fragments in fixed order; getCount of 3 keeps requests to
     * indices 0 to 2, and the default branch returns the first page.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new Fragment1();
                case 1:
                    return new Fragment2();
                case 2:
                    return new Fragment3();
                default:
                    return new Fragment1();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
