package com.peltedor.lr.gameplay.hud;

import com.badlogic.gdx.g.a.a.a_2;
import com.badlogic.gdx.g.a.a.k;
import com.badlogic.gdx.g.a.b.f;
import com.badlogic.gdx.g.a.b.g;
import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.g.a.b.q;
import com.badlogic.gdx.g.a.b.r;
import com.badlogic.gdx.g.a.h;
import com.badlogic.gdx.g_2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.NexradGame;
import com.peltedor.lr.screen.widget.FadeOutButton;
import com.peltedor.lr.screen.widget.PositionAction;
import com.peltedor.lr.player.stat.StatIndexes;
import com.peltedor.lr.player.stat.StatManager;
import com.peltedor.lr.utils.container.Pair;
import com.peltedor.lr.utils.CountedLock;
import com.peltedor.lr.utils.LockAction;

public class LevelResultScreen extends BasePopup
{
	private i spareLabel;
	private i worldCompletedLabel;
	private g backButton;
	private g retryButton;

	private i scoreGainLabel, coinGainLabel, statLabel;
	private r coinGainRow;

	private r coinRow, mediumCoinRow, highCoinRow;
	private r scoreGainRow;
	private r diamondRow;
	private Array<Pair<f, f>> diamondPairs;
	private i lowCoinLabel, mediumCoinLabel, highCoinLabel;

	private i winPercentLabel;
	private i percentLabel;
	private Runnable countCallback;

	private int state = 0;

	private long loopSoundId;

	private float timer = 0;

	private static float 
		stepDelay = 0.4f, 
		tickRate = 5, 
		tickScale = 100;

	private CountedLock sparkEffect = new CountedLock();

	CountUp 
		percentCounter = new CountUp(),
		lowCoinCounter = new CountUp(), 
		mediumCoinCounter = new CountUp();

	public LevelResultScreen(GameScreen game)
	{
		super(game);
		scoreGainRow = new r();
	}

	@Override
	protected void onEnter()
	{
		worldCompletedLabel.c();
		winPercentLabel.c();
		loopSoundId = 0;
	}

	@Override
	public void startAnimation()
	{
		// countCallback is attached to the lock shared by all four row animations; the counting
		// states begin only from that callback.
		sparkEffect.setCallback(countCallback);

		state = 1;
		// Rows are staggered 0.25 s apart and all hold the same lock.
		animateActor(coinRow, true, sparkEffect, 0, true);
		animateActor(mediumCoinRow, true, sparkEffect, 0.25f, true);
		animateActor(highCoinRow, true, sparkEffect, 0.5f, true);
		animateActor(diamondRow, true, sparkEffect, 0.75f, true);
	}

