package com.peltedor.lr.charselect;

import com.badlogic.gdx.g.a.a.k;
import com.badlogic.gdx.g.a.a.m;
import com.badlogic.gdx.g.a.b.ab;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.g;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.q;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.b_2;
import com.badlogic.gdx.g.a.c.n;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.l;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.h;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.config.WorldGroupDesc;
import com.peltedor.lr.bootstrap.ui.MainMenuUIData;
import com.peltedor.lr.bootstrap.ui.MainPageUIData;
import com.peltedor.lr.core.GameApp;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.screen.ScreenLifecycle;
import com.peltedor.lr.screen.TransitionListener;
import com.peltedor.lr.screen.VignetteGroup;
import com.peltedor.lr.screen.WorldLoadingScreen;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.actions.LockedSequenceAction;

import java.util.Iterator;

public class LevelMapScreen extends MenuPage implements MetaManager.MetaListener {
	MainMenuScreen mapHost;
	r rootTable;

	q scrollPane;
	private f playButton;
	private f backgroundShown;
	private f backgroundHidden;
	private r unlockTable;
	private com.badlogic.gdx.g.a.b.e<f> keyIcon;
	private q infoGroup;
	private ab levelNameHolder;
	private ab anchorGroup;
	private i levelNameLabel;
	private f cursorImage;
	private ab mainGroup;
	private i levelProgressLabel;
	private f unlockKeyImage;
	private f diamondOne;
	private f diamondTwo;
	private f diamondThree;

	int defaultLevel = 1;

	private boolean screenReady = false;

	LevelMapScreen(ScreenLifecycle ownerScreen) {
		super(ownerScreen);
		mapHost = (MainMenuScreen) ownerScreen;
	}

	/**
	 * A stat value of exactly 0 marks that diamond as not earned. Each of the three diamonds uses
	 * its own per-world max stat.
	 */
	private void updateDiamondColors()
	{
		StatManager sm = GameApp.getStatManager();
		if (sm.getStatValue(GameApp.worldDesc.getId(), StatIndexes.statDiamsL1Max) == 0.0f)
			diamondOne.a(Color.d);
		else
			diamondOne.a(Color.c);

		if (sm.getStatValue(GameApp.worldDesc.getId(), StatIndexes.statDiamsL2Max) == 0.0f)
			diamondTwo.a(Color.d);
		else
			diamondTwo.a(Color.c);

		if (sm.getStatValue(GameApp.worldDesc.getId(), StatIndexes.statDiamsL3Max) == 0.0f)
			diamondThree.a(Color.d);
		else
			diamondThree.a(Color.c);
	}
	/**
	 * Returns quietly before buildUi has run and after dispose.
	 */
	private void refreshLevelInfo() {
		if (levelNameHolder == null)
			return;

		final LockedSequenceAction g = com.badlogic.gdx.g.a.a.a_2.a(LockedSequenceAction.class);
		g.replaceLock(mapHost.getInputLock());
		g.a(com.badlogic.gdx.g.a.a.a_2.b(
				com.badlogic.gdx.g.a.a.a_2.b(0.0f, 0.0f, 0.2f),
				com.badlogic.gdx.g.a.a.a_2.a(0.2f, com.badlogic.gdx.math.f.e)));
				
		// The label text is replaced between the first and last steps of the sequence, not when
		// the sequence is created.
		g.a(new k(){
			@Override
			public void e(){

				levelNameLabel.a(String.format(
				"%s",GameApp.worldDesc.m_worldShortName));

				float pct = GameApp.getStatManager().
					getStatValue(GameApp.worldDesc.getId(),
					StatIndexes.statCompletionPercentMax);

				// The cast truncates: 99.7 shows as "99%". The doubled % prints a literal percent
				// sign.
				levelProgressLabel.a(String.format("%d%%", (int)pct));
			}
		});
		
		g.a(com.badlogic.gdx.g.a.a.a_2.b(com.badlogic.gdx.g.a.a.a_2.b(1.0f, 1.0f,
		0.3f, com.badlogic.gdx.math.f.O), com.badlogic.gdx.g.a.a.a_2.b(0.1f,
		com.badlogic.gdx.math.f.e)));
		levelNameHolder.a(g);
	}

