/*
 * Shows the end-of-level result popup and runs its reward tally as a state machine driven once per
 * frame. layout builds the widgets and countCallback, and hidePopup returns every row, label,
 * button and counter to a hidden, zeroed start. onShown pops in the reward rows under rowLock;
 * once rowLock runs countCallback, act steps through states 2 to 8. Those states count the percent
 * and coin counters in stages, reveal diamonds, pop in the score and currency rows, enable the
 * buttons and report the level through exitLevel. CountUp holds each counter's value, target and
 * per-second speed, and the shared timer field puts pauses between stages.
 */
package com.peltedor.lr.gameplay.hud;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.screen.game.GameScreen;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.screen.widget.PositionAction;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.utils.container.Pair;
import com.peltedor.lr.utils.Clock.CountedLock;
import com.peltedor.lr.utils.Clock.LockAction;

public class LevelResultScreen extends BasePopup
{
	private Label spareLabel;
	private Label worldCompletedLabel;
	private ImageButton backButton;
	private ImageButton retryButton;

	private Label scoreGainLabel, coinGainLabel, statLabel;
	private Table coinGainRow;

	private Table coinRow, mediumCoinRow, highCoinRow;
	private Table scoreGainRow;
	private Table diamondRow;
	private Array<Pair<Image, Image>> diamondPairs;
	private Label lowCoinLabel, mediumCoinLabel, highCoinLabel;

	private Label winPercentLabel;
	private Label percentLabel;
	private Runnable countCallback;

	/**
	 * Stage of the result sequence, dispatched on by act. 0 is idle, 1 means the rows are popping
	 * in, 2 to 4 are the counting stages, 5 reveals diamonds, 6 waits for the gain rows, 7 is the
	 * button delay and 8 is finished. act does nothing in 0, 1 or 8.
	 */
	private int state = 0;

	/**
	 * Id of the looping count sound, where 0 means none is playing; act uses it to start the loop
	 * once and stop it once.
	 */
	private long loopSoundId;

	/**
	 * Seconds left before the current stage may proceed; act and updateCounting count it down and
	 * clamp it at 0.
	 */
	private float timer = 0;

	/**
	 * stepDelay is the pause between counting stages. tickRate / tickScale turns a bar width into
	 * seconds at 0.05 s per unit, so a width of 40 counts for 2 s.
	 */
	private static float 
		stepDelay = 0.4f, 
		tickRate = 5, 
		tickScale = 100;

	/**
	 * Held by each row pop-in animation. During onShown its callback is countCallback; later,
	 * state 6 polls isHeld instead.
	 */
	private CountedLock rowLock = new CountedLock();

	/**
	 * mediumCoinCounter is restarted for both the second and third coin stages, feeding
	 * mediumCoinLabel in state 3 and highCoinLabel in state 4.
	 */
	CountUp 
		percentCounter = new CountUp(),
		lowCoinCounter = new CountUp(), 
		mediumCoinCounter = new CountUp();

	public LevelResultScreen(GameScreen game)
	{
		super(game);
		scoreGainRow = new Table();
	}

	/**
	 * Removes the actions running on the two labels and forgets the loop sound id, so act treats
	 * the loop as not playing.
	 */
	@Override
	public void onEnter()
	{
		worldCompletedLabel.clearActions();
		winPercentLabel.clearActions();
		loopSoundId = 0;
	}

	/**
	 * Attaches countCallback to rowLock before any row takes the lock, then pops in the four
	 * reward rows staggered by 0.25 s. While state is 1, act stays idle until the callback
	 * advances it.
	 */
	@Override
	public void onShown()
	{
		rowLock.setCallback(countCallback);

		state = 1;
		animateActor(coinRow, true, rowLock, 0, true);
		animateActor(mediumCoinRow, true, rowLock, 0.25f, true);
		animateActor(highCoinRow, true, rowLock, 0.5f, true);
		animateActor(diamondRow, true, rowLock, 0.75f, true);
	}

