package unnamed;

/***********************************************************************************************************************
 *  Rush power-up setup: choose the power-ups of the three slots from those unlocked, then start the star
 **********************************************************************************************************************/
public final class StarSetupScreen extends Screen2 {

	// Slot icon of each power-up type, as RushMode.setPowerup loads them
	private static final int[] ICONS = { 250, 245, 248, 246, 247, 249 };

	// Star to start, 0..59
	int startLevel;

	// Power-up type of each slot, 0 = empty
	private int[] types = new int[3];
	private int slot;
	private Image2[] icons = new Image2[6];

	public StarSetupScreen(Game game) {
		super(game);
	}

	public final void show() {
		super.show();
		for (int i = 0; i < icons.length; ++i)
			icons[i] = ImageLoader.loadImage(ICONS[i]);

		// Fill the slots with the first unlocked power-ups
		int type = 0;
		for (int i = 0; i < types.length; ++i) {
			// Each slot takes the next unlocked type after the previous slot's. Once one slot
			// wraps to 0, the rest stay empty. Example: with 2 and 5 unlocked, the slots get 2, 5,
			// 0, and there are never duplicates.
			if (i == 0 || type != 0)
				type = next(type, 1);
			types[i] = type;
			refreshSlot(i);
		}
		select(0);
	}

	private void select(int i) {
		slot = i;
		setFocus((Widget)widgets.get("slot_" + (i + 1)));
	}

	// Next unlocked power-up type in the given direction, 0 (empty) included
	private int next(int type, int step) {
		GameProgress progress = navigator.context.progress;
		do {
			// The +7 keeps the result non-negative when step is -1. Example: type 0 back by one
			// gives 6. The loop always ends, since 0 is always accepted.
			type = (type + step + 7) % 7;
		} while (type != 0 && progress.unlocked[type - 1] == 0);
		return type;
	}

	// The chosen slot's next unlocked power-up in the given direction
	private void change(int step) {
		types[slot] = next(types[slot], step);
		refreshSlot(slot);
	}

	private void refreshSlot(int i) {
		Widget widget = (Widget)widgets.get("slot_" + (i + 1));
		if (types[i] == 0) {
			widget.text = SaveIterator.getText(401);
		} else {
			int level = navigator.context.progress.unlocked[types[i] - 1];
			// Example: type 3 gives name text 133 + 4 = 137. The unlocked value is shown as the
			// level.
			widget.text = SaveIterator.getText(133 + ((types[i] - 1) << 1)).concat(new PackedString2(" ")).concat(SaveIterator.getText(6))
				.concat(new PackedString2(" " + level));
		}
		widget.refresh();
	}

	// Open the game, then set the star and the chosen power-ups, filled from slot 0
	private void start() {
		Game game = (Game)navigator;
		int[] chosen = new int[3];
		int count = 0;
		for (int i = 0; i < types.length; ++i) {
			if (types[i] != 0)
				chosen[count++] = types[i];
		}
		game.context.musicPlayer.stop();
		// The rush screen must be open before navigator.screen can be cast to RushMode below.
		navigator.open("rush");
		MarathonGame.setLevel(startLevel);
		RushMode rush = (RushMode)navigator.screen;
		for (int i = 0; i < chosen.length; ++i) {
			int type = chosen[i];
			// unlocked[type - 1] is at least 1 here, because next only offers unlocked types, so
			// the index is never -1.
			rush.setPowerup(i, type, type == 0 ? 0 : Levels.powerups[type - 1][2][game.context.progress.unlocked[type - 1] - 1]);
		}
	}

	// Back to the star select, rebuilding it when the setup was opened from the results
	private void leave() {
		if (navigator.screenStack.size() == 0)
			navigator.screenStack.push(navigator.loadScreen("star_select", "star_select"));
		navigator.back();
	}

	public final boolean handleKey(KeyEvent key) {
		if (key.action == 1) {
			switch (key.keyCode) {
			case 1:
			case 512:
				// Two key codes per move. The slot is held within 0..2.
				select(Math.max(0, slot - 1));
				return true;
			case 2:
			case 32768:
				select(Math.min(2, slot + 1));
				return true;
			case 4:
			case 2048:
			case 8:
			case 8192:
				change(key.keyCode == 4 || key.keyCode == 2048 ? -1 : 1);
				return true;
			case 16:
			case 64:
			case 4096:
				start();
				return true;
			case 32:
				leave();
				return true;
			}
		}
		return super.handleKey(key);
	}

	public final boolean handleCommand(Widget widget, String command) {
		if (command.startsWith("slot ")) {
			// Commands are "slot 1".."slot 3". Tapping a slot selects it and moves it to its next
			// type.
			select(Integer.parseInt(command.substring(5)) - 1);
			change(1);
		} else if (command.equals("start")) {
			start();
		} else {
			return super.handleCommand(widget, command);
		}
		return true;
	}

	public final void paint(Graphics2 g, int x, int y, int layers) {
		super.paint(g, x, y, layers);
		for (int i = 0; i < types.length; ++i) {
			Widget widget = (Widget)widgets.get("slot_" + (i + 1));
			if (types[i] != 0)
				g.drawImage(icons[types[i] - 1], widget.getX() + 40, widget.getY() + (widget.getHeight() >> 1), 3);
		}
	}
}
