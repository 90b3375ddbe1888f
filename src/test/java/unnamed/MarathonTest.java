package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Marathon, endless and sprint through the real screens: menu commands, keys and the game's own end-of-game path. */
public final class MarathonTest {

   interface Condition {
      boolean holds();
   }

   @BeforeClass
   public static void start() {
      TestHost.start();
   }

   private static GameView game() {
      return TestHost.game();
   }

   private static MarathonGame play() {
      return (MarathonGame)game().screen;
   }

   private static GameProgress progress() {
      return game().context.progress;
   }

   private static void waitFor(Condition condition) {
      for (int frame = 0; !condition.holds(); ++frame) {
         assertTrue("timed out", frame < 800);
         TestHost.frames(1);
      }
   }

   // a widget command on the current screen (what a tap or FIRE on that button sends)
   private static void command(final Screen screen, final String command) {
      TestHost.run(() -> game().onLink(screen, null, command));
      TestHost.frames(1);
   }

   // from the marathon select menu, a game of the given command, played once its countdown ran out
   private static MarathonGame start(final String command) {
      TestHost.run(() -> game().open("marathon_select"));
      command(game().screen, command);
      waitFor(() -> game().screen instanceof MarathonGame && !play().hidden
         && !((Widget)play().widgets.get("countdown")).visible);
      return play();
   }

   // keys through the device until the results open, dismissing the award prompts on the way
   private static void playToResults(int keyCode) {
      while (game().screen instanceof MarathonGame) {
         TestHost.key(play().rewardsShown ? -7 : keyCode);
      }
   }

   private static Widget widget(Screen screen, String name) {
      return (Widget)screen.widgets.get(name);
   }

   @Test
   public void marathonPlayedToItsEndShowsResults() {
      progress().hasKey = false;
      MarathonGame marathon = start("start_marathon 1");
      assertEquals(1, marathon.getBoardLogic().getLevel());
      assertTrue("autosaved on start", progress().hasKey);
      playToResults(-1);
      assertTrue(game().screen instanceof PowerupScreen);
      assertEquals(1, MarathonGame.gameMode);
      assertFalse("save cleared at the end", progress().hasKey);
      assertTrue(progress().bestTimes[0] >= MarathonGame.statPieces);
      TestHost.key(-6);
      assertTrue(game().screen instanceof MarathonMenu);
   }

   private static String snapshot(GameLogic logic) {
      StringBuffer text = new StringBuffer();
      Board board = logic.getBoard();
      for (int y = 0; y < board.height; ++y)
         for (int x = 0; x < board.width; ++x)
            text.append(board.getCell(x, y) == null ? "." : "" + board.getCell(x, y).color);
      SaveIterator queue = TileQueue.bufferOf(logic.getPieceQueue());
      for (queue.rewind(); queue.hasNext(); )
         text.append(" ").append(queue.next());
      return text + " hold " + logic.getDropState().index + " score " + logic.getPlayfield().stats.score
         + " level " + logic.getPlayfield().counter.value;
   }

   @Test
   public void savedMarathonResumesWithTheSameGame() {
      progress().hasKey = false;
      final MarathonGame marathon = start("start_marathon 5");
      TestHost.key(-1);
      TestHost.key(-1);
      TestHost.key('0');
      final String[] saved = new String[1];
      TestHost.run(() -> {
         marathon.saveGame();
         saved[0] = snapshot(marathon.getBoardLogic());
      });
      // pause, quit to the menu, then marathon / resume
      TestHost.key(-6);
      command(game().pauseScreen, "quit");
      TestHost.key(-7);
      assertTrue(game().screen instanceof MarathonMenu);
      command(game().screen, "marathon_select");
      assertTrue(widget(game().screen, "new_resume").visible);
      command(game().screen, "marathon_resume");
      waitFor(() -> game().screen instanceof MarathonGame && !play().hidden);
      assertEquals(saved[0], snapshot(play().getBoardLogic()));
      assertEquals(5, play().getBoardLogic().getPlayfield().counter.value);
   }

   @Test
   public void pauseThenResumeGoesOnWithTheSameGame() {
      MarathonGame marathon = start("start_marathon 1");
      TestHost.key(-6);
      PauseScreen pause = game().pauseScreen;
      assertNotNull(pause);
      assertTrue(widget(pause, "resume").visible);
      String board = snapshot(marathon.getBoardLogic());
      TestHost.frames(20);
      assertEquals("frozen while paused", board, snapshot(marathon.getBoardLogic()));
      TestHost.key(-6);
      assertNull(game().pauseScreen);
      assertTrue(((Widget)marathon.widgets.get("countdown")).visible);
      assertTrue(game().screen == marathon);
   }

   @Test
   public void pauseButtonThenQuitOpensTheMenu() {
      MarathonGame marathon = start("start_sprint");
      Widget pause = widget(marathon, "pause");
      TestHost.tap(pause.getX() + 4, pause.getY() + 4);
      assertNotNull(game().pauseScreen);
      Widget quit = widget(game().pauseScreen, "quit");
      TestHost.tap(quit.getX() + 4, quit.getY() + 4);
      assertTrue(game().pauseScreen.dialogOpen);
      Widget yes = widget(game().pauseScreen, "quit_yes");
      TestHost.tap(yes.getX() + 4, yes.getY() + 4);
      assertNull(game().pauseScreen);
      assertTrue(game().screen instanceof MarathonMenu);
   }

   // the state of a sprint with 39 lines cleared: one more row is filled but where the falling piece lands
   private static void oneLineToGo(final GameLogic logic) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new DataOutputStream(bytes).writeInt(39);
      logic.getPlayfield().scoreBoard.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      logic.getPlayfield().stats.lines = 39;
      Board board = logic.getBoard();
      BaseScreen piece = logic.getCursor().current();
      int bottom = piece.probe(2);
      for (int x = 0; x < board.width; ++x) {
         boolean landing = false;
         for (int i = 0; i < 4; ++i)
            landing |= piece.getX(i) == x && piece.getY(i) == bottom;
         if (!landing)
            board.setCell(new Cell(), x, 0);
      }
   }

   @Test
   public void sprintFinishedShowsTimeAndEarnsTheAward() {
      final MarathonGame sprint = start("start_sprint");
      assertEquals(0, sprint.getBoardLogic().getLevel());
      int awarded = progress().itemCounts[10];
      waitFor(() -> sprint.getBoardLogic().getState() == 1);
      TestHost.run(() -> {
         try {
            oneLineToGo(sprint.getBoardLogic());
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      });
      TestHost.key(-1);
      waitFor(() -> sprint.rewardsShown || !(game().screen instanceof MarathonGame));
      assertTrue("sprint award prompt", sprint.rewardsShown);
      assertEquals(awarded + 1, progress().itemCounts[10]);
      playToResults(-7);
      assertTrue(game().screen instanceof PowerupScreen);
      assertEquals(0, MarathonGame.gameMode);
      assertEquals(MarathonGame.statTime / 1000, progress().bestTimes[4]);
   }
}
