package com.peltedor.lr.charselect;

import com.badlogic.gdx.g.a.a.a_2;
import com.badlogic.gdx.g.a.a.b;
import com.badlogic.gdx.g.a.a.m;
import com.badlogic.gdx.g.a.b.ab;
import com.badlogic.gdx.g.a.b.e;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.q;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.c.g;
import com.badlogic.gdx.g.a.c.j;
import com.badlogic.gdx.g.a.c.n;
import com.badlogic.gdx.g_2;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.k;
import com.badlogic.gdx.math.h;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.NexradGame;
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
import com.peltedor.lr.utils.LockAction;
import com.peltedor.lr.utils.MoveUtils;

import java.util.Iterator;

public class CharSelectScreen 
	extends PageBase 
	implements MetaManager.MetaListener 
{
	static boolean animateTransitions;
	
	private boolean pageActive = false;
	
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
		
		public void clear() {
			resource = null;
			itemDesc = null;
			charDesc = null;
		}
	}
	
	private MainMenuScreen host;
	
	private f anchorImage;
	private ab trailGroup;
	private ab anchorGroup;
	private q contentTable;
	private f backgroundImage;
	private f statusIcon;
	private g lockedDrawable;
	private g sealedDrawable;
	private ab infoGroup;
	private ParticleEmitter characterLabel;
	private SpinningImage characterPreview;
	private com.badlogic.gdx.g.a.b.a_2 confirmButton;
	private i costLabel;
	private r costRow;
	private f selectImage;
	private q priceTable;
	private com.badlogic.gdx.g.a.b.g anchorButton;
	private com.badlogic.gdx.g.a.b.g trailButton;
	
	private int selectedIndex;
	private int initialIndex;
	private Array<CharEntry> entries;
	
	CharSelectScreen(ScreenLifecycle host)
	{
		super(host);
		this.host = (MainMenuScreen) host;
	}
	
	private void updatePreview(AnimatedRegionActor resource, int itemState)
	{
		characterPreview.a(itemState == MetaItemInfo.STATE_SEALED ? Color.h : Color.c);
		characterPreview.a(resource);
		characterPreview.c(1);
	}
	
	private void chooseCharacter(final CharEntry entry)
	{	
		NexradGame.instance.characterDesc = entry.charDesc;
		NexradGame.instance.getPlayerData().setSelectedCharacter(entry.charDesc.getId());
		
		NexradGame.instance.getSaveManager().logSelection(Integer.toString(entry.charDesc.getId()), entry.itemDesc.m_storeId, "character");
		
		host.onCharacterChosen(entry.charDesc, entry.resource);
	}
	
	/**
	 * Builds the two selector buttons and the icon that marks which one is selected. Every value
	 * an anonymous listener reads is kept in a final local because Java only lets inner classes
	 * capture final or effectively final locals.
	 */
	private void buildSelectorButtons(CharSelectPageUIData uiData) 
	{
		//Dumb animation for the anchor icon
		com.badlogic.gdx.g.a.a.i bob = a_2.a(a_2.a(a_2.a(5.0f, 0.0f, .5f), a_2.a(-5.0f, 0.0f, .5f)));
		// One shared action serves both buttons, so each click restarts it before attaching it
		// again.
		final com.badlogic.gdx.g.a.a_2 pulse = a_2.a(
				a_2.b(1.0f, 1.0f, .5f, com.badlogic.gdx.math.f.O),
				bob
				);
		
		//Buttons
		com.badlogic.gdx.g.a.b.g.a_2 anchorBtnStyle = new com.badlogic.gdx.g.a.b.g.a_2();
		{
			k buttonUp = uiData.m_spriteBtnCustomTypeUp.get().region;
			k buttonDown = uiData.m_spriteBtnCustomTypeDown.get().region;
			
			anchorBtnStyle.b = anchorBtnStyle.a = new n(buttonDown);
			anchorBtnStyle.f = new n(buttonUp);
			
			//Checked button
			com.badlogic.gdx.g.a.b.g.a_2 anchorBtn = new com.badlogic.gdx.g.a.b.g.a_2(anchorBtnStyle);
			k regionAnchor = uiData.m_spriteBtnCustomTypeChar.get().region;
			anchorBtn.p = new n(regionAnchor);
			anchorButton = new com.badlogic.gdx.g.a.b.g(anchorBtn);
			anchorButton.b_(true);
			anchorButton.c(1);
		}
		
		final float btnWidth = anchorButton.p(), btnHeight = anchorButton.q();
		
		//Click handling for the anchor button
		anchorButton.a(new FadeOutButton(anchorButton) {
			@Override
			public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
				super.b(event, x, y);
				
				// Ignores clicks while the host input lock is held, so a tap during a transition
				// cannot move the icon halfway.
				if(CharSelectScreen.this.isLocked())
					return;
				
				// Moves the icon out of the trail group into the anchor group. transitionIn later
				// finds the active button by checking which group holds more than one child.
				trailGroup.d(anchorImage);
				anchorGroup.c(anchorImage);
				anchorImage.a(-5.0f, btnHeight / 2.0f, 1);
				anchorImage.b().d();
				
				pulse.b(); //Restart the pulse
				
				anchorImage.g(2.5f);
				anchorImage.a(pulse);
				
				CharSelectScreen.this.setSelection(0);
				
				// Both checked states are set here, so exactly one of the two buttons ends up
				// checked.
				anchorButton.d(true);
				trailButton.d(false);
			}
		});
		
		//Sub-group of button
		final e<com.badlogic.gdx.g.a.b.g> anchorButtonHolder = new e<com.badlogic.gdx.g.a.b.g>(anchorButton);
		anchorButtonHolder.a(btnWidth / 2.0f, btnHeight / 2.0f, 1);
		
		// The group's size comes from the button size captured before the button was wrapped.
		anchorGroup = new ab() {
			public float T() { return btnWidth; }
			public float U() { return btnHeight; }
		};
		
		anchorGroup.b_(true);
		anchorGroup.c(1);
		anchorGroup.c(anchorButtonHolder);
		//END
		
		//Second button
		com.badlogic.gdx.g.a.b.g.a_2 trailBtnStyle = new com.badlogic.gdx.g.a.b.g.a_2(anchorBtnStyle);
		{
			k regionTrail = uiData.m_spriteBtnCustomTypeTrail.get().region;
			trailBtnStyle.p = new f(regionTrail).I();
		}
		
		//Trail Button!
		trailButton = new com.badlogic.gdx.g.a.b.g(trailBtnStyle);
		trailButton.b_(true);
		trailButton.c(1);
		
		//Scoped buttons so we can reference btn width
		//We need this to position the icon
		final float trailBtnWidth = trailButton.p();
		final float trailBtnHeight = trailButton.q();
		
		//Set up action button
		trailButton.a(new FadeOutButton(trailButton) {
			@Override
			public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
				super.b(event, x, y);
				
				if(CharSelectScreen.this.isLocked())
					return;
				
				anchorGroup.d(anchorImage);
				trailGroup.c(anchorImage);
				anchorImage.a(-5.0f, trailBtnHeight / 2.0f, 1);
				anchorImage.b().d();
				
				pulse.b(); //Restart the pulse
				anchorImage.g(2.5f);
				anchorImage.a(pulse);
				
				CharSelectScreen.this.setSelection(1);
				
				anchorButton.d(false);
				trailButton.d(true);
			}
		});
		
		//Holder for the trail button
		final e<com.badlogic.gdx.g.a.b.g> trailButtonHolder = new e<com.badlogic.gdx.g.a.b.g>(trailButton);
		trailButtonHolder.a(trailBtnWidth / 2.0f, trailBtnHeight / 2.0f);
		
		trailGroup = new ab() {
			public float T() { return trailBtnWidth; }
			public float U() { return trailBtnHeight; }
		};
		
		trailGroup.b_(true);
		trailGroup.c(1);
		trailGroup.c(trailButtonHolder);
		//END
		
		anchorImage = new f(uiData.m_spriteImgCustomTypeAnchorRes.get().region);
		// The icon starts in the anchor group, which matches selection index 0.
		anchorImage.c(1);
		anchorImage.a(bob);
		anchorImage.a(-5.0f, anchorGroup.U() / 2.0f, 1);
		anchorImage.a(com.badlogic.gdx.g.a.i.disabled);
		
		anchorGroup.c(anchorImage);
	}
	
	/**
	 * Builds one entry per character definition, in definition order. There must be at least one
	 * definition, because entry 0 is read right after the loop.
	 */
	private void buildCharacterUI(CharSelectPageUIData uiData, CustomUIData charSelectData) 
	{
		// entries is created only once. dispose sets it back to null, so a later rebuild starts
		// with an empty list.
		if(entries == null)
			entries = new Array<CharSelectScreen.CharEntry>(true,10);
		
		//Build out the config data first
		Iterator iterator = charSelectData.m_characterDefUIArray.h();
		while (iterator.hasNext())
		{
			final CharacterDefUIData charData = (CharacterDefUIData) iterator.next();
			AtlasAnimationResource animationResource = charData.m_characterAnimationArray.get();
			final CharacterDesc charDesc = charData.m_characterDesc.get();
			final CharEntry newEntry = new CharEntry(new AnimatedRegionActor(animationResource.animation), charDesc.m_metaItemDesc.get(), charDesc);
			entries.a(newEntry);
		}
		
		//Start on the first character
		selectedIndex = 0;
		final CharEntry firstEntry = entries.a(0);
		
		MetaItemDesc uiItem = firstEntry.itemDesc;
		MetaItemInfo uiMetaInfo = uiItem != null ? uiItem.info : null;
		// A missing item descriptor or item info is shown as sealed.
		int uiGameItemIndex = uiMetaInfo != null ? uiMetaInfo.m_itemState : MetaItemInfo.STATE_SEALED;
		
		//Background behind the character
		backgroundImage = new f(uiData.m_spriteCharSelectBackgroundRes.get().region);
		backgroundImage.c(1);
		backgroundImage.a(0.0f, 0.0f, 1);
		backgroundImage.g(0.89f);
		
		final f strokeImage = new f(uiData.m_spriteCircleStrokeBackgroundRes.get().region);
		strokeImage.c(1);
		strokeImage.a(0, 0, 1);
		
		//Lock icons
		lockedDrawable = new n(uiData.m_spriteImgCustomLocked.get().region);
		sealedDrawable = new n(uiData.m_spriteImgCustomSealed.get().region);
		
		statusIcon = new f();
		statusIcon.c(1);
		updateStatusIcon(uiGameItemIndex);
		
		final com.badlogic.gdx.g.a.a.i lockedAnim = a_2.a(
				a_2.a(
						a_2.b(1.05f, 1.05f, .7f),
						a_2.b(.95f, .95f, .7f)
						)
				);
		
		statusIcon.a(lockedAnim);
		// Locked items ask for a key unlock and sealed items show the unlock-previous prompt. The
		// touch is consumed in every case except while input is locked.
		statusIcon.a(new com.badlogic.gdx.g.a.c.e() {
			@Override
			public boolean a(com.badlogic.gdx.g.a.f event, float x, float y, int pointer, int button) {
				if(CharSelectScreen.this.isLocked())
					return false;
				
				final MetaItemDesc innerMetaItem = entries.a(selectedIndex).itemDesc;
				final int innerAppState = innerMetaItem.info.m_itemState; 
				if(innerAppState == MetaItemInfo.STATE_LOCKED) {
					MainMenuAudioData audioData = NexradGame.instance.bootstrap.getMainMenuAudioData();
					if(audioData.m_soundOk != null) {
						audioData.m_soundOk.get().play();
					}
					
					NexradGame.instance.getPlayerMeta().requestUnlock(innerMetaItem, MetaItemInfo.UNLOCK_KEY, NexradGame.instance.localize("ID_UNLOCKKEYCHAR"));
				} else if(innerAppState == MetaItemInfo.STATE_SEALED) {
					CharSelectScreen.this.showUnlockPreviousPrompt();
				}
				
				return true;
			}
		});
		
		ab unlockSlide = new ab(statusIcon);
		unlockSlide.a(0, -120.0f, 1);
		
		//Root info group
		infoGroup = new ab();
		infoGroup.b_(true);
		infoGroup.c(1); //Center over background
		
		//Main content
		contentTable = new q();
		contentTable.c(backgroundImage);
		contentTable.c(new e<ab>(infoGroup));
		contentTable.c(strokeImage);
		contentTable.c(new e<ab>(unlockSlide));
		
		AtlasAnimationResource characterResource = charSelectData.m_characterDefUIArray.a(0).m_characterAnimationArray.get();
		characterPreview = new SpinningImage(new AnimatedRegionActor(characterResource.animation));
		characterPreview.c(1);
		characterPreview.a(0.0f, 0.0f, 1);
		
		characterLabel = new ParticleEmitter(null);
		characterLabel.c(1);
		characterLabel.g(.58f);

		infoGroup.c(characterLabel);
		infoGroup.c(characterPreview);
		
		updatePreview(firstEntry.resource, uiGameItemIndex);
	}
	
	/**
	 * Must run after buildCharacterUI, because it reads the entry at selectedIndex.
	 */
	private void buildActionButtons(CustomUIData uiData)
	{
		final MainMenuAudioData audioData = NexradGame.instance.bootstrap.getMainMenuAudioData();
		MetaItemDesc uiMetaDesc = entries.a(selectedIndex).itemDesc;
		
		//Confirm button
		com.badlogic.gdx.g.a.b.a_2.a_3 btnConfirmStyle = new com.badlogic.gdx.g.a.b.a_2.a_3();
		j drawableUp = new j(host.uiData.m_charSelectPageUIData.m_ninePatchBtnCharSelectUpRes.get().ninePatch);
		j drawableDown = new j(host.uiData.m_charSelectPageUIData.m_ninePatchBtnCharSelectDownRes.get().ninePatch);	
		btnConfirmStyle.a = drawableUp;
		btnConfirmStyle.b = drawableDown;
		
		confirmButton = new com.badlogic.gdx.g.a.b.a_2(btnConfirmStyle);
		confirmButton.b_(true);
		confirmButton.c(1);
		
		g_2.a.a(new Runnable() {
			@Override
			public void run() {
				confirmButton.c(1);
			}
		});
		
		confirmButton.a(new FadeOutButton(confirmButton){
			@Override
			public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
				super.b(event, x, y);
				
				// Only an unlocked character can be chosen. A locked one asks for a currency
				// unlock, and a sealed one does nothing here.
				if(CharSelectScreen.this.isLocked())
					return;
				
				final CharEntry curEntry = entries.a(selectedIndex);
				MetaItemDesc innerMetaItem = curEntry.itemDesc;
				MetaItemInfo innerItemInfo = innerMetaItem.info;
				
				final int appState = innerItemInfo.m_itemState; 
				if(appState == MetaItemInfo.STATE_UNLOCKED) {
					if(audioData.m_soundNotif != null) {
						audioData.m_soundNotif.get().play();
					}
					
					chooseCharacter(curEntry);
					// The character is stored before the page changes, so the next page already
					// sees the new choice.
					host.showPage(1);
				} else if(appState == MetaItemInfo.STATE_LOCKED) {
					NexradGame.instance.getPlayerMeta().requestUnlock(innerMetaItem, MetaItemInfo.UNLOCK_CURRENCY, null);
				}
			}
		});
		
		host.btnBuyKey.a(new FadeOutButton(host.btnBuyKey) {
			@Override
			public void b(com.badlogic.gdx.g.a.f event, float x, float y) {
				super.b(event, x, y);
				
				if(CharSelectScreen.this.isLocked())
					return;
				
				final MetaItemDesc uiDesc = entries.a(selectedIndex).itemDesc;
				MetaItemInfo curInfo = uiDesc.info;
				int appState = curInfo.m_itemState;
				
				if(appState == MetaItemInfo.STATE_LOCKED) {
					if(audioData.m_soundOk != null) {
						audioData.m_soundOk.get().play();
					}
					
					NexradGame.instance.getPlayerMeta().requestUnlock(uiDesc, MetaItemInfo.UNLOCK_KEY, NexradGame.instance.localize("ID_UNLOCKKEYCHAR"));
				}
			}
		});

		final f currencyImg = new f(host.uiData.m_spriteImgCurrency.get().region);
		final float currencyW = currencyImg.p();
		currencyImg.c(1);
		currencyImg.g(0.9f);
		
		final i.a_2 costLabelStyle = new i.a_2();
		costLabelStyle.a = host.bootstrap.getFont();
		
		costLabel = new i("10000", costLabelStyle);
		costLabel.e(8);
		costLabel.i(0.7f);
		
		selectImage = new f(uiData.m_spriteBtnSelect.get().region);
		selectImage.c(1);
		selectImage.g(1.2f);
		
		costRow = new r();
		costRow.e(currencyImg).j(45.0f).l(5.0f).g().a(currencyW);
		costRow.e(costLabel).j(5.0f).k().l(30.0f);
		costRow.g(true);
		
		priceTable = new q();
		priceTable.b_(true);
		g_2.a.a(new Runnable() 
		{
			@Override
			public void run() {
				priceTable.c(1);
			}
		});
		
		priceTable.g(true);
		priceTable.c(costRow);
		priceTable.c(new e<f>(selectImage));
		updateCostDisplay(uiMetaDesc);
		
		confirmButton.c(priceTable);
	}
	
	/**
	 * A null desc maps to STATE_NONE, so the buy-key button slides out. transitionOut relies on
	 * this.
	 */
	private void updateLockSlide(MetaItemDesc desc)
	{
		final int uiAppState = desc != null ? desc.info.m_itemState : MetaItemInfo.STATE_NONE; 
		final com.badlogic.gdx.g.a.b.g btnBuyKey = host.btnBuyKey;
		final boolean btnVisible = btnBuyKey.i();
		
		if(uiAppState == MetaItemInfo.STATE_LOCKED && desc.canUnlockWithKey()) {
			// Slides only when visibility has to change, so repeated calls do not stack up slide
			// actions.
			if(!btnVisible) {
				host.slideGroup(btnBuyKey, MoveUtils.offset(-200.0f, 0.0f), true, 0.1f);
			}
		} else {
			if(btnVisible) {
				host.slideGroup(btnBuyKey, MoveUtils.offset(200.0f, 0.0f), false, 0.0f);
			}
		}
	}
	
	/**
	 * An index equal to initialIndex leaves selectedIndex unchanged.
	 */
	private void setSelection(int newIndex)
	{
		if(newIndex != initialIndex) {
			selectedIndex = newIndex;
		}
	}
	
	/**
	 * Unlocked shows the select image and hides the cost. Sealed hides both. Any other state shows
	 * the cost, for example a cost of 250 becomes the label "250".
	 */
	private void updateCostDisplay(MetaItemDesc uiDesc)
	{
		final int uiAppState = uiDesc.info.m_itemState;
		
		if(uiAppState == MetaItemInfo.STATE_UNLOCKED) {
			costRow.a(false);
			(selectImage).a(true);
		} else {
			if(uiAppState == MetaItemInfo.STATE_SEALED) {
				costRow.a(false);
			} else {
				final int inCost = uiDesc.m_gameCurrencyCost;
				costLabel.a(String.format("%d", inCost));
				costRow.a(true);
			}
			
			selectImage.a(false);
		}
	}
	
	/**
	 * Returns false without changing anything while input is locked. The index is clamped to
	 * 0..size-1, so with 4 entries a request for 7 selects 3.
	 */
	private boolean selectCharacter(int newIndex)
	{
		if(isLocked())
			return false;
		
		final int oldIndex = selectedIndex;
		
		selectedIndex = h.a(newIndex, 0, entries.size - 1);
		
		// The old state is read before any update so it can be compared with the new entry's
		// state.
		int previousState = entries.a(oldIndex).itemDesc.info.m_itemState;
		
		MetaItemDesc itemDesc = entries.a(selectedIndex).itemDesc;
		MetaItemInfo itemInfo = itemDesc.info;
		
		int newAppState = itemInfo.m_itemState;
		final boolean appChanged = previousState != newAppState;
		
		//Update our listener hooks
		final MetaItemDesc oldItem = entries.a(oldIndex).itemDesc;
		final MetaItemDesc newItem = itemDesc;
		
		// The listener moves to the new item. The old one is removed only when the item actually
		// differs, and an unlocked item gets no listener because it has no state left to wait on.
		if(oldItem != null && oldItem != newItem) {
			NexradGame.instance.getPlayerMeta().removeListener(oldItem.getId(), this);
		}
		
		if(newAppState != MetaItemInfo.STATE_UNLOCKED) {
			NexradGame.instance.getPlayerMeta().addListener(newItem.getId(), this);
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
			// The price table and confirm button are rebuilt only when the state category differs
			// from the previous entry.
			refreshPriceTable();
			refreshConfirmButton();
		}

		//update nav arrow states
		host.updateArrowStates(selectedIndex, 0, entries.size, true);
		
		return true;
	}
	
	private void updateBackground(int itemAppState)
	{
		// Sealed and locked both use the dimmer 0.8 value. Every other state uses 1.0.
		if(itemAppState == MetaItemInfo.STATE_SEALED || itemAppState == MetaItemInfo.STATE_LOCKED) {
			backgroundImage.a(a_2.b(0.8f, 0.55f));
		} else {
			backgroundImage.a(a_2.b(1.0f, 0.55f));
		}
	}
	
	private void updateStatusIcon(int itemAppState)
	{
		final g icon;
		if(itemAppState == MetaItemInfo.STATE_SEALED) {
			icon = sealedDrawable;
			statusIcon.a(com.badlogic.gdx.g.a.i.enabled);
		} else if(itemAppState == MetaItemInfo.STATE_LOCKED) {
			icon = lockedDrawable;
			statusIcon.a(com.badlogic.gdx.g.a.i.enabled);
		} else {
			icon = null;
			// Any state other than sealed or locked hides the icon and turns off its input.
			statusIcon.a(com.badlogic.gdx.g.a.i.disabled); //Turn off the icon
			statusIcon.a(false);
		}
		
		if(icon != null) {
			statusIcon.a(true);
			statusIcon.a(icon);
			statusIcon.c(statusIcon.T(), statusIcon.U());
			statusIcon.a(0, -120.0f, 1);
			statusIcon.c(1);
		}
	}
	
	private void updateConfirmState(int itemAppState)
	{
		// Only the sealed state disables the confirm button. Locked stays clickable so that it can
		// start a currency unlock.
		if(itemAppState == MetaItemInfo.STATE_SEALED) {
			confirmButton.e(true);
			confirmButton.a(com.badlogic.gdx.g.a.i.disabled);
		} else {
			confirmButton.e(false);
			confirmButton.a(com.badlogic.gdx.g.a.i.enabled);
		}
	}
	
	/**
	 * The icon is swapped inside a host transition. The pulsing action is attached again
	 * afterwards.
	 */
	private void refreshStatusIcon()
	{
		MainMenuScreen.runTransition(
				statusIcon, 
				new com.badlogic.gdx.g.a.a.k() {
					@Override
					public void e() 
					{ 
						// The state is read when the transition callback runs, not when it is
						// queued, so a later change is still picked up.
						MetaItemInfo itemInfo = currentInfo();
						updateStatusIcon(itemInfo.m_itemState);
					}
				},
				new com.badlogic.gdx.g.a.a.k() {
					@Override
					public void e() 
					{ 
						com.badlogic.gdx.g.a.a.i lockedAnim = a_2.a(
								a_2.a(
										a_2.b(1.05f, 1.05f, .7f),
										a_2.b(.95f, .95f, .7f)
										)
								);
						
						statusIcon.a(lockedAnim);
					}
				},
				host.getInputLock()
		);
	}
	
	private void refreshPreview()
	{
		MainMenuScreen.runTransition(
				infoGroup, 
				new com.badlogic.gdx.g.a.a.k() {
					@Override
					public void e() 
					{
						final CharEntry charEntry = entries.a(selectedIndex);
						final MetaItemInfo itemInfo = charEntry.itemDesc.info;
						updatePreview(charEntry.resource, itemInfo.m_itemState);
					}
				},
				null,
				host.getInputLock()
		);
	}
	
	private void refreshConfirmButton()
	{
		//Begin animation sequence
		confirmButton.b().d();
		
		final LockAction action = a_2.a(LockAction.class);
		action.replaceLock(host.getInputLock());
		// Disabled at once and enabled again only after the fade. stateNow is captured now, and
		// sealed fades to 0.3 instead of 1.0.
		confirmButton.e(true);
		confirmButton.a(com.badlogic.gdx.g.a.i.disabled);
		
		final int stateNow = currentInfo().m_itemState;
		action.a(a_2.b(stateNow == MetaItemInfo.STATE_SEALED ? 0.3f : 1.0f, 0.2f));
		action.a(new com.badlogic.gdx.g.a.a.k() {
			@Override
			public void e() {
				updateConfirmState(stateNow);
			}
		});
		
		confirmButton.a(action); 
	}
	
	private void refreshPriceTable()
	{
		MainMenuScreen.runTransition(
				priceTable, 
				new com.badlogic.gdx.g.a.a.k() {
					@Override
					public void e() 
					{
						final MetaItemDesc itemDesc = entries.a(selectedIndex).itemDesc;
						updateCostDisplay(itemDesc);
					}
				},
				null,
				host.getInputLock()
		);
	}
	
	/**
	 * Info for the entry at selectedIndex.
	 */
	private MetaItemInfo currentInfo()
	{
		return entries.a(selectedIndex).itemDesc.info;
	}
	
	/**
	 * Initial screen item factory 
	 */
	@Override
	r buildRoot(com.badlogic.gdx.g.a.b.g.a_2 buttonStyle) 
	{
		// buildCharacterUI must come before buildActionButtons because it creates entries and sets
		// selectedIndex to 0.
		CharSelectPageUIData uiData = host.uiData.m_charSelectPageUIData;
		CustomUIData charSelectData = NexradGame.instance.bootstrap.getCustomUIData();
		
		//Build out the character UI
		buildCharacterUI(uiData, charSelectData);
		buildActionButtons(charSelectData);
		
		host.centerSpacer.e(contentTable).j().h().k(35.0f);
		host.centerSpacer.ac();
		host.centerSpacer.e(confirmButton).k().c();
		
		//Build out the selector buttons
		buildSelectorButtons(uiData);
		
		q cornerTable = new q();
		
		cornerTable.e(new e<>(host.btnCustom));
		cornerTable.e(new e<>(host.btnBuyKey));
		cornerTable.e(new e<>(host.btnRewardedAd));
		
		//Create end group
		host.endSpacer.e(new e<ab>(anchorGroup)).j().h().k(35);
		host.endSpacer.ac();
		host.endSpacer.e(new e<ab>(trailGroup)).j().h().k(35);
		host.endSpacer.ac();
		host.endSpacer.e(cornerTable).k().c();
		
		pageActive = true;

		return host.centerSpacer;
	}
	
	/**
	 * Matches by reference, not by id. Returns null when nothing matches or after dispose.
	 */
	public final AnimatedRegionActor findAnimation(CharacterDesc characterDesc) 
	{
		if(entries != null) {
			Iterator iterator = entries.h();
			while (iterator.hasNext()) {
				CharEntry charEntry = (CharEntry) iterator.next();
				if(charEntry.charDesc == characterDesc) {
					return charEntry.resource;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Clears each entry before clearing the list, then drops every widget reference. buildRoot has
	 * to run again before this page can be used.
	 */
	@Override
	public void dispose() 
	{
		pageActive = false;
		
		if(entries != null) {
			Iterator iterator = entries.h();
			while (iterator.hasNext()) {
				((CharEntry) iterator.next()).clear();
			}
			
			entries.d();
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
		characterLabel = null;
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
	public void onItemStateChanged(int id, int prevState, int nextState) 
	{
		// Reacts only to the item currently shown. Events for other ids are ignored.
		final MetaItemDesc uiItem = entries.a(selectedIndex).itemDesc;
		
		if(id == uiItem.getId()) {
			final MetaItemInfo itemInfo = uiItem.info;
			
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
			NexradGame.instance.getPlayerMeta().removeListener(uiItem.getId(), this);
		}
	}
	
	@Override
	public void onCrownsChanged(int inCrowns) {
	}
	
	/**
	 * Sequence to show or hide the confirm button
	 * 
	 * @param flag show/hide
	 * @param inDelay delay before animating
	 */
	void animateConfirmButton(final boolean flag, float inDelay)
	{
		final m seq = a_2.a(m.class);
		host.lockInput();
		
		confirmButton.a(true);
		confirmButton.c(false);
		
		b fadeAction = null;
		
		if(flag) {
			final int itemAppState = currentInfo().m_itemState;
			// Showing fades to 0.3 for sealed and to 1.0 otherwise, starting from an alpha of 0.
			fadeAction = a_2.b(itemAppState == MetaItemInfo.STATE_SEALED ? 0.3f : 1.0f, .2f, com.badlogic.gdx.math.f.e);
			confirmButton.C().a = 0.0f;
		} else {
			// Hiding disables the button at once, so it cannot be clicked while it slides away.
			confirmButton.e(true);
			confirmButton.a(com.badlogic.gdx.g.a.i.disabled);
		}
		
		if(inDelay > 0.0f) {
			seq.a(a_2.b(inDelay));
		}
		
		// The move is +200 when showing and -200 when hiding. It matches the -200 offset that
		// resetLayout applies.
		seq.a(a_2.b(
			!flag ? a_2.a(0.3f, com.badlogic.gdx.math.f.e) : fadeAction,
			a_2.a(0.0f, (!flag ? -1.0f : 1.0f) * 200.0f, 0.2f, flag ? com.badlogic.gdx.math.f.o : com.badlogic.gdx.math.f.a)
			)
		);
		
		seq.a(new com.badlogic.gdx.g.a.a.k() {
			@Override
			public void e() {
				if(flag) {
					updateConfirmState(currentInfo().m_itemState); //This will tell the confirm button it's on/off
					confirmButton.c(true); //Force
				} else {
					confirmButton.a(false);
				}
				
				host.unlockInput();
			}
		});
		
		confirmButton.a(seq);
	}
	
	/**
	 * Steps to the next or previous character
	 */
	public boolean navigate(boolean next)
	{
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
		
		final CharEntry charEntry = entries.a(selectedIndex);
		NexradGame.instance.getSaveManager().logNavigation(Integer.toString(charEntry.charDesc.getId()), charEntry.itemDesc.m_storeId, "character", "nav_button");
		
		return retVal;
	}
	
	public void showUnlockPreviousPrompt()
	{
		final MainMenuAudioData audioData = NexradGame.instance.bootstrap.getMainMenuAudioData();
		
		if(audioData.m_soundError != null) {
			audioData.m_soundError.get().play();
		}
		
		NexradGame.instance.getDialogManager().showDialog(
				null, 
				NexradGame.instance.localize("ID_UNLOCKPREVCHAR"), 
				NexradGame.instance.localize("ID_OK"), 
				null,
				new Runnable() {
					@Override
					public void run() {
						if(audioData.m_soundNotif != null) {
							audioData.m_soundNotif.get().play();
						}
					}
				},
				null);
	}
	
	/**
	 * Fades and scales the content table in or out
	 */
	void animateContent(final boolean flag, float inDelay) 
	{
		m seq = a_2.a(m.class);
		host.lockInput();
		
		contentTable.c(1);
		contentTable.b_(true);
		
		if(flag) {
			contentTable.g(0.2f);
			contentTable.a(true);
			contentTable.C().a = 0.0f;
		} else {
			contentTable.c(false);
		}
		
		if(inDelay > 0.0f) {
			seq.a(a_2.b(inDelay));
		}

		com.badlogic.gdx.math.f ease = com.badlogic.gdx.math.f.e;
	
		seq.a(a_2.b(
				flag ? a_2.b(0.35f, ease) : a_2.a(0.2f, ease),
				a_2.b(
						flag ? 1.0f : 0.2f, 
						flag ? 1.0f : 0.2f, 
						flag ? 0.35f : 0.3f,
						flag ? com.badlogic.gdx.math.f.O : com.badlogic.gdx.math.f.a
						)
				)
		);
		
		seq.a(new com.badlogic.gdx.g.a.a.k() {
			@Override
			public void e() {
				if(flag) {
					contentTable.c(true);
				} else {
					contentTable.a(false);
				}
				
				host.unlockInput();
			}
		});
		
		contentTable.a(seq);
	}
	
	@Override
	public boolean isLocked() 
	{
		return host.isInputLock();
	}

	@Override
	void resetLayout() {
		// Sets the starting positions for transitionIn. The 200 offsets here are cancelled by the
		// slides and moves that transitionIn runs.
		confirmButton.c(false);
		confirmButton.a(false);
		confirmButton.b(0.0f, -200.0f);
		
		contentTable.c(false);
		contentTable.a(false);
		
		anchorGroup.c(false);
		anchorGroup.a(false);
		anchorGroup.C().a = 0.0f;
		anchorGroup.b(200.0f, 0.0f);
		
		//Trail button last
		trailGroup.c(false);
		trailGroup.a(false);
		trailGroup.C().a = 0.0f;
		trailGroup.b(200.0f, 0.0f);
	}

	@Override
	void transitionIn() {
		host.updateArrowStates(selectedIndex, 0, entries.size, true);
		
		//Restore the checked state of whichever button holds the icon
		if(anchorGroup.L().size > 1) {
			anchorButton.d(true);
			trailButton.d(false);
		} else if(trailGroup.L().size > 1) {
			anchorButton.d(false);
			trailButton.d(true);
		}
		
		// The pending page is committed only after every lock taken by the transitions below has
		// been released.
		host.inputLock.runWhenUnlocked(new Runnable() {
			@Override
			public void run() {
				host.commitPendingPage();
			}
		});

		//Move buttons in
		if(animateTransitions) {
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
		
		updateLockSlide(entries.a(selectedIndex).itemDesc);
		
		host.slideGroup(
				host.btnBack, 
				MoveUtils.offset(200.0f, 0), 
				true, 
				0.1f
		);
		
		animateContent(true, 0.07f);
		animateConfirmButton(true, 0.1f);
	}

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
	void onActivated() {}

	@Override
	void onDeactivated() {}
}
