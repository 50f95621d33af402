/*
 * A serialized database record holding typed references to the main-menu sound effects (click, ok,
 * alternate ok, back, error, play, unlock and notification) plus the main theme music.
 * Bootstrap.getMainMenuAudioData resolves it.
 */
package com.peltedor.lr.bootstrap.audio;

import com.peltedor.lr.gdb.GDBObject;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.MusicResource;
import com.peltedor.lr.resource.SoundResource;

import org.nustaq.serialization.annotations.Serialize;

public class MainMenuAudioData extends GDBObject {
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundClick;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundOk;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundOkAlt;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundBack;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundError;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundPlay;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundUnlock;
    @Serialize public GDBObjectRefTyped<SoundResource> m_soundNotif;

    /**
     * This is the only field here typed as a MusicResource rather than a SoundResource.
     */
    @Serialize public GDBObjectRefTyped<MusicResource> m_musicMainTheme;
}
