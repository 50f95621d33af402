// Stand-in for com.badlogic.gdx.pay.android.googlebilling.PurchaseManagerGoogleBilling (gdx-pay's
// Android store over Google Play Billing), written for this project. It answers unpaid: install
// succeeds, a purchase never succeeds on its own (it reports an error, billing being unavailable),
// and a restore returns no transactions. Only a test's own call to reportTestPurchase makes it
// report a purchase.
package com.badlogic.gdx.pay.android.googlebilling;

import android.app.Activity;

import com.badlogic.gdx.pay.GdxPayException;
import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;

import java.util.Date;

public class PurchaseManagerGoogleBilling implements PurchaseManager {
    private PurchaseObserver observer;

    public PurchaseManagerGoogleBilling(Activity activity) {
    }

    @Override
    public String storeName() {
        return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
    }

    /**
     * Config and autoFetchInformation are ignored and handleInstall runs at once; gdx-pay's Google
     * Billing manager first connects to billing and fetches the offers' information.
     */
    @Override
    public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
        this.observer = observer;
        observer.handleInstall();
    }

    @Override
    public boolean installed() {
        return observer != null;
    }

    @Override
    public void dispose() {
        observer = null;
    }

    @Override
    public void purchase(String identifier) {
        if (observer != null) {
            observer.handlePurchaseError(new GdxPayException("Google Play Billing is not available: " + identifier));
        }
    }

    @Override
    public void purchaseRestore() {
        if (observer != null) {
            observer.handleRestore(new Transaction[0]);
        }
    }

    /**
     * UNAVAILABLE even after install; the gdx-pay store returns the fetched offer details.
     */
    @Override
    public Information getInformation(String identifier) {
        return Information.UNAVAILABLE;
    }

    /** For tests only: reports a completed purchase of identifier to the installed observer. */
    public void reportTestPurchase(String identifier) {
        if (observer == null) {
            throw new IllegalStateException("not installed");
        }
        Transaction transaction = new Transaction();
        transaction.setIdentifier(identifier);
        transaction.setStoreName(storeName());
        transaction.setPurchaseTime(new Date());
        observer.handlePurchase(transaction);
    }
}
