/*
 * Tracks the ownership state of every meta item that the game database describes, and moves items
 * between sealed, locked, owned and completed states. Items are created once in init, overlaid
 * with saved state by loadFrom, and written back by saveTo. Every state change goes through
 * unlockItem, unsealItem or completeItem. Each of these persists player data, may play a sound,
 * notifies listeners, applies stat changes and reports to analytics. Listeners are held per item
 * id plus one global key, and items register on their rule dependencies so that they hear about
 * other items changing. The suppressSounds field is shared state that bulk and store unlocks set
 * around their calls to silence the per-item sounds.
 */
package com.peltedor.lr.player.meta;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.SnapshotArray;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.platform.AdController;
import com.peltedor.lr.platform.MetaQuery;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.player.Savegame;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;

import java.util.Date;
import java.util.Iterator;

public class MetaManager
{
  /**
   * Callbacks fired after a state change; they are registered under a specific item id or under
   * globalListenerKey.
   */
  public interface MetaListener
  {
    public void onItemUpdated(int itemId, int oldState, int newState);
    public void onItemCompleted(int itemId);
  }

  /**
   * While true, unlockItem and completeItem skip their unlock sound; every method that sets it
   * resets it to false before returning.
   */
  private boolean suppressSounds;
  /**
   * Store-unlocked descriptors queued by unlockByStoreId while sounds are suppressed; release
   * drains this queue and then drops it.
   */
  private Array<MetaItemDesc> m_pendingItems;

  /**
   * Linear scan by descriptor id; returns null when no item matches.
   */
  private MetaItemInfo findItem(int metaItemDescId)
  {
    for (MetaItemInfo item : items)
    {
      if (item.getMetaItemDescId() == metaItemDescId)
      {
        return item;
      }
    }

    return null;
  }

  /**
   * Overlays saved state onto items that already exist, so initItems must have run first. Saved
   * entries with no matching descriptor are dropped rather than added.
   */
  private void restoreItems(Array<MetaItemInfo> savedItems)
  {
    if (savedItems != null)
    {
      if (items == null)
      {
        items = new Array<MetaItemInfo>();
      }

      for (MetaItemInfo newItem : savedItems)
      {
        MetaItemInfo oldItem = findItem(newItem.getMetaItemDescId());
        if (oldItem != null)
        {
          oldItem.syncFrom(this, newItem);
        }
      }

      // Restored states can differ from the defaults, so dependency listeners are re-evaluated:
      // owned items stop listening and the rest start.
      applyRuleDependencies();
    }
  }

  /**
   * Returns true only if the item was purchasable with game currency, the balance covered the
   * cost, and the item was not already owned. Any other case plays the error sound and reports a
   * denial.
   */
  private boolean tryPurchase(final MetaItemDesc metaItemDesc)
  {
    boolean purchaseOk = false;

    if (metaItemDesc.isGameCurrencyPurchasable())
    {
      StatManager statMan = MainGame.instance.getStatManager();
      float cost = metaItemDesc.m_gameCurrencyCost;

      // Example: a total of 120 against a cost of 100 passes, and the total drops to 20 after the
      // unlock; a total of 99 fails.
      if (statMan.getStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal) >= metaItemDesc.m_gameCurrencyCost)
      {
        purchaseOk = unlockItem(metaItemDesc.getId(), MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE);

        // Currency is deducted only after a successful unlock, so an already-owned item is never
        // charged.
        if (purchaseOk)
        {
          // Apply stat changes
          statMan.applyStatValue(StatManager.globalGroupId, StatIndexes.statCurrencyTotal, -cost);
        }
      }
    }

    MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();

    // Play a sound depending on the result
    if (purchaseOk)
    {
      // Play item unlock sound (if we have one)
      if (audioData.m_soundUnlock != null)
      {
        audioData.m_soundUnlock.getTypedObject().play();
      }
    }
    else
    {
      // Send denial event
      MainGame.instance.getAnalytics().onWarning("ig_purchase_deny", metaItemDesc.m_storeId);

      if (audioData.m_soundError != null)
      {
        audioData.m_soundError.getTypedObject().play();
      }
    }

