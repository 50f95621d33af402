/*
 * Wraps a Sound and forwards every play, loop, stop and pause request to the game's sound manager,
 * passing this resource along with a volume, a looping flag and a priority. play and playAt use
 * the serialized default volume, and loop runs at priority 0.
 */
package com.peltedor.lr.resource;

import com.badlogic.gdx.audio.Sound;
import com.peltedor.lr.MainGame;

import org.nustaq.serialization.annotations.Serialize;

public class SoundResource extends AudioResource
{
    public Sound sound;
    public int instanceIndex;

    /**
     * The constructor sets this to 5.
     */
    @Serialize public int m_maxNumSoundInstance;
    @Serialize public float m_soundLenght;
    @Serialize public float m_defaultVolume;
    @Serialize public boolean m_mostRecentHasPriority;
    
    public long playWithVolume(float volume, int priority)
    {
        return MainGame.instance.getSoundManager().play(this, volume, false, priority);
    }
    
    /**
     * Loops at the default volume with priority 0; loopAt lets the caller supply the priority.
     */
    public long loop()
    {
        return MainGame.instance.getSoundManager().play(this, m_defaultVolume, true, 0);
    }
    
    public SoundResource()
    {
    	//Default settings of the sound
    	m_maxNumSoundInstance = 5;
    	m_defaultVolume = 1f;
    	m_mostRecentHasPriority = true;
    }

    public long loopAt(int priority) 
    {
        return MainGame.instance.getSoundManager().play(this, m_defaultVolume, true, priority);
	}
    
    public void reset()
    {
        // sound is nulled before super.reset(), so the clearAsset call inside it sees null and
        // skips stopping playback.
        sound = null;
    	super.reset();
    }
    
    public void stop(long soundID)
    {
        MainGame.instance.getSoundManager().stopSoundById(soundID);
    }

	@Override public Class getAssetClass() 
	{
		return Sound.class;
	}
	
    public void setAsset(Object data)
    {
        if (data instanceof Sound)
        {
            sound = (Sound) data;
        }
    }

	@Override public long play()
	{
		return playWithVolume(m_defaultVolume, 0);
	}

	public long playAt(int priority)
	{
		return playWithVolume(m_defaultVolume, priority);
	}

	@Override public void clearAsset()
	{
		// Stops this resource's playback through the sound manager only while a sound is held.
		if(sound != null)
			MainGame.instance.getSoundManager().stopSound(this);
		sound = null;
	}
	
	public void pause(long soundID)
	{
		MainGame.instance.getSoundManager().pauseSound(soundID);
	}
}
