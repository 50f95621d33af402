/*
 * A serialized database record of typed references to in-world sound effects, including pause and
 * a win sound. WorldConfig reaches it through m_worldAudioData.
 */
package com.peltedor.lr.bootstrap.audio;

import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.SoundResource;

import org.nustaq.serialization.annotations.Serialize;

public class WorldAudioData extends GDBObject {
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundClick;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundPause;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundOk;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundOkAlt;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundBack;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundPlay;
    /**
     * The one-shot win sound and the looping win sound are separate references, so each is set in
     * the data on its own.
     */
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundWin;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundWinLoop;
}
