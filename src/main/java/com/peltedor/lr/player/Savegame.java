/*
 * Holds a serializable snapshot of player progress plus platform identity fields. writeTo fills it
 * from the meta, stat and achievement managers, and readFrom pushes it back into them. When
 * applying a save, PlayerManager calls refreshStats, unregisterAll, readFrom and registerAll in
 * that order, which detaches listeners while the data is imported.
 */
package com.peltedor.lr.player;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.platform.PlatformBridge;
import com.peltedor.lr.player.achievements.AchievementInfo;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.stat.StatGroupInfo;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class Savegame {

    @Serialize
    public int m_serialVersion;

    @Serialize
    public String m_lastSaveUTCDate;

    @Serialize
    public String m_deviceId;

    @Serialize
    public String m_userId;

    @Serialize
    public int m_installId;

    @Serialize
    public Array<MetaItemInfo> m_metaItemInfoArray;

    @Serialize
    public StatGroupInfo  m_globalStats;

    @Serialize
    public Array<StatGroupInfo> m_worldStatsArray;

    @Serialize
    public Array<AchievementInfo> m_achievementInfoArray;

    /**
     * Takes identity values from the platform bridge returned by the load tracker. The serial
     * version is always set to 0, and m_installId receives the bridge's language code.
     */
    public void populateIdentity() {
        PlatformBridge bridge = MainGame.instance.getLoadTracker();
        m_serialVersion = 0;
        m_lastSaveUTCDate = bridge.getTimeStamp();
        m_userId = bridge.getPlatformName();
        m_deviceId = bridge.getDeviceId();
        m_installId = bridge.getLanguageCode();
    }

    /**
     * The achievement manager stores a reference to its live array rather than a copy.
     */
    public void writeTo() {
        MainGame game = MainGame.instance;
        game.getPlayerMeta().saveTo(this);
        game.getStatManager().writeTo(this);
        game.getAchievements().writeTo(this);
    }

    /**
     * Achievements are read last because their readFrom checks pending unlocks against stat values
     * and rule groups, which must already be imported.
     */
    public void readFrom() {
        MainGame game = MainGame.instance;
        game.getStatManager().readFrom(this);
        game.getPlayerMeta().loadFrom(this);
        game.getAchievements().readFrom(this);
    }

    /**
     * Runs the same three managers in the same order as readFrom, handing each this save before
     * the import.
     */
    public void unregisterAll() {
        MainGame game = MainGame.instance;
        game.getStatManager().beforeRead(this);
        game.getPlayerMeta().onBeforeLoad(this);
        game.getAchievements().unregister(this);
    }

    public void registerAll() {
        MainGame game = MainGame.instance;
        game.getStatManager().afterRead(this);
        game.getPlayerMeta().onAfterLoad(this);
        game.getAchievements().register(this);
    }

    /**
     * Prepares loaded data before import by initializing each stat group and calling onLoad on
     * each meta item. Null arrays are skipped.
     */
    public void refreshStats() {
        if (m_globalStats != null) {
            m_globalStats.initialize();
        }
        if (m_worldStatsArray != null) {
            Iterator<StatGroupInfo> iterator = m_worldStatsArray.iterator();
            while (iterator.hasNext()) {
                iterator.next().initialize();
            }
        }
        if (m_metaItemInfoArray != null) {
            Iterator<MetaItemInfo> iterator = m_metaItemInfoArray.iterator();
            while (iterator.hasNext()) {
                iterator.next().onLoad();
            }
        }
    }

    /**
     * Nulls the meta and stat data only. Achievements and identity fields remain for the next
     * write.
     */
    public void clearTransient() {
        m_metaItemInfoArray = null;
        m_globalStats = null;
        m_worldStatsArray = null;
    }

}
