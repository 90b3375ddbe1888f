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
	private int tutorialStep;
	
	// Drop countdown icons
	private CountIcon[] countIcons = new CountIcon[7];

	// Row range being cleared
	private int topRow;
	private int bottomRow;

	// Start piece values
	int[] startLevels = new int[3];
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
			level = MarathonGame.level % 15;
			level += 15;
		} else {
			level = MarathonGame.level;	
		}
		config.source = ImageLoader.loadSource(315 + level);

		// Create board
		PuzzleData board = PuzzleFactories.create(kind).create(config);
		ForwardingHandler wrapper = new ForwardingHandler(board);
		gameBoard = (PuzzleState)board;

		// Assign listeners
		gameBoard.getBoard().owner = this;
		wrapper.press(3, 0);
		inputHandler = new InputDriver(wrapper);
		inputHandler.start();
		inputHandler.seed(0, (int)random.nextLong());
		gameBoard.addListener(this);
		
		// Set start pieces
		for (int i = 0; i < startLevels.length; ++i) {
			gameBoard.setSlot(i, startLevels[i], rotations[i]);
			if (startLevels[i] != 0) startCount++;
		}
		gameBoard.getQueue().setLimit(startCount);

		// Get level value
		int relevel = MarathonGame.level / 15;
		gameBoard.getTurn().setLevel(Levels.dropIntervals[relevel]);
	}

	/*******************************************************************************************************************
	 *  Resource initialisation
	 ******************************************************************************************************************/

	// Cancel pause during tutorial
	public final void pauseGame() {
		if (tutorialActive) return;
		super.pauseGame();
	}

	// Resource initialiser
	public final void loadState(int increment) {
		super.loadState(increment);
		switch (loadStep) {
		
			// Load block images
			case 9:

				blockImages[1] = ImageLoader.getImage(219);
				blockImages[2] = ImageLoader.getImage(223);
				blockImages[3] = ImageLoader.getImage(226);
				blockImages[4] = ImageLoader.getImage(225);
				blockImages[5] = ImageLoader.getImage(227);
				blockImages[6] = ImageLoader.getImage(224);
				break;

			// Load sprites
			case 10:

				tileImages[0] = Host.loadSprite(221, 52);
				tileSprites[0] = new Sprite(tileImages[0], 222);
				tileImages[1] = Host.loadSprite(221, 46);
				tileSprites[1] = new Sprite(tileImages[1], 222);
				tileImages[2] = Host.loadSprite(221, 50);
				tileSprites[2] = new Sprite(tileImages[2], 222);
				tileImages[3] = Host.loadSprite(221, 49);
				tileSprites[3] = new Sprite(tileImages[3], 222);
				tileImages[4] = Host.loadSprite(221, 47);
				tileSprites[4] = new Sprite(tileImages[4], 222);
				tileImages[5] = Host.loadSprite(221, 48);
				tileSprites[5] = new Sprite(tileImages[5], 222);
				tileImages[6] = Host.loadSprite(221, 51);
				tileSprites[6] = new Sprite(tileImages[6], 222);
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
				bonusImages[0] = ImageLoader.getImage(279);
				pieceSprites[0] = new Sprite(bonusImages[0], 280);
				bonusImages[1] = ImageLoader.getImage(273);
				pieceSprites[1] = new Sprite(bonusImages[1], 274);
				bonusImages[2] = ImageLoader.getImage(283);
				pieceSprites[2] = new Sprite(bonusImages[2], 284);
				bonusImages[3] = ImageLoader.getImage(277);
				pieceSprites[3] = new Sprite(bonusImages[3], 278);
				bonusImages[4] = ImageLoader.getImage(275);
				pieceSprites[4] = new Sprite(bonusImages[4], 276);
				bonusImages[5] = ImageLoader.getImage(281);
				pieceSprites[5] = new Sprite(bonusImages[5], 282);
				bonusImages[6] = ImageLoader.getImage(285);
				pieceSprites[6] = new Sprite(bonusImages[6], 286);
				break;
				
			// Load countdown icons
			case 12:

				countIcons[0] = ImageLoader.getImage(238);
				countIcons[1] = ImageLoader.getImage(239);
				countIcons[2] = ImageLoader.getImage(240);
				countIcons[3] = ImageLoader.getImage(241);
				countIcons[4] = ImageLoader.getImage(242);
				countIcons[5] = ImageLoader.getImage(243);
				countIcons[6] = ImageLoader.getImage(244);
			
				matrixImages[2] = Host.loadSprite(185, 71);

				// Set range to null
				topRow = bottomRow = -1;

				// Set tutorial values
				tutorialActive = false;
				tutorialStep = 0;
				
				// Init level table
				levelTable = new int[5];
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
		globalCounter = 0;
		Cell cell;
		int col, row;

		// Find row range
		if (topRow == -1) {
			Board buffer = gameBoard.getBoard();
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
			for (row = topRow; row >= bottomRow && topRow >= 0 && row >= 0; --row) {
				
				// Set flash timer
				cellTimers[row] += delta;
				if (cellTimers[row] < 200) break;
				
				// De-mark cells - this just unmarks them, doesn't discard them
				if (cellTimers[row] >= 400 && row >= 0) {
					Board buffer = gameBoard.getBoard();
					for (col = 0; col < buffer.width; ++col) {
						cell = buffer.getCell(col, row);
						if (cell == null || cell.type != 0)
							continue;
						buffer.flags[col + 1][row] = 0;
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
					--topRow;
				}
			}
		}

		// Reset range and call overridden method if all rows are cleared, or timer is at max
		if (((Game) context).store.settings.finishNow || topRow < bottomRow || topRow < 0) {
			topRow = -1;
			bottomRow = -1;
			if (((PuzzleState)gameBoard).getDropInterval() <= 0 || ((Game) context).store.settings.finishNow) {
				if (!((Game) context).store.progress.visited[level][0]) {
					if (!((Game) context).store.settings.unlockAll && ((Game) context).store.progress.level < 60)
						++((Game) context).store.progress.level;
					++((Game) context).store.progress.bestTimes[6];
				}
				for (byte i = 0; i < 4; ++i) {
					if (Math.abs(((PuzzleState)gameBoard).scorer.value) / 1000 >= Levels.rankThresholds[i]) {
						++globalCounter;
						((Game) context).store.progress.visited[level][i] = true;
					}
				}
				((Game) context).store.progress.save();
			}
			if (!stopped) super.updateBoardTimers(elapsed, delta);
		}
	}

	// Set start piece
	final void setLevel(int slot, int level, int rotation) {

		// Set level and image
		startLevels[slot] = level;
		startPieces[slot] = level;
		rotations[slot] = rotation;
		startRotations[slot] = rotation;
		switch (level) {
		case 1:
			startIcons[slot] = ImageLoader.getImage(250);
			startImages[0] = ImageLoader.getImage(263);
			startSprites[0] = new Sprite(startImages[0], 264);
			break;
		case 2:
			startIcons[slot] = ImageLoader.getImage(245);
			startImages[1] = ImageLoader.getImage(261);
			startSprites[1] = new Sprite(startImages[1], 262);
			break;
		case 3:
			startIcons[slot] = ImageLoader.getImage(248);
			startImages[2] = ImageLoader.getImage(265);
			startSprites[2] = new Sprite(startImages[2], 266);
			break;
		case 4:
			startIcons[slot] = ImageLoader.getImage(246);
			startImages[3] = ImageLoader.getImage(267);
			startSprites[3] = new Sprite(startImages[3], 268);
			break;
		case 5:
			startIcons[slot] = ImageLoader.getImage(247);
			startImages[4] = ImageLoader.getImage(269);
			startSprites[4] = new Sprite(startImages[4], 270);
			break;
		case 6:
			startIcons[slot] = ImageLoader.getImage(249);
			startImages[5] = ImageLoader.getImage(271);
			startSprites[5] = new Sprite(startImages[5], 272);
			
			// Init statistics sprites
			scoreImage = ImageLoader.getImage(253);
			scoreFlow = new Sprite(scoreImage, 254);
			nextImage = ImageLoader.getImage(251);
			nextSprite = new Sprite(nextImage, 252);
			holdImage = ImageLoader.getImage(255);
			holdSprite = new Sprite(holdImage, 256);
			statImage = ImageLoader.getImage(257);
			statSprite = new Sprite(statImage, 258);
			lockImage = ImageLoader.getImage(259);
			lockSprite = new Sprite(lockImage, 260);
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
		widget = (Widget)widget.children.get("fnt_sml");
		widget.text = PieceSequence.textFor(248 + tutorialStep);
		widget.refresh();
		active = true;
		inputLevel = 1;
	}
	
	/*******************************************************************************************************************
	 *  Ongoing game logic
	 ******************************************************************************************************************/
	
	// Handle game events
	public final void onGameEvent(int event, int xhigh) {

		int count;
		PieceSequence seq;
		switch (event) {
		case 5:
			if (tutorialStep == 3) {
				seq = TileQueue.bufferOf(gameBoard.getQueue());
				seq.reset();
				for (count = 1; seq.hasNext() && count <= 3; ++count) {
					if (seq.value() >= 8)
						showTutorial();
				}
			} else if (tutorialStep == 4 && 
			gameBoard.getBoardStats().getItems().count() > 0) {
				showTutorial();
			}
			break;
			
		// Set drop animation
		case 8:
			dropAnimating = true;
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
		
		super.onGameEvent(event, xhigh);
	}
	
	// Update game logic
	public final void updateGame(long elapsed, int xhigh) {

		// Show help if requested
		if (((Game) context).store.settings.tutorialEnabled && MarathonGame.level == 0 && tutorialStep == 0) {
			showTutorial();
		}
		
		// Check tutorial state
		if (tutorialActive) return;
		super.updateGame(elapsed, xhigh);
	}
	
	// Catch keypresses during tutorial
	public final boolean onKeyEvent(KeyEvent xhigh) {
		if (tutorialActive) {
			if ((xhigh.keyCode == 64 || xhigh.keyCode == 16 || xhigh.keyCode == 4096) && xhigh.action == 1) {
				Widget widget = (Widget)widgets.get("tutorial_prompt");
				widget.activate();
				tutorialActive = false;
				if (++tutorialStep >= 5) {
					((Game) context).store.settings.tutorialEnabled = false;
					((Game) context).store.settings.save();
				}
				return true;
			}
			return false;
		}
		return super.onKeyEvent(xhigh);
	}
	
	/*******************************************************************************************************************
	 *  Graphics drawing
	 ******************************************************************************************************************/

	// Initialise sprites
	final void initSprites() {
	
		// Get turn object
		TurnController turn = gameBoard.getTurn();
		levelTable = turn.timer.counter.stats;
		
		// Update game time
		int level = Math.abs(((PuzzleState)gameBoard).scorer.value) / 1000;
		PackedString2 min = new PackedString2((level / 60) + "");
		int sec = level % 60;
		PackedString2 str = new PackedString2(sec + "");
		if (sec < 10) 
			str = new PackedString2("0").concat(str);
		str = new PackedString2(":").concat(str);
		if (level <= 10)
			inputFlags |= 4;
		else
			inputFlags &= ~4;
	
		// Update info
		pieceCountA = turn.stats.value;
	
		// Set text values
		Widget group = (Widget)widgets.get("score_group");
		Widget text = (Widget)group.children.get("Score text");
		PackedString2 scoreStr = new PackedString2(pieceCountA + "");
		if (!text.text.equals(scoreStr)) {
			text.text = scoreStr;
			group.refresh();
		}
		
		// Update timer widget
		group = (Widget)widgets.get("time_group");
		text = (Widget)group.children.get("Time text");
		if (level <= 10 && Math.abs(((PuzzleState)gameBoard).scorer.value) % 1000 >= 500) {
			text.activate();
		} else {
			text.setState(0);
		}
		if (!text.text.equals(min.concat(str))) {
			text.text = min.concat(str);
			if (text.text != null && text.text.length() > 0)
				group.refresh();
			phase = 6;
		}
	}

	// Extra painting
	final void paintExtra(Graphics2 g) {
	
		// Clear screen
		g.fillRect(0, 0, Host.width, Host.height);
	
		// Draw level countdown
		int level = ((PuzzleState)gameBoard).getDropInterval();
		int filled = ((PuzzleState)gameBoard).filledRows;
		int right = matrixX + matrixWidth;
		if (shakeOffset == 0 && level != filled) {
			int type = level % 7;
			int top = matrixY + matrixHeight - cellSize * filled - (countIcons[type].getHeight() >> 1) + (cellSize >> 1);
			g.drawImage(countIcons[type], 0, 0, countIcons[type].getWidth(), countIcons[type].getHeight(), 0, right, (int)(top + shakeOffset), 20);
			PieceSequence.drawText(new PackedString2(level + ""), right + (countIcons[type].getWidth() >> 1) + 4 , (int)(top + shakeOffset), 3);
			g.fillRect(matrixX - 3, matrixY, matrixWidth + 6, matrixHeight);
		}
	}
}
