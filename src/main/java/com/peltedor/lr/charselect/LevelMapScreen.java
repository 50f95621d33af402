/*
 * Drives the level-map page of the main menu: build assembles a scene2d tree of backgrounds, play
 * button, info panel and one touchable anchor per world group, and returns it for the host to
 * show. selectWorld and stepWorld change MainGame.instance's current world group and world, then
 * onWorldChanged moves meta listeners and starts the animated updates of background, play button,
 * unlock icons and level name. Those animations and onItemUpdated run only once build has set
 * screenReady, and dispose clears it again. The host's input lock gates every touch handler. Most
 * animations run as LockAction sequences that are given that lock. The play button's user object
 * carries its current behavior code, which hide's touch listener reads.
 */
package com.peltedor.lr.charselect;

import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.WorldDesc;
import com.peltedor.lr.bootstrap.config.WorldGroupDesc;
import com.peltedor.lr.bootstrap.ui.MainMenuUIData;
import com.peltedor.lr.bootstrap.ui.MainPageUIData;
import com.peltedor.lr.MainGame;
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
import com.peltedor.lr.utils.Clock.LockAction;

import java.util.Iterator;

/**
 * Listens to meta updates for the currently selected world and reacts only when that world's item
 * changes state.
 */
public class LevelMapScreen extends PageBase implements MetaManager.MetaListener {
	/**
	 * The owning screen, cast once here; the constructor's argument must be a MainMenuScreen or
	 * the cast throws.
	 */
	MainMenuScreen mapHost;
	Table rootTable;

	/**
	 * Stack holding mainGroup; build fills it and places it in the layout table under the title.
	 */
	Stack scrollPane;
	private Image playButton;
	/**
	 * The two background images are stacked in mainGroup with backgroundHidden on top, so a
	 * cross-fade can swap them.
	 */
	private Image backgroundShown;
	private Image backgroundHidden;
	private Table unlockTable;
	private com.badlogic.gdx.scenes.scene2d.ui.Container<Image> keyIcon;
	private Stack infoGroup;
	private WidgetGroup levelNameHolder;
	private WidgetGroup anchorGroup;
	private Label levelNameLabel;
	private Image cursorImage;
	private WidgetGroup mainGroup;
	private Label levelProgressLabel;
	private Image unlockKeyImage;
	private Image diamondOne;
	private Image diamondTwo;
	private Image diamondThree;

	/**
	 * Not read anywhere on this page.
	 */
	int defaultLevel = 1;

	/**
	 * False until build finishes and again after dispose; onWorldChanged and onItemUpdated skip
	 * all animation while it is false.
	 */
	private boolean screenReady = false;

	LevelMapScreen(ScreenLifecycle ownerScreen) {
		super(ownerScreen);
		mapHost = (MainMenuScreen) ownerScreen;
	}

