/*
 * Shows the end-of-game results and turns the run's statistics into saved progress. show reads the
 * static MarathonGame stats once, updates the best records, coins, lives, experience and rank in
 * the shared progress object, saves it, and sets the widgets. update then animates in stages:
 * score and bonus counting up, stars in mode 3, the coin total, and in mode 3 the experience bar
 * with rank-ups. unlockPowerup and grantReward put up at most one prompt per call. While a prompt
 * is up the animation pauses, and confirm keys in handleKey dismiss it before handleKey leaves the
 * screen.
 */
package unnamed;

/**
 * Displays game results, unlocks and rewards.
 */
public final class ResultsScreen extends Screen2 {
	/** The icon to display when unlocking a new powerup */
	private Image2 unlockIcon;
	/**
	 * Top-left corner of the unlock_icon widget, copied when an unlock is shown and used to draw
	 * unlockIcon.
	 */
	private int unlockIconX;
	private int unlockIconY;
	/** Image used by the progress bar sprite */
	private Image2 background;
	/** Progress bar sprite */
	private Sprite progressSprite;
	/** Current frame of the progress bar sprite, -1 once the bar is done */
	private int frame;
	/** The player's rank */
	private int rank;
	/** The player's experience points */
	private int experience;
	/** The experience total the progress bar animates up to */
	private int nextRankExperience;
	/** Controls the frame of the progress bar sprite */
	private long frameTimer;
	/** Timer for revealing the stars */
	private long starTimer;
	/** Stars */
	private int starGoal;
	private int stars;
	/** Progress bar coordinates */
	private int barX;
	private int barY;
	/**
	 * barFill is the filled length, passed to fillRect as the width with barWidth as the height;
	 * it is recomputed from the bar widget's height.
	 */
	private int barFill;
	private int barWidth;
	/** A reward icon */
	private Image2 rewardIcon;
	private Image2 rewardBadge;
	/** More coordinates */
	private int powerupIconX;
	private int powerupIconY;
	/**
	 * Cleared once a retry is chosen; together with the prompt flags and transitioning it stops
	 * update's animation.
	 */
	private boolean active;
	private boolean showingUnlock;
	private boolean showingReward;
	/** Set once the screen is being left */
	private boolean transitioning;

	/*
	 * Create transient stat holders to keep track of 
	 * gradually increasing stat values.
	 */
	private int bonus;
	private int score;
	private int maxBonus;
	private int maxScore;
	private int coins;
	private int maxCoins;
	private int lines;

	/** Loop through all rewards */
	private int rewardCursor = 0;

	public ResultsScreen(GameView host) {
		super(host);
		background = ImageLoader.loadImage(135);
		progressSprite = new Sprite(background, 136);
		// Fixed.fromInt(-1) marks the bar as not yet set up; paint skips the bar until show stores
		// a real experience value.
		experience = Fixed.fromInt(-1);
		nextRankExperience = -1;
		frameTimer = 0L;
		frame = 0;
		starTimer = 0L;
		stars = 0;
		active = true;
	}

