/*
 * Abstract bridge to the host platform. Subclasses must supply URL opening, exit, sharing,
 * messages and dialogs, and may override the rest. The language code is taken from the game's
 * player slot, platform and device names default to "Undefined", and notices and setup do nothing
 * by default.
 */
package com.peltedor.lr.platform;

import com.badlogic.gdx.assets.AssetManager;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.utils.Clock.NamedRunnable;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Per-platform services. The defaults report focus, input accepted, no dialog, version 0 and no
 * rating, and dialogs and navigation must be supplied.
 */
public abstract class PlatformBridge {
  /**
   * Returns MainGame's player slot number directly, with no mapping between the two.
   */
  public int getLanguageCode() {
    return MainGame.instance.getPlayerSlot();
  }
  
  public String getPlatformName() {
    return "Undefined";
  }
  
  public String getDeviceId() {
    return "Undefined";
  }
  
  public abstract void openUrl(String url);
  
  public boolean hasFocus() {
    return true;
  }
  
  public boolean acceptsInput() {
    return true;
  }
  
  public boolean isDialogShowing() {
    return false;
  }
  
  public int getVersionCode() {
    return 0;
  }
  
  public abstract void onExit();
  
  public abstract void share();
  
  public void onSetup(AssetManager assetManager) {}
  
  public boolean hasRating() {
    return false;
  }
  
  public abstract void showMessage(String title, String message, String buttonText);
  
  /**
   * Unlike showMessage this has an empty default, so platforms without notices may leave it out.
   */
  public void showNotice(String title, String message, String buttonText, int buttonType) {}
  
  public abstract void showDialog(String title, String message, String okText, String cancelText, NamedRunnable onOk, NamedRunnable onCancel);
  
  public abstract void showConfirm(String title, String message, String okText, String cancelText, Runnable onOk, Runnable onCancel);
  
  public abstract void showChoice(String title, String message, String firstText, String secondText, String cancelText, Runnable onFirst, Runnable onSecond, Runnable onCancel);
  
  /**
   * DateFormat.getTimeInstance gives only the time of day, styled for the default locale. Setting
   * the zone to GMT makes the result the same whatever the device's zone is.
   */
  public String getTimeStamp() {
    DateFormat dateFormat = DateFormat.getTimeInstance();
    dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
    return dateFormat.format(new Date());
  }
}
