/*
 * Runs the Rush play mode on a board of kind 3, variant 1, whose source image depends on the
 * level, with start pieces taken from setPowerup. loadState adds its own images and sprites over
 * loading steps 9 to 12 and resumes at 13. updateBoardTimers animates and removes flagged rows,
 * then on completion updates saved progress and stars from the elapsed time. A five-step tutorial
 * is shown from pointer events and updateGame; while it shows, tutorialActive freezes game
 * updates, blocks pausing and restricts key handling to dismissal.
 */
package unnamed;

import java.util.Random;

/***********************************************************************************************************************
 *  Rush game mode
 **********************************************************************************************************************/
public final class RushMode extends MarathonGame {

	/*******************************************************************************************************************
	 *  Member data
	 ******************************************************************************************************************/	

	private boolean tutorialActive;
	/**
	 * Index of the next tutorial message; reaching 5 disables hints.
	 */
	private int tutorialStep;
	
	// Drop countdown icons
	private Image2[] countIcons = new Image2[7];

	// Row range being cleared
	private int topRow;
	/**
	 * topRow and bottomRow are -1 until updateBoardTimers finds a range to clear.
	 */
	private int bottomRow;

	// Start piece values
	int[] startLevels = new int[3];
	/**
	 * Number of non-zero start slots, used as the piece queue limit.
	 */
	int startCount;
	
	/*******************************************************************************************************************
	 *  Constructor
	 ******************************************************************************************************************/
	
	// Constructor
	public RushMode(GameView context) {
		super(context);
	}

	// Initialise board
	final void initLayout() {
		
		// Create randomiser
		Random random = new Random();
		
		// Init game options
		rewardsSource = new GameOptions();
		GameConfig config = new GameConfig();
		rewardsSource.kind = 3;
		rewardsSource.variant = 1;
		BoardUtils.copySettings(config, rewardsSource);

		// Set board source
		int kind = config.kind;
		int level = 0;
		if (MarathonGame.level > 15) {
			// Levels above 15 wrap into 15 to 29; for example, 20 gives 5 + 15 = 20, 30 gives 0 +
			// 15 = 15, and 31 gives 1 + 15 = 16.
			level = MarathonGame.level % 15;
			level += 15;
		} else {
			level = MarathonGame.level;	
		}
		// The source image index is the wrapped level offset by 315.
		config.source = ImageLoader.loadSource(315 + level);

		// Create board
		StreamableState board = PieceSet.create(kind).create(config);
		ForwardingHandler wrapper = new ForwardingHandler(board);
		gameBoard = (PuzzleState)board;

		// Assign listeners
		gameBoard.getBoard().owner = this;
		wrapper.press(3, 0);
		inputHandler = new ShiftHandler(wrapper);
		inputHandler.start();
		inputHandler.seed(0, (int)random.nextLong());
		gameBoard.addListener(this);
		
		// Set start pieces
		for (int i = 0; i < startLevels.length; ++i) {
			// Slots with start level 0 are still set but not counted; levels {2, 0, 5} give a
			// queue limit of 2.
			gameBoard.setSlot(i, startLevels[i], startDelays[i]);
			if (startLevels[i] != 0) startCount++;
		}
		gameBoard.getPieceQueue().setLimit(startCount);

		// Get level value
		int relevel = MarathonGame.level / 15;
		gameBoard.getPlayfield().setLevel(Levels.galaxyLevels[relevel]);
	}

	/*******************************************************************************************************************
	 *  Resource initialisation
	 ******************************************************************************************************************/

	// Cancel pause during tutorial
	public final void pauseGame() {
		// Pausing is ignored while a tutorial message is up, since handleKey is waiting for its
		// dismissal.
		if (tutorialActive) return;
		super.pauseGame();
	}