	public final boolean handleKey(final KeyEvent e) {
		boolean consume = false;

		// Only events with action 1 are handled; all others are left unconsumed.
		if (e.action == 1) {
			switch (e.keyCode) {
			case 16:
			case 64:
			case 4096: {
				// Confirming an unlock hides it and calls unlockPowerup again, which shows the
				// next unlock or a reward if one is due.
				if (showingUnlock) {
					showingUnlock = false;
					unlockIcon = null;
					((Widget) widgets.get("Unlock_prompt")).activate();

					unlockPowerup();
				} else if (showingReward) {
					// The rewards prompt is detached from this screen and removed; no further
					// reward is looked for here.
					showingReward = false;
					((GameView) host).rewardsPrompt.owner = null;
					host.removeScreen(((GameView) host).rewardsPrompt);
					((GameView) host).rewardsPrompt = null;
				} else {
					MarathonGame game;

					game = (MarathonGame) host.screenStack.peek();

					// Reduces to a level-3 board when the static level is non-zero or hints are
					// off; that path leaves for star setup, and the other path retries the same
					// game.
					if (game.getBoardLogic().getLevel() == 3 && (MarathonGame.getLevel() != 0 || (MarathonGame.getLevel() == 0 && !host.context.settings.hintsEnabled))) {
						int level;
						int drop;

						level = MarathonGame.getLevel();
						drop = ((PuzzleState) game.getBoardLogic()).getRowsLeft();

						host.removeScreen(game);
						host.removeScreen(this);

						host.screen = null;
						host.screenStack.removeAllElements();

						System.gc();

						// The level is read before the screens are removed; it moves on only when
						// no rows were left and it is below 59, so level 59 repeats.
						if (drop == 0 && level < 59) {
							level++;
						}

						((Game) host).context.audio.stop();
						// startLevel is set after open because the cast relies on open having made
						// the setup screen current.
						host.open("stars_setup");
						((StarSetupScreen) host.screen).startLevel = level;
						transitioning = true;
					} else {
						// Retry path: this screen is removed and the game screen that becomes
						// current is reset in place.
						active = false;
						host.back();
						((Game) host).context.playSound((short) 4);
						host.removeScreen(this);

						System.gc();

						((MarathonGame) host.screen).resetGame();

						if (game.getBoardLogic().getLevel() == 3 && MarathonGame.getLevel() == 0 && !host.context.settings.hintsEnabled) {
							((RushMode) host.screen).setPowerup(0, 2, Levels.powerups[2][2][0]);
						}
					}

					consume = true;
				}

				break;
			}
			// While a prompt is up, this key does nothing but is still consumed.
			case 32: {
				if (!showingUnlock && !showingReward) {
					MarathonGame game;

					game = (MarathonGame) host.screenStack.peek();

					if (game.getBoardLogic().getLevel() == 3) {
						host.removeScreen(game);
						System.out.println("DELETE GAME");
						System.out.println("DELETE RESULTS");

						host.removeScreen(this);

						host.screen = null;
						host.screenStack.removeAllElements();

						System.gc();

						((Game) host).context.audio.stop();
						host.open("star_select");
					} else {
						// For other boards the stack is cleared first, then after marathon_select
						// opens, the start screen named by the context is loaded and pushed.
						host.screenStack.removeAllElements();

						host.removeScreen(game);
						((Game) host).context.audio.stop();
						host.open("marathon_select");
						final String name = host.context.getStartScreen();
						host.screenStack.push(host.loadScreen(name, name));
					}

					transitioning = true;
				}

				consume = true;
				break;
			}
			default:
				break;
			}
		}

		return consume;
	}

