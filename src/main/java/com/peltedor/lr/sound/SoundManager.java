/*
 * Tracks up to ten sound effect instances in a fixed pool of slots, plus one looping music stream.
 * play checks the audio setting and the per-resource cap, may evict an older instance of the same
 * resource, and fills a free or evicted slot. update counts down timers, releases finished or
 * faded sounds and resorts the pool when it changed. The channel bitmasks group instances for
 * pause, resume and clear, and the music bit also reaches the stream. Calls such as
 * setAudioOn(true) touch the stream without a null check, so initMusic is expected first.
 */
package com.peltedor.lr.sound;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Sort;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.resource.MusicResource;
import com.peltedor.lr.resource.SoundResource;

import java.util.Comparator;

/**
 * Controls both the sounds and the music.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SoundManager {

	// A slot is free when soundId is -1. fadeTime holds either remaining play time or remaining
	// fade time, depending on state.
	public static class SoundInstance {
		public long soundId;
		public SoundResource resource;
		public float volume;
		public float fadeTime;
		public int state;
		public boolean looping;
		public int channelMask;
		public int priority;

		public void reset() {
			this.soundId = -1;
			this.resource = null;
			this.volume = 1.0f;
			this.fadeTime = -1.0f;
			this.state = STATE_NONE;
			this.looping = false;
			this.priority = 0;
			this.channelMask = 0;
		}

		/**
		 * Takes delta off the remaining time and returns true only once the stored result equals
		 * 0. One-shot sounds keep their remaining play length here; fading loops keep the fade
		 * time left.
		 */
		public boolean tickFade(float delta) {
			// Clamping makes the result exactly 0 once time runs out, which the equality check
			// needs. It also caps any stored time at 10 seconds.
			this.fadeTime = MathUtils.clamp(this.fadeTime - delta, 0.0f, 10.0f);
			return this.fadeTime == 0.0f;
		}

	}

	public enum SoundChannel {
		SOUNDCHANNEL_UI,
		SOUNDCHANNEL_INGAME,
		SOUNDCHANNEL_IGNOREAUDIOON,
		SOUNDCHANNEL_MUSIC
	}

	public enum SoundInfoState {
		SOUNDINFOSTATE_NONE,
		SOUNDINFOSTATE_PLAYING,
		SOUNDINFOSTATE_PAUSED,
		SOUNDINFOSTATE_FADINGIN,
		SOUNDINFOSTATE_FADINGOUT
	}

	public static final int UI_CHANNEL_MASK             = 1 << SoundChannel.SOUNDCHANNEL_UI.ordinal();
	public static final int INGAME_CHANNEL_MASK         = 1 << SoundChannel.SOUNDCHANNEL_INGAME.ordinal();
	public static final int IGNORE_AUDIO_ON_MASK        = 1 << SoundChannel.SOUNDCHANNEL_IGNOREAUDIOON.ordinal();
	public static final int MUSIC_CHANNEL_MASK          = 1 << SoundChannel.SOUNDCHANNEL_MUSIC.ordinal();
	public static final int ALL_CHANNELS_MASK           = (UI_CHANNEL_MASK | INGAME_CHANNEL_MASK | IGNORE_AUDIO_ON_MASK | MUSIC_CHANNEL_MASK);


	public static final int STATE_NONE                 = SoundInfoState.SOUNDINFOSTATE_NONE.ordinal();
	public static final int STATE_PLAYING              = SoundInfoState.SOUNDINFOSTATE_PLAYING.ordinal();
	public static final int STATE_PAUSED               = SoundInfoState.SOUNDINFOSTATE_PAUSED.ordinal();
	public static final int STATE_FADING_IN            = SoundInfoState.SOUNDINFOSTATE_FADINGIN.ordinal();
	public static final int STATE_FADING_OUT           = SoundInfoState.SOUNDINFOSTATE_FADINGOUT.ordinal();


	// The pool size, the limit on active sounds and the bound of every slot loop.
	private final static int DEFAULT_MAX_SOUND_INSTANCES = 10;
	private float musicVolume;
	private float fadeTimer;
	private boolean active;
	// Set on any slot change to ask update to resort the pool.
	private boolean dirty;

	private int musicState;
	// Live instances overall. play refuses new sounds once this reaches the pool size.
	private int activeCount;

	private Music musicStream;
	private MusicResource musicResource;

	private SoundInstance[] instances;
	private Comparator<SoundInstance> instanceOrder;



    public SoundManager() {
		musicVolume = 1.0f;
		active = true;
		instances = new SoundInstance[DEFAULT_MAX_SOUND_INSTANCES];
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			instances[i] = new SoundInstance();
			instances[i].reset();
		}
		// Sorts free slots first, then by resource id, then by start frame. For example, slots
		// with resources 7@f20, free and 3@f5 sort to free, 3@f5, 7@f20. findFreeInstance then
		// meets a free slot early, and the oldest instance of a resource comes first among its
		// own.
		instanceOrder = new Comparator<SoundInstance>() {
			@Override
			public int compare (SoundInstance lh, SoundInstance rh) {
				if (lh.soundId == -1) {
					if (rh.soundId != -1) return -1;
					return 0;
				} else if (rh.soundId == -1) {
					if (lh.soundId != -1) return 1;
					return 0;
				} else {
					int id1 = lh.resource.getId();
					int id2 = rh.resource.getId();
					if (id1 == id2) {
						if (lh.priority == rh.priority) return 0;
						return lh.priority > rh.priority ? 1 : -1;
					}

					return id1 > id2 ? 1 : -1;
				}
			}
		};

	}

	private boolean pauseInstance(SoundInstance instance) {
		if (instance != null) {
			instance.resource.sound.pause(instance.soundId);
			instance.state = STATE_PAUSED;
			return true;
		}
		return false;
	}

	private boolean setInstanceVolume(SoundInstance instance, float volume) {
		if (instance != null) {
			instance.resource.sound.setVolume(instance.soundId, volume);
		}
		return false;
	}

	private boolean resumeInstance(SoundInstance instance) {
		if (instance != null) {
			instance.resource.sound.resume(instance.soundId);
			instance.state = STATE_PLAYING;
			return true;
		}
		return false;
    }

	// Negative ids return null without scanning, so freed slots that hold -1 never match.
	private SoundInstance findInstance(long soundId) {
		if (soundId > -1) {
			for (int i = 0; i< DEFAULT_MAX_SOUND_INSTANCES; i++) {
				if (instances[i].soundId == soundId) {
					return instances[i];
				}
			}
		}
		return null;
	}

	// Stops the sound, frees the slot and lowers both counters, never below 0.
	private void releaseInstance(SoundInstance instance) {
		SoundResource resource = instance.resource;
		resource.sound.stop(instance.soundId);
		instance.reset();
		resource.instanceIndex = Math.max(resource.instanceIndex - 1, 0);
		activeCount = Math.max(activeCount - 1, 0);
		dirty = true;
	}


	// Returns the first slot with soundId -1, or null when all ten are in use.
	private SoundInstance findFreeInstance() {
		for (int i=0; i<DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId == -1) {
				return instance;
			}
		}
		return null;
	}

	// Returns the backend sound id, or -1 when audio is off, the pool is full, the per-resource
	// cap blocks the sound, or the backend fails.
	public long play(SoundResource resource, float volume, boolean loop, int channelMask) {
		boolean audioOn = MainGame.instance.isAudioOn();
		boolean ignore = (IGNORE_AUDIO_ON_MASK & channelMask) != 0;
		long soundId = -1;

        // A channel mask that includes IGNORE_AUDIO_ON_MASK plays even when the game's audio
        // setting is off.
        if ((audioOn | ignore) && (activeCount < DEFAULT_MAX_SOUND_INSTANCES) ) {

          SoundInstance instanceToBeVictim = null;
          // instanceIndex counts this resource's live instances. At the cap, a new sound is played
          // only if the resource lets the most recent win and a victim is found.
          if (resource.instanceIndex >= resource.m_maxNumSoundInstance) {
              if (resource.m_mostRecentHasPriority) {
                  int priority = MainGame.instance.frameCount;
                  // The victim is the first live instance of this resource that started on an
                  // earlier frame. Once update has sorted the pool, that is its oldest one. An
                  // instance started this same frame is never evicted.
                  for (int i=0;i<DEFAULT_MAX_SOUND_INSTANCES;i++) {
                      SoundInstance instance = instances[i];
                      if ((instance.soundId != -1) && (instance.priority < priority) && (instance.resource.getId() == resource.getId())) {
                          instanceToBeVictim = instance;
                          break;
                      }
                  }
              }

              // The released victim's slot is reused for the new sound, so the pool does not grow
              // past its limit.
              if (instanceToBeVictim != null) {
                  releaseInstance(instanceToBeVictim);
              } else
                  return -1;
          }
          Sound sound = resource.sound;
          if (sound != null) {
              if (loop) {
                  soundId = sound.loop(volume);
              } else {
                  soundId = sound.play(volume);
              }

              if (soundId > -1) {
                  if (instanceToBeVictim == null) {
                      instanceToBeVictim = findFreeInstance();
                  }
                  // if instanceToBeVictim is null here, we are seriosly fucked
                  if (instanceToBeVictim != null) {
                      instanceToBeVictim.soundId = soundId;
                      instanceToBeVictim.resource = resource;
                      instanceToBeVictim.volume = volume;
                      instanceToBeVictim.looping = loop;
                      instanceToBeVictim.state = STATE_PLAYING;
                      // A mask of 0 is treated as the UI channel, so clearChannels and
                      // pauseChannels can still reach the sound.
                      instanceToBeVictim.channelMask = channelMask == 0 ? UI_CHANNEL_MASK : channelMask;
                      // A one-shot's timer: its length plus 0.05 s. For example, a 2.0 s sound is
                      // released after 2.05 s of update deltas.
                      instanceToBeVictim.fadeTime = (resource.m_soundLenght + 0.05f);
                      // The start frame, which the victim search and the sort order use.
                      instanceToBeVictim.priority = MainGame.instance.frameCount;
                      resource.instanceIndex++;
                      activeCount++;
                      dirty = true;
                  } else {
                      soundId = -1;
                  }
              }
          }
      }

      return soundId;
  }

    // Loads the main menu theme synchronously, since finishLoadingAsset blocks until it is ready.
    // It then resets the music state without starting playback.
    public void initMusic() {
        MusicResource musicTheme = MainGame.instance.bootstrap.getMainMenuAudioData().m_musicMainTheme.getTypedObject();
        MainGame.instance.getAssetManager().load(musicTheme.getAssetFilePath(),musicTheme.getAssetClass());
        MainGame.instance.getAssetManager().finishLoadingAsset(musicTheme.getAssetFilePath());

        musicTheme.setAsset(MainGame.instance.getAssetManager().get(musicTheme.getAssetFilePath(),musicTheme.getAssetClass()));

        musicResource = musicTheme;
        musicStream = musicTheme.music;

        musicState = STATE_NONE;
        fadeTimer = -1.0f;
        active = true;
        musicVolume = 1.0f;
	}


	public void setVolume(float volume) {
		musicVolume = volume;
	}

	public void setEnabled(boolean enabled) {
		active = enabled;
	}

	// Only playing looping sounds fade. One-shots run out on their own timer. The fade lasts 1
	// second.
	public void fadeOutSound(long soundId) {
		SoundInstance info = findInstance(soundId);
		if (info != null && info.state == STATE_PLAYING && info.looping) {
			info.state = STATE_FADING_OUT;
			info.fadeTime = 1.0f;
		}
	}

	// Turning audio off clears every channel except the ignore-audio one. For music, that only
	// mutes the stream while the manager is active, which is why turning audio back on checks
	// isPlaying and calls playMusic to restore the volume.
	public void setAudioOn(boolean enabled) {
		if (enabled) {
			if (musicStream.isPlaying()) {
				playMusic();
			}
		}else{
			clearChannels(ALL_CHANNELS_MASK & ~IGNORE_AUDIO_ON_MASK);
		}
	}

	public boolean pauseSounds(int channels) {
		boolean success = false;
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId != -1 && instance.state == STATE_PLAYING && (instance.channelMask & channels) != 0) {
				success |= pauseInstance(instance);
			}
		}
		return success;
	}

	public boolean stopSound(SoundResource resource) {
		int resourceId = resource.getId();
		boolean success = false;
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId != -1 && instance.resource.getId() == resourceId) {
				releaseInstance(instance);
				success = true;
			}
		}
		return success;
	}

	// Clears every channel and the music before the pool is nulled. No other method may be called
	// afterwards, since the slot loops would hit a null array.
	public void dispose() {
		active = false;
		clearChannels(ALL_CHANNELS_MASK);
		instances = null;
		instanceOrder = null;
		if (musicStream != null) {
			musicResource.clearAsset();
			musicStream.dispose();
            musicResource = null;
			musicStream = null;

		}

	}

	public float getCurrentVolume() {
		return musicStream != null ? musicStream.getVolume() : 0.0f;
	}

	public boolean setMusicVolume(float volume) {
		if (musicStream != null) {
			musicStream.setVolume(volume);
			return true;
		}
		return false;
	}

	public boolean resumeSounds(int channelsMask) {
        boolean success = false;
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance info = instances[i];
			if (info.soundId != -1 && info.state == STATE_PAUSED && (info.channelMask & channelsMask) != 0) {
				success |= resumeInstance(info);
			}
		}
        return success;
	}

	public boolean stopSoundById(long soundId) {
		SoundInstance info = findInstance(soundId);
		if (info != null) {
			releaseInstance(info);
		}
        return info != null;
	}

	public boolean pauseSound(long soundId) {
		return pauseInstance(findInstance(soundId));
	}

	// A non-forceful stop while active only sets the volume to 0 and leaves the stream playing. A
	// forceful stop, or one while inactive, really stops it. Returns false when there is no
	// stream, or when music is already stopped and the stop is not forceful.
	public boolean stopMusic(boolean forceful) {
		if (musicStream != null && (musicState != STATE_NONE|| forceful)) {
			if (active && !forceful) {
				musicStream.setVolume(0);
			} else {
				musicStream.stop();
			}
			musicState = STATE_NONE;
			fadeTimer = -1.0f;
			return true;
		}
		return false;
	}

	public float getMusicPosition() {
		return (musicStream != null)? musicStream.getPosition() : 0.0f;
	}

	// Slots whose state matches neither branch, such as paused sounds or fading-in sounds, keep
	// their timers unchanged.
	public void update(float delta) {
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId != -1) {
				if (instance.state == STATE_PLAYING && !instance.looping) {
					if (instance.tickFade(delta)) {
						releaseInstance(instance);
						continue;
					}
				}
				else if (instance.state == STATE_FADING_OUT && instance.looping) {
					if (instance.tickFade(delta)) {
						releaseInstance(instance);
						continue;
					}else{
						// exp5In maps the remaining fade time, from 1 down to 0, to a volume from
						// 1 down to 0. The drop is steep near the end.
						setInstanceVolume(instance, Interpolation.exp5In.apply(instance.fadeTime));
					}
				}
			}
		}

		// Sorting after releases moves freed slots to the front for the next play.
		if (dirty == true) {
			//sort the array based on the order comparator
			Sort.instance().sort(instances, instanceOrder, 0, DEFAULT_MAX_SOUND_INSTANCES);
		}

		if (musicStream != null) {
			if ( musicState == STATE_FADING_OUT ) {
				fadeTimer = MathUtils.clamp(fadeTimer - delta, 0.0f, 10.0f);
				// The volume is applied only once the stream has a playback position. The timer
				// still counts down either way.
				if (musicStream.getPosition() > 0.0f) {
					musicStream.setVolume(Interpolation.exp5In.apply(fadeTimer));
				}
				if (fadeTimer <= 0.0f) {
					stopMusic(false);
				}
			}
		}
	}

	public void clearChannels(int channels) {
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId != -1 && (instance.channelMask & channels) != 0) {
				releaseInstance(instance);
			}
		}
		// The music bit goes through stopMusic(false), so while the manager is active the stream
		// is muted, not stopped.
		if ((channels & MUSIC_CHANNEL_MASK) != 0) {
			stopMusic(false);
		}
	}


	public void pauseChannels(int channels) {
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId != -1 && instance.state == STATE_PLAYING && (instance.channelMask & channels) != 0) {
				pauseInstance(instance);
			}
		}
		if ((channels & MUSIC_CHANNEL_MASK) != 0) {
			pauseMusic();
		}
	}

	public boolean playMusic() {
        boolean success = false;
		boolean audioOn = MainGame.instance.isAudioOn();
		// Plays if either the audio setting is on or the manager is enabled. With audio off, the
		// stream runs at volume 0.
		if ((musicStream != null) && (audioOn || active) ) {
			if (musicStream.isPlaying() == false) {
				musicStream.play();
			}

			musicStream.setVolume(audioOn ? musicVolume : 0.0f);
			musicStream.setLooping(true);
			musicState = STATE_PLAYING;
            success = true;
		}
        return success;
	}

	public void resumeChannels(int channels) {
		for (int i = 0; i < DEFAULT_MAX_SOUND_INSTANCES; i++) {
			SoundInstance instance = instances[i];
			if (instance.soundId != -1 && instance.state == STATE_PAUSED && (instance.channelMask & channels) != 0) {
				resumeInstance(instance);
			}
		}
		if ((channels & MUSIC_CHANNEL_MASK) != 0) {
			resumeMusic();
		}
	}

	public boolean pauseMusic() {
        boolean success = false;
		if (musicStream != null) {
			musicStream.pause();
			musicState = STATE_PAUSED;
            success = true;
		}
        return success;
	}

	public boolean resumeMusic() {
        boolean success = false;
		if (musicStream != null) {
			musicStream.play();
			musicState = STATE_PLAYING;
            success = true;
		}
        return success;
	}

	// Only playing music can start a 1 second fade. update then lowers the volume and calls
	// stopMusic when the timer reaches 0.
	public boolean fadeOutMusic() {
		if (musicStream != null && musicState == STATE_PLAYING) {
			musicState = STATE_FADING_OUT;
			fadeTimer = 1.0f;
			return true;
		}
		return false;
	}
}
