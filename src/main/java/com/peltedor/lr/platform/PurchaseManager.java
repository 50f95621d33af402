/*
 * Connects the game's meta items to the libGDX pay store. loadPurchases builds an offer config
 * from each MetaItemDesc that has a store id, restorePurchases installs a PurchaseCallback against
 * that config, and startObserver asks the store to restore purchases. loadPurchases should run
 * before restorePurchases, or the install receives no config. Each store call is skipped while no
 * store has been set, and stopObserver disposes the store and clears it.
 */
package com.peltedor.lr.platform;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.player.meta.MetaItemDesc;

import java.util.Iterator;

public abstract class PurchaseManager {
  protected com.badlogic.gdx.pay.PurchaseManager storeListener;
  
  protected PurchaseManagerConfig purchaseList;
  
  protected PurchaseObserver purchaseObserver;
  
  /**
   * Maps m_type by position in OfferType.values(), so 0 gives the first constant. A value outside
   * the array's range throws ArrayIndexOutOfBoundsException.
   */
  private OfferType toErrorType(int type) {
    return OfferType.values()[type];
  }
  
  public void loadPurchases() {
    // The config is rebuilt on every call. When the library returns no MetaItemDesc array, the
    // method stops with the config left empty.
    this.purchaseList = new PurchaseManagerConfig();
    Array array = GDBLibrary.instance.getObjectsOfType(MetaItemDesc.class);
    if (array == null)
      return; 
    Iterator<GDBObject> iterator = array.iterator();
    while (iterator.hasNext()) {
      MetaItemDesc metaItemDesc = (MetaItemDesc)iterator.next();
      // Null entries and items without a store id are skipped, so they never become store offers.
      if (metaItemDesc != null && metaItemDesc.hasStoreId()) {
        OfferType offerType = toErrorType(metaItemDesc.m_type);
        this.purchaseList.addOffer((new Offer()).setType(offerType).setIdentifier(metaItemDesc.m_storeId));
      } 
    } 
  }
  
  public void purchase(String storeId) {
    if (this.storeListener != null)
      this.storeListener.purchase(storeId); 
  }
  
  public void restorePurchases() {
    // The observer is created once and reused across later installs.
    if (this.purchaseObserver == null)
      this.purchaseObserver = new PurchaseCallback(); 
    if (this.storeListener != null)
      this.storeListener.install(this.purchaseObserver, this.purchaseList, false); 
  }
  
  public void setStoreListener(com.badlogic.gdx.pay.PurchaseManager listener) {
    this.storeListener = listener;
  }
  
  public void startObserver() {
    if (this.storeListener != null)
      this.storeListener.purchaseRestore(); 
  }
  
  public void stopObserver() {
    // After disposal the store reference is null, so purchase, restorePurchases and startObserver
    // do nothing until setStoreListener supplies a new store.
    if (this.storeListener != null) {
      this.storeListener.dispose();
      this.storeListener = null;
    } 
  }
  
  /**
   * reportError logs these constant names.
   */
  public enum PurchaseErrorType {
    PURCHASEERRORTYPE_NONE, PURCHASEERRORTYPE_INSTALL, PURCHASEERRORTYPE_RESTORE, PURCHASEERRORTYPE_PURCHASE;
  }
  
  /**
   * Routes store callbacks: each failure is logged with its error type, and transactions go to
   * MainGame.handleKey.
   */
  protected static class PurchaseCallback implements PurchaseObserver {
    @Override
    public void handleInstallError(Throwable error) {
      reportError(error, PurchaseManager.PurchaseErrorType.PURCHASEERRORTYPE_INSTALL);
    }
    
    /**
     * The error sound plays only when the menu audio data and its sound are both present. The
     * analytics message names just the error type, for example "Type: PURCHASEERRORTYPE_RESTORE".
     */
    protected void reportError(Throwable error, PurchaseManager.PurchaseErrorType errorType) {
      MainMenuAudioData mainMenuAudioData = MainGame.instance.bootstrap.getMainMenuAudioData();
      if (mainMenuAudioData != null && mainMenuAudioData.m_soundError != null)
        mainMenuAudioData.m_soundError.getTypedObject().play(); 
      MainGame.instance.getAnalytics().onError("Purchase", String.format("Type: %s", new Object[] { errorType.name() }));
    }
    
    @Override
    public void handleInstall() {}
    
    protected void handlePurchase(final Transaction purchase, final boolean restore) {
      // Transactions failing purchase.isPurchased() are dropped, and the others are handled on the render
      // thread.
      if (purchase.isPurchased())
        Gdx.app.postRunnable(new Runnable() {
              public void run() {
                MainGame.instance.handleKey(purchase, restore);
              }
            }); 
    }
    
    @Override
    public void handlePurchaseError(Throwable error) {
      reportError(error, PurchaseManager.PurchaseErrorType.PURCHASEERRORTYPE_PURCHASE);
    }
    
    @Override
    public void handlePurchase(Transaction transaction) {
      // A live purchase is passed on with the restore flag set to false.
      handlePurchase(transaction, false);
    }
    
    @Override
    public void handlePurchaseCanceled() {}
    
    @Override
    public void handleRestoreError(Throwable error) {
      reportError(error, PurchaseManager.PurchaseErrorType.PURCHASEERRORTYPE_RESTORE);
    }
    
    @Override
    public void handleRestore(Transaction[] transactions) {
      // A null or empty list does nothing. Otherwise each transaction goes through the restore
      // path with the flag true, and a single menu-audio stop is posted after all of their
      // handlers.
      if (transactions != null && transactions.length > 0) {
        int count = transactions.length;
        for (int index = 0; index < count; index++)
          handlePurchase(transactions[index], true); 
        Gdx.app.postRunnable(new Runnable() {
              public void run() {
                MainGame.instance.stopMenuAudio();
              }
            });
      } 
    }
  }
}