    return purchaseOk;
  }

  /**
   * One MetaItemInfo per database descriptor, in the order the database returned them; this array
   * is public and is shared by reference with the savegame.
   */
  public Array<MetaItemInfo> items = new Array<MetaItemInfo>();

  /**
   * Creates missing items from every MetaItemDesc in the database. Because the lookup runs first,
   * repeated calls add no duplicates.
   */
  private void initItems()
  {
    if (items == null)
    {
      items = new Array<MetaItemInfo>();
    }

    // Initialize unlock data from GDB
    Array<? extends GDBObject> metaItemDescs = GDBLibrary.instance.getObjectsOfType(MetaItemDesc.class);
    if (metaItemDescs != null)
    {
      for (GDBObject gdbObj : metaItemDescs)
      {
        int id = gdbObj.getId();
        MetaItemDesc metaItemDesc = (MetaItemDesc)gdbObj;
        MetaItemInfo metaItem = findItem(id);

        // If we haven't set up this item, add it to the array
        if (metaItem == null)
        {
          metaItem = new MetaItemInfo(metaItemDesc);
          items.add(metaItem);
        }
      }
    }

    applyRuleDependencies();

    MetaQuery inputHandler = MainGame.instance.getInputHandler();
    if (inputHandler != null)
    {
      // Hands the full item list to the input handler only when one exists.
      inputHandler.matchesAll(items);
    }
  }

  /**
   * Each MetaItemInfo acts as a MetaListener on the ids of its rule dependencies. It listens while
   * it is not owned and unregisters once it is owned.
   */
  private void applyRuleDependencies()
  {
    for (MetaItemInfo metaItem : items)
    {
      // Get any rule-based dependencies
      Array<Integer> dependencies = metaItem.getMetaItemDesc().m_metaItemRuleDependencies;

      // Listen to the dependencies until this item is owned
      if (dependencies != null && dependencies.size > 0)
      {
        if (metaItem.m_itemState != MetaItemInfo.STATE_OWNED)
        {
          addListeners(metaItem, dependencies);
        }
        else
        {
          removeListeners(metaItem, dependencies);
        }
      }
    }
  }

  // Listeners
  public static int globalListenerKey = -1;
  /**
   * Maps a listener key (an item id, or globalListenerKey) to its listeners; the SnapshotArray
   * lets callbacks add or remove listeners mid-notification.
   */
  private IntMap<SnapshotArray<MetaListener>> listeners = new IntMap<SnapshotArray<MetaListener>>();

  /**
   * Iterates a begin/end snapshot, so listeners added or removed inside a callback do not disturb
   * the current pass. A key with no listeners is a no-op.
   */
  public void notifyListeners(int listenerKey, int itemId, int oldState, int newState)
  {
    SnapshotArray<MetaListener> listenerArray = listeners.get(listenerKey);
    if (listenerArray != null)
    {
      Object[] objs = listenerArray.begin();
      final int objCount = listenerArray.size;
      for (int i = 0; i < objCount; ++i)
      {
        MetaListener ml = (MetaListener)objs[i];
        ml.onItemUpdated(itemId, oldState, newState);
      }

      listenerArray.end();
    }
  }

  /**
   * Same snapshot iteration as notifyListeners, but it fires onItemCompleted.
   */
  private void notifyCompleted(int listenerKey, int itemId)
  {
    SnapshotArray<MetaListener> listenerArray = listeners.get(listenerKey);
    if (listenerArray != null)
    {
      Object[] objs = listenerArray.begin();
      final int objCount = listenerArray.size;
      for (int i = 0; i < objCount; ++i)
      {
        MetaListener ml = (MetaListener)objs[i];
        ml.onItemCompleted(itemId);
      }

      listenerArray.end();
    }
  }

  // Public interface
  public void init()
  {
    initItems();
  }

  /**
   * Despite its name, displaySounds being true silences the per-item sound and queues the
   * descriptor for release. Only the first item whose hashed store id matches is examined, whether
   * or not it unlocked.
   */
  public void unlockByStoreId(int storeId, boolean displaySounds)
  {
    suppressSounds = displaySounds;

    if (suppressSounds && m_pendingItems == null)
    {
      m_pendingItems = new Array<MetaItemDesc>();
    }

    for (MetaItemInfo item : items)
    {
      MetaItemDesc metaItemDesc = item.itemDescRef.getTypedObject();

      if (metaItemDesc == null || metaItemDesc.m_hashStoreId != storeId)
      {
        continue;
      }

      if (unlockItem(item.getMetaItemDescId(), MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE) && suppressSounds)
      {
        m_pendingItems.add(metaItemDesc);
      }

      break;
    }

    suppressSounds = false;
  }

  /**
   * Stores the live items array itself, so later state changes are visible through the savegame.
   */
  public void saveTo(Savegame savegame)
  {
    savegame.m_metaItemInfoArray = items;
  }

  public void addListeners(MetaListener listener, Array<Integer> itemIds)
  {
    for (Integer idInt : itemIds)
    {
      addListener(idInt, listener);
    }
  }

  /**
   * Ids are sorted ascending, so in one-at-a-time mode the lowest unowned character id is unlocked
   * with sound. Otherwise every unowned id is unlocked silently.
   */
  public void unlockAll(boolean oneAtATime, int source)
  {
    suppressSounds = !oneAtATime;

    MetaConfig metaConfig = GDBLibrary.instance.getFirstOfType(MetaConfig.class);
    Array<Integer> allIds = new Array<Integer>(metaConfig.getCharacterUnlockTreeIdArray());
    allIds.sort();

    for (Integer unlockId : allIds)
    {
      MetaItemInfo item = findItem(unlockId);

      if (item.m_itemState != MetaItemInfo.STATE_OWNED)
      {
        unlockItem(unlockId, source);

        if (oneAtATime)
        {
          break;
        }
      }
    }

    suppressSounds = false;
  }

  /**
   * Moves any non-owned item to owned and returns false for unknown or already owned ids. The
   * source must be a valid index into unlockSourceNames.
   */
  public boolean unlockItem(final int metaItemUnlockId, int source)
  {
    MetaItemInfo item = findItem(metaItemUnlockId);

    if (item != null && item.m_itemState != MetaItemInfo.STATE_OWNED)
    {
      MetaItemDesc metaItemDesc = item.getMetaItemDesc();

      int oldState = item.m_itemState;

      item.m_itemState = MetaItemInfo.STATE_OWNED;
      item.m_unlockUnlockedSource = source;

      // The existing Date object is reused when present; its millisecond value is also mirrored
      // into m_dateUnlockedData.
      if (item.dateUnlocked != null)
      {
        item.dateUnlocked.setTime(System.currentTimeMillis());
      }
      else
      {
        item.dateUnlocked = new Date();
      }

      item.m_dateUnlockedData = item.dateUnlocked.getTime();

      // Save the unlock state
      MainGame.instance.getPlayerData().save();

      // Play item unlock sound (if we have one)
      if (suppressSounds == false)
      {
        MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();
        if (audioData.m_soundUnlock != null)
        {
          audioData.m_soundUnlock.getTypedObject().play();
        }
      }

      // Notify listeners
      notifyListeners(metaItemUnlockId, metaItemUnlockId, oldState, MetaItemInfo.STATE_OWNED);
      // The per-item listeners are notified first, then the global ones, and both fire after the
      // save so that they observe persisted state.
      notifyListeners(globalListenerKey, metaItemUnlockId, oldState, MetaItemInfo.STATE_OWNED);

      // Get stat changes and apply them
      MainGame.instance.getStatManager().applyStatChanges(metaItemDesc.getUnlockStatsArray(), StatManager.globalGroupId);

      // Send event
      MainGame.instance.getAnalytics().onEvent(Integer.toString(metaItemUnlockId), metaItemDesc.m_storeId, MetaItemInfo.unlockSourceNames[source]);

      return true;
    }

    return false;
  }

  /**
   * Creates the key's array on first use and rejects a listener that is already present, compared
   * by identity; returns whether it was added.
   */
  public boolean addListener(int listenerKey, MetaListener metaListener)
  {
    SnapshotArray<MetaListener> listenerArray = listeners.get(listenerKey);

    if (listenerArray == null)
    {
      listenerArray = new SnapshotArray<MetaListener>(false, 2);
      listeners.put(listenerKey, listenerArray);
    }

    if (listenerArray.contains(metaListener, true) == false)
    {
      listenerArray.add(metaListener);
      return true;
    }

    return false;
  }

  /**
   * Returns false if the item is already owned or a store purchase cannot be offered. A store
   * request returns true as soon as the confirmation is shown, before any purchase happens. Game
   * purchases return the tryPurchase result, and other sources or a null descriptor return true
   * without unlocking.
   */
  public boolean requestUnlock(final MetaItemDesc metaItemDesc, int source, String message)
  {
    final MainGame game = MainGame.instance;

    if (metaItemDesc != null)
    {
      // Check if this item is already unlocked
      if (metaItemDesc.info != null && metaItemDesc.info.isOwned())
      {
        return false;
      }

      if (source == MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE)
      {
        if (game.getSessionManager() == null || !metaItemDesc.hasStoreId())
        {
          return false;
        }

        // Both runnables capture game and metaItemDesc, so they remain valid when the dialog
        // answers later.
        final PlatformBridge platform = game.getLoadTracker();

        final MainMenuAudioData audioData = game.bootstrap.getMainMenuAudioData();

        // Show a confirmation to buy the IAP from the store
        platform.showConfirm(
          null,
          message,
          game.localize("ID_CANCEL"),
          game.localize("ID_BUYKEY"),

          // Cancel runnable
          new Runnable()
          {
            @Override public void run()
            {
              // Send cancel event
              game.getAnalytics().onError(Integer.toString(metaItemDesc.getId()), metaItemDesc.m_storeId);
              if (audioData.m_soundBack != null)
              {
                audioData.m_soundBack.getTypedObject().play();
              }
            }
          },

          // OK runnable
          new Runnable()
          {
            @Override public void run()
            {
              // Attempt the purchase
              game.getSessionManager().purchase(metaItemDesc.m_storeId);
            }
          });
      }
      else if (source == MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE)
      {
        return tryPurchase(metaItemDesc);
      }
    }

    return true;
  }

  public boolean addGlobalListener(MetaListener metaListener)
  {
    return addListener(globalListenerKey, metaListener);
  }

  /**
   * Removes every listener except MetaItemInfo and AdController instances from every key. This
   * keeps the dependency wiring set up by applyRuleDependencies.
   */
  public void pruneListeners()
  {
    for (IntMap.Entry<SnapshotArray<MetaListener>> it : listeners.entries())
    {
      Iterator<MetaListener> iter = it.value.iterator();

      while (iter.hasNext())
      {
        MetaListener nextRemove = iter.next();
        if ((nextRemove instanceof MetaItemInfo) || (nextRemove instanceof AdController))
        {
          continue;
        }

        iter.remove();
      }
    }
  }

  public void onBeforeLoad(Savegame savegame)
  {
  }

  public void removeListeners(MetaManager.MetaListener listener, Array<Integer> itemIds)
  {
    for (Integer idInt : itemIds)
    {
      removeListener(idInt, listener);
    }
  }

  /**
   * In one-at-a-time mode, the first sealed id of each sorted branch is remembered and unsealed
   * after both loops. This unseals at most one level and one difficulty. Otherwise, every sealed
   * id in both branches is unsealed silently.
   */
  public void unsealAll(boolean oneAtATime, int source)
  {
    suppressSounds = !oneAtATime;

    /*
    Apply a maximum of one level and/or one difficulty
     */

    int itemIdToApplyLevel = 0;
    // Zero means nothing was found in that branch, so the unseal calls after the loops skip it.
    int itemIdToApplyDifficulty = 0;

    MetaConfig metaConfig = GDBLibrary.instance.getFirstOfType(MetaConfig.class);
    Array<Integer> levelIds = new Array<Integer>(metaConfig.getWorldUnlockTreeBranch1Array());
    levelIds.sort();

    for (Integer unlockId : levelIds)
    {
      MetaItemInfo item = findItem(unlockId);

      if (item.m_itemState == MetaItemInfo.STATE_SEALED)
      {
        if (oneAtATime)
        {
          // The first sealed item is applied after both loops
          itemIdToApplyLevel = unlockId;
          break;
        }
        else
        {
          unsealItem(unlockId, source);
        }
      }
    }

    Array<Integer> diffIds = new Array<Integer>(metaConfig.getWorldUnlockTreeBranch2Array());
    diffIds.sort();

    for (Integer unlockId : diffIds)
    {
      MetaItemInfo item = findItem(unlockId);

      if (item.m_itemState == MetaItemInfo.STATE_SEALED)
      {
        if (oneAtATime)
        {
          // The first sealed item is applied after both loops
          itemIdToApplyDifficulty = unlockId;
          break;
        }
        else
        {
          unsealItem(unlockId, source);
        }
      }
    }

    if (itemIdToApplyLevel != 0)
    {
      unsealItem(itemIdToApplyLevel, source);
    }
    if (itemIdToApplyDifficulty != 0)
    {
      unsealItem(itemIdToApplyDifficulty, source);
    }

    suppressSounds = false;
  }

  /**
   * Only a sealed item changes, and it becomes locked rather than owned. It follows the same save,
   * notify, stat and analytics sequence as unlockItem but plays no sound.
   */
  public boolean unsealItem(int metaItemUnlockId, int source)
  {
    MetaItemInfo item = findItem(metaItemUnlockId);

    if (item != null && item.m_itemState == MetaItemInfo.STATE_SEALED)
    {
      MetaItemDesc metaItemDesc = item.getMetaItemDesc();

      int oldState = item.m_itemState;

      item.m_itemState = MetaItemInfo.STATE_LOCKED;
      item.m_unsealedUnlockSource = source;

      if (item.dateUnsealed != null)
      {
        item.dateUnsealed.setTime(System.currentTimeMillis());
      }
      else
      {
        item.dateUnsealed = new Date();
      }

      item.m_dateUnsealedData = item.dateUnsealed.getTime();

      // Save the unlock state
      MainGame.instance.getPlayerData().save();

      // Notify listeners
      notifyListeners(metaItemUnlockId, metaItemUnlockId, oldState, MetaItemInfo.STATE_LOCKED);
      notifyListeners(globalListenerKey, metaItemUnlockId, oldState, MetaItemInfo.STATE_LOCKED);

      // Get stat changes and apply them
      MainGame.instance.getStatManager().applyStatChanges(metaItemDesc.getUnsealStatsArray(), StatManager.globalGroupId);

      // Send event
      MainGame.instance.getAnalytics().onError(Integer.toString(metaItemUnlockId), metaItemDesc.m_storeId, MetaItemInfo.unlockSourceNames[source]);

      return true;
    }

    return false;
  }

  /**
   * Identity-based removal; returns false when the key has no array or the listener is absent.
   */
  public boolean removeListener(int listenerKey, MetaListener metaListener)
  {
    SnapshotArray<MetaListener> listenerArray = listeners.get(listenerKey);

    if (listenerArray != null)
    {
      return listenerArray.removeValue(metaListener, true);
    }

    return false;
  }

  public boolean removeGlobalListener(MetaListener metaListener)
  {
    return removeListener(globalListenerKey, metaListener);
  }

  /**
   * Applies the unlock tree for each descriptor queued by unlockByStoreId, then clears the queue.
   * If there is no MetaConfig, the queue is discarded without being applied.
   */
  public void release()
  {
    MetaConfig metaConfig = GDBLibrary.instance.getFirstOfType(MetaConfig.class);
    if (m_pendingItems != null && metaConfig != null)
    {
      for (MetaItemDesc item : m_pendingItems)
      {
        metaConfig.applyUnlockTree(this, item);
      }
    }

    m_pendingItems = null;
  }

  /**
   * A savegame without an item array leaves the items created by init unchanged.
   */
  public void loadFrom(Savegame savegame)
  {
    if (savegame.m_metaItemInfoArray != null)
    {
      restoreItems(savegame.m_metaItemInfoArray);
    }
  }

  /**
   * Completion applies only to owned items that are not yet completed, so repeated calls return
   * false. Completion listeners fire per item first, then globally.
   */
  public boolean completeItem(int itemId, int source)
  {
    MetaItemInfo item = findItem(itemId);

    if (item != null && item.m_itemState == MetaItemInfo.STATE_OWNED && item.m_isCompleted == false)
    {
      MetaItemDesc metaItemDesc = item.getMetaItemDesc();

      item.m_isCompleted = true;
      item.m_completedUnlockSource = source;

      // Save the unlock state
      MainGame.instance.getPlayerData().save();

      // Play item complete sound (if we have one)
      if (suppressSounds == false)
      {
        MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();
        if (audioData.m_soundUnlock != null)
        {
          audioData.m_soundUnlock.getTypedObject().play();
        }
      }

      // Notify listeners
      notifyCompleted(itemId, itemId);
      notifyCompleted(globalListenerKey, itemId);

      // Send event
      MainGame.instance.getAnalytics().onWarning(Integer.toString(itemId), metaItemDesc.m_storeId, MetaItemInfo.unlockSourceNames[source]);

      return true;
    }

    return false;
  }

  public void onAfterLoad(Savegame savegame)
  {
  }

  /**
   * A code is valid when it equals id XOR the target item id. Example: with id 5 and target 12,
   * the code 9 unlocks item 12.
   */
  public boolean tryCodeUnlock(int id, int unlockCode)
  {
    // Check the code against the ADS item first
    int adsIdInt = MainGame.instance.bootstrap.getData().m_adsMetaItemDesc.getObjectId();
    // The ads item is tested before the unlock trees, so it wins if its code collides with another
    // item's code.
    int adsCode = (id ^ adsIdInt);
    if (adsCode == unlockCode)
    {
      unlockItem(adsIdInt, MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON);
      return true;
    }

    // Otherwise fish for another unlockId
    MetaConfig metaConfig = GDBLibrary.instance.getFirstOfType(MetaConfig.class);
    Array<Integer> unlockableIds = new Array<Integer>(metaConfig.getCharacterUnlockTreeIdArray());
    unlockableIds.addAll(metaConfig.getWorldUnlockTreeBranch1Array());
    unlockableIds.addAll(metaConfig.getWorldUnlockTreeBranch2Array());

    // Character ids, then level and difficulty branch ids, are scanned in config order. The first
    // id whose XOR matches is unlocked, and it still returns true even if that item was already
    // owned.
    for (Integer unlockId : unlockableIds)
    {
      int unlockCode2 = (id ^ unlockId);
      if (unlockCode2 == unlockCode)
      {
        unlockItem(unlockId, MetaItemInfo.UNLOCK_SOURCE_GAMECOUPON);
        return true;
      }
    }

    return false;
  }
}