	public final void show() {
		// Reset transient stat values
		score = 0;
		bonus = 0;
		coins = 0;

		final Widget highscore = (Widget) widgets.get("highscore");

		// Get real stat values from game instance
		maxScore = MarathonGame.statScore;
		lines = MarathonGame.statLines;

		final int singles = MarathonGame.statSingles;
		final int doubles = MarathonGame.statDoubles;
		final int triples = MarathonGame.statTriples;
		final int tetrises = MarathonGame.statTetrises;
		final int b2bs = MarathonGame.statCombos;
		final int level = MarathonGame.statLevelReached;

		((Game) host).context.progress.bestTimes[8] += tetrises;
		((Game) host).context.progress.bestTimes[9] += triples;
		((Game) host).context.progress.bestTimes[10] += doubles;
		((Game) host).context.progress.bestTimes[11] += singles;
		((Game) host).context.progress.bestTimes[12] += b2bs;

		// Slots 8 to 12 of bestTimes hold running totals of tetrises, triples, doubles, singles
		// and b2bs. The mode picks the record slots: 0 checks time (4), 1 checks score and level
		// (0, 1), 2 checks score and level (2, 3), and 3 checks score (5) when cleared below level
		// 59.
		switch (MarathonGame.gameMode) {
		case 0:
			final int time = MarathonGame.statTime / 1000;

			// A stored time of 0 or less counts as no record, so the first finished run always
			// sets it; time is in whole seconds, truncated.
			if (((Game) host).context.progress.bestTimes[4] <= 0 || time < ((Game) host).context.progress.bestTimes[4]) {
				((Game) host).context.progress.bestTimes[4] = time;
				highscore.setState(0);
			}

			break;
		case 1:
			if (maxScore > ((Game) host).context.progress.bestTimes[0]) {
				((Game) host).context.progress.bestTimes[0] = maxScore;
				highscore.setState(0);
			}

			((Game) host).context.progress.bestTimes[1] = Math.max(((Game) host).context.progress.bestTimes[1], level);

			break;
		case 2:
			if (maxScore > ((Game) host).context.progress.bestTimes[2]) {
				((Game) host).context.progress.bestTimes[2] = maxScore;
				highscore.setState(0);
			}

			((Game) host).context.progress.bestTimes[3] = Math.max(((Game) host).context.progress.bestTimes[3], level);

			break;
		case 3:
			final Widget title = (Widget) widgets.get("header_text");
			final boolean cleared = MarathonGame.statRowsLeft == 0;

			// An uncleared puzzle has rows left and swaps the header text; the right soft key text
			// depends on whether a next level exists.
			if (!cleared) {
				title.text = SaveIterator.getText(210);
				title.refresh();
			}

			if (cleared && MarathonGame.statLevel < 59) {
				if (maxScore > ((Game) host).context.progress.bestTimes[5]) {
					((Game) host).context.progress.bestTimes[5] = maxScore;
				}

				final Widget softkeys = (Widget) widgets.get("softkeys");

				((Widget) softkeys.childMap.get("rsk")).text = SaveIterator.getText(286);
				softkeys.refresh();
			} else {
				final Widget softkeys = (Widget) widgets.get("softkeys");

				((Widget) softkeys.childMap.get("rsk")).text = SaveIterator.getText(213);
				softkeys.refresh();
			}

			break;
		}

		((Game) host).context.progress.save();

		Widget widget;

		if ((widget = (Widget) widgets.get("text_score")) != null) {
			widget.text = new PackedString2(score + "");
			widget.refresh();
		}

		if ((widget = (Widget) widgets.get("value_bonus")) != null) {
			maxBonus = MarathonGame.statBonus; // Fix this (make it incremental)?
			widget.text = new PackedString2(bonus + "");
			widget.refresh();
		}

		if ((widget = (Widget) widgets.get("text_time")) != null) {
			final int time = MarathonGame.statTime / 1000;
			// 125000 ms gives 125 s, shown as 2:05; seconds below 10 get a leading zero.
			final int minutes = time / 60;
			final int seconds = time % 60;
			final String zero = seconds < 10 ? "0" : "";

			widget.text = new PackedString2(
					new String(minutes + "")
							.concat(new String(":").concat(zero.concat(seconds + ""))));
			widget.refresh();
		}

		if ((widget = (Widget) widgets.get("text_b2b")) != null) {
			((Widget) widgets.get("text_b2b")).text = new PackedString2(score + "");
			((Widget) widgets.get("text_b2b")).text = new PackedString2(b2bs + "");
			((Widget) widgets.get("text_tetrises")).text = new PackedString2(tetrises + "");
			((Widget) widgets.get("text_triples")).text = new PackedString2(triples + "");
			((Widget) widgets.get("text_doubles")).text = new PackedString2(doubles + "");
			((Widget) widgets.get("text_singles")).text = new PackedString2(singles + "");
		}

		// If red_amount is absent this block is skipped and maxCoins stays 0, so the coin count-up
		// stage is empty.
		if ((widget = (Widget) widgets.get("red_amount")) != null) {
			widget.text = new PackedString2(MarathonGame.coinCounts[0] + "");
			((Widget) widgets.get("yellow_amount")).text = new PackedString2(MarathonGame.coinCounts[1] + "");
			((Widget) widgets.get("purple_amount")).text = new PackedString2(MarathonGame.coinCounts[2] + "");
			((Widget) widgets.get("green_amount")).text = new PackedString2(MarathonGame.coinCounts[3] + "");
			((Widget) widgets.get("aqua_amount")).text = new PackedString2(MarathonGame.coinCounts[4] + "");

			for (int i = 0; i < 5; i++) {
				// Each coin colour is weighted by its position: counts 2, 0, 1, 0, 0 give maxCoins
				// 2*1 + 1*3 = 5, while progress.coins gains the raw 3 and lives gains the weighted
				// 5, capped at 9999.
				maxCoins += MarathonGame.coinCounts[i] * (i + 1);
				host.context.progress.coins += MarathonGame.coinCounts[i];
			}

			widget = (Widget) widgets.get("text_coin");
			widget.text = new PackedString2(coins + "");
			widget.refresh();
			host.context.progress.lives += maxCoins;
			((Game) host).context.progress.lives = Math.min(((Game) host).context.progress.lives, 9999); // CONSTANT

			((Game) host).context.progress.save();
		}

		if (MarathonGame.gameMode == 3) {
			starGoal = MarathonGame.starsEarned;
		}

		final Widget progressBar = (Widget) widgets.get("progress_bar");
		widget = (Widget) widgets.get("xp_text");

		if (progressBar != null && widget != null) {
			final GameProgress progress = ((Game) host).context.progress;

			// Show experience gain and progress bar

			rank = progress.rank;

			System.out.println("CURRENT RANK : " + rank);

			// experience starts at the stage stored before this run, so the bar begins where the
			// last game left it.
			experience = Fixed.fromInt(progress.stage);

			final int goalLines = MarathonGame.statLineGoal - MarathonGame.statRowsLeft;
			// Equals lines + 4 * goalLines + seconds: 30 lines, a goal of 10 with 4 rows left and
			// 90 s give goalLines 6 and 30 - 6 + 30 + 90 = 144.
			final int xp = lines - goalLines + goalLines * 5 + MarathonGame.statTime / 1000;

			nextRankExperience = progress.stage = Fixed.toInt(experience) + xp;

			int next = 0;

			// Level up!
			if (rank < 19) {
				next = Levels.rankThresholds[rank + 1];

				// The saved rank climbs past each threshold the new total strictly exceeds, capped
				// at 19; the local rank keeps the old value so update can step the display up.
				while (progress.rank < 19 && nextRankExperience > Levels.rankThresholds[progress.rank + 1]) {
					progress.rank++;
				}
			}

			progress.save();

			final PackedString2 text = new PackedString2(xp + "");

			widget.text = new PackedString2("+").concat(text);
			widget.refresh();

			// Current rank
			widget = (Widget) widgets.get("rank_number_text");
			widget.text = SaveIterator.getText(153 + rank);
			widget.refresh();

			// Rank name
			widget = (Widget) widgets.get("rank_name_text");
			widget.text = SaveIterator.getText(173 + rank);
			widget.refresh();

			// Progress bar

			// Some math ensues
			barX = progressBar.getX();
			barY = progressBar.getY();
			barWidth = progressBar.getWidth();

			if (rank < 19) {
				final int xpLow = Levels.rankThresholds[rank];
				final int xpHigh = next;

				// Fill = (experience - low) / (high - low) * bar height in Fixed arithmetic; at
				// rank 19 there is no next threshold, so the bar is full.
				final int num = Fixed.fromInt(Fixed.toInt(experience) - xpLow);
				final int denom = Fixed.fromInt(xpHigh - xpLow);
				final int progress2 = Fixed.divide(num, denom);
				final int height = Fixed.fromInt(progressBar.getHeight());

				barFill = Fixed.toInt(Fixed.mul(progress2, height));
			} else {
				barFill = progressBar.getHeight();
			}
		}

		// "Unlock" prompt
		if (MarathonGame.gameMode == 3) {
			// Checked with the old rank; later unlocks come as update raises the displayed rank.
			unlockPowerup();
		}

		if ((widget = (Widget) widgets.get("text_lines")) != null) {
			widget.text = new PackedString2(lines + "");
		}

		if ((widget = (Widget) widgets.get("text_level")) != null) {
			widget.text = new PackedString2(level + "");
		}
	} // refreshHud()