	private void updateUnlockIcons(final int newState, final int oldState) {
		final LockedSequenceAction g = com.badlogic.gdx.g.a.a.a_2.a(LockedSequenceAction.class);
		g.replaceLock(mapHost.getInputLock());
		g.a(com.badlogic.gdx.g.a.a.a_2.b(
				com.badlogic.gdx.g.a.a.a_2.b(0.1f, 0.1f, 0.2f),
				com.badlogic.gdx.g.a.a.a_2.a(0.2f, com.badlogic.gdx.math.f.e)));

		g.a(new k() {
			@Override
			public void e() {
				// The unlock table shows only for unlocked worlds and the key icon only for locked
				// ones, so a sealed world shows neither. The diamonds are refreshed even when the
				// state is unchanged.
				if (newState != oldState) {
					unlockTable.a(false);
					keyIcon.a(false);

					if (newState == MetaItemInfo.STATE_UNLOCKED)
						unlockTable.a(true);
					else if (newState == MetaItemInfo.STATE_LOCKED)
						keyIcon.a(true);
				}

				updateDiamondColors();
			}
		});

		g.a(com.badlogic.gdx.g.a.a.a_2.b(com.badlogic.gdx.g.a.a.a_2.b(
				infoGroup.z(), infoGroup.A(), 0.3f, com.badlogic.gdx.math.f.O),
				com.badlogic.gdx.g.a.a.a_2.b(0.1f, com.badlogic.gdx.math.f.e)));
		infoGroup.a(g);
	}
	private void updatePlayButton(final int newState, final int oldState) {
		final LockedSequenceAction g = com.badlogic.gdx.g.a.a.a_2.a(LockedSequenceAction.class);
		// Runs before the new sequence is built, so nothing left on the play button from an
		// earlier change can run alongside it.
		playButton.b().d();
		g.replaceLock(mapHost.getInputLock());
		g.a(com.badlogic.gdx.g.a.a.a_2.b(
				com.badlogic.gdx.g.a.a.a_2.b(0.1f, 0.1f, 0.2f),
				com.badlogic.gdx.g.a.a.a_2.a(0.2f, com.badlogic.gdx.math.f.e)));
		if (newState != oldState) {
			g.a(new k() {
				@Override
				public void e() {
					// Starts from the stored code but is overwritten in every branch below.
					Integer behavior = (Integer) playButton.m();
					if (newState == MetaItemInfo.STATE_LOCKED) {
						n icon = new n(
								mapHost.uiData.m_mainPageUIData.m_spriteBtnLockedRes
										.get().sprite);
						playButton.a(icon);
						behavior = 2;
					} else if (newState == MetaItemInfo.STATE_SEALED) {
						n icon = new n(
								mapHost.uiData.m_mainPageUIData.m_spriteBtnSealedRes
										.get().sprite);
						// The behavior code stored here is read back in the play button's touch
						// handler: 1 enters the level, 2 offers a key for a locked world, 3
						// reports a sealed world.
						playButton.a(icon);
						behavior = 3;
					} else {
						n icon = new n(mapHost.uiData.m_mainPageUIData.m_spriteBtnPlayRes
								.get().sprite);
						playButton.a(icon);
						behavior = 1;
					}

					playButton.a(behavior);
				}
			});
		}

		g.a(com.badlogic.gdx.g.a.a.a_2.b(com.badlogic.gdx.g.a.a.a_2.b(
				playButton.z(), playButton.A(), 0.3f, com.badlogic.gdx.math.f.O),
				com.badlogic.gdx.g.a.a.a_2.b(0.1f, com.badlogic.gdx.math.f.e)));
		// Puts back the same nested 0.93/0.87 action that buildUi gives the play button, so it
		// behaves the same after a state change.
		g.a(new k() {
			@Override
			public void e() {
				playButton.a(com.badlogic.gdx.g.a.a.a_2
						.a(com.badlogic.gdx.g.a.a.a_2
								.a(com.badlogic.gdx.g.a.a.a_2.b(
										0.92999995f, 0.92999995f, 1),
										com.badlogic.gdx.g.a.a.a_2.b(
												0.87f, 0.87f, 1))));
			}
		});
		playButton.a(g);
	}

	/**
	 * The old texture comes from worldGroup, the group being left. The new one comes from
	 * GameApp.worldGroupDesc, which selectWorld has already updated. Any state other than locked
	 * or sealed uses the normal background.
	 */
	private void updateBackgrounds(final WorldGroupDesc worldGroup,
			final int newState, final int oldState) {
		l oldBackground = null;
		if (oldState == MetaItemInfo.STATE_LOCKED)
			oldBackground = worldGroup.m_textureBGLockedMainMenuUI.get().texture;
		else if (oldState == MetaItemInfo.STATE_SEALED)
			oldBackground = mapHost.uiData.m_mainPageUIData.m_textureLevelBGSealedRes
					.get().texture;

		if (oldBackground == null)
			oldBackground = worldGroup.m_textureBGMainMenuUI.get().texture;

		// The outgoing texture goes on backgroundShown at alpha 1 and the incoming one on
		// backgroundHidden at alpha 0. The two timed actions below (0.7 s and 0.5 s) both run
		// under the host's input lock.
		backgroundShown.a(new n(new com.badlogic.gdx.graphics.g2d.n(
				oldBackground)));
		backgroundShown.a(true);

		backgroundShown.C().a = 1.0f;

		l newBackground = null;
		if (newState == MetaItemInfo.STATE_LOCKED)
			newBackground = GameApp.worldGroupDesc.m_textureBGLockedMainMenuUI
					.get().texture;
		else if (newState == MetaItemInfo.STATE_SEALED)
			newBackground = mapHost.uiData.m_mainPageUIData.m_textureLevelBGSealedRes
					.get().texture;

		if (newBackground == null)
			newBackground = GameApp.worldGroupDesc.m_textureBGMainMenuUI
					.get().texture;

		backgroundHidden.a(new n(new com.badlogic.gdx.graphics.g2d.n(
				newBackground)));
		backgroundHidden.a(true);
		backgroundHidden.C().a = 0.0f;

		LockedSequenceAction g = com.badlogic.gdx.g.a.a.a_2.a(LockedSequenceAction.class);
		g.replaceLock(this.mapHost.getInputLock());

		g.a(com.badlogic.gdx.g.a.a.a_2.a(0.7f, com.badlogic.gdx.math.f.e));
		backgroundShown.a(g);

		g = com.badlogic.gdx.g.a.a.a_2.a(LockedSequenceAction.class);
		g.replaceLock(this.mapHost.getInputLock());
		g.a(com.badlogic.gdx.g.a.a.a_2.b(0.5f, com.badlogic.gdx.math.f.e));
		backgroundHidden.a(g);
	}

