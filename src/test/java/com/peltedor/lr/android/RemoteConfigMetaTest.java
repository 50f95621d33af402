/*
 * Checks that a META_CONFIG cost map with one key that is not a number is rejected as a whole. The
 * config is subclassed so that findName returns fixed JSON for META_CONFIG and an empty object for
 * any other name. matchesAll must then report false, and the sky character keeps its cost of 300.
 */
package com.peltedor.lr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.peltedor.lr.MainGame;
import com.peltedor.lr.gdb.GDBLibrary;
import com.peltedor.lr.host.GameHost;
import com.peltedor.lr.host.ShadowAndroidGraphics;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.utils.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class RemoteConfigMetaTest {

    @Test
    public void aCostMapWithAKeyThatIsNotANumberLeavesTheCostsAsTheyAre() {
        GameHost host = new GameHost();
        host.frame();
        final MetaItemDesc sky = (MetaItemDesc) GDBLibrary.instance.getObjectById(Globals.hashString("MetaItemDesc.char.sky"));
        RemoteConfigMeta config = new RemoteConfigMeta(host.launcher) {
            @Override
            public String findName(String name) {
                // The map's first key is sky's numeric id mapped to 100; the second is the word
                // "sky", which is not a number.
                return "META_CONFIG".equals(name) ? "{\"" + sky.getId() + "\": 100, \"sky\": 50}" : "{}";
            }
        };
        assertFalse(config.matchesAll(MainGame.instance.getPlayerMeta().items));
        // The 100 from the map would show here if any entry had been applied.
        assertEquals(300, sky.m_gameCurrencyCost);
        host.stop();
    }
}