	private boolean unlockPowerup() {
		// A positive pending setting suppresses both unlock and reward prompts.
		if (((Game) host).context.settings.pending > 0) {
			return false;
		}

		for (int i = 0; i < 6; i++) {
			final int unlocked = ((Game) host).context.progress.unlocked[i];

			// Starts at the powerup's current unlock count, so each call unlocks only the next
			// level of the first powerup that qualifies and returns; further levels come from
			// later calls after each prompt is confirmed.
			for (int j = unlocked; j < 3; j++) {
				if (rank + 1 >= Levels.powerups[i][1][j] || host.context.settings.allUnlocked) {
					((Game) host).context.progress.unlocked[i] = j + 1;
					((Game) host).context.progress.save();

					showingUnlock = true;

					Widget widget = (Widget) widgets.get("Unlock_prompt");

					widget.setState(0); // Show

					widget = (Widget) widgets.get("powerup_name");
					// Names use every other text id, 133 + 2i, and each powerup index has its own
					// icon image.
					widget.text = SaveIterator.getText(133 + (i << 1));
					widget.refresh();

					widget = (Widget) widgets.get("powerup_level");
					widget.text = SaveIterator.getText(6).concat(new PackedString2(" " + (j + 1)));
					widget.refresh();

					unlockIcon = null;

					switch (i) {
					case 0:
						unlockIcon = ImageLoader.loadImage(228);
						break;
					case 1:
						unlockIcon = ImageLoader.loadImage(229);
						break;
					case 2:
						unlockIcon = ImageLoader.loadImage(231);
						break;
					case 3:
						unlockIcon = ImageLoader.loadImage(230);
						break;
					case 4:
						unlockIcon = ImageLoader.loadImage(233);
						break;
					case 5:
						unlockIcon = ImageLoader.loadImage(232);
						break;
					}

					Widget icon;

					icon = (Widget) widgets.get("unlock_icon");
					unlockIconX = icon.getX();
					unlockIconY = icon.getY();

					return true;
				}
			}
		}

		// With no unlock due, a reward is tried instead.
		return grantReward();
	}