	// Resource initialiser
	public final void loadState(int increment) {
		// The base loader handles the earlier steps; each call then performs at most one of the
		// steps below and advances loadStep.
		super.loadState(increment);
		switch (loadStep) {
		
			// Load block images
			case 9:

				blockImages[1] = ImageLoader.loadImage(219);
				blockImages[2] = ImageLoader.loadImage(223);
				blockImages[3] = ImageLoader.loadImage(226);
				blockImages[4] = ImageLoader.loadImage(225);
				blockImages[5] = ImageLoader.loadImage(227);
				blockImages[6] = ImageLoader.loadImage(224);
				break;

			// Load sprites
			case 10:

				lockImages[0] = Host.loadSprite(221, 52);
				// Each flash sprite is built from the lock image loaded just before it, so each
				// pair's order matters.
				flashSprites[0] = new Sprite(lockImages[0], 222);
				lockImages[1] = Host.loadSprite(221, 46);
				flashSprites[1] = new Sprite(lockImages[1], 222);
				lockImages[2] = Host.loadSprite(221, 50);
				flashSprites[2] = new Sprite(lockImages[2], 222);
				lockImages[3] = Host.loadSprite(221, 49);
				flashSprites[3] = new Sprite(lockImages[3], 222);
				lockImages[4] = Host.loadSprite(221, 47);
				flashSprites[4] = new Sprite(lockImages[4], 222);
				lockImages[5] = Host.loadSprite(221, 48);
				flashSprites[5] = new Sprite(lockImages[5], 222);
				lockImages[6] = Host.loadSprite(221, 51);
				flashSprites[6] = new Sprite(lockImages[6], 222);
				break;
				
			// Load ghost images
			case 11:

				ghostImages[0] = Host.loadSprite(168, 22);
				ghostImages[1] = Host.loadSprite(165, 10);
				ghostImages[2] = Host.loadSprite(170, 30);
				ghostImages[3] = Host.loadSprite(167, 18);
				ghostImages[4] = Host.loadSprite(166, 14);
				ghostImages[5] = Host.loadSprite(169, 26);
				ghostImages[6] = Host.loadSprite(171, 34);
				rewardImages[0] = ImageLoader.loadImage(279);
				pieceSprites[0] = new Sprite(rewardImages[0], 280);
				rewardImages[1] = ImageLoader.loadImage(273);
				pieceSprites[1] = new Sprite(rewardImages[1], 274);
				rewardImages[2] = ImageLoader.loadImage(283);
				pieceSprites[2] = new Sprite(rewardImages[2], 284);
				rewardImages[3] = ImageLoader.loadImage(277);
				pieceSprites[3] = new Sprite(rewardImages[3], 278);
				rewardImages[4] = ImageLoader.loadImage(275);
				pieceSprites[4] = new Sprite(rewardImages[4], 276);
				rewardImages[5] = ImageLoader.loadImage(281);
				pieceSprites[5] = new Sprite(rewardImages[5], 282);
				rewardImages[6] = ImageLoader.loadImage(285);
				pieceSprites[6] = new Sprite(rewardImages[6], 286);
				break;
				
			// Load countdown icons
			case 12:

				countIcons[0] = ImageLoader.loadImage(238);
				countIcons[1] = ImageLoader.loadImage(239);
				countIcons[2] = ImageLoader.loadImage(240);
				countIcons[3] = ImageLoader.loadImage(241);
				countIcons[4] = ImageLoader.loadImage(242);
				countIcons[5] = ImageLoader.loadImage(243);
				countIcons[6] = ImageLoader.loadImage(244);
			
				matrixImages[2] = Host.loadSprite(185, 71);

				// Set range to null
				topRow = bottomRow = -1;

				// Set tutorial values
				tutorialActive = false;
				tutorialStep = 0;
				
				// Init level table
				coinCounts = new int[5];
				break;

			// Start game
			case 13:
				
				resumeGame();
				break;
		}
		loadStep++;
	}

