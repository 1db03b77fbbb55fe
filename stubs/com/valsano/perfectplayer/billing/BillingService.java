package com.valsano.perfectplayer.billing;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: no purchase can be
 * made, so every purchase answers unpaid.
 */
public class BillingService {
    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid);
    }

    public static void purchase(Activity activity, String product, PurchaseListener listener) {
        Log.i("BillingService", "Billing stand-in: " + product + " not purchased");
        listener.onPurchaseFinished(false);
    }
}