	@Override
	public void layout(Stage root)
	{
		super.layout(root);

		state = 0;

		addBanner(new Table());

		Table tab = new Table();
		Table starRow = new Table(), buttonRow = new Table();
		Table left = new Table(),
			counterbox = new Table(),
			retryRow = new Table();
		addStars(starRow);
		addBackRow(45, left);
		addRetryRow(45, retryRow);

		addCoinRows(counterbox);

		// The two side columns are fixed at 198 wide and the counter column in the middle takes
		// the remaining space.
		buttonRow.add(left).expandY().fill().width(198f);
		buttonRow.add(counterbox).expand().fill();
		buttonRow.add(retryRow).expandY().fill().width(198f);

		tab.setFillParent(true);
		tab.add(starRow).expandX().fill().height(68.64f);
		tab.row();
		tab.add(buttonRow).expand().fill();
		addActor(tab);

		// Runs when the row pop-ins release rowLock. With a positive scoreTotal it starts stage 2:
		// the percent counts to bonusBarWidth and the low coin counter to the L1 coin stat over
		// the same duration, so a width of 40 takes 40 * 5 / 100 = 2 s. A zero bar resets both, so
		// advance reports done on the first frame. A zero or negative scoreTotal skips straight to
		// the diamond stage 5.
		countCallback = new Runnable() {

			@Override
			public void run()
			{
				if (game.scoreTotal > 0)
				{
					state = 2;
					if (game.bonusBarWidth > 0.f)
					{
						float duration = game.bonusBarWidth * tickRate / tickScale;
						percentCounter.start(0, game.bonusBarWidth, duration);
						lowCoinCounter.start(0, MainGame.instance.getStatManager().getStatValue(StatManager.localGroupId, StatIndexes.statCoinsL1Total), duration);
					}
					else
					{
						percentCounter.reset();
						lowCoinCounter.reset();
					}
				}
				else
				{
					state = 5;
				}
			}

		};
	}

	@Override
	public void hidePopup(Stage root)
	{
		super.hidePopup(root);

		StatManager stats = MainGame.instance.getStatManager();

		// Puts every label back to its starting text, refreshing the reward and retry figures from
		// game and the stat manager.
		percentLabel.setText("0%");
		scoreGainLabel.setText(String.format("+%d", (int) game.scoreReward));
		coinGainLabel.setText(String.format("+%d", (int) game.currencyReward));

		float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal);
		statLabel.setText(String.format("%d", (int) stat));

		winPercentLabel.setText(String.format("%d%%", (int) game.bestScore));

		// Each row starts at near-zero scale, transparent and hidden, which is the start point
		// animateActor expects when it grows and fades a row in.
		coinRow.setScale(0.001f);
		coinRow.getColor().a = 0f;
		coinRow.setVisible(false);

		lowCoinLabel.setText("0/200");

		mediumCoinRow.setScale(0.001f);
		mediumCoinRow.getColor().a = 0f;
		mediumCoinRow.setVisible(false);

		mediumCoinLabel.setText("0/10");

		highCoinRow.setScale(0.001f);
		highCoinRow.getColor().a = 0f;
		highCoinRow.setVisible(false);

		highCoinLabel.setText("0/5");

		diamondRow.setScale(0.001f);
		diamondRow.getColor().a = 0f;
		diamondRow.setVisible(false);

		// Pair first is the lit diamond, hidden at double scale; second is the unlit one, shown at
		// normal scale. updateCounting reveals lit diamonds by checking their visibility.
		for (int i = 0; i < 3; ++i)
		{
			Pair<Image, Image> p = diamondPairs.get(i);

			Image on = p.getFirst();
			Image off = p.getSecond();

			on.setVisible(false);
			on.setScale(2f);

			off.setVisible(true);
			off.setScale(1f);
		}

		scoreGainRow.setScale(0.001f);
		scoreGainRow.getColor().a = 0f;
		scoreGainRow.setVisible(false);

		coinGainRow.setScale(0.001f);
		coinGainRow.getColor().a = 0f;
		coinGainRow.setVisible(false);

		// Both buttons stay untouchable, disabled and half transparent until state 7 finishes its
		// countdown.
		backButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		backButton.setDisabled(true);
		backButton.getColor().a = 0.5f;

		retryButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
		retryButton.setDisabled(true);
		retryButton.getColor().a = 0.5f;

		// Returns the state machine to idle; only onShown moves it forward again.
		timer = 0;
		state = 0;

