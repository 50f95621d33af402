/*
 * Builds and runs the main menu's character selection page: a ring showing an animated preview of
 * the current character, a lock or seal icon, a confirm button carrying a price or a select image,
 * and two selector buttons that move a bobbing marker between them. build must run first, because
 * it fills entries from the bootstrap CustomUIData and creates every widget; dispose drops them
 * again. navigate changes selectedIndex through selectCharacter. selectCharacter moves the meta
 * listener to the new item, then refreshes the background, preview, icon and buy-key slide, plus
 * the price and confirm button when the state differs from the previous entry's. onItemUpdated
 * applies the same refreshes when the shown item's meta state changes, and the transition methods
 * slide the host's shared buttons while their animation sequences hold the host's input lock.
 */
package com.peltedor.lr.charselect;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.audio.MainMenuAudioData;
import com.peltedor.lr.bootstrap.config.CharacterDesc;
import com.peltedor.lr.bootstrap.ui.CharacterDefUIData;
import com.peltedor.lr.bootstrap.ui.CharSelectPageUIData;
import com.peltedor.lr.bootstrap.ui.CustomUIData;
import com.peltedor.lr.player.meta.MetaItemDesc;
import com.peltedor.lr.player.meta.MetaItemInfo;
import com.peltedor.lr.player.meta.MetaManager;
import com.peltedor.lr.resource.AtlasAnimationResource;
import com.peltedor.lr.screen.ScreenLifecycle;
import com.peltedor.lr.screen.widget.AnimatedRegionActor;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.screen.widget.ParticleEmitter;
import com.peltedor.lr.screen.widget.SpinningImage;
import com.peltedor.lr.utils.Clock.LockAction;
import com.peltedor.lr.utils.MoveUtils;

import java.util.Iterator;