	/**
	 * Listeners are moved to the new world even before the screen is ready. Only the animations
	 * wait for screenReady.
	 */
	private void onWorldChanged(int worldGroupIdx, int worldIdx,
			boolean animateFromAnchor, WorldGroupDesc prevWorldGroup,
			WorldGroupDesc newWorldGroup, WorldDesc prevWorld,
			WorldDesc newWorld) {
		mapHost.detectLockboxChanged(worldIdx, 0,
				GameApp.worldGroupDesc.getWorlds().size, true);

		// The previous world's listener is removed only on a real change, so reselecting the same
		// world keeps its listener.
		if (prevWorld != null && prevWorld != newWorld) {
			GameApp.getPlayerMeta().removeListener(
					prevWorld.m_metaItemDesc.getId(), this);
		}

		// Without a previous world, oldState equals newState, so the first selection never counts
		// as a state change.
		final int newState = newWorld.m_metaItemDesc.get().info.m_itemState;
		int oldState = prevWorld != null ? prevWorld.m_metaItemDesc.get().info.m_itemState
				: newState;

		// Only worlds not yet unlocked get a listener. This relies on the locked and sealed state
		// values being below STATE_UNLOCKED.
		if (newState < MetaItemInfo.STATE_UNLOCKED)
			GameApp.getPlayerMeta().addListener(
					newWorld.m_metaItemDesc.getId(), this);

		if (screenReady == false)
			return;

		boolean stateDidChange = oldState != newState;
		boolean worldGroupDidChange = newWorldGroup != prevWorldGroup;
		boolean worldDidChange = newWorld != prevWorld;

		// updateBackgrounds reads the old textures from prevWorldGroup, so it is skipped when
		// there was no previous group.
		if((worldGroupDidChange != false || stateDidChange != false) && prevWorldGroup != null)
			updateBackgrounds(prevWorldGroup, newState, oldState);

		// Simulate a touch on the anchor of the selected world group
		if (animateFromAnchor && worldGroupDidChange) {
			// Pointer -1 matches the check in the anchor listener, so this synthetic touch still
			// gets through while input is locked.
			com.badlogic.gdx.g.a.f acta = new com.badlogic.gdx.g.a.f();
			acta.a(com.badlogic.gdx.g.a.f.a_2.touchDown);
			acta.c(-1);
			((b_2) anchorGroup.L().a(worldGroupIdx))
					.a(acta);
		}

		// Needs a previous world, because these updates animate from the old state to the new one.
		if(prevWorld != null && (worldDidChange || stateDidChange)) {

			updatePlayButton(newState, oldState);

			updateUnlockIcons(newState, oldState);

			refreshLevelInfo();
		}
	}