	/**
	 * Grant the player a reward
	 * @return true if a reward was granted, otherwise false
	 */
	private boolean grantReward() {
		int rewardIndex = -1;
		int c = 0;

		// After a full pass the cursor is past the last slot; later calls recheck only slot 8, the
		// rank reward, whose case moves the cursor to 19 so the increment ends the loop.
		if (rewardCursor >= 19) {
			rewardCursor = 8;
			c = 1;
		}

		// rewardCursor is kept between calls, so each call resumes the scan where the last grant
		// stopped; slots other than 0, 5, 8 and 11 never grant.
		while (rewardCursor < 19) {
			final int itemCount = ((Game) host).context.progress.itemCounts[rewardCursor];

			// Each reward has three tiers; itemCounts holds the number already granted and selects
			// the condition to test.
			if (itemCount < 3) {
				/*
				 * Check if player has earned the current goal
				 */
				switch (rewardCursor) {
				case 0:
					// Coins
					if (host.context.progress.coins >= Levels.conditions[rewardCursor][itemCount]) {
						rewardIndex = rewardCursor;
					}

					break;
				// Tier 0 needs any rank above 0, tier 1 the key, and tier 2 the key plus all six
				// powerups at unlock level 3.
				case 5:
					// Some combination of powerups is unlocked
					if ((itemCount == 0 && rank > 0)
							|| (itemCount == 1 && ((Game) host).context.progress.hasKey)
							|| (itemCount == 2 && ((Game) host).context.progress.hasKey
							&& ((Game) host).context.progress.unlocked[0] == 3
							&& ((Game) host).context.progress.unlocked[1] == 3
							&& ((Game) host).context.progress.unlocked[2] == 3
							&& ((Game) host).context.progress.unlocked[3] == 3
							&& ((Game) host).context.progress.unlocked[4] == 3
							&& ((Game) host).context.progress.unlocked[5] == 3)) {
						rewardIndex = rewardCursor;
					}

					break;
				case 8:
					// Rank
					if (rank + 1 >= Levels.conditions[8][itemCount]) {
						rewardIndex = rewardCursor;
					}

					if (c == 1) {
						rewardCursor = 19;
					}

					break;
				case 11:
					// One-ups
					if (host.context.progress.lives >= Levels.conditions[rewardCursor][itemCount]) {
						rewardIndex = rewardCursor;
					}

					break;
				default:
					break;
				}
			}

			// The cursor advances even on a grant, so the next tier of the same slot waits for a
			// later pass.
			rewardCursor++;

			if (rewardIndex >= 0) {
				break;
			}
		}

		if (rewardIndex >= 0) {
			// Each reward owns four text ids from 60 + 4 * index: reward 5 with its count raised
			// to 1 uses name 80 and description 81.
			final int offset = rewardIndex << 2;
			showingReward = true;

			((GameView) host).rewardsPrompt = host.loadScreen("rewards_prompt", "rewards_prompt");
			((GameView) host).rewardsPrompt.owner = this;
			((GameView) host).rewardsPrompt.show();
			((GameView) host).rewardsPrompt.mode = 1;
			((Game) host).context.progress.itemCounts[rewardIndex]++;
			((Game) host).context.progress.save();

			/*
			 * TODO:
			 * Figure out some cleaner way to set 
			 * the label, potentially from updateItems()
			 */

			Widget r;

			r = (Widget) ((GameView) host).rewardsPrompt.widgets.get("powerup_name");
			r.text = SaveIterator.getText(60 + offset);
			r.refresh();

			r = (Widget) ((GameView) host).rewardsPrompt.widgets.get("description");
			r = (Widget) r.childMap.get("fnt_12_80wide");
			r.text = SaveIterator.getText(offset + 60 + host.context.progress.itemCounts[rewardIndex]);
			r.refresh();

			r = (Widget) ((GameView) host).rewardsPrompt.widgets.get("reward_type");
			r.text = SaveIterator.getText(205);
			r.refresh();

			rewardIcon = null;
			rewardBadge = null;
			rewardIcon = ImageLoader.loadImage(rewardIndex + 287);
			
			// The badge follows the tier just granted: none for the first, image 306 for the
			// second, 307 for the third.
			if (((Game) host).context.progress.itemCounts[rewardIndex] == 2) {
				rewardBadge = ImageLoader.loadImage(306);
			} else if (((Game) host).context.progress.itemCounts[rewardIndex] == 3) {
				rewardBadge = ImageLoader.loadImage(307);
			} else {
				rewardBadge = null;
			}
			
			Widget icon;

			icon = (Widget) ((GameView) host).rewardsPrompt.widgets.get("powerup_image");
			powerupIconX = icon.getX();
			powerupIconY = icon.getY();

			return true;
		}

		return false;
	}