	/**
	 * Greys out each diamond whose best-diamonds stat for the current world is exactly 0.0 and
	 * shows the rest in full white, e.g. stats 0, 2, 0 give grey, white, grey. Build calls it only
	 * after all three images exist.
	 */
	private void updateDiamondColors()
	{
		StatManager sm = MainGame.instance.getStatManager();
		if (sm.getStatValue(MainGame.instance.worldDesc.getId(), StatIndexes.statDiamsL1Max) == 0.0f)
			diamondOne.setColor(Color.LIGHT_GRAY);
		else
			diamondOne.setColor(Color.WHITE);

		if (sm.getStatValue(MainGame.instance.worldDesc.getId(), StatIndexes.statDiamsL2Max) == 0.0f)
			diamondTwo.setColor(Color.LIGHT_GRAY);
		else
			diamondTwo.setColor(Color.WHITE);

		if (sm.getStatValue(MainGame.instance.worldDesc.getId(), StatIndexes.statDiamsL3Max) == 0.0f)
			diamondThree.setColor(Color.LIGHT_GRAY);
		else
			diamondThree.setColor(Color.WHITE);
	}
	/**
	 * Returns quietly before build has run and after dispose.
	 */
	private void refreshLevelInfo() {
		if (levelNameHolder == null)
			return;

		// Shrinks and fades the name holder over 0.2s, swaps the text while it is invisible, then
		// grows it back with swingOut over 0.3s, so the change is never seen mid-update.
		final LockAction lockAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(LockAction.class);
		lockAction.replaceLock(mapHost.getInputLock());
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
				com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.0f, 0.0f, 0.2f),
				com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.2f, com.badlogic.gdx.math.Interpolation.fade)));
				
		lockAction.addAction(new RunnableAction(){
			@Override
			public void run(){

				levelNameLabel.setText(String.format(
				"%s",MainGame.instance.worldDesc.m_worldShortName));

				float pct = MainGame.instance.getStatManager().
					getStatValue(MainGame.instance.worldDesc.getId(),
					StatIndexes.statCompletionPercentMax);

				// The cast truncates, so a stored 87.9 shows as "87%".
				levelProgressLabel.setText(String.format("%d%%", (int)pct));
			}
		});
		
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(1.0f, 1.0f,
		0.3f, com.badlogic.gdx.math.Interpolation.swingOut), com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.1f,
		com.badlogic.gdx.math.Interpolation.fade)));
		levelNameHolder.addAction(lockAction);
	}

	/**
	 * Called with both states so the visible icon is only swapped on a real change; the diamonds
	 * are recoloured either way, because a new world can share the old state.
	 */
	private void updateUnlockIcons(final int newState, final int oldState) {
		final LockAction lockAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(LockAction.class);
		lockAction.replaceLock(mapHost.getInputLock());
		// Shrinks to 0.1 rather than 0 before swapping the icon.
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
				com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.1f, 0.1f, 0.2f),
				com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.2f, com.badlogic.gdx.math.Interpolation.fade)));

		lockAction.addAction(new RunnableAction() {
			@Override
			public void run() {
				if (newState != oldState) {
					unlockTable.setVisible(false);
					keyIcon.setVisible(false);

					// Owned worlds show the trophy, progress and diamonds; locked worlds show the
					// key; any other state, such as sealed, leaves both hidden.
					if (newState == MetaItemInfo.STATE_OWNED)
						unlockTable.setVisible(true);
					else if (newState == MetaItemInfo.STATE_LOCKED)
						keyIcon.setVisible(true);
				}

				updateDiamondColors();
			}
		});

		// The target scale is read now, when the sequence is built, so the group grows back to its
		// scale at call time, normally the 0.7 set in build.
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
				infoGroup.getScaleX(), infoGroup.getScaleY(), 0.3f, com.badlogic.gdx.math.Interpolation.swingOut),
				com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.1f, com.badlogic.gdx.math.Interpolation.fade)));
		infoGroup.addAction(lockAction);
	}
	/**
	 * Rebuilds the play button's look and its behavior code: 1 enters the level, 2 offers a key
	 * for a locked world, 3 explains a sealed world. The touch listener added in hide switches on
	 * that code.
	 */
	private void updatePlayButton(final int newState, final int oldState) {
		final LockAction lockAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(LockAction.class);
		// Drops the endless pulse first; otherwise its scaleTo steps would run alongside the
		// shrink and grow below.
		playButton.getActions().clear();
		lockAction.replaceLock(mapHost.getInputLock());
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
				com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.1f, 0.1f, 0.2f),
				com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.2f, com.badlogic.gdx.math.Interpolation.fade)));
		// With no state change the button only shrinks and grows back, keeping its sprite and
		// behavior code.
		if (newState != oldState) {
			lockAction.addAction(new RunnableAction() {
				@Override
				public void run() {
					Integer behavior = (Integer) playButton.getUserObject();
					if (newState == MetaItemInfo.STATE_LOCKED) {
						TextureRegionDrawable icon = new TextureRegionDrawable(
								mapHost.uiData.m_mainPageUIData.m_spriteBtnLockedRes
										.getTypedObject().sprite);
						playButton.setDrawable(icon);
						behavior = 2;
					} else if (newState == MetaItemInfo.STATE_SEALED) {
						TextureRegionDrawable icon = new TextureRegionDrawable(
								mapHost.uiData.m_mainPageUIData.m_spriteBtnSealedRes
										.getTypedObject().sprite);
						playButton.setDrawable(icon);
						behavior = 3;
					} else {
						TextureRegionDrawable icon = new TextureRegionDrawable(mapHost.uiData.m_mainPageUIData.m_spriteBtnPlayRes
								.getTypedObject().sprite);
						playButton.setDrawable(icon);
						behavior = 1;
					}

					playButton.setUserObject(behavior);
				}
			});
		}

		// Grows back to the scale read at call time, which is wherever the pulse had left it.
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
				playButton.getScaleX(), playButton.getScaleY(), 0.3f, com.badlogic.gdx.math.Interpolation.swingOut),
				com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.1f, com.badlogic.gdx.math.Interpolation.fade)));
		// Puts back the same nested 0.93/0.87 action that build gives the play button, so it
		// behaves the same after a state change.
		lockAction.addAction(new RunnableAction() {
			@Override
			public void run() {
				playButton.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions
						.forever(com.badlogic.gdx.scenes.scene2d.actions.Actions
								.sequence(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
										0.92999995f, 0.92999995f, 1),
										com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
												0.87f, 0.87f, 1))));
			}
		});
		playButton.addAction(lockAction);
	}

	/**
	 * The old texture comes from worldGroup, the group being left. The new one comes from
	 * MainGame.instance.worldGroupDesc, which selectWorld has already updated. Any state other than locked
	 * or sealed uses the normal background.
	 */
	private void updateBackgrounds(final WorldGroupDesc worldGroup,
			final int newState, final int oldState) {
		// Picks the texture for the state being left, so the cross-fade starts from what the page
		// was showing.
		Texture oldBackground = null;
		if (oldState == MetaItemInfo.STATE_LOCKED)
			oldBackground = worldGroup.m_textureBGLockedMainMenuUI.getTypedObject().texture;
		else if (oldState == MetaItemInfo.STATE_SEALED)
			oldBackground = mapHost.uiData.m_mainPageUIData.m_textureLevelBGSealedRes
					.getTypedObject().texture;

		if (oldBackground == null)
			oldBackground = worldGroup.m_textureBGMainMenuUI.getTypedObject().texture;

		// backgroundShown is reset to the old texture at full alpha on every call, so each
		// cross-fade starts from the same layering no matter how the last one ended.
		backgroundShown.setDrawable(new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(
				oldBackground)));
		backgroundShown.setVisible(true);

		backgroundShown.getColor().a = 1.0f;

		Texture newBackground = null;
		if (newState == MetaItemInfo.STATE_LOCKED)
			newBackground = MainGame.instance.worldGroupDesc.m_textureBGLockedMainMenuUI
					.getTypedObject().texture;
		else if (newState == MetaItemInfo.STATE_SEALED)
			newBackground = mapHost.uiData.m_mainPageUIData.m_textureLevelBGSealedRes
					.getTypedObject().texture;

		if (newBackground == null)
			newBackground = MainGame.instance.worldGroupDesc.m_textureBGMainMenuUI
					.getTypedObject().texture;

		backgroundHidden.setDrawable(new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(
				newBackground)));
		backgroundHidden.setVisible(true);
		// The new texture starts fully transparent on top and fades in over 0.5s while the old one
		// fades out over 0.7s underneath.
		backgroundHidden.getColor().a = 0.0f;

		// Each image gets its own LockAction, both given the host's input lock.
		LockAction lockAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(LockAction.class);
		lockAction.replaceLock(this.mapHost.getInputLock());

		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.7f, com.badlogic.gdx.math.Interpolation.fade));
		backgroundShown.addAction(lockAction);

		lockAction = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(LockAction.class);
		lockAction.replaceLock(this.mapHost.getInputLock());
		lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.5f, com.badlogic.gdx.math.Interpolation.fade));
		backgroundHidden.addAction(lockAction);
	}

	/**
	 * Runs after selectWorld has updated the globals. The listener bookkeeping always runs, even
	 * before build; the visual updates need screenReady and, in most cases, a previous selection
	 * to compare with.
	 */
	private void onWorldChanged(int worldGroupIdx, int worldIdx,
			boolean animateFromAnchor, WorldGroupDesc prevWorldGroup,
			WorldGroupDesc newWorldGroup, WorldDesc prevWorld,
			WorldDesc newWorld) {
		// Lets the host set its navigation arrows for the new index out of the current group's
		// world count.
		mapHost.updateArrowStates(worldIdx, 0,
				MainGame.instance.worldGroupDesc.getWorldList().size, true);

		// Only stops listening to the previous world when the selection actually moved;
		// reselecting the same world keeps its listener.
		if (prevWorld != null && prevWorld != newWorld) {
			MainGame.instance.getPlayerMeta().removeListener(
					prevWorld.m_metaItemDesc.getObjectId(), this);
		}

		final int newState = newWorld.m_metaItemDesc.getTypedObject().info.m_itemState;
		// With no previous world, the old state is taken as equal to the new one, so the first
		// selection counts as no state change.
		int oldState = prevWorld != null ? prevWorld.m_metaItemDesc.getTypedObject().info.m_itemState
				: newState;

		// Only worlds not yet unlocked get a listener. This relies on the locked and sealed state
		// values being below STATE_OWNED.
		if (newState < MetaItemInfo.STATE_OWNED)
			MainGame.instance.getPlayerMeta().addListener(
					newWorld.m_metaItemDesc.getObjectId(), this);

		if (screenReady == false)
			return;

		boolean stateDidChange = oldState != newState;
		boolean worldGroupDidChange = newWorldGroup != prevWorldGroup;
		boolean worldDidChange = newWorld != prevWorld;

		// Needs a previous group because its textures supply the outgoing background.
		if((worldGroupDidChange != false || stateDidChange != false) && prevWorldGroup != null)
			updateBackgrounds(prevWorldGroup, newState, oldState);

		// Simulate a touch on the anchor of the selected world group
		if (animateFromAnchor && worldGroupDidChange) {
			// Fires a synthetic touch on the anchor button. Pointer -1 lets the anchor listener
			// skip its input-lock check, and that listener calls selectWorld with fromAnchor
			// false, so the simulated touch is not repeated.
			com.badlogic.gdx.scenes.scene2d.InputEvent event = new com.badlogic.gdx.scenes.scene2d.InputEvent();
			event.setType(com.badlogic.gdx.scenes.scene2d.InputEvent.Type.touchDown);
			event.setPointer(-1);
			// Each group's anchor loop adds an anchor button and then a level button, so the
			// anchor button for group g sits at child index 2*g; e.g. group 3 is child 6.
			anchorGroup.getChildren().get(2 * worldGroupIdx)
					.fire(event);
		}

		// With no previous world there is nothing on screen to animate from, so the first
		// selection changes nothing here.
		if(prevWorld != null && (worldDidChange || stateDidChange)) {

			updatePlayButton(newState, oldState);

			updateUnlockIcons(newState, oldState);

			refreshLevelInfo();
		}
	}

	@Override
	Table build(ImageButton.ImageButtonStyle style) {
		StatManager sm = MainGame.instance.getStatManager();

		MainMenuUIData uiData = mapHost.uiData;
		MainMenuAudioData audioData = MainGame.instance.bootstrap
				.getMainMenuAudioData();
		MainPageUIData mainPageUIData = uiData.m_mainPageUIData;

		Label.LabelStyle ts = new Label.LabelStyle(
				mapHost.font, Color.WHITE);

		Image titleImage = new Image(
				uiData.m_spriteMainTitleRes.getTypedObject().sprite);
		titleImage.setOrigin(Align.center);


		// Starts as the enter-level button, behavior code 1; updatePlayButton swaps sprite and
		// code later.
		playButton = new Image(mainPageUIData.m_spriteBtnPlayRes.getTypedObject().sprite);
		playButton.setOrigin(Align.center);
		playButton.setPosition(0, 20, Align.center);
		playButton.setScale(0.9f);
		playButton.setUserObject(new Integer(1));
		// Pulses forever between scales 0.93 and 0.87, one second each way, starting from the 0.9
		// set above.
		playButton.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(
				com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.92999995f, 0.92999995f, 1), com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
						0.87f, 0.87f, 1))));

		Image carpetImage = new Image(
				mainPageUIData.m_spriteLevelSelectionGridRes.getTypedObject().sprite);
		carpetImage.setOrigin(Align.center);
		carpetImage.setScale(0.95f);
		carpetImage.setPosition(0, 0, Align.center);

		// Both background images start on the current group's normal texture at the carpet's 0.95
		// scale; the hidden one stays invisible until the first cross-fade.
		Image bgImage = backgroundShown = new Image(
				MainGame.instance.worldGroupDesc.m_textureBGMainMenuUI
						.getTypedObject().texture);

		bgImage.setOrigin(Align.center);
		bgImage.setScale(0.95f);
		bgImage.setPosition(0, 0, Align.center);

		backgroundHidden = new Image(
				MainGame.instance.worldGroupDesc.m_textureBGMainMenuUI
						.getTypedObject().texture);

		this.backgroundHidden.setOrigin(Align.center);
		this.backgroundHidden.setScale(0.95f);
		this.backgroundHidden.setPosition(0, 0, Align.center);

		this.backgroundHidden.setVisible(false);

		levelNameLabel = new Label(String.format(
				"%s",MainGame.instance.worldDesc.m_worldShortName), ts);
		// The label sits inside a transform-enabled group so refreshLevelInfo can scale it about
		// its centre.
		levelNameHolder = new WidgetGroup(levelNameLabel);
		levelNameHolder.setTransform(true);
		levelNameHolder.setOrigin(Align.center);

		Image levelNameBG = new Image(
				mainPageUIData.m_spriteLevelNameBackgroundRes.getTypedObject().sprite);

		levelNameLabel.setFontScale(0.35f);

		levelNameLabel.setPosition(0, 0, Align.center);
		levelNameLabel.setAlignment(Align.center, Align.center);

		levelNameHolder.setPosition(0f, 140f, Align.center);

		levelNameBG.setOrigin(Align.center);
		// Half-transparent backing behind the level name, placed 16 units above the name holder.
		Color col = levelNameBG.getColor();
		col.a = 0.5f;
		levelNameBG.setColor(col);
		levelNameBG.setPosition(0f, 156f, Align.center);

		// keyIcon and unlockTable are stacked on top of each other; updateUnlockIcons keeps at
		// most one visible.
		infoGroup = new Stack();
		infoGroup.setOrigin(Align.center);
		infoGroup.setTransform(true);
		infoGroup.setScale(0.7f);
		infoGroup.setPosition(0, -125, Align.center);

		unlockKeyImage = new Image(
				uiData.m_spriteImgUnlockKey.getTypedObject().sprite);
		unlockKeyImage.setOrigin(Align.center);
		unlockKeyImage.setScale(1.2f);

		keyIcon = new com.badlogic.gdx.scenes.scene2d.ui.Container<Image>(unlockKeyImage);
		keyIcon.setVisible(false);

		unlockTable = new Table();

		Image trophyImage = new Image(
				mainPageUIData.m_spriteImgTrophy.getTypedObject().sprite);
		trophyImage.setScale(0.75f);
		trophyImage.setOrigin(Align.center);

		diamondOne = new Image(mainPageUIData.m_spriteImgDiamGoldOn
				.getTypedObject().sprite);
		diamondOne.setScale(0.7f);
		diamondOne.setOrigin(Align.center);

		diamondTwo = new Image(
				mainPageUIData.m_spriteImgDiamGoldOn.getTypedObject().sprite);
		diamondTwo.setScale(0.7f);
		diamondTwo.setOrigin(Align.center);

		diamondThree = new Image(
				mainPageUIData.m_spriteImgDiamGoldOn.getTypedObject().sprite);
		diamondThree.setScale(0.7f);
		diamondThree.setOrigin(Align.center);

		// Must come after all three diamond images exist.
		updateDiamondColors();

		float pct = sm.getStatValue(MainGame.instance.worldDesc.getId(),
				StatIndexes.statCompletionPercentMax);

		levelProgressLabel = new Label(String.format("%d%%", (int)pct), ts);
		levelProgressLabel.setFontScale(0.6f);
		unlockTable.add(trophyImage).width(trophyImage.getWidth()).height(trophyImage.getHeight());
		unlockTable.add(levelProgressLabel).align(Align.center).padTop(8).padLeft(10);
		unlockTable.row();

		Table diamonds = new Table();
		// The negative paddings pull neighbouring diamonds 12 units closer together; the outer two
		// expand and hug the middle one.
		diamonds.add(diamondOne).width(diamondOne.getWidth()).height(diamondOne.getHeight()).fillX().expandX().align(Align.right)
				.padRight(-6);
		diamonds.add(diamondTwo).width(diamondTwo.getWidth()).height(diamondTwo.getHeight()).padLeft(-6)
				.padRight(-6);
		diamonds.add(diamondThree).width(diamondThree.getWidth()).height(diamondThree.getHeight()).fillX().expandX().align(Align.left).padLeft(-6);

		unlockTable.add(diamonds).colspan(2).expandX().fillX().padTop(-3);

		infoGroup.add(keyIcon);
		infoGroup.add(unlockTable);

		// Actors are drawn in the order added: backgrounds, name backing, carpet, play button,
		// info panel, name, then the anchor group last.
		mainGroup = new WidgetGroup();
		mainGroup.setTransform(true);
		mainGroup.setOrigin(Align.center);

		mainGroup.addActor(bgImage);
		mainGroup.addActor(this.backgroundHidden);

		mainGroup.addActor(levelNameBG);
		mainGroup.addActor(carpetImage);
		mainGroup.addActor(playButton);
		mainGroup.addActor(infoGroup);
		mainGroup.addActor(levelNameHolder);

		cursorImage = new Image(
				mainPageUIData.m_spriteCursorLevelAnchorRes.getTypedObject().sprite);
		cursorImage.setOrigin(Align.center);

		// Kept as a variable because each anchor touch restarts it after a short pop-in.
		com.badlogic.gdx.scenes.scene2d.Action cursorLoop =
				com.badlogic.gdx.scenes.scene2d.actions.Actions.forever(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
						1.05f, 1.05f,
						0.7f), com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.95f, 0.95f,
						0.7f)));
		cursorImage.addAction(cursorLoop);
		cursorImage.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

		// vertical offset of the cursor above its anchor
		float cursorHalfOffset = cursorImage.getWidth() / 2f - 5;

		anchorGroup = new WidgetGroup();
		anchorGroup.setTransform(true);
		anchorGroup.setOrigin(Align.center);

		// One anchor per world group; anchor order must match the world group list, since gi
		// indexes both.
		Iterator<Vector2> anchorIter = mainPageUIData.m_levelAnchors.iterator();
		int anchorIdx = 0;
		while (anchorIter.hasNext()) {
			Vector2 anchor = anchorIter.next();
			int gi = anchorIdx++;

			// Anchor positions are taken relative to the carpet image's position. The loop's end
			// reads these Globals.tempVec1 values, so nothing in between may overwrite that shared
			// scratch vector.
			Globals.tempVec1.set(anchor);
			// Each offset is subtracted from the carpet's origin, so both axes are flipped; e.g.
			// origin (300, 200) and anchor (50, -20) give (250, 220).
			Globals.tempVec1.x = carpetImage.getOriginX() - Globals.tempVec1.x;
			Globals.tempVec1.y = carpetImage.getOriginY() - Globals.tempVec1.y;

			float anchorX = Globals.tempVec1.x;
			float anchorY = Globals.tempVec1.y;

			Image icon = new Image(
					mainPageUIData.m_spriteBtnLevelAnchorRes.getTypedObject().sprite);
			icon.setOrigin(Align.center);

			com.badlogic.gdx.scenes.scene2d.ui.Container<Image> anchorButton = new com.badlogic.gdx.scenes.scene2d.ui.Container<Image>(icon);
			anchorButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
			anchorButton.setUserObject(new Integer(gi));

			// The touch area extends 70 units past the icon on every side; e.g. a 40-wide icon at
			// anchorX 250 gets x = 250 - 70 - 20 = 160 and width 180.
			anchorButton.setBounds(anchorX - 70 - icon.getWidth() / 2.0f, anchorY - 70
					- icon.getHeight() / 2.0f, icon.getWidth() + 140, icon.getHeight() + 140);

			anchorButton.setOrigin(Align.center);

			final int idx = gi;

			final com.badlogic.gdx.scenes.scene2d.ui.Container<Image> actor = anchorButton;

			anchorButton.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
				@Override
				public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer,
						int button) {
					// Real touches are refused while input is locked; the synthetic pointer -1
					// touch from onWorldChanged still gets through.
					if (isInputLocked() && event.getPointer() != -1)
						return false;

					if (audioData.m_soundOk != null) {
						audioData.m_soundOk.getTypedObject().play();
					}

					cursorImage.getActions().clear();

					// The cursor pops in from 2.5x back to 1x, then resumes the shared pulse.
					cursorImage.setScale(2.5f);
					cursorImage.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence(com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
							1, 1, 0.3f, com.badlogic.gdx.math.Interpolation.swingOut), cursorLoop));

					// Adding back 70 plus half the icon undoes the bounds offset, putting the
					// cursor over the anchor point and cursorHalfOffset above it.
					cursorImage.setPosition(actor.getX() + 70 + icon.getWidth() / 2f + 0,
							actor.getY() + 70 + icon.getHeight() / 2f + cursorHalfOffset, Align.center);
					// Always selects the first world of the touched group. If selectWorld refuses
					// because input is locked, the sound, cursor move and analytics event still
					// happen.
					selectWorld(idx, 0, false);

                    WorldDesc desc = MainGame.instance.worldDesc;
                    MainGame.instance.getAnalytics().onEvent
                            (Integer.toString(desc.getId()),
                            		desc.m_worldShortName, "world", "map_button");
					return true;
				}
			});

			// The overlay icon reflects the state of the group's first world only.
			WorldDesc desc = uiData.m_mainPageUIData.m_worldGroupList
			.get(idx).getTypedObject().getWorldList().get(0).getTypedObject();

			MetaItemInfo info = desc.m_metaItemDesc.getTypedObject().info;
			com.badlogic.gdx.graphics.g2d.Sprite levelIcon = getLevelIcon(info.m_itemState);

			final Image levelIconActor = new Image(
					levelIcon);
			final com.badlogic.gdx.scenes.scene2d.ui.Container<Image> levelButton = new com.badlogic.gdx.scenes.scene2d.ui.Container<Image>(
					levelIconActor);
			// Owned worlds show no overlay; the sprite from getLevelIcon for owned is never
			// displayed here.
			levelButton
					.setVisible(info.m_itemState != MetaItemInfo.STATE_OWNED);
			// Lets touches fall through to the larger anchor button underneath.
			levelButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
			levelButton.setBounds(anchorX - levelIconActor.getWidth() / 2.0f, anchorY
					- levelIconActor.getHeight() / 2.0f, levelIconActor.getWidth(),
					levelIconActor.getHeight());

			levelButton.setOrigin(Align.center);
			levelButton.setTransform(true);
			levelButton.setScale(0.8f);

			// Each anchor has its own listener, which swaps its overlay icon with the same shrink,
			// swap and grow pattern as the other updates.
			MetaManager.MetaListener levelMapListener = new MetaManager.MetaListener() {
				@Override
				public void onItemCompleted(int itemId) {
				}

				@Override
				public void onItemUpdated(int itemId, final int oldState,
						final int newState) {
					// This LockAction is not given the host's input lock, unlike the ones in the
					// update methods.
					final LockAction lockAction = com.badlogic.gdx.scenes.scene2d.actions.Actions
							.action(LockAction.class);
					lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
							com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(0.0f,
									0.0f, 0.2f),
							com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(
									0.2f, com.badlogic.gdx.math.Interpolation.fade)));

					lockAction.addAction(new RunnableAction() {
						@Override
						public void run() {
							if (newState != MetaItemInfo.STATE_OWNED) {
								com.badlogic.gdx.graphics.g2d.Sprite newStateImage = getLevelIcon(newState);
								TextureRegionDrawable drawable = new TextureRegionDrawable(
										newStateImage);
								levelIconActor.setDrawable(drawable);
								// Re-centres the bounds on the anchor because the new sprite may
								// differ in size.
								levelButton.setBounds(anchorX
										- newStateImage.getWidth() / 2.0f,
										anchorY - newStateImage.getHeight()
												/ 2.0f, newStateImage
												.getWidth(), newStateImage.getHeight());
								levelButton.setOrigin(Align.center);
							} else {
								levelButton.setVisible(false);
							}
						}
					});

					lockAction.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(
							com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(
									levelButton.getScaleX(),
									levelButton.getScaleY(), 0.3f,
									com.badlogic.gdx.math.Interpolation.swingOut),
							com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(0.1f,
									com.badlogic.gdx.math.Interpolation.fade)));
					levelButton.addAction(lockAction);
				}
			};

			MainGame.instance.getPlayerMeta().addListener(info.getMetaItemDescId(),
					levelMapListener);

			// Kept on the button so the listener stays reachable from the actor.
			levelButton.setUserObject(levelMapListener);

			// Places the cursor on the anchor of the current group, or on the first anchor when no
			// group is selected yet; tempVec1 still holds this anchor's position.
			if (gi == (MainGame.instance.worldGroupDesc == null? 0
					: MainGame.instance.worldGroupDesc.getWorldGroupIndex())) {
				cursorImage.setPosition(Globals.tempVec1.x + 0,
						Globals.tempVec1.y + cursorHalfOffset, Align.center);
			}

			anchorGroup.addActor(anchorButton);
			anchorGroup.addActor(levelButton);
		}

		// Same 0.95 scale as the carpet and backgrounds, so anchor positions line up with the
		// carpet art.
		anchorGroup.setScale(0.95f);
		anchorGroup.addActor(cursorImage);

		mainGroup.addActor(anchorGroup);

		scrollPane = new Stack();
		scrollPane.add(new com.badlogic.gdx.scenes.scene2d.ui.Container(mainGroup));

		Table ut = new Table();

		titleImage.setScale(0.9f);
		ut.add(titleImage).pad(40).padTop(15).padBottom(5).width(titleImage.getWidth())
				.height(titleImage.getHeight()).top();
		ut.row();

		ut.add(scrollPane).pad(10).expand();

		rootTable = new Table();
		rootTable.add(ut).expand().fillY();
		rootTable.setFillParent(true);

		// From here on, world changes and meta updates animate the widgets built above.
		screenReady = true;

		return rootTable;
	}

	@Override
	public void dispose() {
		// Clearing the flag first stops listener callbacks from touching widgets as they are
		// released; refreshLevelInfo checks levelNameHolder for the same reason.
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
	public void onItemUpdated(int itemId, int oldState, final int newState) {
		if (screenReady == false)
			return;

		int curItemId = MainGame.instance.worldDesc.m_metaItemDesc.getObjectId();

		if (itemId != curItemId)
			return;

		updateBackgrounds(MainGame.instance.worldGroupDesc,
				newState, oldState);

		updatePlayButton(newState, oldState);

		updateUnlockIcons(newState, oldState);
	}

	/**
	 * Does nothing while MainGame already has a current screen. Without a character icon, the
	 * vignette centers on the play button.
	 */
	public void enterLevel(final Image activeCharIcon,
								 final MainMenuAudioData audioData) {
		// Does nothing while an overlay is already active, which also stops a second tap from
		// starting another transition.
		if (MainGame.instance.getOverlay() == null) {
			Image activeCharIcon2 = activeCharIcon;
			if (activeCharIcon2 == null)
				activeCharIcon2 = playButton;

			MainGame.instance.getSoundManager().fadeOutMusic();
			if (audioData.m_soundPlay != null)
				audioData.m_soundPlay.getTypedObject().play();

			final VignetteGroup vignette = new VignetteGroup(
					MainGame.instance.getSpriteBatch());

			// Converts the icon's origin from local to stage and then to screen coordinates, so
			// the vignette closes on the touched icon.
			Globals.tempVec1.set(activeCharIcon2.getOriginX(), activeCharIcon2.getOriginY());
			activeCharIcon2.localToStageCoordinates(Globals.tempVec1);
			this.mapHost.getStage()
					.stageToScreenCoordinates(Globals.tempVec1);

			vignette.setDuration(0.4f);
			vignette.setVignetteInputs(0.85f, 0.0001f);
			vignette.setInterpolation(com.badlogic.gdx.math.Interpolation.sineOut);
			vignette.setCenter(Globals.tempVec1.x, Globals.tempVec1.y,
					true);

			vignette.setListener(new TransitionListener() {
				@Override
				public void onFadeInFinished() {
					// Switches the host to page 4.
					mapHost.showPage(4);
				}

				@Override
				public void onFadeOutFinished() {
					MainGame.instance.getSoundManager().stopMusic(true);
					// Stops the music and hands off to the loading screen for the world selected
					// in MainGame.instance.
					MainGame.instance
							.setNextScreen(new WorldLoadingScreen(mapHost
									.getStage()));
				}
			});

			MainGame.instance.setOverlay(vignette);
		}
	}

	/**
	 * Animates mainGroup in or out, after an optional delay, holding the host's input lock from
	 * the start until the final runnable releases it.
	 */
	void setPanelVisible(final boolean enabled, float delay) {
		SequenceAction seq = com.badlogic.gdx.scenes.scene2d.actions.Actions.action(SequenceAction.class);
		mapHost.lockInput();

		mainGroup.setOrigin(Align.center);
		if (enabled) {
			mainGroup.setVisible(true);
			// Showing starts fully transparent so the fade-in begins from nothing.
			mainGroup.getColor().a = 0;
		} else {
			// Layout is frozen while hiding so the shrinking group is not re-laid out
			// mid-animation.
			mainGroup.setLayoutEnabled(false);
		}

		if (delay > 0)
			seq.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.delay(delay));

		com.badlogic.gdx.math.Interpolation interp = com.badlogic.gdx.math.Interpolation.fade;
		// Showing fades in over 0.35s while scaling to 1 with swingOut; hiding fades out over 0.2s
		// while shrinking linearly to 0.2 over 0.3s.
		seq
				.addAction(com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel(enabled ? (com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn(
						0.35f, interp)) : (com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut(0.2f,
						interp)),
						com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo(enabled ? 1.0f : 0.2f,
								enabled ? 1.0f : 0.2f,
								(!enabled) ? 0.3f : 0.35f,
								enabled ? com.badlogic.gdx.math.Interpolation.swingOut
										: com.badlogic.gdx.math.Interpolation.linear)));
		seq.addAction(new RunnableAction() {
			@Override
			public void run() {
				// Each branch undoes its own start step: layout comes back after showing, and the
				// group is only made invisible once the fade-out ends.
				if (enabled)
					mainGroup.setLayoutEnabled(true);
				else
					mainGroup.setVisible(false);

				mapHost.unlockInput();
			}
		});

		mainGroup.addAction(seq);
	}

	/**
	 * Returns false and changes nothing while the host's input is locked. On success,
	 * MainGame.instance.worldGroupDesc, MainGame.instance.worldDesc and the saved current world id all point at the
	 * new selection.
	 */
	boolean selectWorld(int id, int subid, boolean fromAnchor) {
		// id picks a world group and subid a world inside it; -1 in either means the last one.
		if (this.isInputLocked())
			return false;

		Array<GDBObjectRefTyped<WorldGroupDesc>> groups = mapHost.uiData
				.m_mainPageUIData.m_worldGroupList;
		int newWorldGroupIdx = id;
		if (id == -1)
			newWorldGroupIdx = groups.size - 1;
		// The modulo wraps ids past the end; with 4 groups, id 5 selects group 1 and id -1 selects
		// group 3.
		newWorldGroupIdx = (newWorldGroupIdx) % groups.size;

		WorldGroupDesc prevWorldGroup = MainGame.instance.worldGroupDesc;
		WorldGroupDesc newWorldGroup = groups.get(newWorldGroupIdx).getTypedObject();
		MainGame.instance.worldGroupDesc = newWorldGroup;

		// Must read the new group's worlds, so this comes after MainGame.instance.worldGroupDesc is
		// reassigned.
		Array<GDBObjectRefTyped<WorldDesc>> worlds = MainGame.instance.worldGroupDesc.getWorldList();

		// Out-of-range world indices are clamped, not wrapped; with 3 worlds, subid 7 selects
		// world 2.
		int newWorldIdx = MathUtils.clamp(subid == -1 ? worlds.size - 1
				: subid, 0, worlds.size - 1);
		// The previous world is captured before reassignment so onWorldChanged can compare old and
		// new states.
		WorldDesc prevWorld = MainGame.instance.worldDesc;
		WorldDesc newWorld = worlds.get(newWorldIdx).getTypedObject();
		MainGame.instance.worldDesc = newWorld;
		MainGame.instance.getPlayerData().setCacheCW(
				MainGame.instance.worldDesc.getId());

		onWorldChanged(newWorldGroupIdx, newWorldIdx, fromAnchor,
				prevWorldGroup, newWorldGroup, prevWorld, newWorld);

		return true;
	}

	/**
	 * Moves one world within the current group without wrapping, e.g. forward from index 2 of 3
	 * worlds returns false. Passes fromAnchor true, but the group stays the same, so no anchor
	 * touch is simulated.
	 */
	public boolean stepWorld(boolean forward) {
		int oldWorldIdx = MainGame.instance.worldDesc
				.getWorldIndex();
		int worldGroupIdx = MainGame.instance.worldGroupDesc
				.getWorldGroupIndex();

		int nextWorldIdx = -1;
		boolean res = false;
		if (forward) {
			if (oldWorldIdx >= MainGame.instance.worldGroupDesc
					.getWorldList().size - 1)
				res = false;
			else {
				nextWorldIdx = oldWorldIdx + 1;
				res = selectWorld(worldGroupIdx, nextWorldIdx, true);
			}
		} else {
			if (oldWorldIdx <= 0)
				res = false;
			else {
				nextWorldIdx = oldWorldIdx - 1;
				res = selectWorld(worldGroupIdx, nextWorldIdx, true);
			}
		}

        // The analytics event fires even when no move happened, naming the world that is still
        // current.
        WorldDesc desc = MainGame.instance.worldDesc;
        MainGame.instance.getAnalytics().onEvent
                (Integer.toString(desc.getId()),
                		desc.m_worldShortName, "world", "nav_button");
		return res;
	}

	@Override
	public void onItemCompleted(int itemId) {
	}

	/**
	 * Owned maps to the new-level icon, locked to the locked icon, and every other state to the
	 * sealed icon.
	 */
	com.badlogic.gdx.graphics.g2d.Sprite getLevelIcon(int itemState) {
		com.badlogic.gdx.graphics.g2d.Sprite levelIcon;
		MainPageUIData mainPageUIData = mapHost.uiData.m_mainPageUIData;
		if (itemState == MetaItemInfo.STATE_OWNED)
			levelIcon = mainPageUIData.m_spriteImgIconNewRes.getTypedObject().sprite;
		else if (itemState == MetaItemInfo.STATE_LOCKED)
			levelIcon = mainPageUIData.m_spriteImgIconLockedRes.getTypedObject().sprite;
		else
			levelIcon = mainPageUIData.m_spriteImgIconSealedRes.getTypedObject().sprite;
		return levelIcon;
	}

	@Override
	public boolean isInputLocked() {
		// All touch handlers on this page share the host's lock.
		return mapHost.isInputLocked();
	}

	/**
	 * Wires the key image and play button touch handlers; each call adds a further pair of
	 * listeners.
	 */
	@Override
	void hide() {
		// touching the key icon acts like touching the play button
		unlockKeyImage.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer,
					int button) {
				if (isInputLocked())
					return false;

				playButton.fire(event);

				return true;
			}
		});

		playButton.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer,
					int button) {
				if (isInputLocked())
					return false;

				// The unboxing assumes the user object was always set to an Integer, as build and
				// updatePlayButton do.
				int behavior = (Integer) playButton.getUserObject();
				final MainMenuAudioData audioData = MainGame.instance.bootstrap
						.getMainMenuAudioData();
				switch (behavior) {
				case 1: // enter level
					enterLevel(playButton, audioData);
					break;

				case 2: { // locked, offer to buy a key
					GDBObjectRefTyped<WorldDesc> desc = MainGame.instance.worldDesc
							.m_previousWorldDesc;
					// Falls back to an empty name when the previous world's reference is missing
					// or unresolved.
					String prevWorldName = "";
					if (desc != null && desc.isResolved())
						prevWorldName = desc.getTypedObject().m_worldShortName;

					if (audioData.m_soundOk != null)
						audioData.m_soundOk.getTypedObject().play();

					MainGame.instance.getLoadTracker().showConfirm(null,
							MainGame.instance.localize("ID_UNLOCKKEYWORLD", prevWorldName),
							MainGame.instance.localize("ID_CANCEL"), MainGame.instance.localize("ID_BUYKEY"),
							new Runnable() {
								@Override
								public void run() {
									if (audioData.m_soundBack != null)
										audioData.m_soundBack.getTypedObject()
												.play();
								}
							}, new Runnable() {
								@Override
								public void run() {
									// With no session manager, choosing to buy does nothing.
									if (MainGame.instance.getSessionManager() == null)
										return;

									MetaItemDesc curDesc = null;
									GDBObjectRefTyped<MetaItemDesc> descItem = MainGame.instance.worldDesc.m_metaItemDesc;
									if (descItem != null)
										curDesc = descItem.getTypedObject();

									// A purchase is only started when the current world's meta
									// item has a store id.
									if (curDesc != null && curDesc.hasStoreId()) {
										String key = curDesc.m_storeId;
										MainGame.instance
												.getSessionManager().purchase
												(key);
									}
								}
							}
					);
					break;
				}

				case 3: { // sealed
					GDBObjectRefTyped<WorldDesc> desc = MainGame.instance.worldDesc
							.m_previousWorldDesc;
					String prevWorldName = "";
					if (desc != null && desc.isResolved())
						prevWorldName = desc.getTypedObject().m_worldShortName;

					if (audioData.m_soundError != null)
						audioData.m_soundError.getTypedObject().play();

					// Single-button dialog: only OK is offered and the second callback is null.
					MainGame.instance.getLoadTracker().showConfirm(null,
                             MainGame.instance.localize("ID_UNLOCKPREVWORLD", prevWorldName),
                             MainGame.instance.localize("ID_OK"), null, new Runnable() {
										@Override
										public void run() {
											if (audioData.m_soundNotif != null)
												audioData.m_soundNotif
														.getTypedObject()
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
		// This also removes the per-anchor listeners added in build.
		MainGame.instance.getPlayerMeta().pruneListeners();
	}

}