	@Override
	r buildUi(g.a_2 anchorPanel) {
		StatManager sm = GameApp.getStatManager();

		MainMenuUIData uiData = mapHost.uiData;
		MainMenuAudioData audioData = GameApp.bootstrap
				.getMainMenuAudio();
		MainPageUIData mainPageUIData = uiData.m_mainPageUIData;

		i.a_2 ts = new i.a_2(
				mapHost.font, Color.c);

		f titleImage = new f(
				uiData.m_spriteMainTitleRes.get().sprite);
		titleImage.c(1);


		playButton = new f(mainPageUIData.m_spriteBtnPlayRes.get().sprite);
		playButton.c(1);
		playButton.a(0, 20, 1);
		playButton.g(0.9f);
		// Code 1, enter the level, is the starting behavior before any world state is applied.
		playButton.a(new Integer(1));
		playButton.a(com.badlogic.gdx.g.a.a.a_2.a(com.badlogic.gdx.g.a.a.a_2.a(
				com.badlogic.gdx.g.a.a.a_2.b(0.92999995f, 0.92999995f, 1), com.badlogic.gdx.g.a.a.a_2.b(
						0.87f, 0.87f, 1))));

		f carpetImage = new f(
				mainPageUIData.m_spriteLevelSelectionGridRes.get().sprite);
		carpetImage.c(1);
		carpetImage.g(0.95f);
		carpetImage.a(0, 0, 1);

		f bgImage = backgroundShown = new f(
				GameApp.worldGroupDesc.m_textureBGMainMenuUI
						.get().texture);

		bgImage.c(1);
		bgImage.g(0.95f);
		bgImage.a(0, 0, 1);

		// Starts with the same texture as backgroundShown. updateBackgrounds replaces both
		// textures before they are swapped.
		backgroundHidden = new f(
				GameApp.worldGroupDesc.m_textureBGMainMenuUI
						.get().texture);

		this.backgroundHidden.c(1);
		this.backgroundHidden.g(0.95f);
		this.backgroundHidden.a(0, 0, 1);

		this.backgroundHidden.a(false);

		levelNameLabel = new i(String.format(
				"%s",GameApp.worldDesc.m_worldShortName), ts);
		levelNameHolder = new ab(levelNameLabel);
		levelNameHolder.b_(true);
		levelNameHolder.c(1);

		f levelNameBG = new f(
				mainPageUIData.m_spriteLevelNameBackgroundRes.get().sprite);

		levelNameLabel.i(0.35f);

		levelNameLabel.a(0, 0, 1);
		levelNameLabel.a(1, 1);

		levelNameHolder.a(0f, 140f, 1);

		levelNameBG.c(1);
		Color col = levelNameBG.C();
		col.a = 0.5f;
		levelNameBG.a(col);
		levelNameBG.a(0f, 156f, 1);

		infoGroup = new q();
		infoGroup.c(1);
		infoGroup.b_(true);
		infoGroup.g(0.7f);
		infoGroup.a(0, -125, 1);

		unlockKeyImage = new f(
				uiData.m_spriteImgUnlockKey.get().sprite);
		unlockKeyImage.c(1);
		unlockKeyImage.g(1.2f);

		keyIcon = new com.badlogic.gdx.g.a.b.e<f>(unlockKeyImage);
		keyIcon.a(false);

		unlockTable = new r();

		f trophyImage = new f(
				mainPageUIData.m_spriteImgTrophy.get().sprite);
		trophyImage.g(0.75f);
		trophyImage.c(1);

		diamondOne = new f(mainPageUIData.m_spriteImgDiamGoldOn
				.get().sprite);
		diamondOne.g(0.7f);
		diamondOne.c(1);

		diamondTwo = new f(
				mainPageUIData.m_spriteImgDiamGoldOn.get().sprite);
		diamondTwo.g(0.7f);
		diamondTwo.c(1);

		diamondThree = new f(
				mainPageUIData.m_spriteImgDiamGoldOn.get().sprite);
		diamondThree.g(0.7f);
		diamondThree.c(1);

		updateDiamondColors();

		float pct = sm.getStatValue(GameApp.worldDesc.getId(),
				StatIndexes.statCompletionPercentMax);

		levelProgressLabel = new i(String.format("%d%%", (int)pct), ts);
		levelProgressLabel.i(0.6f);
		unlockTable.e(trophyImage).a(trophyImage.p()).b(trophyImage.q());
		unlockTable.e(levelProgressLabel).a(1).i(8).j(10);
		unlockTable.ac();

		r diamonds = new r();
		diamonds.e(diamondOne).a(diamondOne.p()).b(diamondOne.q()).c().k().a(16)
				.l(-6);
		diamonds.e(diamondTwo).a(diamondTwo.p()).b(diamondTwo.q()).j(-6)
				.l(-6);
		diamonds.e(diamondThree).a(diamondThree.p()).b(diamondThree.q()).c().k().a(8).j(-6);

		unlockTable.e(diamonds).b(2).k().c().i(-3);

		infoGroup.e(keyIcon);
		infoGroup.e(unlockTable);

		mainGroup = new ab();
		mainGroup.b_(true);
		mainGroup.c(1);

		mainGroup.c(bgImage);
		mainGroup.c(this.backgroundHidden);

		mainGroup.c(levelNameBG);
		mainGroup.c(carpetImage);
		mainGroup.c(playButton);
		mainGroup.c(infoGroup);
		mainGroup.c(levelNameHolder);

		cursorImage = new f(
				mainPageUIData.m_spriteCursorLevelAnchorRes.get().sprite);
		cursorImage.c(1);

		com.badlogic.gdx.g.a.a_2 cursorLoop =
				com.badlogic.gdx.g.a.a.a_2.a(com.badlogic.gdx.g.a.a.a_2.a(com.badlogic.gdx.g.a.a.a_2.b(
						1.05f, 1.05f,
						0.7f), com.badlogic.gdx.g.a.a.a_2.b(0.95f, 0.95f,
						0.7f)));
		cursorImage.a(cursorLoop);
		cursorImage.a(com.badlogic.gdx.g.a.i.disabled);

		f activeCursor = cursorImage;
		// vertical offset of the cursor above its anchor
		float cursorHalfOffset = activeCursor.p() / 2f - 5;

		anchorGroup = new ab();
		anchorGroup.b_(true);
		anchorGroup.c(1);

		Iterator anchorIter = mainPageUIData.m_levelAnchors.h();
		int anchorIdx = 0;
		while (anchorIter.hasNext()) {
			Vector2 anchor = (Vector2) anchorIter.next();
			int gi = anchorIdx++;

			// Anchor positions are taken relative to the carpet image's position. The loop at 596
			// reads these Globals.tempVec1 values, so nothing in between may overwrite that shared
			// scratch vector.
			Globals.tempVec1.a(anchor);
			Globals.tempVec1.x = carpetImage.x() - Globals.tempVec1.x;
			Globals.tempVec1.y = carpetImage.y() - Globals.tempVec1.y;

			float anchorX = Globals.tempVec1.x;
			float anchorY = Globals.tempVec1.y;

			f icon = new f(
					mainPageUIData.m_spriteBtnLevelAnchorRes.get().sprite);
			icon.c(1);

			com.badlogic.gdx.g.a.b.e<f> anchorButton = new com.badlogic.gdx.g.a.b.e<f>(icon);
			anchorButton.a(com.badlogic.gdx.g.a.i.enabled);
			anchorButton.a(new Integer(gi));

			// The touch area reaches 70 past the icon on every side. With a 60-wide icon it is 200
			// wide, starting 100 left of anchorX.
			anchorButton.a(anchorX - 70 - icon.p() / 2.0f, anchorY - 70
					- icon.q() / 2.0f, icon.p() + 140, icon.q() + 140);

			anchorButton.c(1);

			final int idx = gi;

			final com.badlogic.gdx.g.a.b.e<f> actor = anchorButton;

			anchorButton.a(new com.badlogic.gdx.g.a.c.e() {
				@Override
				public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer,
						int button) {
					// Real touches are ignored while input is locked. The -1 pointer set by
					// onWorldChanged is let through.
					if (isInputLocked() && event.o() != -1)
						return false;

					if (audioData.m_soundOk != null) {
						audioData.m_soundOk.get().play();
					}

					cursorImage.b().d();

					cursorImage.g(2.5f);
					cursorImage.a(com.badlogic.gdx.g.a.a.a_2.a(com.badlogic.gdx.g.a.a.a_2.b(
							1, 1, 0.3f, com.badlogic.gdx.math.f.O), cursorLoop));

					// The +70 and half-icon terms undo the offsets used to place the anchor
					// button, putting the cursor back over the anchor point.
					cursorImage.a(actor.n() + 70 + icon.p() / 2f + 0,
							actor.o() + 70 + icon.q() / 2f + cursorHalfOffset, 1);
					// Picks the first world of the touched group. fromAnchor is false, so
					// onWorldChanged will not simulate another anchor touch.
					selectWorld(idx, 0, false);

                    // Read after selectWorld, so the event names the world that is now selected.
                    WorldDesc desc = GameApp.worldDesc;
                    GameApp.getSaveManager().logEvent
                            (Integer.toString(desc.getId()),
                            		desc.m_worldShortName, "world", "map_button");
					return true;
				}
			});

			// Each anchor's icon reflects the state of the first world in its group.
			WorldDesc desc = uiData.m_mainPageUIData.m_worldGroupList
			.a(idx).get().getWorlds().a(0).get();

			MetaItemInfo info = desc.m_metaItemDesc.get().info;
			com.badlogic.gdx.graphics.g2d.k levelIcon = getLevelIcon(info.m_itemState);

			final f levelIconActor = new f(
					levelIcon);
			final com.badlogic.gdx.g.a.b.e<f> levelButton = new com.badlogic.gdx.g.a.b.e<f>(
					levelIconActor);
			levelButton
					.a(info.m_itemState != MetaItemInfo.STATE_UNLOCKED);
			levelButton.a(com.badlogic.gdx.g.a.i.disabled);
			levelButton.a(anchorX - levelIconActor.p() / 2.0f, anchorY
					- levelIconActor.q() / 2.0f, levelIconActor.p(),
					levelIconActor.q());

			levelButton.c(1);
			levelButton.b_(true);
			levelButton.g(0.8f);

			MetaManager.MetaListener levelMapListener = new MetaManager.MetaListener() {
				@Override
				public void onItemChanged(int itemId) {
				}

				@Override
				public void onItemStateChanged(int itemId, final int oldState,
						final int newState) {
					final LockedSequenceAction g = com.badlogic.gdx.g.a.a.a_2
							.a(LockedSequenceAction.class);
					g.a(com.badlogic.gdx.g.a.a.a_2.b(
							com.badlogic.gdx.g.a.a.a_2.b(0.0f,
									0.0f, 0.2f),
							com.badlogic.gdx.g.a.a.a_2.a(
									0.2f, com.badlogic.gdx.math.f.e)));

					g.a(new k() {
						@Override
						public void e() {
							if (newState != MetaItemInfo.STATE_UNLOCKED) {
								com.badlogic.gdx.graphics.g2d.k newStateImage = getLevelIcon(newState);
								n drawable = new n(
										newStateImage);
								levelIconActor.a(drawable);
								levelButton.a(anchorX
										- newStateImage.e() / 2.0f,
										anchorY - newStateImage.f()
												/ 2.0f, newStateImage
												.e(), newStateImage.f());
								levelButton.c(1);
							} else {
								levelButton.a(false);
							}
						}
					});

					g.a(com.badlogic.gdx.g.a.a.a_2.b(
							com.badlogic.gdx.g.a.a.a_2.b(
									levelButton.z(),
									levelButton.A(), 0.3f,
									com.badlogic.gdx.math.f.O),
							com.badlogic.gdx.g.a.a.a_2.b(0.1f,
									com.badlogic.gdx.math.f.e)));
					levelButton.a(g);
				}
			};

			// This listener lives for as long as the player meta keeps it; pause clears every
			// listener with removeAllListeners.
			GameApp.getPlayerMeta().addListener(info.getItemId(),
					levelMapListener);

			levelButton.a(levelMapListener);

			// When no group is selected yet, the cursor starts on anchor 0.
			if (gi == (GameApp.worldGroupDesc == null? 0
					: GameApp.worldGroupDesc.getWorldGroupIndex())) {
				cursorImage.a(Globals.tempVec1.x + 0,
						Globals.tempVec1.y + cursorHalfOffset, 1);
			}

			anchorGroup.c(anchorButton);
			anchorGroup.c(levelButton);
		}