	public final void update(final int delta) {
		/** Step the results screen animation */

		if (!transitioning && !showingUnlock && !showingReward && active) // TODO: See if any other states affect visible
																			// widgets
		{
			// Stages run one at a time in this order, each starting only when the earlier ones are
			// done. Score and bonus step 1111 per call, not per millisecond, so a maximum of 5000
			// shows 1111, 2222, 3333, 4444 and then 5000.
			if (score != maxScore || bonus != maxBonus) {
				score = Math.min(score + 1111, maxScore);
				bonus = Math.min(bonus + 1111, maxBonus);
			} else if (stars < starGoal && MarathonGame.gameMode == 3) {
				// Stars appear one per full second of accumulated time, each through its star_N
				// widget.
				starTimer += delta;

				if (starTimer > 1000) // CONSTANT
				{
					starTimer %= 1000;
					stars++;

					final Widget star = (Widget) widgets.get("star_" + Integer.toString(stars));

					star.frame = 1;
					star.setState(0);
				}
			} else if (coins != maxCoins) {
				// Coins rise by one per call.
				coins = Math.min(coins + 1, maxCoins);
			} else if (frame != -1 && MarathonGame.gameMode == 3) {
				final GameProgress progress = ((Game) host).context.progress;

				// Runs while the shown value is below the new total or the shown rank lags the
				// saved one.
				if (Fixed.toInt(experience) < nextRankExperience || rank < progress.rank) {
					frameTimer += delta;

					// Adds stage * delta / 4000 in Fixed units, at least one unit, so the full
					// total would take about four seconds from zero; the result is capped at the
					// saved stage.
					experience += Math.max(1, (Fixed.fromInt(progress.stage) * delta) / 4000); // CONSTANT

					experience = Math.min(experience, Fixed.fromInt(progress.stage));

					// Each time more than 100 ms has built up, the sprite frame advances and wraps
					// to 0, and at most one rank-up is taken.
					if (frameTimer > 100) // CONSTANT
					{
						frameTimer %= 100;
						frame++;

						if (frame >= progressSprite.frameCount) {
							frame = 0;
						}

						int next = 0;

						if (rank < 19) {
							next = Levels.rankThresholds[rank + 1];

							if (Fixed.toInt(experience) > next) {
								if (rank < 18) {
									rank++;
									next = Levels.rankThresholds[rank + 1];
								} else {
									rank++;
									nextRankExperience = next;
								}

								Widget widget;

								widget = (Widget) widgets.get("rank_number_text");
								widget.text = SaveIterator.getText(153 + rank);
								widget.refresh();

								widget = (Widget) widgets.get("rank_name_text");
								widget.text = SaveIterator.getText(173 + rank);
								widget.refresh();

								// A rank-up may unlock a powerup; a prompt shown here pauses this
								// animation until it is confirmed.
								unlockPowerup();
							}
						}

						final Widget progressBar = (Widget) widgets.get("progress_bar");

						barX = progressBar.getX();
						barY = progressBar.getY();
						barWidth = progressBar.getWidth();

						if (rank < 19) {
							final int xpLow = Levels.rankThresholds[rank];
							final int xpHigh = next;

							final int progress2 = Fixed.divide(Fixed.fromInt(Fixed.toInt(experience) - xpLow),
									Fixed.fromInt(xpHigh - xpLow));
							final int height = Fixed.fromInt(progressBar.getHeight());

							barFill = Fixed.toInt(Fixed.mul(progress2, height));
						} else {
							barFill = progressBar.getHeight();
						}
					}
				} else {
					frameTimer = 0L;
					// frame -1 ends this stage for good and hides the sprite in paint.
					frame = -1;
				}
			}

			// Update widget labels

			Widget widget;

			// Labels are rewritten on every call with the current counted values.
			if ((widget = (Widget) widgets.get("text_score")) != null) {
				widget.text = new PackedString2(score + "");
				widget.refresh();
			}

			if ((widget = (Widget) widgets.get("value_bonus")) != null) {
				widget.text = new PackedString2(bonus + "");
				widget.refresh();
			}

			if ((widget = (Widget) widgets.get("red_amount")) != null) {
				widget = (Widget) widgets.get("text_coin");
				widget.text = new PackedString2(coins + "");
				widget.refresh();
			}
		}

		super.update(delta);
	}

	public final void paint(final Graphics2 g, final int w, final int h, final int offset) {
		super.paint(g, w, h, offset);

		// The bar is drawn once show has set experience and no unlock covers it; the sprite sits
		// at the bar's filled end.
		if (experience != Fixed.fromInt(-1) && !showingUnlock) {
			g.setColor(0xffffff); // CONSTANT
			g.fillRect(barX, barY, barFill, barWidth);

			if (rank < 19 && frame > 0) {
				progressSprite.draw(g, barX + barFill, barY, frame, 3);
			}
		}

		// An unlock icon ends painting, so a reward prompt is never drawn over it.
		if (showingUnlock && unlockIcon != null) {
			g.drawImage(unlockIcon, unlockIconX, unlockIconY, 24);
			return;
		}

		// The rewards prompt is painted by this screen, followed by its icon and the tier badge 12
		// pixels right and up.
		if (showingReward) {
			((GameView) host).rewardsPrompt.paint(g, w, h, offset);

			if (rewardIcon != null) {
				g.drawImage(rewardIcon, powerupIconX, powerupIconY, 24);
			}
			
			if (rewardBadge != null) {
				g.drawImage(rewardBadge, powerupIconX + 12, powerupIconY - 12, 24);
			}
		}
	}
}