public class CharSelectScreen 
	extends PageBase 
	implements MetaManager.MetaListener 
{
	/**
	 * Read by transitionIn and transitionOut; the anchor and trail groups slide only when it is
	 * true. It is static, so every instance shares it.
	 */
	static boolean animateTransitions;
	
	/**
	 * True between the end of build and the start of dispose.
	 */
	private boolean pageActive = false;
	
	/**
	 * One selectable character: the animation actor built for it, its meta item (state, store id,
	 * cost) and its config descriptor. entries keeps these in config order.
	 */
	private static final class CharEntry 
	{
		AnimatedRegionActor resource;
		MetaItemDesc itemDesc;
		CharacterDesc charDesc;
		
		public CharEntry(AnimatedRegionActor resource, MetaItemDesc itemDesc, CharacterDesc charDesc)
		{
			this.resource = resource;
			this.itemDesc = itemDesc;
			this.charDesc = charDesc;
		}
		
		/**
		 * Drops the three references; dispose calls this on each entry before clearing the list.
		 */
		public void clear() {
			resource = null;
			itemDesc = null;
			charDesc = null;
		}
	}
	
	/**
	 * The same object passed to super, cast to MainMenuScreen; the cast throws ClassCastException
	 * for any other ScreenLifecycle.
	 */
	private MainMenuScreen host;
	
	private Image anchorImage;
	private WidgetGroup trailGroup;
	private WidgetGroup anchorGroup;
	private Stack contentTable;
	private Image backgroundImage;
	private Image statusIcon;
	private Drawable lockedDrawable;
	private Drawable sealedDrawable;
	private WidgetGroup infoGroup;
	private ParticleEmitter characterParticles;
	private SpinningImage characterPreview;
	private com.badlogic.gdx.scenes.scene2d.ui.Button confirmButton;
	private Label costLabel;
	private Table costRow;
	private Image selectImage;
	private Stack priceTable;
	private com.badlogic.gdx.scenes.scene2d.ui.ImageButton anchorButton;
	private com.badlogic.gdx.scenes.scene2d.ui.ImageButton trailButton;
	
	/**
	 * Index into entries of the character shown now. Every handler reads its entry through it, so
	 * it must stay within 0 to entries.size - 1.
	 */
	private int selectedIndex;
	/**
	 * Last index given to setSelection by a selector button; it starts at 0, like selectedIndex.
	 */
	private int initialIndex;
	/**
	 * Ordered array with an initial capacity of 10, created in buildCharacterUI; it is null before
	 * the first build and after dispose.
	 */
	private Array<CharEntry> entries;
	
	CharSelectScreen(ScreenLifecycle host)
	{
		super(host);
		this.host = (MainMenuScreen) host;
	}
	
	/**
	 * Sets the preview color to black for a sealed item and to white for any other state. The
	 * origin is re-centered after the animation swap so transforms pivot on the middle of the new
	 * animation.
	 */
	private void updatePreview(AnimatedRegionActor resource, int itemState)
	{
		characterPreview.setColor(itemState == MetaItemInfo.STATE_SEALED ? Color.BLACK : Color.WHITE);
		characterPreview.setAnimation(resource);
		characterPreview.setOrigin(Align.center);
	}
	
	/**
	 * Commits the entry as the game's character: stores the descriptor globally, caches its id in
	 * player data, logs an info event with the id and store id, then hands the descriptor and
	 * animation actor to the host. Only the confirm button's owned branch calls it.
	 */
	private void chooseCharacter(final CharEntry entry)
	{	
		MainGame.instance.characterDesc = entry.charDesc;
		MainGame.instance.getPlayerData().setCacheCC(entry.charDesc.getId());
		
		MainGame.instance.getAnalytics().onInfo(Integer.toString(entry.charDesc.getId()), entry.itemDesc.m_storeId, "character");
		
		host.selectCharacter(entry.charDesc, entry.resource);
	}
	
	/**
	 * Creates the two selector buttons, each inside a fixed-size WidgetGroup, and a marker image
	 * that sits beside whichever button was clicked last; the marker starts in anchorGroup. A
	 * click on either button moves the marker, replays its pulse, checks that button and unchecks
	 * the other.
	 */
	private void buildSelectorButtons(CharSelectPageUIData uiData) 
	{
		//Dumb animation for the anchor icon
		com.badlogic.gdx.scenes.scene2d.actions.RepeatAction bob = Actions.forever(Actions.sequence(Actions.moveBy(5.0f, 0.0f, .5f), Actions.moveBy(-5.0f, 0.0f, .5f)));
		// bob moves 5 px right and back, 0.5 s each way, forever. pulse scales to 1 with swingOut
		// over 0.5 s and then runs bob, so after a click sets the scale to 2.5 the marker shrinks
		// back with a slight overshoot and resumes bobbing. The same bob instance is also added
		// straight to the marker further down.
		final com.badlogic.gdx.scenes.scene2d.Action pulse = Actions.sequence(
				Actions.scaleTo(1.0f, 1.0f, .5f, com.badlogic.gdx.math.Interpolation.swingOut),
				bob
				);
		
		//Buttons
		com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle anchorBtnStyle = new com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle();
		{
			Sprite buttonUp = uiData.m_spriteBtnCustomTypeUp.getTypedObject().sprite;
			Sprite buttonDown = uiData.m_spriteBtnCustomTypeDown.getTypedObject().sprite;
			
			// Up and down share the down sprite and only checked uses the up sprite, so the two
			// sprites differ only between unchecked and checked.
			anchorBtnStyle.down = anchorBtnStyle.up = new TextureRegionDrawable(buttonDown);
			anchorBtnStyle.checked = new TextureRegionDrawable(buttonUp);
			
			//Checked button
			com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle anchorStyle = new com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle(anchorBtnStyle);
			Sprite regionAnchor = uiData.m_spriteBtnCustomTypeChar.getTypedObject().sprite;
			anchorStyle.imageUp = new TextureRegionDrawable(regionAnchor);
			anchorButton = new com.badlogic.gdx.scenes.scene2d.ui.ImageButton(anchorStyle);
			anchorButton.setTransform(true);
			anchorButton.setOrigin(Align.center);
		}
		
		// Read right after construction, so these hold the size the button took from its style.
		// The anchor group reports them as its preferred size, and the marker is centered at half
		// this height.
		final float btnWidth = anchorButton.getWidth(), btnHeight = anchorButton.getHeight();
		
		//Click handling for the anchor button
		anchorButton.addListener(new FadeOutButton(anchorButton) {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				
				// With input locked, the click is dropped after the base class has run its own
				// handling.
				if(CharSelectScreen.this.isInputLocked())
					return;
				
				// Moves the marker into the anchor group; removing it from the trail group first
				// does nothing when it is not there.
				trailGroup.removeActor(anchorImage);
				anchorGroup.addActor(anchorImage);
				// Centers the marker 5 px left of the group's left edge, at half the button
				// height.
				anchorImage.setPosition(-5.0f, btnHeight / 2.0f, Align.center);
				// Clearing stops the running pulse or bob; left running, it would act alongside
				// the new one and add its moves to them.
				anchorImage.getActions().clear();
				
				// restart rewinds the shared sequence so it plays from the scale step again; this
				// is needed because the same instance is reused on every click.
				pulse.restart(); //Restart the pulse
				
				anchorImage.setScale(2.5f);
				anchorImage.addAction(pulse);
				
				// The anchor button maps to index 0 and the trail button to index 1.
				CharSelectScreen.this.setSelection(0);
				
				anchorButton.setChecked(true);
				trailButton.setChecked(false);
			}
		});
		
		//Sub-group of button
		final Container<com.badlogic.gdx.scenes.scene2d.ui.ImageButton> anchorButtonHolder = new Container<com.badlogic.gdx.scenes.scene2d.ui.ImageButton>(anchorButton);
		// Centers the holder on the middle of the group's preferred area.
		anchorButtonHolder.setPosition(btnWidth / 2.0f, btnHeight / 2.0f, Align.center);
		
		// A plain WidgetGroup reports a preferred size of zero, so these overrides give the group
		// the button's size when it is laid out in the host's table cells.
		anchorGroup = new WidgetGroup() {
			public float getPrefWidth() { return btnWidth; }
			public float getPrefHeight() { return btnHeight; }
		};
		
		anchorGroup.setTransform(true);
		anchorGroup.setOrigin(Align.center);
		anchorGroup.addActor(anchorButtonHolder);
		//END
		
		//Second button
		com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle trailBtnStyle = new com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle(anchorBtnStyle);
		{
			// The trail style copies the base style, which has no imageUp, and adds the trail
			// sprite as its icon.
			Sprite regionTrail = uiData.m_spriteBtnCustomTypeTrail.getTypedObject().sprite;
			trailBtnStyle.imageUp = new Image(regionTrail).getDrawable();
		}
		
		//Trail Button!
		trailButton = new com.badlogic.gdx.scenes.scene2d.ui.ImageButton(trailBtnStyle);
		trailButton.setTransform(true);
		trailButton.setOrigin(Align.center);
		
		//Scoped buttons so we can reference btn width
		//We need this to position the icon
		final float trailBtnWidth = trailButton.getWidth();
		final float trailBtnHeight = trailButton.getHeight();
		
		//Set up action button
		trailButton.addListener(new FadeOutButton(trailButton) {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				
				if(CharSelectScreen.this.isInputLocked())
					return;
				
				// Same steps as the anchor click, but the marker moves into the trail group and is
				// centered on the trail button's height.
				anchorGroup.removeActor(anchorImage);
				trailGroup.addActor(anchorImage);
				anchorImage.setPosition(-5.0f, trailBtnHeight / 2.0f, Align.center);
				anchorImage.getActions().clear();
				
				pulse.restart(); //Restart the pulse
				anchorImage.setScale(2.5f);
				anchorImage.addAction(pulse);
				
				CharSelectScreen.this.setSelection(1);
				
				anchorButton.setChecked(false);
				trailButton.setChecked(true);
			}
		});
		
		//Holder for the trail button
		final Container<com.badlogic.gdx.scenes.scene2d.ui.ImageButton> trailButtonHolder = new Container<com.badlogic.gdx.scenes.scene2d.ui.ImageButton>(trailButton);
		// Unlike the anchor holder, this call passes no alignment, so the holder's bottom-left
		// corner, not its center, goes to this point.
		trailButtonHolder.setPosition(trailBtnWidth / 2.0f, trailBtnHeight / 2.0f);
		
		trailGroup = new WidgetGroup() {
			public float getPrefWidth() { return trailBtnWidth; }
			public float getPrefHeight() { return trailBtnHeight; }
		};
		
		trailGroup.setTransform(true);
		trailGroup.setOrigin(Align.center);
		trailGroup.addActor(trailButtonHolder);
		//END
		
		anchorImage = new Image(uiData.m_spriteImgCustomTypeAnchorRes.getTypedObject().sprite);
		// The marker starts in the anchor group with bob already running, and it ignores touches
		// so clicks reach the buttons beneath it.
		anchorImage.setOrigin(Align.center);
		anchorImage.addAction(bob);
		anchorImage.setPosition(-5.0f, anchorGroup.getPrefHeight() / 2.0f, Align.center);
		anchorImage.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		
		anchorGroup.addActor(anchorImage);
	}
	
	/**
	 * Creates one CharEntry per character definition in config order, then builds the content
	 * stack for entry 0: background, preview with particles, ring stroke and status icon. The
	 * definition list must not be empty, because both get(0) calls throw otherwise.
	 */
	private void buildCharacterUI(CharSelectPageUIData uiData, CustomUIData charSelectData) 
	{
		// Allocated only when null, which is the case before the first build and after dispose.
		if(entries == null)
			entries = new Array<CharSelectScreen.CharEntry>(true,10);
		
		//Build out the config data first
		Iterator<CharacterDefUIData> iterator = charSelectData.m_characterDefUIArray.iterator();
		while (iterator.hasNext())
		{
			final CharacterDefUIData charData = iterator.next();
			AtlasAnimationResource animationResource = charData.m_characterAnimationArray.getTypedObject();
			final CharacterDesc charDesc = charData.m_characterDesc.getTypedObject();
			// Each entry gets its own AnimatedRegionActor around the definition's animation; this
			// actor is what the preview shows and what chooseCharacter hands to the host.
			final CharEntry newEntry = new CharEntry(new AnimatedRegionActor(animationResource.animation), charDesc.m_metaItemDesc.getTypedObject(), charDesc);
			entries.add(newEntry);
		}
		
		//Start on the first character
		selectedIndex = 0;
		// selectedIndex was just reset to 0, so a build always shows the first character.
		final CharEntry firstEntry = entries.get(0);
		
		MetaItemDesc uiItem = firstEntry.itemDesc;
		MetaItemInfo uiMetaInfo = uiItem != null ? uiItem.info : null;
		// A missing descriptor or info counts as sealed, so the page then shows the seal icon and
		// a black preview.
		int uiItemState = uiMetaInfo != null ? uiMetaInfo.m_itemState : MetaItemInfo.STATE_SEALED;
		// As in selectCharacter, an item that is not owned yet is listened to while it is shown.
		if(uiItem != null && uiItemState != MetaItemInfo.STATE_OWNED) {
			MainGame.instance.getPlayerMeta().addListener(uiItem.getId(), this);
		}
		
		//Background behind the character
		backgroundImage = new Image(uiData.m_spriteCharSelectBackgroundRes.getTypedObject().sprite);
		backgroundImage.setOrigin(Align.center);
		backgroundImage.setPosition(0.0f, 0.0f, Align.center);
		backgroundImage.setScale(0.89f);
		
		final Image strokeImage = new Image(uiData.m_spriteCircleStrokeBackgroundRes.getTypedObject().sprite);
		strokeImage.setOrigin(Align.center);
		strokeImage.setPosition(0, 0, Align.center);
		
		//Lock icons
		lockedDrawable = new TextureRegionDrawable(uiData.m_spriteImgCustomLocked.getTypedObject().sprite);
		sealedDrawable = new TextureRegionDrawable(uiData.m_spriteImgCustomSealed.getTypedObject().sprite);
		
		statusIcon = new Image();
		statusIcon.setOrigin(Align.center);
		// The two drawables must exist before this call, since it picks one of them by state.
		updateStatusIcon(uiItemState);
		
		// Scales between 1.05 and 0.95, 0.7 s each way, forever; refreshStatusIcon adds an
		// identical pulse after each icon change.
		final com.badlogic.gdx.scenes.scene2d.actions.RepeatAction lockedAnim = Actions.forever(
				Actions.sequence(
						Actions.scaleTo(1.05f, 1.05f, .7f),
						Actions.scaleTo(.95f, .95f, .7f)
						)
				);
		
		statusIcon.addAction(lockedAnim);
		statusIcon.addListener(new com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
			@Override
			public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
				// Returning false while locked leaves the touch unhandled; otherwise the touch is
				// consumed whatever the item's state.
				if(CharSelectScreen.this.isInputLocked())
					return false;
				
				// Looks the entry up through selectedIndex at touch time, not through the entry
				// shown when the listener was made.
				final MetaItemDesc innerMetaItem = entries.get(selectedIndex).itemDesc;
				final int innerAppState = innerMetaItem.info.m_itemState; 
				// A locked item asks the meta manager for a store-purchase unlock with the
				// localized key prompt, and a sealed one shows the unlock-previous prompt.
				// updateStatusIcon makes the icon untouchable for any other state.
				if(innerAppState == MetaItemInfo.STATE_LOCKED) {
					MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();
					if(audioData.m_soundOk != null) {
						audioData.m_soundOk.getTypedObject().play();
					}
					
					MainGame.instance.getPlayerMeta().requestUnlock(innerMetaItem, MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, MainGame.instance.localize("ID_UNLOCKKEYCHAR"));
				} else if(innerAppState == MetaItemInfo.STATE_SEALED) {
					CharSelectScreen.this.showUnlockPreviousPrompt();
				}
				
				return true;
			}
		});
		
		WidgetGroup unlockSlide = new WidgetGroup(statusIcon);
		// Sits 120 px below the stack's center; updateStatusIcon places the icon at the same
		// offset inside this group.
		unlockSlide.setPosition(0, -120.0f, Align.center);
		
		//Root info group
		infoGroup = new WidgetGroup();
		infoGroup.setTransform(true);
		infoGroup.setOrigin(Align.center); //Center over background
		
		//Main content
		contentTable = new Stack();
		contentTable.addActor(backgroundImage);
		contentTable.addActor(new Container<WidgetGroup>(infoGroup));
		contentTable.addActor(strokeImage);
		contentTable.addActor(new Container<WidgetGroup>(unlockSlide));
		
		AtlasAnimationResource characterResource = charSelectData.m_characterDefUIArray.get(0).m_characterAnimationArray.getTypedObject();
		// Built from the first definition's animation, then switched to entry 0's own actor by the
		// updatePreview call at the end of this method.
		characterPreview = new SpinningImage(new AnimatedRegionActor(characterResource.animation));
		characterPreview.setOrigin(Align.center);
		characterPreview.setPosition(0.0f, 0.0f, Align.center);
		
		characterParticles = new ParticleEmitter(null);
		characterParticles.setOrigin(Align.center);
		characterParticles.setScale(.58f);

		infoGroup.addActor(characterParticles);
		infoGroup.addActor(characterPreview);
		
		updatePreview(firstEntry.resource, uiItemState);
	}
	
	/**
	 * Builds the confirm button with its price or select overlay and attaches click handling to it
	 * and to the host's buy-key button. It must run after buildCharacterUI because it reads
	 * entries.
	 */
	private void buildActionButtons(CustomUIData uiData)
	{
		final MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();
		MetaItemDesc uiMetaDesc = entries.get(selectedIndex).itemDesc;
		
		//Confirm button
		com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle btnConfirmStyle = new com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle();
		NinePatchDrawable drawableUp = new NinePatchDrawable(host.uiData.m_charSelectPageUIData.m_ninePatchBtnCharSelectUpRes.getTypedObject().ninePatch);
		NinePatchDrawable drawableDown = new NinePatchDrawable(host.uiData.m_charSelectPageUIData.m_ninePatchBtnCharSelectDownRes.getTypedObject().ninePatch);	
		btnConfirmStyle.up = drawableUp;
		btnConfirmStyle.down = drawableDown;
		
		confirmButton = new com.badlogic.gdx.scenes.scene2d.ui.Button(btnConfirmStyle);
		confirmButton.setTransform(true);
		confirmButton.setOrigin(Align.center);
		
		// setOrigin(Align.center) uses the size at the time of the call; running it again on a
		// later frame, after layout has sized the button, keeps scale actions centered.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				confirmButton.setOrigin(Align.center);
			}
		});
		
		confirmButton.addListener(new FadeOutButton(confirmButton){
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				
				if(CharSelectScreen.this.isInputLocked())
					return;
				
				// Owned plays the notification sound, commits the character and asks the host for
				// page 1. Locked requests an unlock paid with game currency and no prompt text.
				// Sealed does nothing here, and updateConfirmState also disables the button for
				// that state.
				final CharEntry curEntry = entries.get(selectedIndex);
				MetaItemDesc innerMetaItem = curEntry.itemDesc;
				MetaItemInfo innerItemInfo = innerMetaItem.info;
				
				final int appState = innerItemInfo.m_itemState; 
				if(appState == MetaItemInfo.STATE_OWNED) {
					if(audioData.m_soundNotif != null) {
						audioData.m_soundNotif.getTypedObject().play();
					}
					
					chooseCharacter(curEntry);
					host.requestPage(1);
				} else if(appState == MetaItemInfo.STATE_LOCKED) {
					MainGame.instance.getPlayerMeta().requestUnlock(innerMetaItem, MetaItemInfo.UNLOCK_SOURCE_GAMEPURCHASE, null);
				}
			}
		});
		
		// The buy-key button belongs to the host, and this listener acts only when the shown item
		// is locked, requesting the same store-purchase unlock as the lock icon.
		host.btnBuyKey.addListener(new FadeOutButton(host.btnBuyKey) {
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				
				if(CharSelectScreen.this.isInputLocked())
					return;
				
				final MetaItemDesc uiDesc = entries.get(selectedIndex).itemDesc;
				MetaItemInfo curInfo = uiDesc.info;
				int appState = curInfo.m_itemState;
				
				if(appState == MetaItemInfo.STATE_LOCKED) {
					if(audioData.m_soundOk != null) {
						audioData.m_soundOk.getTypedObject().play();
					}
					
					MainGame.instance.getPlayerMeta().requestUnlock(uiDesc, MetaItemInfo.UNLOCK_SOURCE_STOREPURCHASE, MainGame.instance.localize("ID_UNLOCKKEYCHAR"));
				}
			}
		});

		final Image currencyImg = new Image(host.uiData.m_spriteImgCurrency.getTypedObject().sprite);
		// Width is read before the 0.9 scale, which changes drawing but not layout size; the cost
		// row uses it as the icon cell's fixed width.
		final float currencyW = currencyImg.getWidth();
		currencyImg.setOrigin(Align.center);
		currencyImg.setScale(0.9f);
		
		final Label.LabelStyle costLabelStyle = new Label.LabelStyle();
		costLabelStyle.font = host.bootstrap.getFont();
		
		costLabel = new Label("10000", costLabelStyle);
		costLabel.setAlignment(Align.left);
		costLabel.setFontScale(0.7f);
		
		selectImage = new Image(uiData.m_spriteBtnSelect.getTypedObject().sprite);
		selectImage.setOrigin(Align.center);
		selectImage.setScale(1.2f);
		
		// Currency icon with 45 px of left padding, then the label filling the remaining width;
		// filling the parent lets the row span the whole price stack.
		costRow = new Table();
		costRow.add(currencyImg).padLeft(45.0f).padRight(5.0f).left().width(currencyW);
		costRow.add(costLabel).padLeft(5.0f).expandX().padRight(30.0f);
		costRow.setFillParent(true);
		
		priceTable = new Stack();
		priceTable.setTransform(true);
		// Deferred like the confirm button's origin, so the price stack pivots on its laid-out
		// center.
		Gdx.app.postRunnable(new Runnable() 
		{
			@Override
			public void run() {
				priceTable.setOrigin(Align.center);
			}
		});
		
		priceTable.setFillParent(true);
		// The cost row and the select image overlap in this stack; updateCostDisplay keeps at most
		// one of them visible.
		priceTable.addActor(costRow);
		priceTable.addActor(new Container<Image>(selectImage));
		// Uses the entry shown at build time, which is entry 0.
		updateCostDisplay(uiMetaDesc);
		
		// Added as a free child of the button rather than as a cell; fill-parent makes it span the
		// button.
		confirmButton.addActor(priceTable);
	}
	
	/**
	 * Slides the host's buy-key button in only when the item is locked and has a store id, and out
	 * otherwise. A null desc counts as STATE_NONE and therefore always slides it out.
	 */
	private void updateLockSlide(MetaItemDesc desc)
	{
		final int uiAppState = desc != null ? desc.info.m_itemState : MetaItemInfo.STATE_NONE; 
		final com.badlogic.gdx.scenes.scene2d.ui.ImageButton btnBuyKey = host.btnBuyKey;
		// The button's touchable flag serves as the shown flag; each branch slides only when that
		// flag disagrees with the wanted state.
		final boolean btnVisible = btnBuyKey.isTouchable();
		
		if(uiAppState == MetaItemInfo.STATE_LOCKED && desc.hasStoreId()) {
			if(!btnVisible) {
				// Showing uses offset -200, true and a 0.1 s delay; hiding uses +200, false and no
				// delay, the mirror move.
				host.slideGroup(btnBuyKey, MoveUtils.offset(-200.0f, 0.0f), true, 0.1f);
			}
		} else {
			if(btnVisible) {
				host.slideGroup(btnBuyKey, MoveUtils.offset(200.0f, 0.0f), false, 0.0f);
			}
		}
	}
	
	/**
	 * An index equal to initialIndex, the last selection, leaves selectedIndex unchanged.
	 */
	private void setSelection(int newIndex)
	{
		if(newIndex != initialIndex) {
			selectedIndex = newIndex;
			initialIndex = newIndex;
		}
	}
	
	/**
	 * Owned shows only the select image, sealed shows neither, and any other state shows the cost
	 * row with m_gameCurrencyCost; for example, a cost of 250 sets the label text to 250. uiDesc
	 * and its info must not be null.
	 */
	private void updateCostDisplay(MetaItemDesc uiDesc)
	{
		final int uiAppState = uiDesc.info.m_itemState;
		
		if(uiAppState == MetaItemInfo.STATE_OWNED) {
			costRow.setVisible(false);
			(selectImage).setVisible(true);
		} else {
			if(uiAppState == MetaItemInfo.STATE_SEALED) {
				costRow.setVisible(false);
			} else {
				final int inCost = uiDesc.m_gameCurrencyCost;
				costLabel.setText(String.format("%d", inCost));
				costRow.setVisible(true);
			}
			
			selectImage.setVisible(false);
		}
	}
	
	/**
	 * Clamps the index, moves the meta listener from the old item to the new one, and refreshes
	 * every part that depends on the item, returning false with no change while input is locked.
	 * Example: moving from an owned entry to a locked one sets appChanged, so the price and
	 * confirm button refresh too; between two owned entries they are left as they are.
	 */
	private boolean selectCharacter(int newIndex)
	{
		if(isInputLocked())
			return false;
		
		// Saved before the clamp so the old item's state and listener can still be looked up.
		final int oldIndex = selectedIndex;
		
		// Bounds any index; for example, 7 with 5 entries becomes 4.
		selectedIndex = MathUtils.clamp(newIndex, 0, entries.size - 1);
		
		int previousState = entries.get(oldIndex).itemDesc.info.m_itemState;
		
		MetaItemDesc itemDesc = entries.get(selectedIndex).itemDesc;
		MetaItemInfo itemInfo = itemDesc.info;
		
		int newAppState = itemInfo.m_itemState;
		final boolean appChanged = previousState != newAppState;
		
		//Update our listener hooks
		final MetaItemDesc oldItem = entries.get(oldIndex).itemDesc;
		final MetaItemDesc newItem = itemDesc;
		
		// The old listener is removed only when the item differs, so reselecting the same entry
		// keeps it. The new one is added whenever the item is not owned.
		if(oldItem != null && oldItem != newItem) {
			MainGame.instance.getPlayerMeta().removeListener(oldItem.getId(), this);
		}
		
		if(newAppState != MetaItemInfo.STATE_OWNED) {
			MainGame.instance.getPlayerMeta().addListener(newItem.getId(), this);
		}
		
		//Update bg color
		updateBackground(itemInfo.m_itemState);

		//Update the preview
		refreshPreview();
		
		//Replace the icon
		refreshStatusIcon();

		//Update the unlock call to action slider
		updateLockSlide(newItem);

		//If the item category has changed, swap out the buttons
		if(appChanged) {
			refreshPriceTable();
			refreshConfirmButton();
		}

		//update nav arrow states
		host.updateArrowStates(selectedIndex, 0, entries.size, true);
		
		// True means the change was started; the refresh animations themselves run later.
		return true;
	}
	
	/**
	 * Sealed and locked fade the background to 0.8 alpha over 0.55 s; every other state fades it
	 * back to 1.
	 */
	private void updateBackground(int itemAppState)
	{
		if(itemAppState == MetaItemInfo.STATE_SEALED || itemAppState == MetaItemInfo.STATE_LOCKED) {
			backgroundImage.addAction(Actions.alpha(0.8f, 0.55f));
		} else {
			backgroundImage.addAction(Actions.alpha(1.0f, 0.55f));
		}
	}
	
	/**
	 * Sealed and locked show their icon and accept touches, and any other state hides the icon and
	 * blocks touches. After a drawable swap the icon is resized to its preferred size and
	 * re-centered 120 px below its group's origin, so each drawable shows at its own size.
	 */
	private void updateStatusIcon(int itemAppState)
	{
		final Drawable icon;
		if(itemAppState == MetaItemInfo.STATE_SEALED) {
			icon = sealedDrawable;
			statusIcon.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
		} else if(itemAppState == MetaItemInfo.STATE_LOCKED) {
			icon = lockedDrawable;
			statusIcon.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
		} else {
			icon = null;
			statusIcon.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled); //Turn off the icon
			statusIcon.setVisible(false);
		}
		
		if(icon != null) {
			statusIcon.setVisible(true);
			statusIcon.setDrawable(icon);
			statusIcon.setSize(statusIcon.getPrefWidth(), statusIcon.getPrefHeight());
			statusIcon.setPosition(0, -120.0f, Align.center);
			statusIcon.setOrigin(Align.center);
		}
	}
	
	/**
	 * Sealed disables the confirm button and blocks touches on it; every other state enables it.
	 */
	private void updateConfirmState(int itemAppState)
	{
		if(itemAppState == MetaItemInfo.STATE_SEALED) {
			confirmButton.setDisabled(true);
			confirmButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		} else {
			confirmButton.setDisabled(false);
			confirmButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
		}
	}
	
	/**
	 * Runs the host's transition on the icon with the host's input lock. The first runnable
	 * applies the icon for the state read when it runs, and the second adds a fresh scale pulse.
	 */
	private void refreshStatusIcon()
	{
		MainMenuScreen.runTransition(
				statusIcon, 
				new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
					@Override
					public void run() 
					{ 
						MetaItemInfo itemInfo = currentInfo();
						updateStatusIcon(itemInfo.m_itemState);
					}
				},
				new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
					@Override
					public void run() 
					{ 
						com.badlogic.gdx.scenes.scene2d.actions.RepeatAction lockedAnim = Actions.forever(
								Actions.sequence(
										Actions.scaleTo(1.05f, 1.05f, .7f),
										Actions.scaleTo(.95f, .95f, .7f)
										)
								);
						
						statusIcon.addAction(lockedAnim);
					}
				},
				host.getInputLock()
		);
	}
	
	/**
	 * The runnable reads selectedIndex when it runs, so rapid navigation ends on the latest entry
	 * rather than the one current when the transition started.
	 */
	private void refreshPreview()
	{
		MainMenuScreen.runTransition(
				infoGroup, 
				new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
					@Override
					public void run() 
					{
						final CharEntry charEntry = entries.get(selectedIndex);
						final MetaItemInfo itemInfo = charEntry.itemDesc.info;
						updatePreview(charEntry.resource, itemInfo.m_itemState);
					}
				},
				null,
				host.getInputLock()
		);
	}
	
	/**
	 * Cancels any running button actions and disables the button at once. It then fades to 0.3
	 * alpha for sealed or 1 otherwise over 0.2 s, after which updateConfirmState sets the final
	 * enabled state.
	 */
	private void refreshConfirmButton()
	{
		//Begin animation sequence
		confirmButton.getActions().clear();
		
		// A pooled LockAction, tied to the host's input lock through replaceLock, holds the fade
		// and the state update in order.
		final LockAction action = Actions.action(LockAction.class);
		action.replaceLock(host.getInputLock());
		confirmButton.setDisabled(true);
		confirmButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		
		// The state is captured now, so the final update uses it even if the selection changes
		// before the fade ends.
		final int stateNow = currentInfo().m_itemState;
		action.addAction(Actions.alpha(stateNow == MetaItemInfo.STATE_SEALED ? 0.3f : 1.0f, 0.2f));
		action.addAction(new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
			@Override
			public void run() {
				updateConfirmState(stateNow);
			}
		});
		
		confirmButton.addAction(action); 
	}
	
	/**
	 * Transitions the price stack, applying updateCostDisplay for the entry selected when the
	 * runnable runs.
	 */
	private void refreshPriceTable()
	{
		MainMenuScreen.runTransition(
				priceTable, 
				new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
					@Override
					public void run() 
					{
						final MetaItemDesc itemDesc = entries.get(selectedIndex).itemDesc;
						updateCostDisplay(itemDesc);
					}
				},
				null,
				host.getInputLock()
		);
	}
	
	/**
	 * Needs entries built and a non-null item descriptor on the selected entry.
	 */
	private MetaItemInfo currentInfo()
	{
		return entries.get(selectedIndex).itemDesc.info;
	}
	
	/**
	 * Initial screen item factory 
	 */
	@Override
	Table build(com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle buttonStyle) 
	{
		// Order matters: buildCharacterUI creates entries, which buildActionButtons reads, and the
		// selector buttons come last. Content and confirm button fill the host's center spacer,
		// the selector groups and the corner stack fill its end spacer, and the center spacer is
		// returned.
		CharSelectPageUIData uiData = host.uiData.m_charSelectPageUIData;
		CustomUIData charSelectData = MainGame.instance.bootstrap.getCustomUIData();
		
		//Build out the character UI
		buildCharacterUI(uiData, charSelectData);
		buildActionButtons(charSelectData);
		
		host.centerSpacer.add(contentTable).expand().bottom().padBottom(35.0f);
		host.centerSpacer.row();
		host.centerSpacer.add(confirmButton).expandX().fillX();
		
		//Build out the selector buttons
		buildSelectorButtons(uiData);
		
		Stack cornerTable = new Stack();
		
		// The three host buttons share one cell, stacked over each other.
		cornerTable.add(new Container<>(host.btnCustom));
		cornerTable.add(new Container<>(host.btnBuyKey));
		cornerTable.add(new Container<>(host.btnRewardedAd));
		
		//Create end group
		host.endSpacer.add(new Container<WidgetGroup>(anchorGroup)).expand().bottom().padBottom(35);
		host.endSpacer.row();
		host.endSpacer.add(new Container<WidgetGroup>(trailGroup)).expand().bottom().padBottom(35);
		host.endSpacer.row();
		host.endSpacer.add(cornerTable).expandX().fillX();
		
		pageActive = true;

		return host.centerSpacer;
	}
	
	/**
	 * Matches by reference, so only the same CharacterDesc instance finds its actor. Returns null
	 * when nothing matches or when entries is null, before build or after dispose.
	 */
	public final AnimatedRegionActor findAnimation(CharacterDesc characterDesc) 
	{
		if(entries != null) {
			Iterator<CharEntry> iterator = entries.iterator();
			while (iterator.hasNext()) {
				CharEntry charEntry = iterator.next();
				if(charEntry.charDesc == characterDesc) {
					return charEntry.resource;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Clears each entry before clearing the list, then drops every widget reference. build has
	 * to run again before this page can be used.
	 */
	@Override
	public void dispose() 
	{
		pageActive = false;
		
		if(entries != null) {
			// selectCharacter moves the listener to each newly shown item, so the selected item is
			// the only one it can still be registered on.
			MainGame.instance.getPlayerMeta().removeListener(entries.get(selectedIndex).itemDesc.getId(), this);
			Iterator<CharEntry> iterator = entries.iterator();
			while (iterator.hasNext()) {
				iterator.next().clear();
			}
			
			entries.clear();
		}
		
		anchorImage = null;
		trailGroup = null;
		anchorGroup = null;
		contentTable = null;
		backgroundImage = null;
		statusIcon = null;
		lockedDrawable = null;
		sealedDrawable = null;
		infoGroup = null;
		characterParticles = null;
		characterPreview = null;
		confirmButton = null;
		costLabel = null;
		costRow = null;
		selectImage = null;
		priceTable = null;
		entries = null;
		anchorButton = null;
		trailButton = null;
	}
	
	//Update our UI if the app state changes
	@Override
	public void onItemUpdated(int id, int prevState, int nextState) 
	{
		// Ignores updates for every item except the one shown. For that item it refreshes preview,
		// icon, price and confirm button, sets the background from nextState, then unregisters;
		// selectCharacter registers again when an unowned item is next shown.
		final MetaItemDesc uiItem = entries.get(selectedIndex).itemDesc;
		
		if(id == uiItem.getId()) {
			refreshPreview();
			refreshStatusIcon();
			updateBackground(nextState);
			
			//Only slide the buy-key button while on page 3
			if(host.getCurrentPage() == 3) {
				updateLockSlide(uiItem);
			}
			
			refreshPriceTable();
			refreshConfirmButton();
			
			//Stop listening once the displayed item changed state
			MainGame.instance.getPlayerMeta().removeListener(uiItem.getId(), this);
		}
	}
	
	@Override
	public void onItemCompleted(int itemId) {
	}
	
	/**
	 * Sequence to show or hide the confirm button
	 * 
	 * @param show show/hide
	 * @param inDelay delay before animating
	 */
	void animateConfirmButton(final boolean show, float inDelay)
	{
		// lockInput here pairs with unlockInput in the final runnable, so input stays locked for
		// the delay plus the animation.
		final SequenceAction seq = Actions.action(SequenceAction.class);
		host.lockInput();
		
		confirmButton.setVisible(true);
		confirmButton.setLayoutEnabled(false);
		
		AlphaAction fadeAction = null;
		
		if(show) {
			// Showing starts from alpha 0 and fades to 0.3 for a sealed item or 1 otherwise, the
			// same values refreshConfirmButton uses; hiding disables the button before it moves.
			final int itemAppState = currentInfo().m_itemState;
			fadeAction = Actions.alpha(itemAppState == MetaItemInfo.STATE_SEALED ? 0.3f : 1.0f, .2f, com.badlogic.gdx.math.Interpolation.fade);
			confirmButton.getColor().a = 0.0f;
		} else {
			confirmButton.setDisabled(true);
			confirmButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		}
		
		// A parallel lasts as long as its longest part. Example: showing with a 0.1 s delay takes
		// 0.1 + 0.2 s, while hiding with no delay takes 0.3 s because the fade outlasts the 0.2 s
		// move.
		if(inDelay > 0.0f) {
			seq.addAction(Actions.delay(inDelay));
		}
		
		// The move is +200 when showing and -200 when hiding. It matches the -200 offset that
		// hide applies.
		seq.addAction(Actions.parallel(
			!show ? Actions.fadeOut(0.3f, com.badlogic.gdx.math.Interpolation.fade) : fadeAction,
			Actions.moveBy(0.0f, (!show ? -1.0f : 1.0f) * 200.0f, 0.2f, show ? com.badlogic.gdx.math.Interpolation.pow3Out : com.badlogic.gdx.math.Interpolation.linear)
			)
		);
		
		seq.addAction(new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
			@Override
			public void run() {
				if(show) {
					updateConfirmState(currentInfo().m_itemState); //This will tell the confirm button it's on/off
					confirmButton.setLayoutEnabled(true); //Force
				} else {
					// Hidden only after the fade and move have finished.
					confirmButton.setVisible(false);
				}
				
				host.unlockInput();
			}
		});
		
		confirmButton.addAction(seq);
	}
	
	/**
	 * Steps to the next or previous character
	 */
	public boolean navigate(boolean next)
	{
		// Stays put at either end and returns false without calling selectCharacter. The analytics
		// event is sent on every call, even at an end or while input is locked, and names the
		// entry at selectedIndex afterwards.
		int newIndex; 
		boolean retVal;
		
		if(next) {
			if(selectedIndex >= entries.size - 1) {
				retVal = false;
			} else {
				newIndex = selectedIndex + 1;
				retVal = selectCharacter(newIndex);
			}
		} else {
			if(selectedIndex <= 0) {
				retVal = false;
			} else {
				newIndex = selectedIndex - 1;
				retVal = selectCharacter(newIndex);
			}
		}
		
		final CharEntry charEntry = entries.get(selectedIndex);
		MainGame.instance.getAnalytics().onEvent(Integer.toString(charEntry.charDesc.getId()), charEntry.itemDesc.m_storeId, "character", "nav_button");
		
		return retVal;
	}
	
	/**
	 * Plays the error sound, then shows a confirm dialog with the localized unlock-previous text
	 * and an OK label; its runnable plays the notification sound. Each sound plays only when its
	 * audio entry is set.
	 */
	public void showUnlockPreviousPrompt()
	{
		final MainMenuAudioData audioData = MainGame.instance.bootstrap.getMainMenuAudioData();
		
		if(audioData.m_soundError != null) {
			audioData.m_soundError.getTypedObject().play();
		}
		
		MainGame.instance.getLoadTracker().showConfirm(
				null, 
				MainGame.instance.localize("ID_UNLOCKPREVCHAR"), 
				MainGame.instance.localize("ID_OK"), 
				null,
				new Runnable() {
					@Override
					public void run() {
						if(audioData.m_soundNotif != null) {
							audioData.m_soundNotif.getTypedObject().play();
						}
					}
				},
				null);
	}
	
	/**
	 * Fades and scales the content table in or out
	 */
	void animateContent(final boolean show, float inDelay) 
	{
		// As with the confirm button, the lock taken here is released in the final runnable.
		// Showing starts at scale 0.2 and alpha 0 and grows to 1 with swingOut over 0.35 s; hiding
		// shrinks to 0.2 over 0.3 s while fading out in 0.2 s, then hides the table.
		SequenceAction seq = Actions.action(SequenceAction.class);
		host.lockInput();
		
		// Transform must be on for the scale to affect the children, and the centered origin makes
		// the table grow from its middle.
		contentTable.setOrigin(Align.center);
		contentTable.setTransform(true);
		
		if(show) {
			contentTable.setScale(0.2f);
			contentTable.setVisible(true);
			contentTable.getColor().a = 0.0f;
		} else {
			// Layout stays off from here and is turned back on only at the end of a show.
			contentTable.setLayoutEnabled(false);
		}
		
		if(inDelay > 0.0f) {
			seq.addAction(Actions.delay(inDelay));
		}

		com.badlogic.gdx.math.Interpolation ease = com.badlogic.gdx.math.Interpolation.fade;
	
		seq.addAction(Actions.parallel(
				show ? Actions.fadeIn(0.35f, ease) : Actions.fadeOut(0.2f, ease),
				Actions.scaleTo(
						show ? 1.0f : 0.2f, 
						show ? 1.0f : 0.2f, 
						show ? 0.35f : 0.3f,
						show ? com.badlogic.gdx.math.Interpolation.swingOut : com.badlogic.gdx.math.Interpolation.linear
						)
				)
		);
		
		seq.addAction(new com.badlogic.gdx.scenes.scene2d.actions.RunnableAction() {
			@Override
			public void run() {
				if(show) {
					contentTable.setLayoutEnabled(true);
				} else {
					contentTable.setVisible(false);
				}
				
				host.unlockInput();
			}
		});
		
		contentTable.addAction(seq);
	}
	
	/**
	 * Delegates to the host, so this page's handlers follow the host's lock.
	 */
	@Override
	public boolean isInputLocked() 
	{
		return host.isInputLocked();
	}

	/**
	 * Puts each part in the start state transitionIn expects. The confirm button goes 200 px down,
	 * to be raised by animateConfirmButton's +200; the content is hidden; both selector groups are
	 * transparent and 200 px right, the opposite of the -200 offset transitionIn slides them by.
	 */
	@Override
	void hide() {
		confirmButton.setLayoutEnabled(false);
		confirmButton.setVisible(false);
		confirmButton.moveBy(0.0f, -200.0f);
		
		contentTable.setLayoutEnabled(false);
		contentTable.setVisible(false);
		
		anchorGroup.setLayoutEnabled(false);
		anchorGroup.setVisible(false);
		anchorGroup.getColor().a = 0.0f;
		anchorGroup.moveBy(200.0f, 0.0f);
		
		//Trail button last
		trailGroup.setLayoutEnabled(false);
		trailGroup.setVisible(false);
		trailGroup.getColor().a = 0.0f;
		trailGroup.moveBy(200.0f, 0.0f);
	}

	/**
	 * Restores arrow states and button checks, sets the host's input-lock callback to commit the
	 * pending page, then slides the host buttons and animates content and confirm button in with
	 * staggered delays.
	 */
	@Override
	void transitionIn() {
		host.updateArrowStates(selectedIndex, 0, entries.size, true);
		
		//Restore the checked state of whichever button holds the icon
		if(anchorGroup.getChildren().size > 1) {
			// The group holding the marker has two children, its button holder and the marker; the
			// other group has only its holder.
			anchorButton.setChecked(true);
			trailButton.setChecked(false);
		} else if(trailGroup.getChildren().size > 1) {
			anchorButton.setChecked(false);
			trailButton.setChecked(true);
		}
		
		// Replaced on each call with a callback that commits the host's pending page.
		host.inputLock.setCallback(new Runnable() {
			@Override
			public void run() {
				host.commitPendingPage();
			}
		});

		//Move buttons in
		if(animateTransitions) {
			// The selector groups slide in only when animateTransitions is set; otherwise they
			// stay as hide left them.
			host.slideGroup(
					anchorGroup, 
					MoveUtils.offset(-200.0f, 0), 
					true, 
					0.15f
			);
			
			host.slideGroup(
					trailGroup, 
					MoveUtils.offset(-200.0f, 0), 
					true, 
					0.125f
			);
		}
		
		host.slideGroup(
				host.btnSettings, 
				MoveUtils.offset(-200.0f, 0), 
				false, 
				0.0f
		);
		
		host.slideGroup(
				host.btnCustom, 
				MoveUtils.offset(200.0f, 0), 
				false, 
				0.0f
		);
		
		// Shows the buy-key button only if the current entry is locked and has a store id.
		updateLockSlide(entries.get(selectedIndex).itemDesc);
		
		host.slideGroup(
				host.btnBack, 
				MoveUtils.offset(200.0f, 0), 
				true, 
				0.1f
		);
		
		// Content starts after 0.07 s and the confirm button after 0.1 s, so the button follows
		// the ring.
		animateContent(true, 0.07f);
		animateConfirmButton(true, 0.1f);
	}

	/**
	 * Mirrors transitionIn: the selector groups slide out when animateTransitions is set, the
	 * buy-key and back buttons leave, settings and custom return, and content and confirm button
	 * animate out with no delay.
	 */
	@Override
	void transitionOut() {
		if(animateTransitions) {
			host.slideGroup(
					anchorGroup, 
					MoveUtils.offset(200.0f, 0), 
					false, 
					0.0f
			);
			
			host.slideGroup(
					trailGroup, 
					MoveUtils.offset(200.0f, 0), 
					false, 
					0.0f
			);
		}
		
		//Always hide
		updateLockSlide(null);
		
		host.slideGroup(
				host.btnBack, 
				MoveUtils.offset(-200.0f, 0), 
				false, 
				0.0f
		);
		
		host.slideGroup(
				host.btnSettings, 
				MoveUtils.offset(200.0f, 0), 
				true, 
				0.1f
		);
		
		host.slideGroup(
				host.btnCustom, 
				MoveUtils.offset(-200.0f, 0), 
				true, 
				0.1f
		);
		
		animateContent(false, 0.0f);
		animateConfirmButton(false, 0.0f);
	}

	@Override
	void onEnter() {}

	@Override
	void pause() {}
}