	@Override
	public void layout(h root)
	{
		super.layout(root);

		state = 0;

		addBanner(new r());

		r tab = new r();
		r starRow = new r(), buttonRow = new r();
		r left = new r(),
			counterbox = new r(),
			retryRow = new r();
		addStars(starRow);
		addBackRow(45, left);
		addRetryRow(45, retryRow);

		addCoinRows(counterbox);

		buttonRow.e(left).l().b().a(198f);
		buttonRow.e(counterbox).j().b();
		buttonRow.e(retryRow).l().b().a(198f);

		tab.g(true);
		tab.e(starRow).k().b().b(68.64f);
		tab.ac();
		tab.e(buttonRow).j().b();
		c(tab);

		// Built here but reads game fields only when run, so it sees the values from the finished
		// level.
		countCallback = new Runnable() {

			@Override
			public void run()
			{
				// A zero or negative score skips all count segments and goes straight to the
				// diamond step.
				if (game.scoreTotal > 0)
				{
					state = 2;
					// Zero bonus width still enters state 2; the reset counters are already at
					// target, so it falls through to the next segment at once.
					if (game.bonusBarWidth > 0.f)
					{
						StatManager stats = NexradGame.instance.getStatManager();

						// Duration is width * 5 / 100, so the percent counter always rises at 20
						// per second. Example: width 60 gives 3 s at 20 per second. The low coin
						// counter shares this duration so both finish on the same frame.
						float speed = game.bonusBarWidth * tickRate / tickScale;
						percentCounter.start(0, game.bonusBarWidth, speed);
						lowCoinCounter.start(0, NexradGame.instance.getStatManager().getStatValue(StatManager.localGroupId, StatIndexes.statCoinsL1Total), speed);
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
	protected void hidePopup(h root)
	{
		super.hidePopup(root);

		StatManager stats = NexradGame.instance.getStatManager();

		percentLabel.a("0%");
		scoreGainLabel.a(String.format("+%d", (int) game.scoreReward));
		coinGainLabel.a(String.format("+%d", (int) game.currencyReward));

		float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal);
		statLabel.a(String.format("%d", (int) stat));

		winPercentLabel.a(String.format("%d%%", (int) game.bestScore));

		// Puts every row back to its pre-animation state so the popup can be shown again from
		// zero.
		coinRow.g(0.001f);
		coinRow.C().a = 0f;
		coinRow.a(false);

		// Initial texts must match the format strings used while counting, or the label would jump
		// on the first tick.
		lowCoinLabel.a("0/200");

		mediumCoinRow.g(0.001f);
		mediumCoinRow.C().a = 0f;
		mediumCoinRow.a(false);

		mediumCoinLabel.a("0/10");

		highCoinRow.g(0.001f);
		highCoinRow.C().a = 0f;
		highCoinRow.a(false);

		highCoinLabel.a("0/5");

		diamondRow.g(0.001f);
		diamondRow.C().a = 0f;
		diamondRow.a(false);

		// Pair order is back image first, front second; this loop and updateCounting both depend
		// on it.
		for (int i = 0; i < 3; ++i)
		{
			Pair<f, f> p = diamondPairs.a(i);

			f on = p.getFirst();
			f off = p.getSecond();

			on.a(false);
			on.g(2f);

			off.a(true);
			off.g(1f);
		}

		scoreGainRow.g(0.001f);
		scoreGainRow.C().a = 0f;
		scoreGainRow.a(false);

		coinGainRow.g(0.001f);
		coinGainRow.C().a = 0f;
		coinGainRow.a(false);

		backButton.a(com.badlogic.gdx.g.a.i.disabled);
		backButton.e(true);
		backButton.C().a = 0.5f;

		retryButton.a(com.badlogic.gdx.g.a.i.disabled);
		retryButton.e(true);
		retryButton.C().a = 0.5f;

		// Returns the state machine to idle; only startAnimation moves it forward again.
		timer = 0;
		state = 0;

		percentCounter.reset();
		lowCoinCounter.reset();
		mediumCoinCounter.reset();
	}

	private void exitLevel()
	{
		NexradGame ndk = NexradGame.instance;

		if (ndk.getAchievements().isEnabled())
		{
			ndk.getPlayerData().flush();
		}
	
		// Logged once per result, after the buttons are enabled.
		ndk.getSaveManager().logLevelResult(game.scoreTotal, game.scoreReward, game.currencyReward, game.scoreTotal > game.bestScore);
	}

	private void addBanner(r banner)
	{
		f top = new f(resources.m_ninePatchPopupBgTopRes.e().a);
		f bottom = new f(resources.m_ninePatchPopupBgBottomRes.e().a);
		f red = new f(resources.m_ninePatchWhiteFillColorRes.e().a);
		red.C().a(0.28235295f, 0.63529414f, 0.8509804f, 1f);

		banner.g(true);

		banner.e(top).k().b().b(68.64f);
		banner.ac();
		banner.e(red).k().b().b(70f).i(-1f);
		banner.ac();
		banner.e(bottom).j().b().i(-1f);

		c(banner);

		f greybox = new f(resources.m_ninePatchWhiteFillColorRes.e().a);
		greybox.c(252f, 380f);
		greybox.a(360f, 203.5f, 1);
		greybox.C().a(0.6117647f, 0.76862746f, 0.8980392f, 1f);
		c(greybox);
	}

	private void addBackRow(float buttonHeight, r box)
	{
		final LevelResultScreen mynext = this;

		g.a_2 buttonStyle = new g.a_2(game.getButtonStyles());
		buttonStyle.p = (new f(resources.m_spriteBtnBackMainRes.e().a)).I();
		backButton = new g(buttonStyle);
		backButton.a(new FadeOutButton(backButton, false)
		{
			@Override
			public void b(com.badlogic.gdx.g.a.f event, float x, float y)
			{
				super.b(event, x, y);

				NexradGame.instance.getSaveManager().logEvent("backmainmenu", "win_popup");
				if (mynext.audioData.m_soundBack != null)
					mynext.audioData.m_soundBack.e().aj_();

				mynext.game.requestState(7);
			}
		});

		q counter = new q();

		f gfx = new f(resources.m_ninePatchPopupBgTopRes.e().a);
		gfx.c(150f, 60f);
		gfx.c(1);
		gfx.e(1f, -1f);

		StatManager stats = NexradGame.instance.getStatManager();

		float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statRetryTotal);
		statLabel = new i(String.format("%d", (int) stat), labelStyle);
		statLabel.c(1);
		statLabel.e(1);
		statLabel.i(0.3f);

		counter.c(gfx);
		counter.c(statLabel);

		r iconcount = new r();

		// retry count icon:
		f statIcon = new f(resources.m_spriteImgNumRetryIcoRes.e().a);
		statIcon.c(buttonHeight, buttonHeight);
		iconcount.e(statIcon).a(statIcon.p()).b(statIcon.q()).k();

		// score reward row:

		scoreGainRow = new r();

		g_2.a.a(new Runnable() {

				@Override
				public void run()
				{
					highCoinRow.c(1);
				}

			});

		f bottomRowIcon = new f(resources.m_spriteImgScore.e().a);
		bottomRowIcon.c(bottomRowIcon.p() * 0.35f, bottomRowIcon.q() * 0.35f);

		scoreGainLabel = new i(String.format("+%d", (int) game.scoreReward), labelStyle);
		scoreGainLabel.c(1);
		scoreGainLabel.i(0.3f);

		scoreGainRow.e(bottomRowIcon).a(bottomRowIcon.p()).b(bottomRowIcon.q()).k().l(10f);
		scoreGainRow.e(scoreGainLabel).k();

		box.e(iconcount).c().k().b(67.5f);
		box.ac();
		box.e(counter).k().b(gfx.q()).a(gfx.p());
		box.ac();
		box.e(scoreGainRow).j().f().i(20f);
		box.ac();
		box.e(backButton).k().h().k(50f);
	}

	private void addRetryRow(final float buttonHeight, r box)
	{
		final LevelResultScreen mynext = this;

		g.a_2 buttonStyle = new g.a_2(game.getButtonStyles());
		buttonStyle.p = (new f(resources.m_spriteBtnRetryRes.e().a)).I();
		retryButton = new g(buttonStyle);
		retryButton.a(new FadeOutButton(retryButton, false)
		{
			@Override
			public void b(com.badlogic.gdx.g.a.f event, float x, float y)
			{
				super.b(event, x, y);

				NexradGame.instance.getSaveManager().logEvent("retry", "win_popup");
				if (mynext.audioData.m_soundOkAlt != null)
					mynext.audioData.m_soundOkAlt.e().aj_();
				
				mynext.game.requestState(2);
			}
		});

		q counter = new q();

		f gfx = new f(resources.m_ninePatchPopupBgTopRes.e().a);
		gfx.c(150f, 60f);
		gfx.c(1);
		gfx.e(1f, -1f);

		StatManager stats = NexradGame.instance.getStatManager();
		float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statCompletionPercentMax);
		winPercentLabel = new i(String.format("%d%%", (int) stat), labelStyle);
		winPercentLabel.c(1);
		winPercentLabel.e(1);
		winPercentLabel.i(0.3f);
		winPercentLabel.c();

		counter.c(gfx);
		counter.c(winPercentLabel);

		r iconcount = new r();

		// best score icon:
		f statIcon = new f(resources.m_spriteImgBestScoreIcoRes.e().a);
		statIcon.c(buttonHeight, buttonHeight);
		iconcount.e(statIcon).a(statIcon.p()).b(statIcon.q()).k();

		// currency reward row:

		coinGainRow = new r();

		g_2.a.a(new Runnable() {

				@Override
				public void run()
				{
					highCoinRow.c(1);
				}

			});

		f bottomRowIcon = new f(resources.m_spriteImgCurrency.e().a);
		bottomRowIcon.c(bottomRowIcon.p() * 0.4f, bottomRowIcon.q() * 0.4f);

		coinGainLabel = new i(String.format("+%d", (int) game.currencyReward), labelStyle);
		coinGainLabel.c(1);
		coinGainLabel.i(0.3f);

		coinGainRow.e(bottomRowIcon).a(bottomRowIcon.p()).b(bottomRowIcon.q()).k().l(10f);
		coinGainRow.e(coinGainLabel).k();

		box.e(iconcount).c().k().b(67.5f);
		box.ac();
		box.e(counter).k().b(gfx.q()).a(gfx.p());
		box.ac();
		box.e(coinGainRow).j().f().i(20f);
		box.ac();
		box.e(retryButton).k().h().k(50f);
	}

	private void addCoinRows(r box)
	{
		f overlay = new f(resources.m_ninePatchMidBannerRes.e().a);
		overlay.c(300f, 106f);
		overlay.c(1);

		r counter = new r();
		f scorebox = new f(resources.m_spriteImgScoreIcoRes.e().a);
		scorebox.c(80f, 80f);

		percentLabel = new i("0%", labelStyle);
		percentLabel.c(1);
		percentLabel.i(0.55f);

		counter.e(scorebox).a(scorebox.p()).b(scorebox.q()).g().j(30f).l(20f);
		counter.e(percentLabel).g().k();

		q mixed = new q();
		mixed.c(overlay);
		mixed.c(counter);

		coinRow = new r();

		g_2.a.a(new Runnable() {

				@Override
				public void run()
				{
					coinRow.c(1);
				}

			});

		f coinIcon = new f(resources.m_spriteImgCoin.e().a);
		coinIcon.c(40f, 40f);

		lowCoinLabel = new i("0/200", labelStyle);
		lowCoinLabel.c(1);
		lowCoinLabel.i(0.3f);

		coinRow.e(coinIcon).a(coinIcon.p()).b(coinIcon.q()).g().j(65f).l(15f);
		coinRow.e(lowCoinLabel).g().k();

		mediumCoinRow = new r();
		g_2.a.a(new Runnable() {

				@Override
				public void run()
				{
					mediumCoinRow.c(1);
				}

			});

		f mediumCoinIcon = new f(resources.m_spriteImgCoinMedium.e().a);
		mediumCoinIcon.c(40f, 40f);

		mediumCoinLabel = new i("0/10", labelStyle);
		mediumCoinLabel.c(1);
		mediumCoinLabel.i(0.3f);

		mediumCoinRow.e(mediumCoinIcon).a(mediumCoinIcon.p()).b(mediumCoinIcon.q()).g().j(65f).l(15f);
		mediumCoinRow.e(mediumCoinLabel).g().k();

		highCoinRow = new r();
		g_2.a.a(new Runnable() {

				@Override
				public void run()
				{
					highCoinRow.c(1);
				}

			});

		f highCoinIcon = new f(resources.m_spriteImgCoinHigh.e().a);
		highCoinIcon.c(40f, 40f);

		highCoinLabel = new i("0/5", labelStyle);
		highCoinLabel.c(1);
		highCoinLabel.i(0.3f);

		highCoinRow.e(highCoinIcon).a(highCoinIcon.p()).b(highCoinIcon.q()).g().j(65f).l(15f);
		highCoinRow.e(highCoinLabel).g().k();

		diamondRow = new r();
		g_2.a.a(new Runnable() {

				@Override
				public void run()
				{
					diamondRow.c(1);
				}

			});

		// Three slots, matching the fixed loops that read diamondPairs.
		diamondPairs = new Array<Pair<f, f>>(true, 3);
		for (int i = 0; i < 3; ++i)
		{
			f diamondBack = new f(resources.m_spriteImgDiamAOn.e().a);
			f diamondFront = new f(resources.m_spriteImgDiamAOff.e().a);

			diamondBack.a(false);
			diamondBack.g(2f);

			q container = new q();
			container.c(50f, 50f);
			container.e(diamondFront);
			container.e(diamondBack);

			diamondRow.e(container).a(container.p()).b(container.q()).k().j(5f).l(5f);

			diamondPairs.a(new Pair<f, f>(diamondBack, diamondFront));
		}

		box.e(mixed).k().c().b(overlay.q());
		box.ac();
		box.e(coinRow).b().j().i(15f);
		box.ac();
		box.e(mediumCoinRow).b().j();
		box.ac();
		box.e(highCoinRow).b().j();
		box.ac();
		box.e(diamondRow).j().h().k(40f);
	}

	private void addStars(r starRow)
	{
		f[] images = new f[4];

		for (int i = 0; i < images.length; ++i)
		{
			f img = new f(resources.m_spriteImgStarIcoRes.e().a);
			img.c(41f, 41f);
			img.c(1);
			img.a(a_2.a(a_2.a(180f, 1f)));

			images[i] = img;
		}

		worldCompletedLabel = new i(NexradGame.instance.localize("ID_WORLDCOMPLETED", NexradGame.instance.worldDesc.m_worldShortName), labelStyle);
		worldCompletedLabel.c(1);
		worldCompletedLabel.e(1);
		worldCompletedLabel.i(0.3f);

		float labelWidth = worldCompletedLabel.p() * worldCompletedLabel.L();

		worldCompletedLabel.a(a_2.a(a_2.a(
				new PositionAction(0.29f, 0.29f, 1.5f),
				new PositionAction(0.31f, 0.31f, 1.5f))));

		starRow.e(images[0]).g().a(images[0].p()).b(images[0].q()).j(20f).g(20f);
		starRow.e(images[1]).g().a(images[1].p()).b(images[1].q()).f(20f).g(20f);
		starRow.e(worldCompletedLabel).j().a(labelWidth).e();
		starRow.e(images[2]).i().a(images[2].p()).b(images[2].q()).f(20f).g(20f);
		starRow.e(images[3]).i().a(images[3].p()).b(images[3].q()).f(20f).l(20f);
	}

	@Override
	public void update(float delta)
	{
		super.update(delta);

		boolean countAudio = false;

		boolean done;

		// States run 2, 3, 4 for the three count segments, 5 for the diamonds, 6 waiting for the
		// reward rows, 7 the final pause, 8 done. States 0 and 1 are idle here and wait for
		// countCallback.
		switch (state)
		{
			case 7:
				timer = Math.max(timer - delta, 0);
				if (timer <= 0)
				{
					backButton.a(com.badlogic.gdx.g.a.i.enabled);
					backButton.e(false);

					retryButton.a(com.badlogic.gdx.g.a.i.enabled);
					retryButton.e(false);

					// Moving to 8, which the switch ignores, makes the buttons enable and
					// exitLevel run exactly once.
					state = 8;

					exitLevel();
				}
				break;
			case 6:
				// Waits for both reward row animations sharing sparkEffect to release it.
				if (!sparkEffect.isHeld())
				{
					state = 7;

					if (audioData.m_soundWin != null)
						audioData.m_soundWin.e().aj_();

					// One second pause after the win sound before buttons are enabled.
					timer = 1;
					backButton.c(1);
					backButton.b_(true);
					backButton.a(a_2.b(a_2.a(a_2.b(1.1f, 1.1f, 0.2f, com.badlogic.gdx.math.f.O), a_2.b(1f, 1f, 0.2f, com.badlogic.gdx.math.f.O)), a_2.b(1f, 0.3f)));

					retryButton.c(1);
					retryButton.b_(true);
					retryButton.a(a_2.b(a_2.a(a_2.b(1.1f, 1.1f, 0.2f, com.badlogic.gdx.math.f.O), a_2.b(1f, 1f, 0.2f, com.badlogic.gdx.math.f.O)), a_2.b(1f, 0.3f)));

					// Same comparison that exitLevel logs as the new best flag, so the label and
					// the log agree.
					if (game.scoreTotal > game.bestScore)
					{
						winPercentLabel.a(a_2.a(
								a_2.a(
									new PositionAction(0.27f, 0.27f, 0.5f), // shrinkout
									new PositionAction(0.33f, 0.33f, 0.5f))));

						winPercentLabel.a(String.format("%d%%", (int) game.scoreTotal));
					}
				}
				break;
			case 5:
				updateCounting(delta);
				break;
			case 4:
				timer = Math.max(timer - delta, 0);
				if (timer <= 0)
				{
					done = percentCounter.advance(delta);

					// Only the percent counter drives the loop sound; the coin counters may still
					// be running after it stops.
					countAudio = !done;

					done &= lowCoinCounter.advance(delta);
					done &= mediumCoinCounter.advance(delta);

					// The int cast truncates, so 49.9 shows as 49%.
					percentLabel.a(String.format("%d%%", (int) percentCounter.getValue()));
					lowCoinLabel.a(String.format("%d/200", (int) lowCoinCounter.getValue()));
					highCoinLabel.a(String.format("%d/5", (int) mediumCoinCounter.getValue()));

					if (done)
					{
						state = 5;

						// The short pause before diamonds only applies when there is fill to share
						// out; otherwise state 5 starts at once.
						if (game.healthBarFill > 0)
						{
							timer = 0.25f;
						}
					}
				}
				break;
			case 3:
				timer = Math.max(timer - delta, 0);
				if (timer <= 0)
				{
					done = percentCounter.advance(delta);
					countAudio = !done;
					done &= lowCoinCounter.advance(delta);
					done &= mediumCoinCounter.advance(delta);

					percentLabel.a(String.format("%d%%", (int) percentCounter.getValue()));
					lowCoinLabel.a(String.format("%d/200", (int) lowCoinCounter.getValue()));
					mediumCoinLabel.a(String.format("%d/10", (int) mediumCoinCounter.getValue()));

					if (done)
					{
						state = 4;

						// Same skip rule as the combo segment: no remainder width means state 4
						// ends on its first frame.
						if (game.remainderBarWidth > 0)
						{
							timer = stepDelay;

							NexradGame ndk = NexradGame.instance;
							StatManager stats = ndk.getStatManager();

							float speed = game.remainderBarWidth * tickRate / tickScale;
							percentCounter.extendTarget(game.remainderBarWidth, speed);

							float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statCoinsL3Total);
							lowCoinCounter.extendTarget(GameScreen.dashWeight * stat, speed);
							mediumCoinCounter.start(0, stat, speed);
						}
						else
						{
							mediumCoinCounter.reset();
						}
					}
				}
				break;
			case 2:
				done = percentCounter.advance(delta);
				countAudio = !done;
				done &= lowCoinCounter.advance(delta);

				percentLabel.a(String.format("%d%%", (int) percentCounter.getValue()));
				lowCoinLabel.a(String.format("%d/200", (int) lowCoinCounter.getValue()));

				if (done)
				{
					state = 3;

					// With no combo width, no pause is set and all counters already sit at their
					// targets, so state 3 completes on its first frame.
					if (game.comboBarWidth > 0)
					{
						timer = stepDelay;

						NexradGame ndk = NexradGame.instance;
						StatManager stats = ndk.getStatManager();

						float speed = game.comboBarWidth * tickRate / tickScale;
						percentCounter.extendTarget(game.comboBarWidth, speed);

						float stat = stats.getStatValue(StatManager.localGroupId, StatIndexes.statCoinsL2Total);
						lowCoinCounter.extendTarget(GameScreen.jumpWeight * stat, speed);
						mediumCoinCounter.start(0, stat, speed);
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

		// A zero id means no loop is tracked. The id is passed back and cleared when counting
		// stops, so the next count starts a fresh loop.
		if (countAudio)
		{
			if (loopSoundId == 0 && audioData.m_soundWinLoop != null)
			{
				loopSoundId = audioData.m_soundWinLoop.e().f();
			}
		}
		else if (loopSoundId != 0 && audioData.m_soundWinLoop != null)
		{
			audioData.m_soundWinLoop.e().a(loopSoundId);
			loopSoundId = 0;
		}
	}

	private void updateCounting(float delta)
	{
		timer = Math.max(timer - delta, 0);
		if (timer <= 0)
		{
			boolean done = percentCounter.advance(delta);
			percentLabel.a(String.format("%d%%", (int) percentCounter.getValue()));

			if (done)
			{
				// see which is first that hasn't passed.
				NexradGame ndk = NexradGame.instance;
				StatManager stats = ndk.getStatManager();
				float totalDiamonds = stats.getStatValue(StatManager.localGroupId, StatIndexes.statDiamsTotal);

				int i;
				// At most one diamond is revealed per pass; break leaves i below 3, and only a
				// pass that finds nothing left to reveal ends with i at 3.
				for (i = 0; i < 3; ++i)
				{
					Pair<f, f> diamond = diamondPairs.a(i);
					f diamondBack = diamond.getFirst();

					boolean scip = (i == 0 ? stats.getStatValue(StatManager.localGroupId,StatIndexes.statDiamsL1Total) == 0 : 
									i == 1 ? stats.getStatValue(StatManager.localGroupId,StatIndexes.statDiamsL2Total) == 0 : 
										i == 2 ? stats.getStatValue(StatManager.localGroupId,StatIndexes.statDiamsL3Total) == 0 : 
											false);

					// A diamond must fail this check on the next pass once revealed, otherwise the
					// same one would be picked again forever.
					if (scip || diamondBack.k())
					{
						continue;
					}

					if (audioData.m_soundOkAlt != null)
						audioData.m_soundOkAlt.e().aj_();

					// 0.4 * 0.4 gives a 0.16 s gap before the next diamond, also used as the delay
					// on both images.
					timer = stepDelay * 0.4f;
					f diamondFront = diamond.getSecond();

					diamondBack.c(1);
					diamondBack.a(true);
					diamondBack.g(2f);
					diamondBack.C().a = 0f;

					diamondBack.a(a_2.a(
						a_2.b(timer),
						a_2.b(a_2.b(0.4f, com.badlogic.gdx.math.f.C), a_2.b(1f, 1f, 0.4f, com.badlogic.gdx.math.f.O))));

					diamondFront.a(a_2.a(
						a_2.b(timer),
						a_2.a()));

					// Each revealed diamond adds an equal share of healthBarFill to the percent
					// over 0.4 s. Example: fill 30 with 3 diamonds in total adds 10 per diamond.
					percentCounter.extendTarget(game.healthBarFill / totalDiamonds, 0.4f);
					break;
				}

				if (i == 3)
				{
					state = 6;
					timer = stepDelay;

					scoreGainLabel.a(String.format("+%d", (int) game.scoreReward));
					coinGainLabel.a(String.format("+%d", (int) game.currencyReward));

					// Cleared before the lock is reused for the reward rows so countCallback
					// cannot run again and send state back to counting.
					sparkEffect.setCallback(null);

					animateActor(scoreGainRow, true, sparkEffect, 0, true);
					animateActor(coinGainRow, true, sparkEffect, 0.5f, true);
				}
			}
		}
	}

	private void animateActor(final com.badlogic.gdx.g.a.e actor,
								final boolean fadeIn,
								CountedLock lock,
								float delay,
								boolean useSound)
	{
		actor.c();

		LockAction signal = a_2.a(LockAction.class);
		signal.replaceLock(lock);
		actor.b_(true);
		actor.c(1);

		if (fadeIn)
		{
			actor.a(true);
			actor.C().a = 0f;
		}

		if (delay > 0)
		{
			signal.a(a_2.b(delay));
		}

		if (useSound)
		{
			signal.a(new k() {

					@Override
					public void e()
					{
						if (fadeIn && audioData.m_soundOkAlt != null)
							audioData.m_soundOkAlt.e().aj_();
					}

				});
		}

		// Fading in scales to full size over 0.35 s; fading out scales to 0.2 over 0.3 s.
		com.badlogic.gdx.math.f anInterp = com.badlogic.gdx.math.f.e;
		signal.a(a_2.b(fadeIn ? (a_2.b(0.35f, anInterp)) : a_2.a(0.2f, anInterp),
				a_2.b(fadeIn ? 1f : 0.2f, fadeIn ? 1f : 0.2f, !fadeIn ? 0.3f : 0.35f, fadeIn ? com.badlogic.gdx.math.f.O : com.badlogic.gdx.math.f.a)));

		// Runs after the fade and scale, in the order the steps were added, so the actor is
		// released only once its animation has finished.
		signal.a(new k() {

				@Override
				public void e()
				{
					actor.b_(false);

					if (!fadeIn)
					{
						actor.a(false);
					}
				}

			});

		actor.a(signal);
	}

	@Override
	public void clear()
	{
		super.clear();

		if (diamondPairs != null)
			diamondPairs.d();

		if (sparkEffect != null)
			sparkEffect.reset();

		coinRow = mediumCoinRow = highCoinRow = diamondRow = null;
		diamondPairs = null;
		lowCoinLabel = mediumCoinLabel = highCoinLabel = null;

		worldCompletedLabel = null;

		backButton = null;
		retryButton = null;

		spareLabel = null;
		winPercentLabel = null;
		percentLabel = null;

		sparkEffect = null;
		percentCounter = lowCoinCounter = mediumCoinCounter = null;

		scoreGainLabel = null;
		scoreGainRow = null;
		coinGainRow = null;

		countCallback = null;
		coinGainLabel = null;
		statLabel = null;
	}

	private static class CountUp
	{
		public float target, value, speed;

		/**
		 * Leaves a counter that reports done on its next advance.
		 */
		public void reset()
		{
			target = 0;
			value = 0;
			speed = 0;
		}

		public void extendTarget(float amt, float speed)
		{
			target += amt;
			// The parameter named speed is a duration in seconds; the field becomes a rate per
			// second over the distance still left, so any remainder from an earlier segment is
			// folded in. Example: value 40, target 40 extended by 20 over 1 s gives 20 per second.
			this.speed = (target - value) / speed;
		}

		public void start(float start, float end, float speed)
		{
			target = end;
			value = start;
			// Same rate rule as extendTarget, measured from start. Example: start(0, 50, 2.5)
			// gives 20 per second, so advance(0.1) moves value to 2.
			this.speed = (end - start) / speed;
		}

		/**
		 * Clamps to target and reports true once reached; a counter already at its target returns
		 * true at once, which lets an empty segment pass through its state in a single frame.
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
