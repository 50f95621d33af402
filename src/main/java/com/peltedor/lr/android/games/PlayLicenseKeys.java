/*
 * Once the base class has loaded a purchase list, adds a GooglePlay store key to it.
 */
package com.peltedor.lr.android.games;

import com.peltedor.lr.platform.PurchaseManager;

public class PlayLicenseKeys extends PurchaseManager {
    @Override
    public void loadPurchases() {
        super.loadPurchases();
        if (purchaseList != null) {
            purchaseList.addStoreParam("GooglePlay", "YOUR_GOOGLE_PLAY_LICENSE_KEY");
        }
    }
}