		percentCounter.reset();
		lowCoinCounter.reset();
		mediumCoinCounter.reset();
	}

	/**
	 * Saves player data only when an achievement unlock is pending, then reports the level to
	 * analytics. It flags a new best when scoreTotal exceeds bestScore.
	 */
	private void exitLevel()
	{
		MainGame mainGame = MainGame.instance;

		if (mainGame.getAchievements().unlockPending())
		{
			mainGame.getPlayerData().save();
		}
	
		mainGame.getAnalytics().onLevelCompleted(game.scoreTotal, game.scoreReward, game.currencyReward, game.scoreTotal > game.bestScore);
	}

	/**
	 * Stacks the top piece, a tinted 70-high band and the bottom piece to fill the popup. The -1
	 * top padding overlaps each piece onto the one above by a pixel.
	 */
	private void addBanner(Table banner)
	{
		Image top = new Image(uiData.m_ninePatchPopupBgTopRes.getTypedObject().ninePatch);
		Image bottom = new Image(uiData.m_ninePatchPopupBgBottomRes.getTypedObject().ninePatch);
		Image band = new Image(uiData.m_ninePatchWhiteFillColorRes.getTypedObject().ninePatch);
		band.getColor().set(0.28235295f, 0.63529414f, 0.8509804f, 1f);

		banner.setFillParent(true);

		banner.add(top).expandX().fill().height(68.64f);
		banner.row();
		banner.add(band).expandX().fill().height(70f).padTop(-1f);
		banner.row();
		banner.add(bottom).expand().fill().padTop(-1f);

		addActor(banner);

		Image greybox = new Image(uiData.m_ninePatchWhiteFillColorRes.getTypedObject().ninePatch);
		greybox.setSize(252f, 380f);
		// A 252 by 380 tinted panel centred at 360, 203.5, added after the banner so it draws over
		// it.
		greybox.setPosition(360f, 203.5f, Align.center);
		greybox.getColor().set(0.6117647f, 0.76862746f, 0.8980392f, 1f);
		addActor(greybox);
	}

	/**
	 * Builds the left column top to bottom: retry-count icon, retry count on a flipped backing,
	 * score gain row, and the back button at the bottom.
	 */
	private void addBackRow(float buttonHeight, Table box)
	{
		final LevelResultScreen popup = this;

		ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle(game.getButtonStyles());
		buttonStyle.imageUp = (new Image(uiData.m_spriteBtnBackMainRes.getTypedObject().sprite)).getDrawable();
		backButton = new ImageButton(buttonStyle);
		backButton.addListener(new FadeOutButton(backButton, false)
		{
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y)
			{
				super.clicked(event, x, y);

				MainGame.instance.getAnalytics().onWarning("backmainmenu", "win_popup");
				if (popup.audioData.m_soundBack != null)
					popup.audioData.m_soundBack.getTypedObject().play();

				// Asks the game screen for state 7 after the sound; the FadeOutButton handling
				// runs first through super.clicked.
				popup.game.requestState(7);
			}
		});

		Stack counter = new Stack();

		Image gfx = new Image(uiData.m_ninePatchPopupBgTopRes.getTypedObject().ninePatch);
		gfx.setSize(150f, 60f);
		gfx.setOrigin(Align.center);
		// Scale -1 on y about the centre draws the top-edge nine-patch upside down as the
		// counter's backing.
		gfx.setScale(1f, -1f);

		StatManager stats = MainGame.instance.getStatManager();

		float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal);
		statLabel = new Label(String.format("%d", (int) stat), labelStyle);
		statLabel.setOrigin(Align.center);
		statLabel.setAlignment(Align.center);
		statLabel.setFontScale(0.3f);

		counter.addActor(gfx);
		counter.addActor(statLabel);

		Table iconcount = new Table();

		// retry count icon:
		Image statIcon = new Image(uiData.m_spriteImgNumRetryIcoRes.getTypedObject().sprite);
		statIcon.setSize(buttonHeight, buttonHeight);
		iconcount.add(statIcon).width(statIcon.getWidth()).height(statIcon.getHeight()).expandX();

		// score reward row:

		scoreGainRow = new Table();

		Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run()
				{
					highCoinRow.setOrigin(Align.center);
				}

			});

		Image bottomRowIcon = new Image(uiData.m_spriteImgScore.getTypedObject().sprite);
		bottomRowIcon.setSize(bottomRowIcon.getWidth() * 0.35f, bottomRowIcon.getHeight() * 0.35f);

		scoreGainLabel = new Label(String.format("+%d", (int) game.scoreReward), labelStyle);
		scoreGainLabel.setOrigin(Align.center);
		scoreGainLabel.setFontScale(0.3f);

		scoreGainRow.add(bottomRowIcon).width(bottomRowIcon.getWidth()).height(bottomRowIcon.getHeight()).expandX().padRight(10f);
		scoreGainRow.add(scoreGainLabel).expandX();

		box.add(iconcount).fillX().expandX().height(67.5f);
		box.row();
		box.add(counter).expandX().height(gfx.getHeight()).width(gfx.getWidth());
		box.row();
		box.add(scoreGainRow).expand().top().padTop(20f);
		box.row();
		box.add(backButton).expandX().bottom().padBottom(50f);
	}

	/**
	 * Builds the right column in the same order as addBackRow: best-score icon, best percentage,
	 * currency gain row, and the retry button, which requests game state 2.
	 */
	private void addRetryRow(final float buttonHeight, Table box)
	{
		final LevelResultScreen popup = this;

		ImageButton.ImageButtonStyle buttonStyle = new ImageButton.ImageButtonStyle(game.getButtonStyles());
		buttonStyle.imageUp = (new Image(uiData.m_spriteBtnRetryRes.getTypedObject().sprite)).getDrawable();
		retryButton = new ImageButton(buttonStyle);
		retryButton.addListener(new FadeOutButton(retryButton, false)
		{
			@Override
			public void clicked(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y)
			{
				super.clicked(event, x, y);

				MainGame.instance.getAnalytics().onWarning("retry", "win_popup");
				if (popup.audioData.m_soundOkAlt != null)
					popup.audioData.m_soundOkAlt.getTypedObject().play();
				
				popup.game.requestState(2);
			}
		});

		Stack counter = new Stack();

		Image gfx = new Image(uiData.m_ninePatchPopupBgTopRes.getTypedObject().ninePatch);
		gfx.setSize(150f, 60f);
		gfx.setOrigin(Align.center);
		gfx.setScale(1f, -1f);

		StatManager stats = MainGame.instance.getStatManager();
		// Starts from the stored maximum completion percent; hidePopup later shows game.bestScore
		// here, and state 6 replaces it with scoreTotal on a new best.
		float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statCompletionPercentMax);
		winPercentLabel = new Label(String.format("%d%%", (int) stat), labelStyle);
		winPercentLabel.setOrigin(Align.center);
		winPercentLabel.setAlignment(Align.center);
		winPercentLabel.setFontScale(0.3f);
		winPercentLabel.clearActions();

		counter.addActor(gfx);
		counter.addActor(winPercentLabel);

		Table iconcount = new Table();

		// best score icon:
		Image statIcon = new Image(uiData.m_spriteImgBestScoreIcoRes.getTypedObject().sprite);
		statIcon.setSize(buttonHeight, buttonHeight);
		iconcount.add(statIcon).width(statIcon.getWidth()).height(statIcon.getHeight()).expandX();

		// currency reward row:

		coinGainRow = new Table();

		Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run()
				{
					highCoinRow.setOrigin(Align.center);
				}

			});

		Image bottomRowIcon = new Image(uiData.m_spriteImgCurrency.getTypedObject().sprite);
		bottomRowIcon.setSize(bottomRowIcon.getWidth() * 0.4f, bottomRowIcon.getHeight() * 0.4f);

		coinGainLabel = new Label(String.format("+%d", (int) game.currencyReward), labelStyle);
		coinGainLabel.setOrigin(Align.center);
		coinGainLabel.setFontScale(0.3f);

		coinGainRow.add(bottomRowIcon).width(bottomRowIcon.getWidth()).height(bottomRowIcon.getHeight()).expandX().padRight(10f);
		coinGainRow.add(coinGainLabel).expandX();

		box.add(iconcount).fillX().expandX().height(67.5f);
		box.row();
		box.add(counter).expandX().height(gfx.getHeight()).width(gfx.getWidth());
		box.row();
		box.add(coinGainRow).expand().top().padTop(20f);
		box.row();
		box.add(retryButton).expandX().bottom().padBottom(50f);
	}

	/**
	 * Builds the middle column: the percent header on a banner backing, the low, medium and high
	 * coin rows, and a bottom row of three diamond slots.
	 */
	private void addCoinRows(Table box)
	{
		Image overlay = new Image(uiData.m_ninePatchMidBannerRes.getTypedObject().ninePatch);
		overlay.setSize(300f, 106f);
		overlay.setOrigin(Align.center);

		Table counter = new Table();
		Image scorebox = new Image(uiData.m_spriteImgScoreIcoRes.getTypedObject().sprite);
		scorebox.setSize(80f, 80f);

		percentLabel = new Label("0%", labelStyle);
		percentLabel.setOrigin(Align.center);
		percentLabel.setFontScale(0.55f);

		counter.add(scorebox).width(scorebox.getWidth()).height(scorebox.getHeight()).left().padLeft(30f).padRight(20f);
		counter.add(percentLabel).left().expandX();

		Stack mixed = new Stack();
		mixed.addActor(overlay);
		mixed.addActor(counter);

		coinRow = new Table();

		// Posted to run later, after layout has given the table a size, so scaling in animateActor
		// happens about its centre.
		Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run()
				{
					coinRow.setOrigin(Align.center);
				}

			});

		Image coinIcon = new Image(uiData.m_spriteImgCoin.getTypedObject().sprite);
		coinIcon.setSize(40f, 40f);

		// The denominators 200, 10 and 5 are fixed in these labels and in every setText that act
		// makes on them.
		lowCoinLabel = new Label("0/200", labelStyle);
		lowCoinLabel.setOrigin(Align.center);
		lowCoinLabel.setFontScale(0.3f);

		coinRow.add(coinIcon).width(coinIcon.getWidth()).height(coinIcon.getHeight()).left().padLeft(65f).padRight(15f);
		coinRow.add(lowCoinLabel).left().expandX();

		mediumCoinRow = new Table();
		Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run()
				{
					mediumCoinRow.setOrigin(Align.center);
				}

			});

		Image mediumCoinIcon = new Image(uiData.m_spriteImgCoinMedium.getTypedObject().sprite);
		mediumCoinIcon.setSize(40f, 40f);

		mediumCoinLabel = new Label("0/10", labelStyle);
		mediumCoinLabel.setOrigin(Align.center);
		mediumCoinLabel.setFontScale(0.3f);

		mediumCoinRow.add(mediumCoinIcon).width(mediumCoinIcon.getWidth()).height(mediumCoinIcon.getHeight()).left().padLeft(65f).padRight(15f);
		mediumCoinRow.add(mediumCoinLabel).left().expandX();

		highCoinRow = new Table();
		Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run()
				{
					highCoinRow.setOrigin(Align.center);
				}

			});

		Image highCoinIcon = new Image(uiData.m_spriteImgCoinHigh.getTypedObject().sprite);
		highCoinIcon.setSize(40f, 40f);

		highCoinLabel = new Label("0/5", labelStyle);
		highCoinLabel.setOrigin(Align.center);
		highCoinLabel.setFontScale(0.3f);

		highCoinRow.add(highCoinIcon).width(highCoinIcon.getWidth()).height(highCoinIcon.getHeight()).left().padLeft(65f).padRight(15f);
		highCoinRow.add(highCoinLabel).left().expandX();

		diamondRow = new Table();
		Gdx.app.postRunnable(new Runnable() {

				@Override
				public void run()
				{
					diamondRow.setOrigin(Align.center);
				}

			});

		// Ordered array of three pairs indexed 0 to 2, matching the L1 to L3 diamond stats checked
		// in updateCounting.
		diamondPairs = new Array<Pair<Image, Image>>(true, 3);
		for (int i = 0; i < 3; ++i)
		{
			Image diamondBack = new Image(uiData.m_spriteImgDiamAOn.getTypedObject().sprite);
			Image diamondFront = new Image(uiData.m_spriteImgDiamAOff.getTypedObject().sprite);

			diamondBack.setVisible(false);
			diamondBack.setScale(2f);

			Stack container = new Stack();
			container.setSize(50f, 50f);
			// The unlit image is added first so the lit one draws above it when revealed.
			container.add(diamondFront);
			container.add(diamondBack);

			diamondRow.add(container).width(container.getWidth()).height(container.getHeight()).expandX().padLeft(5f).padRight(5f);

			diamondPairs.add(new Pair<Image, Image>(diamondBack, diamondFront));
		}

		box.add(mixed).expandX().fillX().height(overlay.getHeight());
		box.row();
		box.add(coinRow).fill().expand().padTop(15f);
		box.row();
		box.add(mediumCoinRow).fill().expand();
		box.row();
		box.add(highCoinRow).fill().expand();
		box.row();
		box.add(diamondRow).expand().bottom().padBottom(40f);
	}

	private void addStars(Table starRow)
	{
		// Four identical stars, each spinning 180 degrees per second forever around its centre.
		Image[] images = new Image[4];

		for (int i = 0; i < images.length; ++i)
		{
			Image img = new Image(uiData.m_spriteImgStarIcoRes.getTypedObject().sprite);
			img.setSize(41f, 41f);
			img.setOrigin(Align.center);
			img.addAction(Actions.forever(Actions.rotateBy(180f, 1f)));

			images[i] = img;
		}

		worldCompletedLabel = new Label(MainGame.instance.localize("ID_WORLDCOMPLETED", MainGame.instance.worldDesc.m_worldShortName), labelStyle);
		worldCompletedLabel.setOrigin(Align.center);
		worldCompletedLabel.setAlignment(Align.center);
		worldCompletedLabel.setFontScale(0.3f);

		// The cell width is the label width times its font scale, so the label keeps its scaled
		// size between the star pairs.
		float labelWidth = worldCompletedLabel.getWidth() * worldCompletedLabel.getFontScaleX();

		// Loops two PositionAction steps of 1.5 s each forever.
		worldCompletedLabel.addAction(Actions.forever(Actions.sequence(
				new PositionAction(0.29f, 0.29f, 1.5f),
				new PositionAction(0.31f, 0.31f, 1.5f))));

		starRow.add(images[0]).left().width(images[0].getWidth()).height(images[0].getHeight()).padLeft(20f).spaceRight(20f);
		starRow.add(images[1]).left().width(images[1].getWidth()).height(images[1].getHeight()).spaceLeft(20f).spaceRight(20f);
		starRow.add(worldCompletedLabel).expand().width(labelWidth).center();
		starRow.add(images[2]).right().width(images[2].getWidth()).height(images[2].getHeight()).spaceLeft(20f).spaceRight(20f);
		starRow.add(images[3]).right().width(images[3].getWidth()).height(images[3].getHeight()).spaceLeft(20f).padRight(20f);
	}

	/**
	 * Advances the state machine by delta. countAudio becomes true only while the percent counter
	 * is still counting in states 2 to 4, and the loop sound follows it.
	 */
	@Override
	public void act(float delta)
	{
		super.act(delta);

		boolean countAudio = false;

		boolean done;

		switch (state)
		{
			// After the 1 s set in state 6, enables both buttons, moves to the final state 8 and
			// reports the level once.
			case 7:
				timer = Math.max(timer - delta, 0);
				if (timer <= 0)
				{
					backButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
					backButton.setDisabled(false);

					retryButton.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.enabled);
					retryButton.setDisabled(false);

					state = 8;

					exitLevel();
				}
				break;
			// Moving to state 7 here plays the win sound and starts a 1 s wait. Meanwhile both
			// buttons overshoot to 1.1 scale and back over 0.4 s while fading to full alpha.
			case 6:
				// Waits for both reward row animations sharing rowLock to release it.
				if (!rowLock.isHeld())
				{
					state = 7;

					if (audioData.m_soundWin != null)
						audioData.m_soundWin.getTypedObject().play();

					timer = 1;
					backButton.setOrigin(Align.center);
					backButton.setTransform(true);
					backButton.addAction(Actions.parallel(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.2f, com.badlogic.gdx.math.Interpolation.swingOut), Actions.scaleTo(1f, 1f, 0.2f, com.badlogic.gdx.math.Interpolation.swingOut)), Actions.alpha(1f, 0.3f)));

					retryButton.setOrigin(Align.center);
					retryButton.setTransform(true);
					retryButton.addAction(Actions.parallel(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.2f, com.badlogic.gdx.math.Interpolation.swingOut), Actions.scaleTo(1f, 1f, 0.2f, com.badlogic.gdx.math.Interpolation.swingOut)), Actions.alpha(1f, 0.3f)));

					// On a new best, the best-percent label starts a looping 0.5 s pulse and shows
					// scoreTotal in place of the old value.
					if (game.scoreTotal > game.bestScore)
					{
						winPercentLabel.addAction(Actions.forever(
								Actions.sequence(
									new PositionAction(0.27f, 0.27f, 0.5f), // shrinkout
									new PositionAction(0.33f, 0.33f, 0.5f))));

						winPercentLabel.setText(String.format("%d%%", (int) game.scoreTotal));
					}
				}
				break;
			case 5:
				updateCounting(delta);
				break;
			// Third counting stage, for the L3 coins shown on highCoinLabel. When all counters
			// finish it moves to diamonds, waiting 0.25 s only if healthBarFill is positive.
			case 4:
				timer = Math.max(timer - delta, 0);
				if (timer <= 0)
				{
					done = percentCounter.advance(delta);

					countAudio = !done;

					// The compound assignment still calls advance on every counter each frame, so
					// all of them keep moving even after one is done.
					done &= lowCoinCounter.advance(delta);
					done &= mediumCoinCounter.advance(delta);

					percentLabel.setText(String.format("%d%%", (int) percentCounter.getValue()));
					lowCoinLabel.setText(String.format("%d/200", (int) lowCoinCounter.getValue()));
					highCoinLabel.setText(String.format("%d/5", (int) mediumCoinCounter.getValue()));

					if (done)
					{
						state = 5;

						if (game.healthBarFill > 0)
						{
							timer = 0.25f;
						}
					}
				}
				break;
			// Second counting stage, waiting out stepDelay first. On finishing it moves to state
			// 4, and with a positive remainderBarWidth it extends the percent, extends low coins
			// by dashWeight times the L3 coin stat, and restarts the medium counter from 0.
			case 3:
				timer = Math.max(timer - delta, 0);
				if (timer <= 0)
				{
					done = percentCounter.advance(delta);
					countAudio = !done;
					done &= lowCoinCounter.advance(delta);
					done &= mediumCoinCounter.advance(delta);

					percentLabel.setText(String.format("%d%%", (int) percentCounter.getValue()));
					lowCoinLabel.setText(String.format("%d/200", (int) lowCoinCounter.getValue()));
					mediumCoinLabel.setText(String.format("%d/10", (int) mediumCoinCounter.getValue()));

					if (done)
					{
						state = 4;

						if (game.remainderBarWidth > 0)
						{
							timer = stepDelay;

							MainGame mainGame = MainGame.instance;
							StatManager stats = mainGame.getStatManager();

							// Same duration rule as the other stages, so the percent and both coin
							// counters finish together.
							float duration = game.remainderBarWidth * tickRate / tickScale;
							percentCounter.extendTarget(game.remainderBarWidth, duration);

							float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statCoinsL3Total);
							lowCoinCounter.extendTarget(GameScreen.dashWeight * stat, duration);
							mediumCoinCounter.start(0, stat, duration);
						}
						else
						{
							// A zero target makes every advance in state 4 return done at once, so
							// that stage passes in one frame.
							mediumCoinCounter.reset();
						}
					}
				}
				break;
			// First counting stage, started directly by countCallback with no timer wait. On
			// finishing it queues stage 3 with the combo bar width and the L2 coin stat, weighted
			// by jumpWeight for the low coin counter.
			case 2:
				done = percentCounter.advance(delta);
				countAudio = !done;
				done &= lowCoinCounter.advance(delta);

				percentLabel.setText(String.format("%d%%", (int) percentCounter.getValue()));
				lowCoinLabel.setText(String.format("%d/200", (int) lowCoinCounter.getValue()));

				if (done)
				{
					state = 3;

					if (game.comboBarWidth > 0)
					{
						timer = stepDelay;

						MainGame mainGame = MainGame.instance;
						StatManager stats = mainGame.getStatManager();

						float duration = game.comboBarWidth * tickRate / tickScale;
						percentCounter.extendTarget(game.comboBarWidth, duration);

						float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statCoinsL2Total);
						lowCoinCounter.extendTarget(GameScreen.jumpWeight * stat, duration);
						mediumCoinCounter.start(0, stat, duration);
					}
					else
					{
						mediumCoinCounter.reset();
					}
				}
				break;
			default:
				break;
		}

		// Starts the loop at most once while counting, and stops it as soon as a frame has nothing
		// to count.
		if (countAudio)
		{
			if (loopSoundId == 0 && audioData.m_soundWinLoop != null)
			{
				loopSoundId = audioData.m_soundWinLoop.getTypedObject().loop();
			}
		}
		else if (loopSoundId != 0 && audioData.m_soundWinLoop != null)
		{
			audioData.m_soundWinLoop.getTypedObject().stop(loopSoundId);
			loopSoundId = 0;
		}
	}

	/**
	 * State 5: waits for the timer, advances the percent, and once it catches up reveals the next
	 * unrevealed diamond whose level stat is non-zero, extending the percent by that diamond's
	 * share. With none left, it moves to state 6 and pops in the gain rows.
	 */
	private void updateCounting(float delta)
	{
		timer = Math.max(timer - delta, 0);
		if (timer <= 0)
		{
			boolean done = percentCounter.advance(delta);
			percentLabel.setText(String.format("%d%%", (int) percentCounter.getValue()));

			if (done)
			{
				// see which is first that hasn't passed.
				MainGame mainGame = MainGame.instance;
				StatManager stats = mainGame.getStatManager();
				float totalDiamonds = stats.getStatValue(StatManager.localGroupId, StatIndexes.statDiamsTotal);

				int i;
				for (i = 0; i < 3; ++i)
				{
					Pair<Image, Image> diamond = diamondPairs.get(i);
					Image diamondBack = diamond.getFirst();

					// A diamond is skipped when its level's diamond stat is 0; the index chain
					// covers exactly the three slots.
					boolean skip = (i == 0 ? stats.getStatValue(StatManager.localGroupId,StatIndexes.statDiamsL1Total) == 0 : 
									i == 1 ? stats.getStatValue(StatManager.localGroupId,StatIndexes.statDiamsL2Total) == 0 : 
										i == 2 ? stats.getStatValue(StatManager.localGroupId,StatIndexes.statDiamsL3Total) == 0 : 
											false);

					if (skip || diamondBack.isVisible())
					{
						continue;
					}

					if (audioData.m_soundOkAlt != null)
						audioData.m_soundOkAlt.getTypedObject().play();

					// 0.4 * 0.4 = 0.16 s, used both as the reveal delay and as the wait before the
					// next percent step.
					timer = stepDelay * 0.4f;
					Image diamondFront = diamond.getSecond();

					diamondBack.setOrigin(Align.center);
					diamondBack.setVisible(true);
					diamondBack.setScale(2f);
					diamondBack.getColor().a = 0f;

					diamondBack.addAction(Actions.sequence(
						Actions.delay(timer),
						Actions.parallel(Actions.fadeIn(0.4f, com.badlogic.gdx.math.Interpolation.exp10Out), Actions.scaleTo(1f, 1f, 0.4f, com.badlogic.gdx.math.Interpolation.swingOut))));

					diamondFront.addAction(Actions.sequence(
						Actions.delay(timer),
						Actions.hide()));

					// Each diamond adds an equal share of healthBarFill over 0.4 s; for example,
					// 30 over 3 diamonds adds 10, counted at 25 per second.
					percentCounter.extendTarget(game.healthBarFill / totalDiamonds, 0.4f);
					break;
				}

				// i reaches 3 only when the loop found no diamond left to reveal.
				if (i == 3)
				{
					state = 6;
					timer = stepDelay;

					scoreGainLabel.setText(String.format("+%d", (int) game.scoreReward));
					coinGainLabel.setText(String.format("+%d", (int) game.currencyReward));

					// Removing the callback keeps the gain rows' release of the lock from
					// rerunning countCallback; state 6 polls isHeld instead.
					rowLock.setCallback(null);

					animateActor(scoreGainRow, true, rowLock, 0, true);
					animateActor(coinGainRow, true, rowLock, 0.5f, true);
				}
			}
		}
	}

	/**
	 * Runs one pop-in or pop-out on a group through a LockAction bound to lock. In order, it
	 * appends an optional delay, an optional sound on fade-in, the fade and scale, then a final
	 * step that turns transform off and hides the group on fade-out.
	 */
	private void animateActor(final com.badlogic.gdx.scenes.scene2d.Group animatedActor,
								final boolean fadeIn,
								CountedLock lock,
								float delay,
								boolean useSound)
	{
		animatedActor.clearActions();

		// Actions.action takes the instance from the libGDX action pool, so replaceLock sets up
		// its lock state each time.
		LockAction signal = Actions.action(LockAction.class);
		signal.replaceLock(lock);
		// A Group draws its children scaled only while transform is on, so it is enabled for the
		// animation and switched off in the final step.
		animatedActor.setTransform(true);
		animatedActor.setOrigin(Align.center);

		if (fadeIn)
		{
			animatedActor.setVisible(true);
			animatedActor.getColor().a = 0f;
		}

		if (delay > 0)
		{
			signal.addAction(Actions.delay(delay));
		}

		if (useSound)
		{
			signal.addAction(new RunnableAction() {

					@Override
					public void run()
					{
						if (fadeIn && audioData.m_soundOkAlt != null)
							audioData.m_soundOkAlt.getTypedObject().play();
					}

				});
		}

		com.badlogic.gdx.math.Interpolation anInterp = com.badlogic.gdx.math.Interpolation.fade;
		// Fade-in reaches full alpha in 0.35 s while scaling to 1 with a swingOut overshoot.
		// Fade-out drops alpha in 0.2 s and shrinks linearly to 0.2 over 0.3 s.
		signal.addAction(Actions.parallel(fadeIn ? (Actions.fadeIn(0.35f, anInterp)) : Actions.fadeOut(0.2f, anInterp),
				Actions.scaleTo(fadeIn ? 1f : 0.2f, fadeIn ? 1f : 0.2f, !fadeIn ? 0.3f : 0.35f, fadeIn ? com.badlogic.gdx.math.Interpolation.swingOut : com.badlogic.gdx.math.Interpolation.linear)));

		signal.addAction(new RunnableAction() {

				@Override
				public void run()
				{
					animatedActor.setTransform(false);

					if (!fadeIn)
					{
						animatedActor.setVisible(false);
					}
				}

			});

		animatedActor.addAction(signal);
	}

	/**
	 * Drops the references to widgets, counters, the lock and the callback. rowLock and the
	 * counters are assigned only by field initialisers, so nothing in this class recreates them
	 * after this.
	 */
	@Override
	public void clear()
	{
		super.clear();

		if (diamondPairs != null)
			diamondPairs.clear();

		if (rowLock != null)
			rowLock.reset();

		coinRow = mediumCoinRow = highCoinRow = diamondRow = null;
		diamondPairs = null;
		lowCoinLabel = mediumCoinLabel = highCoinLabel = null;

		worldCompletedLabel = null;

		backButton = null;
		retryButton = null;

		spareLabel = null;
		winPercentLabel = null;
		percentLabel = null;

		rowLock = null;
		percentCounter = lowCoinCounter = mediumCoinCounter = null;

		scoreGainLabel = null;
		scoreGainRow = null;
		coinGainRow = null;

		countCallback = null;
		coinGainLabel = null;
		statLabel = null;
	}

	/**
	 * Linear counter that moves value toward target at a fixed speed in units per second and never
	 * overshoots.
	 */
	private static class CountUp
	{
		public float target, value, speed;

		public void reset()
		{
			target = 0;
			value = 0;
			speed = 0;
		}

		public void extendTarget(float amt, float duration)
		{
			target += amt;
			// duration is in seconds; the speed field becomes a rate per
			// second over the distance still left, so any remainder from an earlier segment is
			// folded in. Example: value 40, target 40 extended by 20 over 1 s gives 20 per second.
			this.speed = (target - value) / duration;
		}

		/**
		 * Sets an explicit range; for example, start(0, 40, 2) counts at 20 per second.
		 */
		public void start(float start, float end, float duration)
		{
			target = end;
			value = start;
			this.speed = (end - start) / duration;
		}

		/**
		 * Steps value by speed times delta, clamped to target. For example, value 10, speed 20 and
		 * delta 0.5 give 20; with target 20 it returns true.
		 */
		public boolean advance(float delta)
		{
			value += speed * delta;
			value = Math.min(value, target);

			return value >= target;
		}

		public float getValue()
		{
			return value;
		}
	}

}
