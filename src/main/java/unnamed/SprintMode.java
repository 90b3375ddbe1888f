/*
 * Runs the sprint screen: initLayout builds a kind-0 game and its input chain, loadState resumes
 * play at load step 9, and initSprites refreshes the score, time and goal texts from the
 * playfield.
 */
package unnamed;

import java.util.Random;

public final class SprintMode extends MarathonGame {
   SprintMode(GameView view) {
      super(view);
   }

   final void initLayout() {
      Random random = new Random();
      super.rewardsSource = new GameOptions();
      GameConfig setup = new GameConfig();
      super.rewardsSource.kind = 0;
      super.rewardsSource.variant = 0;
      BoardUtils.copySettings(setup, super.rewardsSource);
      // The cast below needs the kind-0 source to return a TimedLogic.
      StreamableState board = PieceSet.create(setup.kind).create(setup);
      ForwardingHandler handler = new ForwardingHandler(board);
      super.gameBoard = (TimedLogic)board;
      PhaseNotifier state = super.gameBoard.getBoard();
      state.owner = this;
      handler.press(3, 0);
      // ShiftHandler wraps the ForwardingHandler, which wraps the game; it is started before being
      // seeded with the low 32 bits of a random long.
      super.inputHandler = new ShiftHandler(handler);
      super.inputHandler.start();
      super.inputHandler.seed(0, (int)random.nextLong());
      super.gameBoard.addListener(this);
      super.gameBoard.getPlayfield().setLevel(MarathonGame.level);
   }

   public final void loadState(int step) {
      super.loadState(step);
      switch(super.loadStep) {
      // Falls through: step 9 resumes play and still advances loadStep like every other step.
      case 9:
         super.resumeGame();
      default:
         ++super.loadStep;
      }
   }

   final void initSprites() {
      TurnController playfield = super.gameBoard.getPlayfield();
      // Whole seconds of the clock with the sign dropped; for example, 65,400 ms gives 65 s, shown
      // as 1 and :05 after the zero padding below.
      int seconds = Math.abs(((TimedLogic)super.gameBoard).target.elapsedMs) / 1000;
      PackedString2 minutesText = new PackedString2(seconds / 60 + "");
      int remainder = seconds % 60;
      PackedString2 secondsText = new PackedString2(remainder + "");
      if (remainder < 10) {
         secondsText = new PackedString2("0").concat(secondsText);
      }

      PackedString2 secondsPart = new PackedString2(":").concat(secondsText);
      super.pieceCountA = playfield.stats.score;
      super.pieceCountB = 1;
      int bonus = playfield.getGoal();
      int score = playfield.getProgress();
      Widget group = (Widget)super.widgets.get("score_group");
      Widget text = (Widget)group.childMap.get("Score text");
      PackedString2 value = new PackedString2(super.pieceCountA + "");
      // Each text is replaced, and its group refreshed, only when the value changes; only a time
      // change sets phase to 6.
      if (!text.text.equals(value)) {
         text.text = value;
         group.refresh();
      }

      group = (Widget)super.widgets.get("time_group");
      text = (Widget)group.childMap.get("Time text");
      value = minutesText.concat(secondsPart);
      if (!text.text.equals(value)) {
         text.text = value;
         group.refresh();
         super.phase = 6;
      }

      group = (Widget)super.widgets.get("goal_group");
      text = (Widget)group.childMap.get("Goal text");
      // Shows what is left: the goal minus the progress.
      value = new PackedString2((bonus - score) + "");
      if (!text.text.equals(value)) {
         text.text = value;
         group.refresh();
      }

   }
}