	// Set timers of multiple cells
	final void updateBoardTimers(long elapsed, int delta) {
		// Stars are recounted from zero on every call, so only a completing call reports a
		// non-zero value.
		starsEarned = 0;
		Cell cell;
		int col, row;

		// Find row range
		if (topRow == -1) {
			Board buffer = gameBoard.getBoard();
			// The scan covers a fixed 22 rows; topRow ends as the highest-index row holding any
			// cell, because the inner loop only stops once topRow already equals the current row,
			// and bottomRow is the lowest row holding a type-0 cell.
			for (row = 0; row < 22; ++row) {
				for (col = 0; col < buffer.width && topRow != row; ++col) {
					cell = buffer.getCell(col, row);
					if (cell != null)
						topRow = row;	
				}
				for (col = 0; col < buffer.width && bottomRow == -1; ++col) {
					cell = buffer.getCell(col, row);
					if (cell != null && cell.type == 0) {
						bottomRow = row;
						break;
					}
				}
			}
		}

		// Advance row timers
		if (!((Game) context).store.settings.finishNow) {
			// Rows are walked from topRow down towards bottomRow, adding delta to each row's
			// timer.
			for (row = topRow; row >= bottomRow && topRow >= 0 && row >= 0; --row) {
				
				// Set flash timer
				cellTimers[row] += delta;
				// Breaking here staggers the rows: a lower row starts counting only after the row
				// above passes 200; with a delta of 50, each row waits four calls.
				if (cellTimers[row] < 200) break;
				
				// De-mark cells - this just unmarks them, doesn't discard them
				if (cellTimers[row] >= 400 && row >= 0) {
					Board buffer = gameBoard.getBoard();
					for (col = 0; col < buffer.width; ++col) {
						cell = buffer.getCell(col, row);
						if (cell == null || cell.type != 0)
							continue;
						buffer.flags[col + 1][row] = 0;
						// Passing null recomputes the flag bits around this cell as if it were
						// absent: empty neighbours lose the bit, and occupied ones recompute their
						// own flags.
						buffer.updateNeighbours(null, col, row);
					}
				}

				// Discard cells
				if (cellTimers[row] >= 1000) {
					Board buffer = gameBoard.getBoard();
					for (col = 0; col < buffer.width; ++col) {
						cell = buffer.getCell(col, row);
						if (cell == null || cell.type != 0)
							continue;
						buffer.removeCell(col, row);
					}
					// Once a row's cells are removed, the range shrinks by one row, so the loop
					// and later calls continue with the row beneath.
					--topRow;
				}
			}
		}

		// Reset range and call overridden method if all rows are cleared, or timer is at max
		if (((Game) context).store.settings.finishNow || topRow < bottomRow || topRow < 0) {
			// The range is reset either when finishNow is set or when the walk has gone past
			// bottomRow, so the next call rescans.
			topRow = -1;
			bottomRow = -1;
			if (((PuzzleState)gameBoard).getRowsLeft() <= 0 || context.store.settings.finishNow) {
				// Progress advances only the first time this level completes, and is capped at 60
				// unless everything is already unlocked.
				if (!((Game) context).store.progress.visited[level][0]) {
					if (!context.store.settings.allUnlocked && context.store.progress.level < 60)
						++((Game) context).store.progress.level;
					++((Game) context).store.progress.bestTimes[6];
				}
				for (byte i = 0; i < 4; ++i) {
					// Elapsed milliseconds become whole seconds; 95,400 ms gives 95, which is
					// compared with each of the four rankThresholds and earns a star and a visited
					// mark for each one reached.
					if (Math.abs(((PuzzleState)gameBoard).scorer.elapsedMs) / 1000 >= Levels.rankThresholds[i]) {
						++starsEarned;
						((Game) context).store.progress.visited[level][i] = true;
					}
				}
				((Game) context).store.progress.save();
			}
			// The base handler runs only while no rewards display is shown.
			if (!rewardsShown) super.updateBoardTimers(elapsed, delta);
		}
	}

