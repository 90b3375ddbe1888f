/*
 * Sets up and runs the Marathon play mode: initLayout builds options whose kind depends on the
 * level, creates the board through the piece-set factory, wraps it in forwarding and shift input
 * handlers and optionally restores saved state. loadState defers to the base loader and resumes
 * play at step 9. initSprites copies the playfield's counters into the score, level and goal text
 * widgets, refreshing a group only when its text changed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

/***********************************************************************************************************************
 *  Marathon game mode
 **********************************************************************************************************************/
final class MarathonMode extends MarathonGame {

	/*******************************************************************************************************************
	 *  Constructor
	 ******************************************************************************************************************/
	
	// Constructor
	public MarathonMode(GameView context) {
		super(context);
	}

	// Initialise board
	final void initLayout() {

		// Create randomiser
		Random random = new Random();
		
		// Init game options
		rewardsSource = new GameOptions();
		GameConfig popupData = new GameConfig();
		// Levels up to 15 use kind 1 and later levels kind 2; for example, level 15 gives 1 and
		// level 16 gives 2.
		rewardsSource.kind = level <= 15 ? 1 : 2;
		rewardsSource.variant = 0;
		BoardUtils.copySettings(popupData, rewardsSource);

		// Create board
		Source factory = PieceSet.create(popupData.kind);
		GameLogic board = (GameLogic)factory.create(popupData);
		ForwardingHandler handler = new ForwardingHandler(board);
		gameBoard = board;

		// Assign listeners
		board.getBoard().owner = this;
		handler.press(3, 0);
		inputHandler = new ShiftHandler(handler);
		inputHandler.start();
		// The random long is truncated to int before seeding.
		inputHandler.seed(0, (int)random.nextLong());
		gameBoard.addListener(this);
		gameBoard.getPlayfield().setLevel(level);

		// Save data found
		if (resumeSaved) {
			// A null record means there is nothing to restore, and the fresh board is kept.
			byte[] data = SaveIterator.readRecord(2);
			if (data != null) {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream input = new DataInputStream(stream);
				try {
					// The fields are read positionally, so this sequence is the record's layout;
					// on any exception the values read before the failure stay in place.
					inputHandler.load(input);
					level = input.readInt();
					lastFlags = input.readInt();
					updateFlags = input.readInt();
					comboStreak = input.readInt();
					firstPowerup = input.readBoolean();
					unlockedEndless = input.readBoolean();
				} catch (Exception e) {
					System.out.println("ERROR LOADING MARATHON");
					e.printStackTrace();
				}
			}
			// Reseeding after loading gives a resumed game a new random sequence.
			inputHandler.seed(0, (int)random.nextLong());
		}

		// Early levels
		if (level <= 15) firstPowerup = true;

		// Create new save
		if (!resumeSaved)
			saveGame();
	}

	/*******************************************************************************************************************
	 *  Resource initialisation
	 ******************************************************************************************************************/
	
	// Resource initialiser
	public final void loadState(int increment) {
		super.loadState(increment);
		// Runs after the base step on the call where loadStep is 9; every call advances loadStep
		// by one.
		switch (loadStep) {
		case 9:
			resumeGame();
			break;
		}
		loadStep++;
	}
	
	// Load sprites
	final void initSprites() {

		// Get turn counters
		TurnController turn = gameBoard.getPlayfield();
		pieceCountB = turn.counter.value;
		pieceCountA = turn.stats.score;
		
		// Get colour targets
		int target = turn.getGoal();
		int value = turn.getProgress();
	
		// Set text values
		Widget group = (Widget)widgets.get("score_group");
		Widget text = (Widget)group.childMap.get("Score text");
		PackedString2 str = new PackedString2(pieceCountA + "");
		// The score is compared as trimmed strings, whereas the level and goal below use
		// PackedString2.equals.
		if (!text.text.toString().trim().equals(str.toString().trim())) {
			text.text = str;
			group.refresh();
		}
		group = (Widget)widgets.get("level_group");
		text = (Widget)group.childMap.get("Level text");
		str = new PackedString2(pieceCountB + "");
		if (!text.text.equals(str)) {
			text.text = str;
			group.refresh();
		}
		group = (Widget)widgets.get("goal_group");
		text = (Widget)group.childMap.get("Goal text");
		// The goal shows what remains; a goal of 40 with progress 25 displays 15.
		int diff = target - value;
		str = new PackedString2(diff + "");
		if (!text.text.equals(str)) {
			text.text = str;
			group.refresh();
		}
	}
}
