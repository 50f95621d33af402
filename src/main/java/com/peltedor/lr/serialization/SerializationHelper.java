/*
 * Saves objects to, and loads them from, local Gdx files or byte arrays with FST, using the
 * configuration returned by MainGame.instance.getSerializer(). createConfiguration builds such a
 * configuration: it registers the Array serializer and a fixed list of classes. When asked, and
 * when MainGame has a ByteTransform, file bytes are encoded after writing and decoded before
 * reading. The byte-array forms never use the transform. Failures are printed and come back as
 * null or false instead of being thrown, so MainGame.instance and its serializer must exist before
 * any call.
 */
package com.peltedor.lr.serialization;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.Bootstrap;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.audio.WorldAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.bootstrap.config.WorldConfig;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.config.WorldGroupDesc;
import com.peltedor.lr.bootstrap.ui.CharSelectPageUIData;
import com.peltedor.lr.bootstrap.ui.CharacterDefUIData;
import com.peltedor.lr.bootstrap.ui.CustomUIData;
import com.peltedor.lr.bootstrap.ui.MainMenuUIData;
import com.peltedor.lr.bootstrap.ui.MainPageUIData;
import com.peltedor.lr.bootstrap.ui.WorldUIData;
import com.peltedor.lr.platform.ByteTransform;
import com.peltedor.lr.component.BackgroundComponent;
import com.peltedor.lr.component.BackgroundItemComponent;
import com.peltedor.lr.component.GroundSplineComponent;
import com.peltedor.lr.component.LinkedEntityComponent;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.component.SplineMagnetComponent;
import com.peltedor.lr.component.ingredient.IGBindingComponent;
import com.peltedor.lr.component.ingredient.IGBubbleComponent;
import com.peltedor.lr.component.ingredient.IGCoinComponent;
import com.peltedor.lr.component.ingredient.IGEmitterComponent;
import com.peltedor.lr.component.ingredient.IGHierarchicalMoverComponent;
import com.peltedor.lr.component.ingredient.IGLockerComponent;
import com.peltedor.lr.component.ingredient.IGPickableComponent;
import com.peltedor.lr.component.ingredient.IGPlatformComponent;
import com.peltedor.lr.component.ingredient.IGPlayerModeComponent;
import com.peltedor.lr.component.ingredient.IGRelativeMovementComponent;
import com.peltedor.lr.component.ingredient.IGRewardComponent;
import com.peltedor.lr.component.ingredient.IGRocketComponent;
import com.peltedor.lr.component.ingredient.IGScoringPlusComponent;
import com.peltedor.lr.component.ingredient.IGSkillRestrictionComponent;
import com.peltedor.lr.component.ingredient.IGSpeedModifierComponent;
import com.peltedor.lr.component.ingredient.IGSpikeComponent;
import com.peltedor.lr.component.ingredient.IGStandingItemComponent;
import com.peltedor.lr.component.ingredient.IGSwitchComponent;
import com.peltedor.lr.component.ingredient.IGTeleporterComponent;
import com.peltedor.lr.component.ingredient.IGTubeComponent;
import com.peltedor.lr.component.ingredient.IGWallStopMoveableComponent;
import com.peltedor.lr.component.ingredient.IGWinTriggerComponent;
import com.peltedor.lr.component.override.EmitterDataOverride;
import com.peltedor.lr.component.override.HierarchicalMoverDataOverride;
import com.peltedor.lr.component.override.LinkedEntityDataOverride;
import com.peltedor.lr.component.override.PhysicDataOverride;
import com.peltedor.lr.component.override.PickableDataOverride;
import com.peltedor.lr.component.override.PlatformDataOverride;
import com.peltedor.lr.component.override.RelativeMovementDataOverride;
import com.peltedor.lr.component.override.SpriteRendererDataOverride;
import com.peltedor.lr.component.override.TagDataOverride;
import com.peltedor.lr.component.renderer.GroundSplineRendererComponent;
import com.peltedor.lr.component.renderer.ParticuleEffectRendererComponent;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.component.renderer.TrailEffectRendererComponent;
import com.peltedor.lr.content.BackgroundLayer;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.entity.spawning.EntitySpawningDesc;
import com.peltedor.lr.entity.spawning.WorldChunk;
import com.peltedor.lr.gdb.Tag;
import com.peltedor.lr.player.CacheVersion;
import com.peltedor.lr.player.PlayerComponent;
import com.peltedor.lr.player.Savegame;
import com.peltedor.lr.player.achievements.AchievementDesc;
import com.peltedor.lr.player.achievements.AchievementInfo;
import com.peltedor.lr.player.meta.MetaConfig;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaItemStateMetaRule;
import com.peltedor.lr.player.meta.MetaRuleGroup;
import com.peltedor.lr.player.stat.StatChangeDesc;
import com.peltedor.lr.player.stat.StatConfig;
import com.peltedor.lr.player.stat.StatDesc;
import com.peltedor.lr.player.stat.StatGroupInfo;
import com.peltedor.lr.player.stat.StatInfo;
import com.peltedor.lr.player.stat.StatSource;
import com.peltedor.lr.pool.PoolConfig;
import com.peltedor.lr.pool.PoolDesc;
import com.peltedor.lr.pool.PoolGroupDesc;
import com.peltedor.lr.resource.AtlasAnimationResource;
import com.peltedor.lr.resource.AtlasNinePatchResource;
import com.peltedor.lr.resource.AtlasSpriteResource;
import com.peltedor.lr.resource.BitmapFontResource;
import com.peltedor.lr.resource.LocalizationResource;
import com.peltedor.lr.resource.MusicResource;
import com.peltedor.lr.resource.ParticleEffectResource;
import com.peltedor.lr.resource.ResourceLoader;
import com.peltedor.lr.resource.SoundResource;
import com.peltedor.lr.resource.TextureResource;
import com.peltedor.lr.utils.container.Pair;
import com.peltedor.lr.charselect.CustomizeScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class SerializationHelper {

	public static String rawAssetsPath = "..\\..\\..\\RawAssets\\";

	/*=========================================================================
	 * Pojo
	 *=======================================================================*/
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> T loadAsset(String name, Class manifestClass) {
		// Same as the three-argument form with useByteTransform false.
		return loadAsset(name, manifestClass, false);
	}

	/**
	 * When useByteTransform is set and MainGame holds a transform, the file bytes go through its decode
	 * before deserializing. Otherwise the stream is read as is. Returns null if file.exists() is false
	 * or anything fails.
	 */
	@SuppressWarnings({"unchecked"})
	public static <T> T loadAsset(String name, Class manifestClass, boolean useByteTransform) {
		// Stays null when the file is absent or readObject throws, so callers cannot tell a
		// missing file from a bad one.
		T retValue = null;
		com.badlogic.gdx.files.FileHandle file = Gdx.files.local(name);
		if (file.exists()) {
			InputStream is = file.read();
			// The transform is read on every call but only used when useByteTransform is also
			// true.
			ByteTransform transform = MainGame.instance.getByteTransform();
			if (useByteTransform && transform != null) {
			    ByteArrayInputStream bais = null;
			    ByteArrayOutputStream baos = null;
			    boolean failed = false;
			    try {
			        //converting IputStream to OutputStream
			        baos = new ByteArrayOutputStream();
			        // The whole file is buffered in memory before decoding. For example, a
			        // 2500-byte file is copied in reads of 1024, 1024 and 452 bytes, and then read
			        // returns -1.
			        byte[] buffer = new byte[1024];
			        int len;
			        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
			            baos.write(buffer, 0, len);
			        }
			        baos.flush();
			        // baos.size() equals the length of the array just taken from it, so decode
			        // receives the full file and its exact length.
			        byte[] res = transform.decode(baos.toByteArray(), baos.size());
			        bais = new ByteArrayInputStream(res);
			    } catch (IOException e) {
			        e.printStackTrace();
			        // This return still runs the finally block below, which closes both baos and
			        // the file stream.
			        return null;
			    } finally {
			        //Closing the input/output streams
			        try {
			            if (baos != null) {
			                baos.close();
			            }
			        } catch (Exception e) {
			            // A close failure discards the decoded data and returns null, even though
			            // decoding itself succeeded.
			            failed = true;
			            e.printStackTrace();
			        }
			        try {
			            if (is != null) {
			                is.close();
			            }
			        } catch (IOException e) {
			            failed = true;
			            e.printStackTrace();
			        }
			        if (failed) {
			            if (bais != null) {
			                try {
			                    bais.close();
			                } catch (IOException e) {
			                    e.printStackTrace();
			                }
			            }
			            return null;
			        }
			    }
			    is = bais;
			}
			// At this point is is either the raw file stream or the in-memory decoded bytes, so
			// the same read path serves both cases.
			FSTObjectInput deserializer = new FSTObjectInput(is, MainGame.instance.getSerializer());

			try {
				// The cast to T is unchecked, so a stored object of another type is not caught
				// here but fails where the caller assigns the result.
				retValue = (T)deserializer.readObject(manifestClass);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// The deserializer and the stream are closed separately, and a failure in one
					// does not stop the other from being attempted.
					deserializer.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return retValue;
	}

	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] buffer, Class manifestClass) {
		// The bytes are read as they are, with no ByteTransform decode, so they match what
		// serialize returns and not a transformed file written by saveAsset.
		ByteArrayInputStream is = new ByteArrayInputStream(buffer);
		FSTObjectInput deserializer = new FSTObjectInput(is, MainGame.instance.getSerializer());

		try {
			return (T)deserializer.readObject(manifestClass);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				deserializer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when readObject threw; the exception has already been printed.
		return null;
	}

	/**
	 * Only versionCode 0 and 1 are handled. Any other value leaves configuration null, and the next
	 * call on it throws NullPointerException.
	 */
	public static FSTConfiguration createConfiguration(int versionCode)
	{
		FSTConfiguration configuration = null;
		// Version 0 selects FST's default configuration and version 1 its Android default. The
		// rest of the setup is the same for both.
		if (versionCode == 0) {
			configuration = FSTConfiguration.createDefaultConfiguration();
		} else if (versionCode == 1) {
			configuration = FSTConfiguration.createAndroidDefaultConfiguration();
		}
		// Shared references make an object reached twice be written once and referenced
		// afterwards. Cycles depend on this, as does the early registerObject call in
		// FSTLibgdxArraySerializer.
		configuration.setShareReferences(true);
		// This lets classes that do not implement Serializable be written.
		configuration.setForceSerializable(true);
		// The true argument applies the custom serializer to subclasses of Array as well.
		configuration.registerSerializer(Array.class, new FSTLibgdxArraySerializer(), true);

		// Registered classes are written as compact ids instead of class names. Writer and reader
		// must therefore register the same classes in the same order, and editing this list can
		// make data written before the edit unreadable.
		Class[] clazzArray = {
	            World.class, Bootstrap.class, Entity.class, WorldConfig.class, TagConfig.class,
	            WorldDesc.class, WorldGroupDesc.class, PoolConfig.class, PoolGroupDesc.class,
	            PoolDesc.class, Tag.class, Savegame.class, CacheVersion.class,
	            // Base classes
	            Long.class, Integer.class,
	            Float.class, Double.class, Boolean.class,
	            Vector2.class, Array.class, Color.class, Pair.class,
	            // Resource files
	            ResourceLoader.class, AtlasSpriteResource.class, AtlasNinePatchResource.class,
	            AtlasAnimationResource.class, TextureResource.class, SoundResource.class,
	            MusicResource.class, BitmapFontResource.class, ParticleEffectResource.class,
	            LocalizationResource.class,
	            // World loading classes
	            WorldChunk.class, EntitySpawningDesc.class, SpriteRendererDataOverride.class,
	            LinkedEntityDataOverride.class, EmitterDataOverride.class, RelativeMovementDataOverride.class,
	            HierarchicalMoverDataOverride.class, PickableDataOverride.class, TagDataOverride.class,
	            PlatformDataOverride.class, PhysicDataOverride.class,
	            // All the entity components
	            SpriteRendererComponent.class,
	            SplineMagnetComponent.class, GroundSplineComponent.class, GroundSplineRendererComponent.class,
	            BackgroundItemComponent.class, BackgroundComponent.class, BackgroundLayer.class,
	            PhysicComponent.class,
	            PlayerComponent.class, TrailEffectRendererComponent.class, ParticuleEffectRendererComponent.class,
	            // All the entity components
	            IGRewardComponent.class, IGPickableComponent.class, IGCoinComponent.class,
	            IGSpikeComponent.class, IGSpeedModifierComponent.class, IGWinTriggerComponent.class,
	            IGSwitchComponent.class, IGPlayerModeComponent.class, IGRelativeMovementComponent.class,
	            IGEmitterComponent.class, IGBubbleComponent.class, IGSkillRestrictionComponent.class,
	            IGWallStopMoveableComponent.class, IGTeleporterComponent.class, IGRocketComponent.class,
	            IGTubeComponent.class, IGHierarchicalMoverComponent.class, IGBindingComponent.class,
	            IGLockerComponent.class, IGStandingItemComponent.class, IGPlatformComponent.class,
	            LinkedEntityComponent.class, IGScoringPlusComponent.class,
	            // UI classe
	            WorldUIData.class, CharacterDefUIData.class, CharSelectPageUIData.class,
	            CustomUIData.class,MainMenuUIData.class, MainPageUIData.class, CustomizeScreen.class,
	            // Stat gameplay
	            StatConfig.class, StatDesc.class, StatInfo.class, StatSource.class,
	            StatGroupInfo.class,StatChangeDesc.class,
	            // Meta
	            MetaItemDesc.class, MetaItemInfo.class, MetaRuleGroup.class, MetaItemStateMetaRule.class, MetaRuleGroup.class, MetaItemStateMetaRule.class,
	            MetaConfig.class,
	            // Character
	            CharacterDesc.class,
	            // Audio
	            MainMenuAudioData.class, WorldAudioData.class,
	            // Save game
	            Savegame.class, CacheVersion.class,
	            // Achievements
	            AchievementDesc.class, AchievementInfo.class
		};
		configuration.registerClass(clazzArray);

		return configuration;
	}

	@SuppressWarnings("unchecked")
	public static <T> boolean saveAsset(String name, T t, Class manifestClass) {
		// Same as the four-argument form with useByteTransform false.
		return saveAsset(name, t, manifestClass, false);
	}

	public static <T> boolean saveAsset(String name, T t, Class manifestClass, boolean useByteTransform) {
		// The file is only resolved here. In the direct path it is opened when the stream is
		// created below; in the transform path it is opened only after encoding.
		com.badlogic.gdx.files.FileHandle file = Gdx.files.local(name);
		ByteTransform transform = MainGame.instance.getByteTransform();
		// Both the caller's flag and an available transform are needed; otherwise the file is
		// written directly, and the flag is silently ignored.
		boolean useTransform = (useByteTransform && transform != null);

		FSTObjectOutput serializer;
		if (!useTransform) {
			// The serializer owns this stream and closes it itself
			OutputStream fileStream = file.write(false);
			// write(false) replaces any existing file rather than appending. In this path the old
			// contents are lost as soon as the stream opens, even if serialization then fails.
			serializer = new FSTObjectOutput(fileStream, MainGame.instance.getSerializer());
		} else {
			// With the transform, the serializer is built without a file stream. After writing,
			// its getBuffer() and getWritten() results are handed to encode.
			serializer = new FSTObjectOutput(MainGame.instance.getSerializer());
		}

		OutputStream os = null;
		boolean success = true;
		try {
			// In the transform path this only fills the serializer's in-memory buffer; nothing
			// touches the file yet.
			serializer.writeObject(t, manifestClass);
			if (useTransform) {
				// getWritten() gives how many bytes of the buffer hold data, so only those bytes
				// are encoded.
				byte[] buffer = transform.encode(serializer.getBuffer(), serializer.getWritten());
				// The file is opened only after encoding succeeds, so a failure in writeObject
				// leaves any existing file untouched in this path.
				os = file.write(false);
				os.write(buffer);
			}
		} catch (IOException e) {
			// Only IOException is caught here. Other exceptions still run the finally block and
			// then propagate to the caller.
			success = false;
			e.printStackTrace();
		} finally {
			try {
				// In the direct path, closing the serializer also ends the file write. A close
				// failure therefore counts as a failed save.
				serializer.close();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
		}

		// True only if writing, encoding and every close completed without an exception being
		// caught.
		return success;
	}

	/**
	 * Returns null if writing or closing fails. getBuffer() is read only after the serializer has been
	 * closed.
	 */
	public static <T> byte[] serialize(T t, Class manifestClass) {
		FSTObjectOutput serializer;
		// Built without a stream, so the output accumulates in the serializer's own buffer.
		serializer = new FSTObjectOutput(MainGame.instance.getSerializer());
		// Set by either a write failure or a close failure. Either one makes the method return
		// null instead of a partial buffer.
		boolean fail = false;
		try {
			serializer.writeObject(t, manifestClass);
		} catch (IOException e) {
			fail = true;
			e.printStackTrace();
		} finally {
			try {
				serializer.close();
			} catch (Exception e) {
				fail = true;
				e.printStackTrace();
			}
		}
		// The buffer holds bytes without any ByteTransform applied, which is the form that
		// deserialize expects.
		return fail ? null : serializer.getBuffer();
	}

}