	// Set start piece
	final void setPowerup(int slot, int level, int rotation) {

		// Set level and image
		startLevels[slot] = level;
		// The piece level is kept in both startLevels and startPieces, and the rotation in both
		// startDelays and startRotations.
		startPieces[slot] = level;
		startDelays[slot] = rotation;
		startRotations[slot] = rotation;
		// Levels 1 to 6 load that slot's direction image and the bar image and bonus sprite at
		// index level minus 1; any other level stores values but loads nothing.
		switch (level) {
		case 1:
			directionImages[slot] = ImageLoader.loadImage(250);
			barImages[0] = ImageLoader.loadImage(263);
			bonusSprites[0] = new Sprite(barImages[0], 264);
			break;
		case 2:
			directionImages[slot] = ImageLoader.loadImage(245);
			barImages[1] = ImageLoader.loadImage(261);
			bonusSprites[1] = new Sprite(barImages[1], 262);
			break;
		case 3:
			directionImages[slot] = ImageLoader.loadImage(248);
			barImages[2] = ImageLoader.loadImage(265);
			bonusSprites[2] = new Sprite(barImages[2], 266);
			break;
		case 4:
			directionImages[slot] = ImageLoader.loadImage(246);
			barImages[3] = ImageLoader.loadImage(267);
			bonusSprites[3] = new Sprite(barImages[3], 268);
			break;
		case 5:
			directionImages[slot] = ImageLoader.loadImage(247);
			barImages[4] = ImageLoader.loadImage(269);
			bonusSprites[4] = new Sprite(barImages[4], 270);
			break;
		case 6:
			directionImages[slot] = ImageLoader.loadImage(249);
			barImages[5] = ImageLoader.loadImage(271);
			bonusSprites[5] = new Sprite(barImages[5], 272);
			
			// Init statistics sprites
			gridImage = ImageLoader.loadImage(253);
			scoreFlow = new Sprite(gridImage, 254);
			backImage = ImageLoader.loadImage(251);
			lineSprite = new Sprite(backImage, 252);
			shadowImage = ImageLoader.loadImage(255);
			sparkSprite = new Sprite(shadowImage, 256);
			glowImage = ImageLoader.loadImage(257);
			glowSprite = new Sprite(glowImage, 258);
			flashImage = ImageLoader.loadImage(259);
			starSprite = new Sprite(flashImage, 260);
			break;
		}
	}
	
	// Show tutorial
	private void showTutorial() {

		// Clear all held keys
		clearInputs();
		
		// Disable input and show string
		tutorialActive = true;
		Widget widget = (Widget)widgets.get("tutorial_prompt");
		widget.setState(0);
		widget = (Widget)widgets.get("tutorial");
		widget = (Widget)widget.childMap.get("fnt_sml");
		// The message text is offset by tutorialStep, so each step shows the next consecutive
		// string.
		widget.text = SaveIterator.getText(248 + tutorialStep);
		widget.refresh();
		active = true;
		// Active and inputLevel 1 are what GameView.onKey and onTouch require before forwarding
		// input, so dismissal keys reach handleKey.
		inputLevel = 1;
	}
	
	/*******************************************************************************************************************
	 *  Ongoing game logic
	 ******************************************************************************************************************/
	
	// Handle game events
	public final void onPointer(int event, int xhigh) {

		int count;
		SaveIterator seq;
		switch (event) {
		case 5:
			if (tutorialStep == 3) {
				seq = PieceQueue.bufferOf(gameBoard.getPieceQueue());
				seq.rewind();
				// Only the first three queued entries are checked; any value of 8 or more triggers
				// the step 3 message.
				for (count = 1; seq.hasNext() && count <= 3; ++count) {
					if (seq.next() >= 8)
						showTutorial();
				}
			} else if (tutorialStep == 4 && 
			gameBoard.getCursor().current().getPowerup() > 0) {
				showTutorial();
			}
			break;
			
		// Set drop animation
		case 8:
			dropAnimating = true;
			// A non-zero argument starts the drop from matrixY with mode 0; zero selects mode 1
			// without setting dropY.
			if (xhigh != 0) {
				dropY = matrixY;
				dropMode = 0;
			} else {
				dropMode = 1;
			}
			break;
			
		case 11:
		case 12:
			if (xhigh > 0 && tutorialStep == 1) {
				showTutorial();
			}
			break;
			
		case 13:
			if (tutorialStep == 2) {
				showTutorial();
			}
			break;
		}
		
		// Events are always forwarded, even when a tutorial message was just shown.
		super.onPointer(event, xhigh);
	}
	
	// Update game logic
	public final void updateGame(long elapsed, int xhigh) {

		// Show help if requested
		if (context.store.settings.hintsEnabled && MarathonGame.level == 0 && tutorialStep == 0) {
			// Only level 0 with hints enabled starts the tutorial, and only before the first
			// message has been dismissed.
			showTutorial();
		}
		
		// Check tutorial state
		if (tutorialActive) return;
		super.updateGame(elapsed, xhigh);
	}
	