		anchorGroup.g(0.95f);
		anchorGroup.c(cursorImage);

		mainGroup.c(anchorGroup);

		scrollPane = new q();
		scrollPane.e(new com.badlogic.gdx.g.a.b.e(mainGroup));

		r ut = new r();

		titleImage.g(0.9f);
		ut.e(titleImage).h(40).i(15).k(5).a(titleImage.p())
				.b(titleImage.q()).f();
		ut.ac();

		ut.e(scrollPane).h(10).j();

		rootTable = new r();
		rootTable.e(ut).j().d();
		rootTable.g(true);

		// Set last, so listener callbacks and onWorldChanged animations only touch widgets once
		// they all exist.
		screenReady = true;

		return rootTable;
	}

	@Override
	public void dispose() {
		// Cleared first, so listener callbacks arriving after dispose return before using the
		// nulled fields.
		screenReady = false;
		mapHost = null;
		rootTable = null;
		scrollPane = null;
		mainGroup = null;
		levelProgressLabel = null;
		playButton = null;
		backgroundShown = backgroundHidden = null;
		unlockTable = null;
		keyIcon = null;
		infoGroup = null;
		levelNameHolder = null;
		anchorGroup = null;
		levelNameLabel = null;
		cursorImage = null;
	}

	@Override
	public void onItemStateChanged(int itemId, int oldInfo, final int newState) {
		int oldState = oldInfo;

		if (screenReady == false)
			return;

		int curItemId = GameApp.worldDesc.m_metaItemDesc.getId();

		if (itemId != curItemId)
			return;

		updateBackgrounds(GameApp.worldGroupDesc,
				newState, oldState);

		updatePlayButton(newState, oldState);

		updateUnlockIcons(newState, oldState);
	}

	/**
	 * Does nothing while GameApp already has a current screen. Without a character icon, the
	 * vignette centers on the play button.
	 */
	public void enterLevel(final f activeCharIcon,
								 final MainMenuAudioData audioData) {
		if (GameApp.getCurrentScreen() == null) {
			f activeCharIcon2 = activeCharIcon;
			if (activeCharIcon2 == null)
				activeCharIcon2 = playButton;

			GameApp.getRenderer().startTransition();
			if (audioData.m_soundPlay != null)
				audioData.m_soundPlay.get().play();

			final VignetteGroup iontroStage = new VignetteGroup(
					GameApp.getRenderBuffer());

			Globals.tempVec1.a(activeCharIcon2.x(), activeCharIcon2.y());
			activeCharIcon2.d(Globals.tempVec1);
			this.mapHost.getStage2()
					.b(Globals.tempVec1);

			iontroStage.setDuration(0.4f);
			iontroStage.setRadii(0.85f, 0.0001f);
			iontroStage.setInterpolation(com.badlogic.gdx.math.f.z);
			iontroStage.setCenter(Globals.tempVec1.x, Globals.tempVec1.y,
					true);

			// The host switches to page 4 when the vignette starts. The world loading screen is
			// queued only after it ends.
			iontroStage.setListener(new TransitionListener() {
				@Override
				public void onTransitionStart() {
					mapHost.setPage(4);
				}

				@Override
				public void onTransitionEnd() {
					GameApp.getRenderer().finishTransition(true);
					GameApp
							.setNextScreen(new WorldLoadingScreen(mapHost
									.getStage2()));
				}
			});

			GameApp.setNextScreen(iontroStage);
		}
	}

	/**
	 * beginTransition is paired with endTransition in the final step, so the host stays in
	 * transition until the whole sequence has run. A delay of 0 or less adds no wait step.
	 */
	void setPanelVisible(final boolean enabled, float delay) {
		m seq = com.badlogic.gdx.g.a.a.a_2.a(m.class);
		mapHost.beginTransition();

		mainGroup.c(1);
		if (enabled) {
			mainGroup.a(true);
			mainGroup.C().a = 0;
		} else {
			mainGroup.c(false);
		}

		if (delay > 0)
			seq.a(com.badlogic.gdx.g.a.a.a_2.b(delay));

		com.badlogic.gdx.math.f interp = com.badlogic.gdx.math.f.e;
		// Showing runs 0.35 s toward 1.0. Hiding runs 0.2 s and 0.3 s toward 0.2.
		seq
				.a(com.badlogic.gdx.g.a.a.a_2.b(enabled ? (com.badlogic.gdx.g.a.a.a_2.b(
						0.35f, interp)) : (com.badlogic.gdx.g.a.a.a_2.a(0.2f,
						interp)),
						com.badlogic.gdx.g.a.a.a_2.b(enabled ? 1.0f : 0.2f,
								enabled ? 1.0f : 0.2f,
								(!enabled) ? 0.3f : 0.35f,
								enabled ? com.badlogic.gdx.math.f.O
										: com.badlogic.gdx.math.f.a)));
		seq.a(new k() {
			@Override
			public void e() {
				if (enabled)
					mainGroup.c(true);
				else
					mainGroup.a(false);

				mapHost.endTransition();
			}
		});

		mainGroup.a(seq);
	}

	/**
	 * Returns false and changes nothing while the host's input is locked. On success,
	 * GameApp.worldGroupDesc, GameApp.worldDesc and the saved current world id all point at the
	 * new selection.
	 */
	boolean selectWorld(int id, int subid, boolean fromAnchor) {
		if (this.isInputLocked())
			return false;

		Array<GDBObjectRefTyped<WorldGroupDesc>> groups = mapHost.uiData
				.m_mainPageUIData.m_worldGroupList;
		// An id of -1 wraps to the last group, and the modulo wraps an id equal to the count back
		// to 0. With 5 groups, -1 gives 4 and 5 gives 0. The group list must not be empty, or the
		// modulo divides by zero.
		int newWorldGroupIdx = id;
		if (id == -1)
			newWorldGroupIdx = groups.size - 1;
		newWorldGroupIdx = (newWorldGroupIdx) % groups.size;

		// The previous group and world are captured before the globals are overwritten, because
		// onWorldChanged compares old with new.
		WorldGroupDesc prevWorldGroup = GameApp.worldGroupDesc;
		WorldGroupDesc newWorldGroup = groups.a(newWorldGroupIdx).get();
		GameApp.worldGroupDesc = newWorldGroup;

		// Must read the new group's worlds, so this comes after GameApp.worldGroupDesc is
		// reassigned.
		Array<GDBObjectRefTyped<WorldDesc>> worlds = GameApp.worldGroupDesc.getWorlds();

		// A subid of -1 means the last world of the group.
		int newWorldIdx = h.a(subid == -1 ? worlds.size - 1
				: subid, 0, worlds.size - 1);
		WorldDesc prevWorld = GameApp.worldDesc;
		WorldDesc newWorld = worlds.a(newWorldIdx).get();
		GameApp.worldDesc = newWorld;
		GameApp.getPlayerData().setCurrentWorldId(
				GameApp.worldDesc.getId());

		onWorldChanged(newWorldGroupIdx, newWorldIdx, fromAnchor,
				prevWorldGroup, newWorldGroup, prevWorld, newWorld);

		return true;
	}

	/**
	 * The event is logged even when no step happens, and it then names the unchanged world.
	 */
	public boolean stepWorld(boolean forward) {
		int oldWorldIdx = GameApp.worldDesc
				.getWorldIndex();
		int worldGroupIdx = GameApp.worldGroupDesc
				.getWorldGroupIndex();

		int prevWorldIdx = -1;
		boolean res = false;
		if (forward) {
			if (oldWorldIdx >= GameApp.worldGroupDesc
					.getWorlds().size)
				res = false;
			else {
				prevWorldIdx = oldWorldIdx + 1;
				res = selectWorld(worldGroupIdx, prevWorldIdx, true);
			}
		} else {
			// Index 0 is the first world, so stepping back from it does nothing.
			if (oldWorldIdx <= 0)
				res = false;
			else {
				prevWorldIdx = oldWorldIdx - 1;
				res = selectWorld(worldGroupIdx, prevWorldIdx, true);
			}
		}

        WorldDesc desc = GameApp.worldDesc;
        GameApp.getSaveManager().logEvent
                (Integer.toString(desc.getId()),
                		desc.m_worldShortName, "world", "nav_button");
		return res;
	}

	@Override
	public void onItemChanged(int itemId) {
	}

	/**
	 * Any state other than unlocked or locked gets the sealed icon.
	 */
	com.badlogic.gdx.graphics.g2d.k getLevelIcon(int itemState) {
		com.badlogic.gdx.graphics.g2d.k levelIcon;
		MainPageUIData mainPageUIData1 = mapHost.uiData.m_mainPageUIData;
		if (itemState == MetaItemInfo.STATE_UNLOCKED)
			levelIcon = mainPageUIData1.m_spriteImgIconNewRes.get().sprite;
		else if (itemState == MetaItemInfo.STATE_LOCKED)
			levelIcon = mainPageUIData1.m_spriteImgIconLockedRes.get().sprite;
		else
			levelIcon = mainPageUIData1.m_spriteImgIconSealedRes.get().sprite;
		return levelIcon;
	}

	@Override
	public boolean isInputLocked() {
		return mapHost.isInputLocked();
	}

	@Override
	void hide() {
		// touching the key icon acts like touching the play button
		unlockKeyImage.a(new com.badlogic.gdx.g.a.c.e() {
			@Override
			public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer,
					int button) {
				if (isInputLocked())
					return false;

				playButton.a(event);

				return true;
			}
		});

		playButton.a(new com.badlogic.gdx.g.a.c.e() {
			@Override
			public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer,
					int button) {
				if (isInputLocked())
					return false;

				int behavior = (Integer) playButton.m();
				final MainMenuAudioData audioData = GameApp.bootstrap
						.getMainMenuAudio();
				switch (behavior) {
				case 1: // enter level
					enterLevel(playButton, audioData);
					break;

				// The previous world name stays empty when there is no valid previous world.
				case 2: { // locked, offer to buy a key
					GDBObjectRefTyped<WorldDesc> desc = GameApp.worldDesc
							.m_previousWorldDesc;
					String prevWorldName = "";
					if (desc != null && desc.isValid())
						prevWorldName = desc.get().m_worldShortName;

					if (audioData.m_soundOk != null)
						audioData.m_soundOk.get().play();

					GameApp.getLoadTracker().showMessage(null,
							GameApp.localize("ID_UNLOCKKEYWORLD", prevWorldName),
							GameApp.localize("ID_CANCEL"), GameApp.localize("ID_BUYKEY"),
							new Runnable() {
								@Override
								public void run() {
									if (audioData.m_soundBack != null)
										audioData.m_soundBack.get()
												.play();
								}
							}, new Runnable() {
								@Override
								public void run() {
									// The purchase is skipped without a session manager or when
									// the world's meta item is not purchasable.
									if (GameApp.getSessionManager() == null)
										return;

									MetaItemDesc curDesc = null;
									GDBObjectRefTyped<MetaItemDesc> descItem = GameApp.worldDesc.m_metaItemDesc;
									if (descItem != null)
										curDesc = descItem.get();

									if (curDesc != null && curDesc.isPurchasable()) {
										String key = curDesc.m_storeId;
										GameApp
												.getSessionManager().purchase
												(key);
									}
								}
							}
					);
					break;
				}

				case 3: { // sealed
					GDBObjectRefTyped<WorldDesc> desc = GameApp.worldDesc
							.m_previousWorldDesc;
					String prevWorldName = "";
					if (desc != null && desc.isValid())
						prevWorldName = desc.get().m_worldShortName;

					if (audioData.m_soundError != null)
						audioData.m_soundError.get().play();

					GameApp.getLoadTracker().showMessage(null,
                             GameApp.localize("ID_UNLOCKPREVWORLD", prevWorldName),
                             GameApp.localize("ID_OK"), null, new Runnable() {
										@Override
										public void run() {
											if (audioData.m_soundNotif != null)
												audioData.m_soundNotif
														.get()
														.play();
										}
									}, null);
					break;
				}
				}

				return true;
			}
		});
	}

	@Override
	void pause() {
		// This also removes the per-anchor listeners added in buildUi.
		GameApp.getPlayerMeta().removeAllListeners();
	}

}
