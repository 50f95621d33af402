/*
 * Reads item prices and promotional unlocks from Firebase Remote Config for the game's meta layer.
 * The constructor sets a fetch timeout and a randomized minimum fetch interval, loads XML defaults
 * and starts a fetch-and-activate. When that fetch completes, whether or not it succeeded, it
 * finishes fetchLatch. reset blocks until that latch completes. matchesAll and matches parse the
 * META_CONFIG and META_PROMO JSON values and apply them to item descriptors and to the
 * MetaManager.
 */
package com.peltedor.lr.android;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.peltedor.lr.platform.MetaQuery;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.utils.Clock;
import com.peltedor.supanimalzdash.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigMeta extends MetaQuery {

    private AndroidLauncher launcher;
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    private Boolean ready = true;
    private Clock.Timer fetchLatch = new Clock.Timer(10.0F);

    public RemoteConfigMeta(AndroidLauncher launcher) {

        this.launcher = launcher;
        int fetchTimeout = 15;

        // nextInt(43201) yields 0 to 43200, so the interval falls between 43200 and 86400 seconds,
        // that is, 12 to 24 hours. Each constructed instance gets its own random value.
        int fetchInterval = 43200 + new Random().nextInt(43200 + 1);

        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings settings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder().setFetchTimeoutInSeconds(fetchTimeout).setMinimumFetchIntervalInSeconds(fetchInterval).build();

        remoteConfig.setConfigSettingsAsync(settings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        fetchRemoteConfig();
    }

    private void fetchRemoteConfig() {

        try {
            // The latch is started before the fetch is issued, so reset waits on this fetch from
            // the moment it begins.
            fetchLatch.start(10.0F);
            remoteConfig.fetchAndActivate().addOnCompleteListener(launcher, new com.google.android.gms.tasks.OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        boolean updated = task.getResult();
                    }
                    // The latch is finished after any completion, successful or not, so waiting in
                    // reset ends even when the fetch fails.
                    fetchLatch.finish(true);
                }
            });
        } catch (Exception e) {
            // If setting up the fetch throws, the latch is still finished so reset does not wait
            // on it.
            fetchLatch.finish(true);
        }
    }

    @Override
    public String findName(String name) {

        return remoteConfig.getString(name);
    }

    @Override
    public void reset() {

        if (fetchLatch != null) {
            // Blocks the calling thread, checking every 500 ms, until the fetch has completed. An
            // interrupt only cuts one sleep short, and the loop then keeps waiting.
            while (!fetchLatch.isComplete()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public boolean matchesAll(Array<MetaItemInfo> items) {
        boolean anyMatched = false;
        if (items == null) {
            return anyMatched;
        }
        String remoteConfigString = findName("META_CONFIG");
        if (remoteConfigString == null) {
            return anyMatched;
        }

        // META_CONFIG maps item id strings to costs. {"12": 300} sets item 12's cost to 300.
        // Malformed JSON or a key that is not a number nulls the map, so nothing changes.
        IntMap<Integer> map = new IntMap<>();
        try {
            JSONObject jsonObject = new JSONObject(remoteConfigString);
            Iterator<String> keys = jsonObject.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        // Costs are read as long and cast to int. A config value of -1 matches the
                        // lookup default below, so it leaves the item unchanged.
                        int value = (int) jsonObject.getLong(key);
                        map.put(Integer.parseInt(key), value);
                    }
                }
            }
        } catch (JSONException | NumberFormatException err) {
            map = null;
        }
        // An empty JSON object leaves the map empty, so nothing is changed and false is returned.
        if (map != null && map.size > 0) {
            Iterator<MetaItemInfo> infos = items.iterator();
            while (infos.hasNext()) {
                MetaItemDesc itemDesc = infos.next().getMetaItemDesc();
                // Only items whose current cost is -1 or higher are overridden.
                if (itemDesc != null && itemDesc.m_gameCurrencyCost > -1) {
                    int cost = map.get(itemDesc.getId(), -1);
                    if (cost != -1) {
                        itemDesc.m_gameCurrencyCost = cost;
                        anyMatched = true;
                    }
                }
            }
        }
        return anyMatched;
    }

    @Override
    public boolean matches(MetaManager manager) {
        boolean anyMatched = false;
        String remoteConfigString = findName("META_PROMO");
        if (remoteConfigString == null) {
            return anyMatched;
        }
        try {
            JSONObject jsonObject = new JSONObject(remoteConfigString);
            Iterator<String> keys = jsonObject.keys();
            if (keys != null) {
                // Keyed by priority, so items are unlocked in ascending priority. Two items with
                // the same priority keep only the one read last.
                SortedMap<Integer, Integer> sortedMap = new TreeMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        int priority = (int) jsonObject.getLong(key);
                        int itemId = Integer.parseInt(key);
                        sortedMap.put(priority, itemId);
                        // Parsing finishes before any unlock, so a parse error leaves every item
                        // untouched.
                        anyMatched = true;
                    }
                }

                Set<Map.Entry<Integer, Integer>> entries = sortedMap.entrySet();
                for (Map.Entry<Integer, Integer> entry : entries) {
                    int priority = entry.getKey();
                    int itemId = entry.getValue();
                    // Each item is unsealed before it is unlocked, with the game-promo source. For
                    // {"7": 2, "3": 1}, item 3 is handled before item 7.
                    manager.unsealItem(itemId, MetaItemInfo.UNLOCK_SOURCE_GAMEPROMO);
                    manager.unlockItem(itemId, MetaItemInfo.UNLOCK_SOURCE_GAMEPROMO);
                }
            }
        } catch (JSONException | NumberFormatException err) {
            anyMatched = false;
        }
        return anyMatched;
    }
}
