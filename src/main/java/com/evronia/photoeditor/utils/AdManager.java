// Stand-in for the ad networks: it keeps their order, and its interstitial is a dialog naming the first.
package com.evronia.photoeditor.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class AdManager {

    private final Activity activity;
    private String order = "";
    private Dialog interstitial;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void showInterstitial() {
        release();
        TextView ad = new TextView(activity);
        ad.setText("Ad " + order.split(",")[0]);
        interstitial = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        interstitial.setContentView(ad);
        interstitial.show();
    }

    public void release() {
        if (interstitial != null) interstitial.dismiss();
    }
}
