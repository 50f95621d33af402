package com.peltedor.lr.platform;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.f.g;
import com.badlogic.gdx.f.h;
import com.badlogic.gdx.f.i;
import com.badlogic.gdx.f.j;
import com.badlogic.gdx.f.k;
import com.badlogic.gdx.f.l;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.core.GameApp;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.player.meta.MetaItemDesc;

import java.util.Iterator;

/**
 * Builds the offer list from meta items that have store ids and forwards purchase and restore to
 * the store listener. Each store call is skipped while no listener is set.
 */
public abstract class PurchaseManager {
  protected i storeListener;
  
  protected j purchaseList;
  
  protected k purchaseObserver;
  
  private h toErrorType(int type) {
    // Maps m_type to a constant by ordinal. A value outside the enum's range throws
    // ArrayIndexOutOfBoundsException.
    return h.values()[type];
  }
  
  public void loadPurchases() {
    // The list is replaced on every call, so a library with no MetaItemDesc array leaves it empty.
    this.purchaseList = new j();
    Array array = GDBLibrary.instance.getObjectsOfType(MetaItemDesc.class);
    if (array == null)
      return; 
    Iterator<GDBObject> iterator = array.h();
    while (iterator.hasNext()) {
      MetaItemDesc metaItemDesc = (MetaItemDesc)iterator.next();
      if (metaItemDesc != null && metaItemDesc.hasStoreId()) {
        h offerType = toErrorType(metaItemDesc.m_type);
        this.purchaseList.a((new g()).a(offerType).a(metaItemDesc.m_storeId));
      } 
    } 
  }
  
  public void purchase(String storeId) {
    if (this.storeListener != null)
      this.storeListener.a(storeId); 
  }
  
  public void restorePurchases() {
    // The observer is created once and reused for later restores.
    if (this.purchaseObserver == null)
      this.purchaseObserver = new PurchaseCallback(); 
    if (this.storeListener != null)
      this.storeListener.a(this.purchaseObserver, this.purchaseList, false); 
  }
  
  public void setStoreListener(i listener) {
    this.storeListener = listener;
  }
  
  public void startObserver() {
    if (this.storeListener != null)
      this.storeListener.b(); 
  }
  
  public void stopObserver() {
    if (this.storeListener != null) {
      // Clearing the listener makes later purchase, restore and observer calls do nothing until
      // setStoreListener is called again.
      this.storeListener.a();
      this.storeListener = null;
    } 
  }
  
  public enum PurchaseErrorType {
    PURCHASEERRORTYPE_NONE, PURCHASEERRORTYPE_INSTALL, PURCHASEERRORTYPE_RESTORE, PURCHASEERRORTYPE_PURCHASE;
  }
  
  /**
   * Routes store callbacks: each failure is logged with its error type, and transactions go to
   * GameApp.handleKey.
   */
  protected static class PurchaseCallback implements k {
    @Override
    public void a(Throwable error) {
      reportError(error, PurchaseManager.PurchaseErrorType.PURCHASEERRORTYPE_INSTALL);
    }
    
    protected void reportError(Throwable error, PurchaseManager.PurchaseErrorType errorType) {
      // The error sound is optional. Only the error type name is logged, not the Throwable.
      MainMenuAudioData mainMenuAudioData = GameApp.bootstrap.getMainMenuAudioData();
      if (mainMenuAudioData != null && mainMenuAudioData.m_soundError != null)
        mainMenuAudioData.m_soundError.resolve().play(); 
      GameApp.getSaveManager().onError("Purchase", String.format("Type: %s", new Object[] { errorType.name() }));
    }
    
    @Override
    public void a() {}
    
    protected void handlePurchase(final l purchase, final boolean restore) {
      // Transactions failing purchase.b() are dropped, and the others are handled on the render
      // thread.
      if (purchase.b())
        Gdx.app.postRunnable(new Runnable() {
              public void run() {
                GameApp.handleKey(purchase, restore);
              }
            }); 
    }
    
    @Override
    public void c(Throwable error) {
      reportError(error, PurchaseManager.PurchaseErrorType.PURCHASEERRORTYPE_PURCHASE);
    }
    
    @Override
    public void a(l transaction) {
      handlePurchase(transaction, false);
    }
    
    @Override
    public void b() {}
    
    @Override
    public void b(Throwable error) {
      reportError(error, PurchaseManager.PurchaseErrorType.PURCHASEERRORTYPE_RESTORE);
    }
    
    @Override
    public void a(l[] transactions) {
      // A null or empty restore does nothing. Otherwise menu audio is stopped once, posted after
      // all the restored transactions.
      if (transactions != null && transactions.length > 0) {
        int count = transactions.length;
        for (int index = 0; index < count; index++)
          handlePurchase(transactions[index], true); 
        Gdx.app.postRunnable(new Runnable() {
              public void run() {
                GameApp.stopMenuAudio();
              }
            });
      } 
    }
  }
}