	// Catch keypresses during tutorial
	public final boolean handleKey(KeyEvent xhigh) {
		if (tutorialActive) {
			// Only key codes 64, 16 and 4096 with action 1 dismiss the message; other keys return
			// false and never reach the base handler.
			if ((xhigh.keyCode == 64 || xhigh.keyCode == 16 || xhigh.keyCode == 4096) && xhigh.action == 1) {
				Widget widget = (Widget)widgets.get("tutorial_prompt");
				widget.activate();
				tutorialActive = false;
				// After the fifth dismissal, hints are turned off and the settings are saved, so
				// the tutorial does not return.
				if (++tutorialStep >= 5) {
					context.store.settings.hintsEnabled = false;
					((Game) context).store.settings.save();
				}
				return true;
			}
			return false;
		}
		return super.handleKey(xhigh);
	}
	
	/*******************************************************************************************************************
	 *  Graphics drawing
	 ******************************************************************************************************************/

	// Initialise sprites
	final void initSprites() {
	
		// Get turn object
		TurnController turn = gameBoard.getPlayfield();
		coinCounts = turn.timer.counter.gems;
		
		// Update game time
		int level = Math.abs(((PuzzleState)gameBoard).scorer.elapsedMs) / 1000;
		PackedString2 min = new PackedString2((level / 60) + "");
		int sec = level % 60;
		PackedString2 str = new PackedString2(sec + "");
		if (sec < 10) 
			str = new PackedString2("0").concat(str);
		str = new PackedString2(":").concat(str);
		// At 10 seconds or less, bit 4 is set in inputFlags; otherwise it is cleared.
		if (level <= 10)
			inputFlags |= 4;
		else
			inputFlags &= ~4;
	
		// Update info
		pieceCountA = turn.stats.score;
	
		// Set text values
		Widget group = (Widget)widgets.get("score_group");
		Widget text = (Widget)group.childMap.get("Score text");
		PackedString2 scoreStr = new PackedString2(pieceCountA + "");
		if (!text.text.equals(scoreStr)) {
			text.text = scoreStr;
			group.refresh();
		}
		
		// Update timer widget
		group = (Widget)widgets.get("time_group");
		text = (Widget)group.childMap.get("Time text");
		// In the last 10 seconds, the time text alternates each half second: it is activated when
		// the millisecond part is 500 or more and reset otherwise.
		if (level <= 10 && Math.abs(((PuzzleState)gameBoard).scorer.elapsedMs) % 1000 >= 500) {
			text.activate();
		} else {
			text.setState(0);
		}
		if (!text.text.equals(min.concat(str))) {
			text.text = min.concat(str);
			if (text.text != null && text.text.length() > 0)
				group.refresh();
			// The phase is set to 6 only when the time text changes.
			phase = 6;
		}
	}

	// Extra painting
	final void paintExtra(Graphics2 g) {
	
		// Clear screen
		g.setClip(0, 0, Display2.width, Display2.height);
	
		// Draw level countdown
		int level = ((PuzzleState)gameBoard).getRowsLeft();
		int filled = ((PuzzleState)gameBoard).filledRows;
		int right = matrixX + matrixWidth;
		// The countdown is drawn only while rowsLeft differs from filledRows and there is no
		// shake.
		if (shakeOffset == 0 && level != filled) {
			// The icon cycles with the remaining count; for example, 9 rows left selects
			// countIcons[2].
			int type = level % 7;
			// This centres the icon on the top filled row; with matrixY 40, matrixHeight 400,
			// cellSize 20, 3 filled rows and a 24-pixel icon, top = 40 + 400 - 60 - 12 + 10 = 378.
			int top = matrixY + matrixHeight - cellSize * filled - (countIcons[type].getHeight() >> 1) + (cellSize >> 1);
			g.drawRegion(countIcons[type], 0, 0, countIcons[type].getWidth(), countIcons[type].getHeight(), 0, right, (int)(top + shakeOffset), 20);
			SaveIterator.drawText(new PackedString2(level + ""), right + (countIcons[type].getWidth() >> 1) + 4 , (int)(top + shakeOffset), 3);
			// Afterwards, the clip is narrowed to the matrix, widened by 3 pixels on each side.
			g.setClip(matrixX - 3, matrixY, matrixWidth + 6, matrixHeight);
		}
	}
}
