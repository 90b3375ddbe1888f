/*
 * Runs one falling-block game screen: it loads its art in seven stages, counts down 3-2-1, then
 * each frame advances drop and clear animations, auto-repeats held sideways moves, ages lock
 * timers and turns clear events into banner text. Once the input handler's target reports done, it
 * checks nineteen reward slots, shows earned rewards one at a time and opens a results screen
 * chosen by the board's level. Game events arrive through onPointer, which sets bits in
 * updateFlags and inputFlags that updateGame and paint read later. Keys and touch controls are
 * folded onto a few commands passed to the input handler's target. gameBoard, inputHandler and
 * protected sprites such as scoreFlow, starSprite and flashSprites are only read in this class,
 * never assigned.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

public abstract class MarathonGame extends Screen2
        implements InputListener, GameContext, PhaseListener {

    /**
     * Top-left pixel of the matrix, copied from the "matrix_area" widget in loadState step 7;
     * every cell, ghost, beam and marker position is an offset from these two values.
     */
    protected int matrixX;
    protected int matrixY;
    /**
     * Pixel pitch of one board cell: the first piece overlay's width minus one, so a 25-pixel
     * overlay gives a 24-pixel pitch and neighbouring cells overlap by one pixel.
     */
    protected int cellSize;
    /**
     * Size of the matrix background image; paint uses the width to centre the beam, markers and
     * direction arrow and both values to size the clip.
     */
    protected int matrixWidth;
    protected int matrixHeight;

    /**
     * Centre of the "nextqueue_backer" widget, where the first queue preview is drawn; later
     * previews sit 80 pixels lower each.
     */
    private int nextQueueX;
    private int nextQueueY;
    /**
     * Centre of the "nexthold_backer" widget, where the held piece is drawn centred.
     */
    private int holdX;
    private int holdY;

    /**
     * Static result fields, so they are shared by every instance and outlive this screen;
     * updateBoardTimers copies the board's counters into them before a results screen is opened.
     */
    protected static int gameMode;
    protected static int statRowsLeft;
    protected static int statLevel;
    protected static int statBonus;
    protected static int statLineGoal;
    protected static int statTime;
    protected static int statScore;
    protected static int statLines;
    protected static int statSingles;
    protected static int statTriples;
    protected static int statTetrises;
    protected static int statCombos;
    protected static int statDoubles;
    protected static int statLevelReached;

    /**
     * Three piece and rotation pairs that resetGame hands to setPowerup and setSlot for the level
     * 3 board, one per slot.
     */
    protected static int[] startPieces = new int[3];
    protected static int[] startRotations = new int[3];

    /**
     * Holds the left and right held flags, their press times and the command target; handleKey
     * presses commands through it and updateGame drives its auto-repeat.
     */
    protected AutoShift inputHandler;

    /**
     * Static starting level shared by all instances; the constructor resets it to 1, resetGame
     * passes it to the playfield and saveGame writes it.
     */
    protected static int level;
    /**
     * Count of clears in a row as tracked by the banner logic in updateGame; bestStreak keeps its
     * maximum for reward 2 and both are zeroed by resetGame.
     */
    private int streak;
    private int bestStreak;

    protected GameLogic gameBoard;

    /**
     * Seven piece images indexed by piece number; paintPiece takes every piece's draw width and
     * height from here even when it draws a different image.
     */
    private Image2[] holdImages = new Image2[7];

    /**
     * Key code of the touch control currently held down, or 0 for none; handlePointer sends the
     * matching key-up on the next release or press so the held move does not stick.
     */
    private int pendingKeyCode = 0;

    /**
     * Active-piece images that paintPiece uses instead of holdImages when the current piece
     * reports a powerup count above zero.
     */
    protected Image2[] ghostImages = new Image2[7];
    /**
     * Cell images for type 1 board cells: indices 0 and 1 are base tiles and 2 to 6 are icons
     * drawn on top, as chosen in paint.
     */
    protected Image2[] blockImages = new Image2[9];
    protected Image2 gridImage;
    protected Sprite scoreFlow;

    protected Image2 backImage;
    protected Sprite lineSprite;
    protected Image2 shadowImage;
    protected Sprite sparkSprite;
    protected Image2 glowImage;
    protected Sprite glowSprite;
    protected Image2 flashImage;

    protected Sprite starSprite;
    protected Image2[] directionImages = new Image2[3];
    protected int[] startDelays = new int[3];
    protected Image2[] rewardImages = new Image2[7];
    protected Sprite[] pieceSprites = new Sprite[7];

    protected Image2[] barImages = new Image2[6];
    protected Sprite[] bonusSprites = new Sprite[6];
    protected Image2[] lockImages = new Image2[7];
    protected Sprite[] flashSprites = new Sprite[7];

    /**
     * Eight board-cell overlays indexed by cell colour; index 7 is picked in loadState step 3 by
     * the season setting.
     */
    private Image2[] pieceOverlays = new Image2[8];
    private Image2[] pieceFrames = new Image2[7];
    private Image2[] pieceShadows = new Image2[7];
    private Image2 garbageImage;
    private Image2 cellImage;
    private Image2 edgeImage;

    /**
     * Queue preview images and their matching shadows, each indexed by piece number 0 to 6 and
     * drawn at the same centre.
     */
    private Image2[] nextImages = new Image2[7];
    private Image2[] previewImages = new Image2[7];
    private Image2 rowImage;
    private Sprite flashSprite;

    private Image2 dropImage;
    private Sprite dropSprite;
    private Image2 chainImage;
    private Sprite chainSprite;
    private Image2 markerImage;
    private Sprite markerSprite;

    /**
     * Top-left of the reward prompt's "powerup_image" widget, where the reward art is drawn while
     * rewardsShown is set.
     */
    private int powerupX;
    private int powerupY;
    private Image2 powerupImage;
    private Image2 powerupOverlay;

    /**
     * Matrix backgrounds picked in paint by inputFlags: index 0 normally, 1 when bit 0x1 or 0x4 is
     * set, 2 when only 0x2 is set.
     */
    protected Image2[] matrixImages = new Image2[3];
    /**
     * Bit 0x1 follows onPointer event 6 and bit 0x2 follows event 5 (a current piece with a
     * powerup); paint reads these bits, together with 0x4, to choose the matrix background.
     */
    protected byte inputFlags;

    /**
     * Its kind field chooses the board level that resetGame restores.
     */
    protected GameOptions rewardsSource;
    /**
     * Milliseconds since the clear markers started; frame numbers for every marker are derived
     * from it and it returns to 0 when no marker is still running.
     */
    private int flashElapsed;
    /**
     * True while at least one clear marker in lineSlots is still animating; set when the board
     * reports state 6.
     */
    private boolean hasActivePieces;
    /**
     * One slot per board row; after a clear, a run of adjacent full rows is collapsed into the
     * highest row of the run, whose count holds the run length and whose timer holds the current
     * marker frame.
     */
    private RowState[] lineSlots = new RowState[20];
    /**
     * True during the 3-2-1 countdown; while set, board keys are ignored and the matrix contents
     * are not painted.
     */
    private boolean countdownActive;
    /**
     * Countdown clock in milliseconds; -1 means armed but not started, so the first frame after a
     * reset or resume only sets it to 0 and the frame gap before it is not counted.
     */
    private long countdownTime;
    /**
     * Milliseconds the current banner has been shown since updateFlags was set to 0x80.
     */
    private long updateTextTimer;
    /**
     * blinkState flips between 0 and 1 every 750 ms and is used as the frame of the special queue
     * sprites.
     */
    private long blinkTimer;
    private int blinkState;

    /**
     * Last value passed to setPhase; paint picks which matrix layers to draw from it.
     */
    protected int phase;
    /**
     * Latched by setPhase(7) and cleared only by resetGame; topOutDone is set once the top-out
     * panel is shown on level 0 and then routes pause to quitToMenu and confirm to resetGame.
     */
    private boolean topOutMode;
    private boolean topOutDone;
    /**
     * While set, updates, keys and pointer events go to the pause screen and paint draws it over
     * the game.
     */
    boolean paused;
    /**
     * Set while the endless unlock panel is up; updateGame then skips the game frame and handleKey
     * only waits for a confirm key-up.
     */
    private boolean endlessUnlockShown;
    /**
     * Set while a reward prompt is open; the prompt then receives updates and pointer events and
     * blocks pausing.
     */
    protected boolean rewardsShown;
    /**
     * When set, paint overlays flashSprite on locking cells; event 17 and the lock timer in
     * updateGame set it.
     */
    private boolean flashLine;

    /**
     * Drives the beam animation: every 100 ms dropY moves one cell down (dropMode 0) or up
     * (dropMode 1) and the beam sprite frames advance.
     */
    protected boolean dropAnimating;
    private long dropTimer;
    /**
     * Pixel y of the beam head; paint draws the beam only while it is below matrixY, and mode 1
     * resets it to 0 when it reaches the top.
     */
    protected int dropY;
    private int scoreFrame;
    private int lineFrame;
    protected int dropMode;
    /**
     * Set while the beam passes a row holding any cell; sparkFrame then steps through starSprite
     * once and sparkFrame2 cycles through four frames.
     */
    private boolean sparkActive;
    private int sparkFrame;
    private int sparkFrame2;

    /**
     * Vertical pixel offset added to every board cell drawn in paint; set by event 10 and zeroed
     * by resetGame.
     */
    protected long shakeOffset;
    /**
     * Milliseconds since the end of game with no reward left to show; results open once it passes
     * 1000 ms, or 3000 ms with the slowResults setting.
     */
    private long startDelay;
    protected long[] cellTimers = new long[22];

    /**
     * Banner bits: 0x1, 0x2, 0x4 and 0x8 mean one to four lines from events 11 and 12, 0x10 comes
     * from event 20, 0x20 from event 26, 0x40 from event 29, and 0x80 means a banner is already
     * showing and only its timer runs.
     */
    protected int updateFlags;
    /**
     * Flags of the previous banner, kept unless it was a 0x20 or 0x40 one; updateGame compares
     * them with the new flags to decide whether a 0x8 or 0x10 clear continues a chain.
     */
    protected int lastFlags;
    /**
     * Chain counter for the banner logic; when it passes bestTimes[14] the record is raised and
     * saved.
     */
    protected int comboStreak;
    /**
     * Latched by clears that carry bit 0x10: three lines set turnNudged, one line sets
     * rightNudged, any other count sets leftNudged; reward 6 checks one flag per tier.
     */
    private boolean leftNudged;
    private boolean rightNudged;
    private boolean turnNudged;
    /**
     * Inputs to reward 3; unlockedEndless is set by event 7 on level 1, and both are written by
     * saveGame.
     */
    protected boolean firstPowerup;
    protected boolean unlockedEndless;
    /**
     * Makes the nineteen reward checks run only once per game; resetGame clears it for the next
     * game.
     */
    private boolean powerupsChecked;
    public boolean resumeSaved;
    /**
     * Set by event 17 when the lockPause setting is on; while both are set updateGame keeps
     * running the input branch instead of the end-of-game work.
     */
    private boolean gravityFlag;
    public int pieceCountA;
    public int pieceCountB;
    public static int starsEarned;
    public static int[] coinCounts;
    /**
     * One flag per reward slot, allocated in loadState step 6; filled once by the reward checks
     * and consumed lowest index first as prompts are shown.
     */
    private boolean[] rewardFlags;
    /**
     * Makes show start the loading sequence only on its first call.
     */
    private boolean initialized = false;
    /**
     * Loading stage read by loadState's switch; stages 1 to 7 each fill part of the art.
     */
    protected int loadStep;

    /**
     * Resets the screen's flags, gives every row slot its own RowState and empties the view's
     * screen stack, so this screen starts with nothing beneath it; the static level is reset to 1
     * for all instances.
     */
    MarathonGame(GameView view) {
        super(view);
        paused = false;
        endlessUnlockShown = false;
        topOutMode = false;
        topOutDone = false;
        countdownActive = true;
        countdownTime = -1L;
        updateFlags = 0;
        lastFlags = 0;
        comboStreak = 0;
        leftNudged = false;
        rightNudged = false;
        turnNudged = false;
        firstPowerup = false;
        unlockedEndless = false;
        powerupsChecked = false;
        blinkState = 0;
        blinkTimer = 0L;
        level = 1;
        streak = 0;
        bestStreak = 0;

        for (int slot = 0; slot < lineSlots.length; slot++) {
            lineSlots[slot] = new RowState();
        }

        System.out.println("Clear stack");

        // Each screen is taken from the front of the vector and also removed from the view, until
        // the vector is empty.
        while (view.screens.size() > 0) {
            Screen screen = (Screen) view.screens.firstElement();
            view.screens.removeElementAt(0);
            view.removeScreen(screen);
        }
    }

    /**
     * Key events share the onPointer dispatcher with a value of 0.
     */
    public final void onKey(int event) {
        onPointer(event, 0);
    }

    /**
     * Empties the screen stack, starts loading on the first call only, drops any pressed widget
     * and puts the default text back in the "Update text" banner.
     */
    public final void show() {
        System.out.println("Clear stack");

        while (app.screens.size() > 0) {
            Screen screen = (Screen) app.screens.firstElement();
            app.screens.removeElementAt(0);
            app.removeScreen(screen);
        }

        if (!initialized) {
            while (app.screens.size() > 0) {
                Screen screen = (Screen) app.screens.firstElement();
                app.screens.removeElementAt(0);
                app.removeScreen(screen);
            }

            // Marks the screen as loading and resets loadStep to 0 before the session starts its
            // loading display.
            loading = true;
            loadStep = 0;
            ((Game) app).session.startLoading();
            initialized = true;
        }

        // Cancels a pressed widget so no touch control stays pressed when the screen is shown
        // again.
        if (focusedWidget != null) {
            focusedWidget.cancel();
            focusedWidget = null;
        }

        ((Widget) widgets.get("score_group")).childMap.get("Score text");
        new PackedString2("0");
        Widget updateText;

        (updateText = (Widget) widgets.get("Update text")).text = SaveIterator.getText(282);
        updateText.show();
    }

    /**
     * Loads the art for the stage in loadStep and then reports the step argument to the session's
     * loading display; the switch reads loadStep, not the argument. Stage 7 needs the overlays
     * from stage 2 and the matrix image from stage 6, so the stages must run in order before play
     * starts.
     */
    public void loadState(int step) {
        System.out.println(new StringBuffer().append("Loading state : ").append(loadStep).toString());

        switch (loadStep) {
            case 1:
                // Stage 1 also cancels every widget, so none remains pressed during loading.
                for (int index = 0; index < widgetList.length; index++) {
                    widgetList[index].cancel();
                }

                holdImages[0] = ImageLoader.loadImage(168);
                holdImages[1] = ImageLoader.loadImage(165);
                holdImages[2] = ImageLoader.loadImage(170);
                holdImages[3] = ImageLoader.loadImage(167);
                holdImages[4] = ImageLoader.loadImage(166);
                holdImages[5] = ImageLoader.loadImage(169);
                holdImages[6] = ImageLoader.loadImage(171);
                break;

            case 2:
                pieceOverlays[0] = Display2.loadFrame(184, 42);
                pieceOverlays[1] = Display2.loadFrame(184, 35);
                pieceOverlays[2] = Display2.loadFrame(184, 40);
                pieceOverlays[3] = Display2.loadFrame(184, 39);
                pieceOverlays[4] = Display2.loadFrame(184, 36);
                pieceOverlays[5] = Display2.loadFrame(184, 38);
                pieceOverlays[6] = Display2.loadFrame(184, 41);
                break;

            // Season 1 to 4 each choose a separate image for overlay 7; any other value takes a
            // frame of the same sheet used in stage 2.
            case 3:
                if (app.session.settings.season == 1) {
                    pieceOverlays[7] = ImageLoader.loadImage(129);
                } else if (app.session.settings.season == 2) {
                    pieceOverlays[7] = ImageLoader.loadImage(107);
                } else if (app.session.settings.season == 4) {
                    pieceOverlays[7] = ImageLoader.loadImage(95);
                } else if (app.session.settings.season == 3) {
                    pieceOverlays[7] = ImageLoader.loadImage(117);
                } else {
                    pieceOverlays[7] = Display2.loadFrame(184, 43);
                }
                break;

            case 4:
                pieceFrames[0] = ImageLoader.loadImage(175);
                pieceFrames[1] = ImageLoader.loadImage(172);
                pieceFrames[2] = ImageLoader.loadImage(177);
                pieceFrames[3] = ImageLoader.loadImage(174);
                pieceFrames[4] = ImageLoader.loadImage(173);
                pieceFrames[5] = ImageLoader.loadImage(176);
                pieceFrames[6] = ImageLoader.loadImage(178);
                garbageImage = ImageLoader.loadImage(179);
                cellImage = ImageLoader.loadImage(180);
                ImageLoader.loadImage(181);
                ImageLoader.loadImage(182);
                edgeImage = ImageLoader.loadImage(183);
                break;

            case 5:
                previewImages[0] = Display2.loadFrame(168, 21);
                previewImages[1] = Display2.loadFrame(165, 9);
                previewImages[2] = Display2.loadFrame(170, 29);
                previewImages[3] = Display2.loadFrame(167, 17);
                previewImages[4] = Display2.loadFrame(166, 13);
                previewImages[5] = Display2.loadFrame(169, 25);
                previewImages[6] = Display2.loadFrame(171, 33);
                nextImages[0] = ImageLoader.loadImage(154);
                nextImages[1] = ImageLoader.loadImage(151);
                nextImages[2] = ImageLoader.loadImage(156);
                nextImages[3] = ImageLoader.loadImage(153);
                nextImages[4] = ImageLoader.loadImage(152);
                nextImages[5] = ImageLoader.loadImage(155);
                nextImages[6] = ImageLoader.loadImage(157);
                pieceShadows[0] = ImageLoader.loadImage(161);
                pieceShadows[1] = ImageLoader.loadImage(158);
                pieceShadows[2] = ImageLoader.loadImage(163);
                pieceShadows[3] = ImageLoader.loadImage(160);
                pieceShadows[4] = ImageLoader.loadImage(159);
                pieceShadows[5] = ImageLoader.loadImage(162);
                pieceShadows[6] = ImageLoader.loadImage(164);
                break;

            // Loads the clear-marker art, the lock animation, the lock flash and the first two
            // matrix backgrounds; index 2 of matrixImages is not filled here.
            case 6:
                chainImage = ImageLoader.loadImage(194);
                chainSprite = new Sprite(chainImage, 195);
                markerImage = ImageLoader.loadImage(196);
                markerSprite = new Sprite(markerImage, 197);
                dropImage = ImageLoader.loadImage(189);
                dropSprite = new Sprite(dropImage, 190);
                rowImage = ImageLoader.loadImage(191);
                flashSprite = new Sprite(rowImage, 192);
                matrixImages[0] = ImageLoader.loadImage(185);
                matrixImages[1] = Display2.loadFrame(185, 70);
                // The reward flags are created here, so updateBoardTimers and resetGame rely on
                // stage 6 having run.
                rewardFlags = new boolean[19];

                for (int reward = 0; reward < 19; reward++) {
                    rewardFlags[reward] = false;
                }

                ((Game) app).session.actionHandler.target.stop(311);
                // Stops one track, applies the handler's settings to its target and starts another
                // track.
                MusicHandler handler;
                (handler = app.session.actionHandler).target.setSettings(handler.settings);
                handler.target.play(310);
                break;

            case 7: {
                // Derives the cell pitch, reads the matrix origin and size, and centres the hold
                // and queue anchors on their widgets before calling the subclass hooks.
                cellSize = pieceOverlays[0].getWidth() - 1;

                Widget matrixArea = (Widget) widgets.get("matrix_area");
                matrixWidth = matrixImages[0].getWidth();
                matrixHeight = matrixImages[0].getHeight();
                matrixX = matrixArea.getX();
                matrixY = matrixArea.getY();
                Widget holdBacker = (Widget) widgets.get("nexthold_backer");
                // Centre is left edge plus half the width: a backer at x 300 that is 80 wide gives
                // holdX 340.
                holdX = holdBacker.getX() + (holdBacker.getWidth() >> 1);
                holdY = holdBacker.getY() + (holdBacker.getHeight() >> 1);
                Widget queueBacker = (Widget) widgets.get("nextqueue_backer");
                nextQueueX = queueBacker.getX() + (queueBacker.getWidth() >> 1);
                nextQueueY = queueBacker.getY() + (queueBacker.getHeight() >> 1);
                // initLayout and initSprites run after these positions are known, so subclass code
                // can use matrixX, cellSize and the anchors.
                initLayout();
                initSprites();
                Widget scoreGroup;
                ((Widget) (scoreGroup = (Widget) widgets.get("score_group")).childMap.get("Score text")).text = new PackedString2("0");
                scoreGroup.show();
                Widget updateText;
                (updateText = (Widget) widgets.get("Update text")).text = SaveIterator.getText(282);
                updateText.show();
                // Starts with no clear markers and all line timers at 0.
                hasActivePieces = false;

                for (int row = 0; row < 20; row++) {
                    cellTimers[row] = 0L;
                }
                break;
            }

            default:
                break;
        }
        app.session.updateLoading(step);
    }

    /**
     * Ends the loading state so paint and input work normally.
     */
    public final void resumeGame() {
        loading = false;
        app.session.stopLoading();
    }

    public final void paintLoading(Graphics2 g) {
        app.session.paintLoading(g);
    }

    /**
     * Subclass hook called once in loadState stage 7, after the matrix and anchor positions are
     * set.
     */
    abstract void initLayout();

    /**
     * Subclass hook called in loadState stage 7 and again on every updateGame call while gameBoard
     * is set.
     */
    abstract void initSprites();

    /**
     * Per-frame driver: it runs exactly one of the countdown, the reward prompt, the game frame or
     * the pause screen, then, if a board exists, turns pending updateFlags into banner text and
     * updates the widgets. Order inside the game frame is beam animation, blink, clear markers,
     * then either the end-of-game work or input and lock timers.
     */
    public void updateGame(long time, int delta) {
        if (countdownActive && !paused) {
            // Arms the clock on the first frame so a long gap before this frame is not counted.
            if (countdownTime == -1L) {
                countdownTime = 0L;
            } else {
                countdownTime += delta;

                // Checked from the largest threshold down: at 1000 ms "3" hides and "2" shows, at
                // 2000 ms "2" hides and "1" shows, and at 3000 ms all hide, the countdown ends and
                // the session's action handler resumes.
                if (countdownTime >= 3000L) {
                    ((Widget) widgets.get("countdown_1")).hide();
                    ((Widget) widgets.get("countdown")).hide();
                    countdownActive = false;
                    countdownTime = 0L;
                    ((Game) app).session.actionHandler.resume();
                } else if (countdownTime >= 2000L) {
                    ((Widget) widgets.get("countdown_2")).hide();
                    ((Widget) widgets.get("countdown_1")).setState(0);
                } else if (countdownTime >= 1000L) {
                    ((Widget) widgets.get("countdown_3")).hide();
                    ((Widget) widgets.get("countdown_2")).setState(0);
                }
            }
        } else if (rewardsShown) {
            ((GameView) app).rewardsPrompt.update(delta);
        } else if (!endlessUnlockShown) {
            // The endless unlock panel freezes this whole block until handleKey dismisses it.
            if (!paused) {
                if (dropAnimating) {
                    dropTimer += delta;
                    // The remainder is kept, so a 130 ms delta leaves 30 ms toward the next 100 ms
                    // step and no time is lost.
                    if (dropTimer >= 100L) {
                        dropTimer %= 100L;
                        // Head and tail frames wrap back to 0 after their last frame.
                        int scoreFrames = scoreFlow.frameCount;
                        if (++scoreFrame >= scoreFrames) {
                            scoreFrame = 0;
                        }
                        int lineFrames = lineSprite.frameCount;
                        if (++lineFrame >= lineFrames) {
                            lineFrame = 0;
                        }
                        // The spark animation ends after one pass of starSprite, while the second
                        // spark counter cycles through four frames.
                        if (sparkActive) {
                            int starFrames = starSprite.frameCount;
                            if (++sparkFrame2 >= 4) {
                                sparkFrame2 = 0;
                            }
                            if (++sparkFrame >= starFrames) {
                                sparkActive = false;
                                sparkFrame = 0;
                            }
                        }
                        // Turns the beam's pixel height into a board row counted from the bottom:
                        // with matrixY 40, cellSize 24 and dropY 112, (112 - 40) / 24 is 3 and the
                        // row is 17.
                        int row = 20 - (dropY - matrixY) / cellSize;

                        // Any occupied cell in that row starts the spark animation.
                        for (int col = 0; col < gameBoard.getBoard().width; col++) {
                            if (gameBoard.getBoard().getCell(col, row) != null) {
                                sparkActive = true;
                                break;
                            }
                        }

                        if (dropMode == 0) {
                            dropY += cellSize;
                            // Stage comes from stageOverride when it is positive, otherwise from
                            // unlocked[5]; it must be at least 1 because stage - 1 indexes the
                            // powerups table.
                            int stage = ((Game) app).session.settings.stageOverride > 0
                                    ? ((Game) app).session.settings.stageOverride
                                    : app.session.progress.unlocked[5];

                            // The stop height is the stack height reduced by a percentage from the
                            // table, with integer division: a top row of 10 and a percentage of 30
                            // give 10 * 70 / 100 = 7.
                            int stopHeight = gameBoard.getBoard().findTopRow() * (100 - Levels.powerups[5][2][stage - 1]) / 100;
                            // Converts the stop height to a pixel y: with height 7, the beam stops
                            // at matrixY + 13 cells.
                            int stopY = matrixY + (20 - stopHeight) * cellSize;

                            if (dropY >= stopY) {
                                dropAnimating = false;
                            }
                        } else if (dropMode == 1) {
                            // In mode 1 the spark frame advances a second time on the same tick,
                            // so sparks run twice as fast while the beam rises.
                            if (sparkActive) {
                                int starFrames = starSprite.frameCount;
                                if (++sparkFrame >= starFrames) {
                                    sparkActive = false;
                                    sparkFrame = 0;
                                }
                            }
                            dropY -= cellSize;
                            // Reaching the top ends the animation and resets the beam, so paint
                            // stops drawing it.
                            if (dropY <= matrixY) {
                                dropAnimating = false;
                                dropTimer = 0L;
                                dropY = 0;
                            }
                        }
                    }
                }
                // Toggles blinkState every 750 ms; the remainder carries over as for the beam
                // timer.
                blinkTimer += delta;
                if (blinkTimer >= 750L) {
                    blinkTimer %= 750L;
                    if (blinkState == 0) {
                        blinkState = 1;
                    } else {
                        blinkState = 0;
                    }
                }
                // Board state 6 rebuilds the clear markers from fullRows each time it is seen.
                if (gameBoard.getState() == 6) {
                    hasActivePieces = true;

                    // merge adjacent cleared rows into one run
                    for (int row = 0; row < 20; row++) {
                        // Each full row first counts 1; for full rows 3, 4 and 5, row 4 takes 2
                        // and clears row 3, then row 5 takes 3 and clears row 4, leaving one slot
                        // of count 3 at row 5.
                        lineSlots[row].count = gameBoard.fullRows[row] ? 1 : 0;
                        lineSlots[row].timer = 0;

                        if (row > 0 && lineSlots[row].count != 0 && lineSlots[row - 1].count != 0) {
                            int merged = lineSlots[row - 1].count + 1;
                            lineSlots[row].count = merged;
                            lineSlots[row - 1].count = 0;
                        }
                    }
                }
                // Each slot's frame is derived from flashElapsed; when it runs past the sprite's
                // last frame the slot is cleared, and the markers stop once no slot is still
                // running.
                if (hasActivePieces) {
                    flashElapsed += delta;
                    int running = 0;
                    for (int row = 0; row < 20; row++) {
                        // A four-row run plays markerSprite over 600 ms, so 12 frames give 50 ms
                        // per frame and frame = flashElapsed / 50; markerSprite's frame count must
                        // lie between 1 and 600 or the division by frameTime fails.
                        if (lineSlots[row].count == 4) {
                            int frames = markerSprite.frameCount;
                            int frameTime = 600 / frames;
                            int frame;
                            if ((frame = flashElapsed / frameTime) >= frames) {
                                lineSlots[row].timer = 0;
                                lineSlots[row].count = 0;
                            } else {
                                lineSlots[row].timer = frame;
                                running++;
                            }
                        } else if (lineSlots[row].count != 0) {
                            // Shorter runs play chainSprite over 500 ms with the same frame rule.
                            int frames = chainSprite.frameCount;
                            int frameTime = 500 / frames;
                            int frame;
                            if ((frame = flashElapsed / frameTime) >= frames) {
                                lineSlots[row].timer = 0;
                                lineSlots[row].count = 0;
                            } else {
                                lineSlots[row].timer = frame;
                                running++;
                            }
                        }
                    }

                    if (running == 0) {
                        hasActivePieces = false;
                        flashElapsed = 0;
                    }
                }
                // No input or end-of-game work happens while the beam is animating.
                if (!dropAnimating) {
                    // A finished target goes to the end-of-game work, unless lockPause is on and
                    // event 17 set gravityFlag, in which case input keeps running.
                    if (((ShiftHandler) inputHandler).target.isDone() && (!((Game) app).session.settings.lockPause || !gravityFlag)) {
                        updateBoardTimers(time, delta);
                    } else {
                        AutoShift shift = inputHandler;
                        int now = (int) time;

                        // auto-repeat sideways movement while a direction is held
                        if (shift.leftHeld && shift.rightHeld) {
                            // With both directions held, each missing press time is set to now and
                            // the direction pressed later wins: command 21 with parameter 3 is the
                            // left move and 1 the right move, as in handleKey.
                            if (shift.rightTime == -1) {
                                shift.rightTime = now;
                            }
                            if (shift.leftTime == -1) {
                                shift.leftTime = now;
                            }
                            if (shift.leftTime > shift.rightTime) {
                                ((ShiftHandler) shift).target.press(21, 3);
                            } else {
                                ((ShiftHandler) shift).target.press(21, 1);
                            }
                        } else if (shift.leftHeld) {
                            // A single held direction records its press time on the first frame,
                            // then repeats the move on every frame once it has been held for 300
                            // ms or more.
                            if (shift.leftTime == -1) {
                                shift.leftTime = now;
                            } else if (now - shift.leftTime >= 300) {
                                ((ShiftHandler) shift).target.press(21, 3);
                            }
                        } else if (shift.rightHeld) {
                            if (shift.rightTime == -1) {
                                shift.rightTime = now;
                            } else if (now - shift.rightTime >= 300) {
                                ((ShiftHandler) shift).target.press(21, 1);
                            }
                        }
                        // Lets the handler advance its own timers after the repeat presses.
                        shift.update(now, delta);
                        Board board = gameBoard.getBoard();

                        // Ages the lock timer of every locking cell by the frame delta; -1 marks a
                        // cell whose timer has stopped.
                        for (int row = 0; row < board.height; row++) {
                            for (int col = 0; col < board.width; col++) {
                                Cell cell;

                                if ((cell = board.getCell(col, row)) != null && cell.locking && cell.lockTime != -1L) {
                                    long lockTime = cell.lockTime + delta;
                                    cell.lockTime = lockTime;

                                    // After 250 ms, a last rotation value of 2 freezes the cell at
                                    // -1 and turns on the lock flash; any other value ends the
                                    // lock and turns the flash off.
                                    if (lockTime > 250L) {
                                        if (gameBoard.getLastRotation() == 2) {
                                            cell.lockTime = -1L;
                                            flashLine = true;
                                        } else {
                                            flashLine = false;
                                            cell.lockTime = 0L;
                                            cell.locking = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                ((GameView) app).pauseScreen.update(delta);
            }
        }

        // Banner handling needs the board; without one the widgets are not updated either.
        if (gameBoard == null) {
            return;
        }

        // Lets the subclass refresh its sprites on every frame.
        initSprites();

        // Bit 0x80 means a banner is showing: after 3000 ms the default text returns, and a 0x20
        // or 0x40 banner also clears every flag.
        if ((updateFlags & 0x80) != 0) {
            Widget updateText = (Widget) widgets.get("Update text");
            updateTextTimer += delta;

            // The text check keeps the default text from being set again on each later frame.
            if (updateTextTimer >= 3000L && !updateText.text.equals(SaveIterator.getText(282))) {
                updateText.text = SaveIterator.getText(282);
                updateText.show();

                if ((updateFlags & 0x20) != 0) {
                    updateFlags = 0;
                }

                if ((updateFlags & 0x40) != 0) {
                    updateFlags = 0;
                }
            }
        } else {
            Widget updateText = (Widget) widgets.get("Update text");

            // Non-zero flags without 0x80 are a new event: the banner text is chosen now and 0x80
            // is then set so only the timer runs afterward.
            if (updateFlags != 0) {
                // Takes the lowest set line bit: flags 0x18 give 4 lines with the 0x10 bit set,
                // and 0x10 alone gives 0 lines.
                int lines = 0;

                if ((updateFlags & 0x1) != 0) {
                    lines = 1;
                } else if ((updateFlags & 0x2) != 0) {
                    lines = 2;
                } else if ((updateFlags & 0x4) != 0) {
                    lines = 3;
                } else if ((updateFlags & 0x8) != 0) {
                    lines = 4;
                }

                boolean spin = (updateFlags & 0x10) != 0;

                // Latches the nudge flags that reward 6 checks.
                if (spin && lines == 3) {
                    turnNudged = true;
                }

                if (spin && lines == 1) {
                    rightNudged = true;
                } else if (spin) {
                    leftNudged = true;
                }

                // Normal path when either the previous or the new flags have neither 0x8 nor 0x10;
                // otherwise the new clear continues a chain of 0x8 or 0x10 clears.
                if ((lastFlags & 0x8) == 0 && (lastFlags & 0x10) == 0 || (updateFlags & 0x8) == 0 && (updateFlags & 0x10) == 0) {
                    // The 0x40 and 0x20 banners take priority over the line texts.
                    if ((updateFlags & 0x40) != 0) {
                        updateText.text = SaveIterator.getText(296);
                    } else if ((updateFlags & 0x20) != 0) {
                        updateText.text = SaveIterator.getText(302);
                    } else {
                        // A 0x10 clear with lines resets the chain to 1, and a four-line clear
                        // also starts a new streak of 1.
                        if ((updateFlags & 0x10) != 0) {
                            comboStreak = 0;
                            if (lines > 0) {
                                comboStreak = 0;
                                comboStreak++;
                            }
                        }

                        if ((updateFlags & 0x8) != 0) {
                            streak = 1;
                            bestStreak = Math.max(streak, bestStreak);
                            comboStreak = 0;
                            comboStreak++;
                        }

                        // Line texts follow in order: 2 lines without 0x10 give 239, and with 0x10
                        // the text is lines + 243, so 2 lines give 245.
                        int textId = 238 + (lines - 1);

                        if (spin) {
                            textId = lines + 243;
                        }

                        updateText.text = SaveIterator.getText(textId);
                    }
                } else if ((updateFlags & 0x8) != 0) {
                    if (comboStreak == 0) {
                        streak = 1;
                        bestStreak = Math.max(streak, bestStreak);
                        comboStreak = 0;
                        comboStreak++;
                        updateText.text = SaveIterator.getText(241);
                    } else {
                        streak++;
                        bestStreak = Math.max(streak, bestStreak);
                        updateText.text = SaveIterator.getText(242);
                        // bestTimes[14] holds the best chain; the post-increment compares the old
                        // value, so a chain of 5 against a record of 4 becomes 6 and stores 5.
                        int record = ((Game) app).session.progress.bestTimes[14];

                        if (comboStreak++ > record) {
                            ((Game) app).session.progress.bestTimes[14] = comboStreak - 1;
                            ((Game) app).session.progress.save();
                        }
                    }
                    updateText.show();
                } else {
                    // Chained clear carrying 0x10 but not 0x8: with lines it extends the streak,
                    // showing text lines + 243 only when the chain is at 0, and checks the same
                    // record.
                    if (lines > 0) {
                        streak++;
                        bestStreak = Math.max(streak, bestStreak);
                        if (comboStreak == 0) {
                            updateText.text = SaveIterator.getText(lines + 243);
                        } else {
                            updateText.text = SaveIterator.getText(247);
                        }
                        int record = ((Game) app).session.progress.bestTimes[14];

                        if (comboStreak++ > record) {
                            ((Game) app).session.progress.bestTimes[14] = comboStreak - 1;
                            ((Game) app).session.progress.save();
                        }
                    } else {
                        // A 0x10 clear with no lines shows text 243.
                        updateText.text = SaveIterator.getText(243);
                    }
                    updateText.show();
                }

                // The 0x20 and 0x40 banners are not remembered, so they do not break or start a
                // chain.
                if ((updateFlags & 0x20) == 0 && (updateFlags & 0x40) == 0) {
                    lastFlags = updateFlags;
                }

                // Replacing every bit with 0x80 sends the next frames to the timer branch with a
                // fresh 3000 ms wait.
                updateFlags = 0x80;
                updateTextTimer = 0L;
            } else {
                updateText.text = SaveIterator.getText(282);
                updateText.show();
            }
        }
        super.update(delta);
    }

    /**
     * End-of-game work, called by updateGame each frame once the input target is done. The first
     * call checks every reward slot and sets rewardFlags; each call copies the stats into the
     * static fields, opens the next earned reward prompt, or, when none is left, waits the results
     * delay and opens the results screen for the board's level.
     */
    void updateBoardTimers(long time, int delta) {
        // Runs once per game; powerupsChecked stays set until resetGame.
        if (!rewardsShown && !powerupsChecked) {
            for (int reward = 0; reward < 19; reward++) {
                boolean[] flags = rewardFlags;
                boolean earned;

                // A slot is checked only while its count is below 3, and never when practiceLevel
                // is positive; the count is the tier, so thresholds come from
                // conditions[reward][tier].
                if (app.session.progress.itemCounts[reward] < 3 && app.session.settings.practiceLevel <= 0) {
                    int tier = app.session.progress.itemCounts[reward];

                    rewardCheck:
                    switch (reward) {
                        // Level 3 with lives at or above the threshold.
                        case 0:
                            if (gameBoard.getLevel() == 3 && ((Game) app).session.progress.lives >= Levels.conditions[reward][tier]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // The threshold is a 1-based stage number, whose first visited flag must
                        // be set.
                        case 1:
                            if (gameBoard.getLevel() == 3 && ((Game) app).session.progress.visited[Levels.conditions[reward][tier] - 1][0]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        case 2:
                            if (bestStreak >= Levels.conditions[reward][tier]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Tier 0 needs firstPowerup, tier 1 needs unlockedEndless, tier 2 also
                        // needs resumeSaved clear and a starting level of 1 or below.
                        case 3:
                            if (tier == 0 && firstPowerup || tier == 1 && unlockedEndless || tier == 2 && unlockedEndless && !resumeSaved && level <= 1) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Level 1 with a score strictly above the threshold.
                        case 4:
                            if (gameBoard.getLevel() == 1 && gameBoard.getPlayfield().stats.score > Levels.conditions[reward][tier]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Tier 2 needs the finished flag and all six unlocked entries equal to 3.
                        case 5:
                            if (tier == 0 && app.session.progress.rank > 0
                                    || tier == 1 && app.session.progress.finished
                                    || tier == 2 && app.session.progress.finished
                                    && app.session.progress.unlocked[0] == 3
                                    && app.session.progress.unlocked[1] == 3
                                    && app.session.progress.unlocked[2] == 3
                                    && app.session.progress.unlocked[3] == 3
                                    && app.session.progress.unlocked[4] == 3
                                    && app.session.progress.unlocked[5] == 3) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        case 6:
                            if (tier == 0 && leftNudged || tier == 1 && rightNudged || tier == 2 && turnNudged) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Level 2 with the playfield counter at or above the threshold.
                        case 7:
                            if (gameBoard.getLevel() == 2 && gameBoard.getPlayfield().counter.value >= Levels.conditions[reward][tier]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        case 8:
                            if (gameBoard.getLevel() == 3 && app.session.progress.rank + 1 >= Levels.conditions[reward][tier]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Level 3 with no rows left, counting how many of the six solved flags are
                        // set.
                        case 9:
                            if (gameBoard.getLevel() == 3 && ((PuzzleState) gameBoard).getRowsLeft() == 0) {
                                int solvedCount = 0;

                                for (int puzzle = 0; puzzle < 6; puzzle++) {
                                    if (((Game) app).session.progress.solved[puzzle]) {
                                        solvedCount++;
                                    }
                                }

                                if (solvedCount >= Levels.conditions[reward][tier]) {
                                    earned = true;
                                    break;
                                }
                            }
                            earned = false;
                            break;

                        // Level 0 with at least 40 lines and whole elapsed minutes below the
                        // threshold: 125000 ms is 125 s, which is 2 minutes, so a threshold of 3
                        // is met.
                        case 10:
                            if (gameBoard.getLevel() == 0 && gameBoard.getPlayfield().stats.lines > 39
                                    && Math.abs(((TimedLogic) gameBoard).target.elapsedMs) / 1000 / 60 < Levels.conditions[reward][tier]) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Tier 0 and tier 2 need top-out mode; tier 1 needs level 3 with the time
                        // up and rows still left.
                        case 12:
                            if (tier == 0 && gameBoard.getLevel() == 0 && topOutMode
                                    || tier == 1 && gameBoard.getLevel() == 3 && ((PuzzleState) gameBoard).timeUp && ((PuzzleState) gameBoard).getRowsLeft() > 0
                                    || tier == 2 && topOutMode && gameBoard.getPlayfield().stats.lines == 0) {
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;

                        // Every qualifying level 3 check raises bestTimes[15], even when it stays
                        // below the threshold.
                        case 13:
                            if (gameBoard.getLevel() == 3 && gameBoard.getPowerupsUsed() == 0 && ((PuzzleState) gameBoard).getRowsLeft() == 0) {
                                ((Game) app).session.progress.bestTimes[15]++;

                                if (((Game) app).session.progress.bestTimes[15] >= Levels.conditions[reward][tier]) {
                                    earned = true;
                                    break;
                                }
                            }
                            earned = false;
                            break;

                        // These four slots belong to themes 1, 2, 4 and 3; the season setting is
                        // the theme unless themeOverride is positive.
                        case 14:
                        case 15:
                        case 16:
                        case 17: {
                            int theme = 0;

                            if (reward == 14) {
                                theme = 1;
                            } else if (reward == 15) {
                                theme = 2;
                            } else if (reward == 16) {
                                theme = 4;
                            } else if (reward == 17) {
                                theme = 3;
                            }

                            int activeTheme = app.session.settings.season;

                            if (((Game) app).session.settings.themeOverride > 0) {
                                activeTheme = ((Game) app).session.settings.themeOverride;
                            }

                            if (activeTheme == theme) {
                                // Tier 0 is earned on a theme match alone, and tier 1 only on a
                                // level 3 board with no rows left; short-circuiting keeps the
                                // PuzzleState cast for level 3 boards.
                                if (tier != 0 && (tier != 1 || gameBoard.getLevel() != 3 || ((PuzzleState) gameBoard).getRowsLeft() != 0)) {
                                    // Tier 2 needs a new record: level 0 compares whole seconds
                                    // with bestTimes[4] (0 counts as no record), level 1 compares
                                    // score with bestTimes[0], level 2 with bestTimes[2], and
                                    // other levels compare 0 with bestTimes[0].
                                    if (tier == 2) {
                                        int value = 0;
                                        int recordIndex = 0;

                                        switch (gameBoard.getLevel()) {
                                            case 0: {
                                                int seconds = Math.abs(((TimedLogic) gameBoard).target.elapsedMs) / 1000;
                                                earned = ((Game) app).session.progress.bestTimes[4] == 0
                                                        || seconds < ((Game) app).session.progress.bestTimes[4];
                                                break rewardCheck;
                                            }

                                            case 1:
                                                value = gameBoard.getPlayfield().stats.score;
                                                recordIndex = 0;
                                                break;

                                            case 2:
                                                value = gameBoard.getPlayfield().stats.score;
                                                recordIndex = 2;
                                                break;

                                            default:
                                                break;
                                        }
                                        if (value > ((Game) app).session.progress.bestTimes[recordIndex]) {
                                            earned = true;
                                            break;
                                        }
                                    }
                                    earned = false;
                                    break;
                                }
                                earned = true;
                                break;
                            }
                            earned = false;
                            break;
                        }

                        // Tier 0 needs bestTimes[6] of at least 60 on level 3; tier 1 needs all
                        // 240 visited flags (60 stages by 4) on level 3.
                        case 18:
                            if (tier == 0 && gameBoard.getLevel() == 3 && ((Game) app).session.progress.bestTimes[6] >= 60) {
                                earned = true;
                                break;
                            }

                            if (tier == 1 && gameBoard.getLevel() == 3) {
                                int visitedCount = 0;
                                for (int stage = 0; stage < 60; stage++) {
                                    for (int star = 0; star < 4; star++) {
                                        if (((Game) app).session.progress.visited[stage][star]) {
                                            visitedCount++;
                                        }
                                    }
                                }

                                if (visitedCount >= 240) {
                                    earned = true;
                                    break;
                                }
                                earned = false;
                                break;
                            }

                            // Tier 2 needs 18 slots at count 3; this slot is below 3 to be checked
                            // at all, so every other slot must be complete.
                            if (tier == 2) {
                                int completed = 0;

                                for (int other = 0; other < 19; other++) {
                                    if (app.session.progress.itemCounts[other] == 3) {
                                        completed++;
                                    }
                                }

                                if (completed >= 18) {
                                    earned = true;
                                    break;
                                }
                            }
                            earned = false;
                            break;

                        default:
                            earned = false;
                            break;
                    }
                } else {
                    earned = false;
                }

                // Slots that were not checked are stored as not earned.
                flags[reward] = earned;
            }
            powerupsChecked = true;
        }

        // Drops the marker images; resetGame reloads them for the next game.
        chainImage = null;
        markerImage = null;
        // Copies the board's counters into the static result fields on every call, so they are
        // current when a results screen opens.
        gameMode = gameBoard.getLevel();
        statLevel = level;
        statScore = gameBoard.getPlayfield().stats.score;
        statLines = gameBoard.getPlayfield().stats.lines;
        statSingles = gameBoard.getPlayfield().stats.singles;
        statTriples = gameBoard.getPlayfield().stats.triples;
        statTetrises = gameBoard.getPlayfield().stats.tetrises;
        statCombos = gameBoard.getPlayfield().stats.combos;
        statDoubles = gameBoard.getPlayfield().stats.doubles;
        statLevelReached = gameBoard.getPlayfield().counter.value;

        // While a prompt is open nothing else happens; closing it lets the next call show the next
        // reward.
        if (rewardsShown) {
            return;
        }

        int earnedReward = -1;

        // Takes the lowest earned slot and clears it, so each reward is shown once and the others
        // wait for later calls.
        for (int reward = 0; reward < 19; reward++) {
            if (rewardFlags[reward]) {
                rewardFlags[reward] = false;
                earnedReward = reward;
                break;
            }
        }
        boolean promptShown;
        if (earnedReward != -1) {
            rewardsShown = true;
            ((GameView) app).rewardsPrompt = app.loadScreen("rewards_prompt", "rewards_prompt");
            ((GameView) app).rewardsPrompt.owner = this;
            ((GameView) app).rewardsPrompt.show();
            // Each slot owns four consecutive text ids starting at slot * 4 + 60.
            int textBase = earnedReward << 2;
            // The count is raised and saved before the texts are read, so the description uses the
            // new tier: slot 2 going from 0 to 1 gets name 68 and description 69.
            app.session.progress.itemCounts[earnedReward]++;
            ((Game) app).session.progress.save();
            Widget nameText = (Widget) ((GameView) app).rewardsPrompt.widgets.get("powerup_name");
            // Slot 18 uses text 298 for its name and 298 plus the new count for its description.
            if (earnedReward == 18) {
                nameText.text = SaveIterator.getText(298);
            } else {
                nameText.text = SaveIterator.getText(textBase + 60);
            }
            nameText.show();
            Widget descriptionText = (Widget) ((Widget) ((GameView) app).rewardsPrompt.widgets.get("description")).childMap.get("fnt_12_80wide");
            if (earnedReward == 18) {
                descriptionText.text = SaveIterator.getText(298 + app.session.progress.itemCounts[earnedReward]);
            } else {
                descriptionText.text = SaveIterator.getText(textBase + 60 + app.session.progress.itemCounts[earnedReward]);
            }
            descriptionText.show();
            Widget typeText;
            (typeText = (Widget) ((GameView) app).rewardsPrompt.widgets.get("reward_type")).text = SaveIterator.getText(205);
            typeText.show();
            powerupImage = null;
            // Reward art is picked by slot; counts of 2 and 3 add their own overlay and other
            // counts have none.
            powerupImage = ImageLoader.loadImage(earnedReward + 287);

            if (app.session.progress.itemCounts[earnedReward] == 2) {
                powerupOverlay = ImageLoader.loadImage(306);
            } else if (app.session.progress.itemCounts[earnedReward] == 3) {
                powerupOverlay = ImageLoader.loadImage(307);
            } else {
                powerupOverlay = null;
            }

            // Remembers where paint should draw the reward art.
            Widget imageSlot = (Widget) ((GameView) app).rewardsPrompt.widgets.get("powerup_image");
            powerupX = imageSlot.getX();
            powerupY = imageSlot.getY();
            promptShown = true;
        } else {
            promptShown = false;
        }
        if (!promptShown) {
            // On the first waiting frame the session's action handler is cancelled.
            if (startDelay == 0L) {
                ((Game) app).session.actionHandler.cancel();
            }
            startDelay += delta;
            // Waits more than 3000 ms with slowResults and more than 1000 ms without it.
            if (((Game) app).session.settings.slowResults && startDelay > 3000L || !((Game) app).session.settings.slowResults && startDelay > 1000L) {
                app.session.playSound((short) 3);
                switch (gameBoard.getLevel()) {
                    // Level 0 stores the elapsed time; in top-out mode it shows the top-out panel
                    // and stays here, otherwise it opens the sprint results.
                    case 0:
                        statTime = Math.abs(((TimedLogic) gameBoard).target.elapsedMs);
                        if (topOutMode) {
                            ((Widget) widgets.get("topout_group")).setState(0);
                            topOutDone = true;
                            return;
                        }
                        ((Game) app).session.actionHandler.suspend();
                        ((Game) app).session.actionHandler.begin();
                        System.gc();
                        app.open("sprint_results");
                        return;

                    // Levels 1 and 2 clear hasKey, which saveGame sets, before opening the
                    // marathon results.
                    case 1:
                    case 2:
                        ((Game) app).session.actionHandler.suspend();
                        ((Game) app).session.actionHandler.begin();
                        System.gc();
                        ((Game) app).session.progress.hasKey = false;
                        ((Game) app).session.progress.save();
                        app.open("marathon_results");
                        return;

                    // Level 3 copies the puzzle's rows left, bonus, row goal and time before
                    // opening the star results.
                    case 3:
                        ((Game) app).session.actionHandler.suspend();
                        ((Game) app).session.actionHandler.begin();
                        System.gc();
                        statRowsLeft = ((PuzzleState) gameBoard).getRowsLeft();
                        statBonus = ((PuzzleState) gameBoard).bonus;
                        statLineGoal = ((PuzzleState) gameBoard).getLayout().rows;
                        statTime = Math.abs(((PuzzleState) gameBoard).scorer.elapsedMs);
                        app.open("results_stars");
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * The pause screen gets the first chance; then "pause", "unpause" and "no" act as a key-up of
     * code 32 and "ok" and "yes" as a key-up of code 64 through handleKey; anything else goes to
     * the base class.
     */
    public final boolean handleCommand(Widget widget, String command) {
        boolean handled = false;

        if (paused) {
            handled = ((GameView) app).pauseScreen.handleCommand(widget, command);
        }

        if (!handled) {
            if (command.compareTo("pause") == 0 || command.compareTo("unpause") == 0 || command.compareTo("no") == 0) {
                handled = handleKey(new KeyEvent(32, 1, (byte) 0));
            } else if (command.compareTo("ok") == 0 || command.compareTo("yes") == 0) {
                handled = handleKey(new KeyEvent(64, 1, (byte) 0));
            }
        }

        if (!handled) {
            handled = super.handleCommand(widget, command);
        }

        return handled;
    }

    /**
     * The pause screen and then the reward prompt take every pointer event while open. Otherwise
     * touch controls are hit-tested, except on level 0 after a top-out.
     */
    public final boolean handlePointer(PointerEvent pointerevent) {
        if (paused) {
            return ((GameView) app).pauseScreen.handlePointer(pointerevent);
        }

        if (rewardsShown) {
            return ((GameView) app).rewardsPrompt.handlePointer(pointerevent);
        }

        if (!topOutMode || gameBoard.getLevel() != 0) {
            // Action 2 is treated as the release: it sends the key-up for the held control and
            // drops its pressed widget.
            if (pointerevent.action == 2) {
                if (pendingKeyCode != 0) {
                    handleKey(new KeyEvent(pendingKeyCode, 1, (byte) 0));
                    pendingKeyCode = 0;

                    if (focusedWidget != null) {
                        focusedWidget.cancel();
                        focusedWidget = null;
                    }

                    return true;
                }
            } else {
                // Any other action first drops the previous pressed widget, and a new press
                // (action 0) releases a key still held, so only one touch key is down at a time.
                if (focusedWidget != null) {
                    focusedWidget.cancel();
                    focusedWidget = null;
                }

                if (pendingKeyCode != 0 && pointerevent.action == 0) {
                    handleKey(new KeyEvent(pendingKeyCode, 1, (byte) 0));
                    pendingKeyCode = 0;
                }

                // The first enabled, visible, non-transparent widget hit in list order decides the
                // control.
                for (int index = 0; index < widgetList.length; index++) {
                    Widget widget;

                    if ((widget = widgetList[index]).enabled && widget.visible && widget.alpha > 0
                            && widget.hitTest(pointerevent, 0, 0) != null) {
                        if (widget.name.equals("touch_nudge_r")) {
                            widget.press();
                            focusedWidget = widget;
                            // Any action other than release marks the widget pressed, but only
                            // action 0 sends the key-down and records the code for the later
                            // key-up.
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(8, 0, (byte) 0));
                                pendingKeyCode = 8;
                            }

                            return true;
                        }

                        if (widget.name.equals("touch_nudge_l")) {
                            widget.press();
                            focusedWidget = widget;
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(4, 0, (byte) 0));
                                pendingKeyCode = 4;
                            }

                            return true;
                        }

                        if (widget.name.equals("touch_turn_r")) {
                            widget.press();
                            focusedWidget = widget;
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(262144, 0, (byte) 0));
                                pendingKeyCode = 262144;
                            }

                            return true;
                        }

                        if (widget.name.equals("touch_turn_l")) {
                            widget.press();
                            focusedWidget = widget;
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(131072, 0, (byte) 0));
                                pendingKeyCode = 131072;
                            }

                            return true;
                        }

                        if (widget.name.equals("touch_drop")) {
                            widget.press();
                            focusedWidget = widget;
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(2, 0, (byte) 0));
                                pendingKeyCode = 2;
                            }

                            return true;
                        }

                        // The matrix itself acts as key 1 without showing a pressed widget.
                        if (widget.name.equals("matrix_area")) {
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(1, 0, (byte) 0));
                                pendingKeyCode = 1;
                            }

                            return true;
                        }

                        if (widget.name.equals("hold")) {
                            widget.press();
                            focusedWidget = widget;
                            if (pointerevent.action != 2 && pointerevent.action == 0) {
                                handleKey(new KeyEvent(128, 0, (byte) 0));
                                pendingKeyCode = 128;
                            }

                            return true;
                        }
                    }
                }
            }
        }

        // Releases with nothing pending, misses and the top-out case go to the base class.
        return super.handlePointer(pointerevent);
    }

    /**
     * Handles modal states first (endless unlock panel, pause and top-out keys, closing the reward
     * prompt), then passes key events to the pause screen while paused, then maps board keys to
     * input commands. Board keys are used only outside the countdown and while the board state is
     * neither 11 nor -1.
     */
    public boolean handleKey(KeyEvent keyevent) {
        if (gameBoard == null) {
            return false;
        }

        if (endlessUnlockShown) {
            // Only a key-up of 64, 16 or 4096 closes the panel and restarts the countdown; every
            // key is consumed while the panel is up.
            if (((keyevent.keyCode == 64 ? 1 : 0) | (keyevent.keyCode == 16 ? 1 : 0) | (keyevent.keyCode == 4096 ? 1 : 0)) != 0 && keyevent.action == 1) {
                ((Widget) widgets.get("endless_unlock")).hide();
                endlessUnlockShown = false;
                resumeFromPause();
            }

            return false;
        }

        if (keyevent.keyCode == 32 && keyevent.action == 1) {
            if (paused) {
                // While paused, a key-up of 32 is consumed here unless the pause screen has a
                // dialog or menu open, in which case it reaches the pause screen below.
                if (!((GameView) app).pauseScreen.dialogOpen && !((GameView) app).pauseScreen.menuOpen) {
                    return true;
                }
            } else {
                // After the top-out panel, code 32 leaves to the menu; otherwise it pauses unless
                // a reward prompt is open.
                if (topOutDone) {
                    topOutDone = false;
                    quitToMenu();
                    return true;
                }

                if (!rewardsShown) {
                    pauseGame();
                    return true;
                }
            }
        } else if ((keyevent.keyCode == 64 || keyevent.keyCode == 16 || keyevent.keyCode == 4096) && keyevent.action == 1) {
            // A confirm key-up closes the reward prompt and then continues below; after a top-out
            // it hides the panel and restarts the game.
            if (rewardsShown) {
                rewardsShown = false;
                ((GameView) app).rewardsPrompt.owner = null;
                ((GameView) app).removeScreen(((GameView) app).rewardsPrompt);
                ((GameView) app).rewardsPrompt = null;
            } else if (topOutDone) {
                ((Widget) widgets.get("topout_group")).hide();
                topOutDone = false;
                resetGame();
                return true;
            }
        }
        if (paused) {
            return ((GameView) app).pauseScreen.handleKey(keyevent);
        }

        int boardState;
        if ((boardState = gameBoard.getState()) != 11 && boardState != -1 && !countdownActive) {
            int key;

            // fold alternative key codes onto the basic actions
            switch (key = keyevent.keyCode) {
                case 1:
                case 512:
                    key = 1;
                    break;

                case 2:
                case 32768:
                    key = 2;
                    break;

                case 4:
                case 2048:
                    key = 4;
                    break;

                case 8:
                case 8192:
                    key = 8;
                    break;

                // Codes 16 and 4096 also close prompts above, yet during play they fold onto code
                // 262144 like the other codes in this group.
                case 16:
                case 1024:
                case 4096:
                case 16384:
                case 262144:
                    key = 262144;
                    break;

                case 256:
                case 65536:
                case 131072:
                    key = 131072;
                    break;

                default:
                    break;
            }
            // A key-up releases the folded key, so an auto-repeat for a held direction stops.
            if (keyevent.action == 1) {
                inputHandler.releaseKey(key);
                return true;
            }
            // A key-down becomes a command and parameter: 23 for key 1, 24 with 1 for key 2, 21
            // with 3 for key 4 and 21 with 1 for key 8 (these two also mark the direction held for
            // auto-repeat), 25 for key 128, and 22 with 1 or 0 for the two turn groups.
            if (keyevent.action == 0) {
                AutoShift shift = inputHandler;
                int command = -1;
                int param = 0;

                switch (key) {
                    case 1:
                        command = 23;
                        break;

                    case 2:
                        command = 24;
                        param = 1;
                        break;

                    case 4:
                        command = 21;
                        param = 3;
                        shift.leftHeld = true;
                        break;

                    case 8:
                        command = 21;
                        param = 1;
                        shift.rightHeld = true;
                        break;

                    case 128:
                        command = 25;
                        break;

                    case 131072:
                        command = 22;
                        param = 1;
                        break;

                    case 262144:
                        command = 22;
                        param = 0;
                        break;

                    default:
                        break;
                }

                if (command == 21 || command == 22 || command == 23 || command == 24 || command == 25) {
                    ((ShiftHandler) shift).target.press(command, param);
                }
                // Key-downs without a command are still consumed.
                return true;
            }
        }

        // Key actions other than 0 and 1, and keys outside play, go to the base class.
        return super.handleKey(keyevent);
    }

    /**
     * Phase 7 also latches topOutMode, which stays set until resetGame.
     */
    public final void setPhase(int newPhase) {
        if (newPhase == 7) {
            topOutMode = true;
        }

        phase = newPhase;
    }

    /**
     * Dispatcher for game events given as an event code and a value; most codes only set flags
     * that updateGame, updateBoardTimers or paint read later.
     */
    public void onPointer(int event, int value) {
        switch (event) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return;

            // Event 5 reads the current piece's powerup count: a positive count sets bit 0x2 and
            // marks solved[count - 1], saving progress the first time; a zero count clears the
            // bit.
            case 5:
                if (!gameBoard.isFinished()) {
                    int count;

                    if ((count = gameBoard.getCursor().current().getPowerup()) > 0) {
                        inputFlags |= 2;
                        if (!((Game) app).session.progress.solved[count - 1]) {
                            ((Game) app).session.progress.solved[count - 1] = true;
                            ((Game) app).session.progress.save();
                            return;
                        }
                    } else {
                        // (f ^ 2) & f clears only bit 0x2: 0x3 becomes 0x1, and when the bit is
                        // already clear, xor sets it and the and removes it again, leaving f
                        // unchanged.
                        inputFlags = (byte) ((inputFlags ^ 2) & inputFlags);
                    }
                    return;
                }
                break;

            // Event 6 sets bit 0x1 for a non-zero value and clears it for zero, using the same
            // xor-and step.
            case 6:
                if (value != 0) {
                    inputFlags |= 1;
                    return;
                }
                inputFlags = (byte) ((inputFlags ^ 1) & inputFlags);
                return;

            // Event 7 on level 1 shows the endless unlock panel on the first finish, saves the
            // finished flag, keeps the best score in bestTimes[0], sets bestTimes[1] to 15 and
            // moves the board to level 2.
            case 7:
                if (gameBoard.getLevel() == 1) {
                    if (!app.session.progress.finished) {
                        Widget message;
                        if ((message = (Widget) widgets.get("unlock_message")) != null) {
                            Widget messageText;
                            (messageText = (Widget) message.childMap.get("fnt_sml")).text = SaveIterator.getText(254);
                            messageText.show();
                            ((Widget) widgets.get("unlock_title")).text = SaveIterator.getText(255);
                        }
                        ((Widget) widgets.get("endless_unlock")).setState(0);
                        endlessUnlockShown = true;
                        // Held keys are released so no move continues behind the panel.
                        clearInputs();
                    }
                    unlockedEndless = true;
                    if (!app.session.progress.finished) {
                        app.session.progress.finished = true;
                        ((Game) app).session.progress.save();
                    }
                    int pieces;
                    if ((pieces = gameBoard.getPlayfield().stats.score) > app.session.progress.bestTimes[0]) {
                        ((Game) app).session.progress.bestTimes[0] = pieces;
                    }
                    ((Game) app).session.progress.bestTimes[1] = 15;
                    ((Game) app).session.progress.save();
                    gameBoard.setLevel(2);
                    return;
                }
                break;

            case 9:
                return;

            // Event 10 scales the fixed-point value by the cell size and stores the whole-pixel
            // result as the board's vertical shake.
            case 10:
                shakeOffset = Fixed.toInt(Fixed.mul(value, Fixed.fromInt(cellSize)));
                return;

            // Events 11 and 12 record a clear of 1 to 4 lines as bits 0x1, 0x2, 0x4 or 0x8 and
            // clear 0x80 so the next updateGame chooses new banner text; a pending 0x10 also
            // clears 0x80 even for a value of 0.
            case 11:
            case 12:
                if ((updateFlags & 0x10) != 0) {
                    updateFlags &= ~0x80;
                }

                if (value > 0) {
                    updateFlags &= ~0x80;
                    switch (value) {
                        case 1:
                            updateFlags |= 1;
                            return;

                        case 2:
                            updateFlags |= 2;
                            return;

                        case 3:
                            updateFlags |= 4;
                            return;

                        case 4:
                            updateFlags |= 8;
                            break;

                        default:
                            break;
                    }
                    return;
                }
                break;

            // Event 17 turns on the lock flash, and with lockPause set it also sets gravityFlag.
            case 17:
                flashLine = true;
                if (((Game) app).session.settings.lockPause) {
                    gravityFlag = true;
                    return;
                }
                break;

            case 18:
                return;

            // Event 20 with value 0 or 1 raises and saves bestTimes[13], then leaves only 0x10 and
            // 0x80; 0x80 keeps updateGame in its timer branch, so the text waits for the following
            // event 11 or 12, which clears 0x80.
            case 20:
                if (value == 0 || value == 1) {
                    ((Game) app).session.progress.bestTimes[13]++;
                    ((Game) app).session.progress.save();
                    updateFlags = 0;
                    updateFlags |= 0x10;
                    updateFlags |= 0x80;
                }
                return;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return;

            // Event 26 on level 1 flags the 0x20 banner and saves the game while the board is not
            // finished.
            case 26:
                if (gameBoard.getLevel() == 1) {
                    updateFlags |= 0x20;
                    updateFlags &= ~0x80;
                    if (!gameBoard.isFinished()) {
                        saveGame();
                    }
                }
                break;

            // Event 29 flags the 0x40 banner for the next update.
            case 29:
                updateFlags &= ~0x80;
                updateFlags |= 0x40;
                return;

            default:
                break;
        }
    }

    /**
     * Only levels 1 and 2 are saved: the input handler's own state comes first, then level,
     * lastFlags, updateFlags, comboStreak and the two reward flags in that order, which fixes the
     * record's layout. The bytes go to record 2 and progress.hasKey is set and saved.
     */
    public final void saveGame() {
        if (gameBoard.getLevel() != 1 && gameBoard.getLevel() != 2) {
            return;
        }

        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try {
            inputHandler.save(dataoutputstream);
            dataoutputstream.writeInt(level);
            dataoutputstream.writeInt(lastFlags);
            dataoutputstream.writeInt(updateFlags);
            dataoutputstream.writeInt(comboStreak);
            dataoutputstream.writeBoolean(firstPowerup);
            dataoutputstream.writeBoolean(unlockedEndless);
        } catch (Exception exception) {
            System.out.println("ERROR SAVING MARATHON");
            exception.printStackTrace();
        }

        // The record is written after the catch, so after an exception it holds whatever was
        // buffered before it.
        GameProgress progress = ((Game) app).session.progress;
        byte[] data = bytearrayoutputstream.toByteArray();

        System.out.println("Saving marathon game");
        SaveIterator.writeRecord(2, data);
        progress.hasKey = true;
        progress.save();
    }

    /**
     * Static, so the starting level is shared by every instance and survives a new screen.
     */
    public static void setLevel(int newLevel) {
        MarathonGame.level = newLevel;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Restarts the current game without reloading: clears the widgets, counters, board cells and
     * reward flags, resets the board for its level, then restarts the countdown and reseeds the
     * input handler. Level 3 boards require this object to be a RushMode.
     */
    final void resetGame() {
        for (int index = 0; index < widgetList.length; index++) {
            widgetList[index].cancel();
        }

        updateFlags = 0;
        lastFlags = 0;
        streak = 0;
        bestStreak = 0;
        dropAnimating = false;
        sparkActive = false;
        dropTimer = 0L;
        dropY = 0;
        inputFlags = 0;
        // Every occupied cell is removed, leaving an empty board.
        Board board = gameBoard.getBoard();

        inputFlags = 0;
        for (int col = 0; col < board.width; col++) {
            for (int row = 0; row < board.height; row++) {
                if (board.getCell(col, row) != null) {
                    board.removeCell(col, row);
                }
            }
        }

        // Reloads the marker images that updateBoardTimers dropped.
        chainImage = ImageLoader.loadImage(194);
        chainSprite = new Sprite(chainImage, 195);
        markerImage = ImageLoader.loadImage(196);
        markerSprite = new Sprite(markerImage, 197);
        for (int row = 0; row < 20; row++) {
            cellTimers[row] = 0L;
        }

        for (int reward = 0; reward < 19; reward++) {
            rewardFlags[reward] = false;
        }

        // The playfield gets the starting level before and after the board level changes, except
        // for level 3.
        gameBoard.getPlayfield().setLevel(level);
        inputHandler.reset();
        gameBoard.setLevel(rewardsSource.kind);

        if (gameBoard.getLevel() != 3) {
            gameBoard.getPlayfield().setLevel(level);
        }

        // Level 0 resets its timer; level 3 picks a speed from galaxyLevels by the starting level.
        if (gameBoard.getLevel() == 0) {
            ((TimedLogic) gameBoard).target.reset();
        } else if (gameBoard.getLevel() == 3) {
            // One speed step per 15 levels: level 31 gives index 2.
            int speedIndex = level / 15;
            ((PuzzleState) gameBoard).getPlayfield().setLevel(Levels.galaxyLevels[speedIndex]);
            ((PuzzleState) gameBoard).scorer.reset();
            RushMode puzzle;
            (puzzle = (RushMode) this).startCount = 0;
            // Each slot gets its starting piece and rotation on both this screen and the board,
            // and startCount counts the slots whose startLevels entry is non-zero.
            for (int slot = 0; slot < 3; slot++) {
                puzzle.setPowerup(slot, startPieces[slot], startRotations[slot]);
                ((PuzzleState) gameBoard).setSlot(slot, startPieces[slot], startRotations[slot]);
                if (puzzle.startLevels[slot] != 0) {
                    puzzle.startCount++;
                }
            }

            // The piece queue is limited to that count.
            gameBoard.getPieceQueue().setLimit(puzzle.startCount);
        }

        shakeOffset = 0L;
        startDelay = 0L;
        topOutMode = false;
        flashLine = false;
        leftNudged = false;
        rightNudged = false;
        turnNudged = false;
        unlockedEndless = false;
        powerupsChecked = false;
        Widget updateText;
        (updateText = (Widget) widgets.get("Update text")).text = SaveIterator.getText(282);
        updateText.show();
        // Arms the 3-2-1 countdown: "3" and the frame show, the other numbers hide.
        countdownTime = -1L;
        countdownActive = true;
        ((Widget) widgets.get("countdown_1")).hide();
        ((Widget) widgets.get("countdown_2")).hide();
        ((Widget) widgets.get("countdown_3")).setState(0);
        ((Widget) widgets.get("countdown")).setState(0);
        // Seeds the input handler with the low 32 bits of a random long.
        Random random = new Random();
        inputHandler.seed(0, (int) random.nextLong());
        clearInputs();
    }

    /**
     * Pauses only during live play: not during the unlock panel, a reward prompt, loading,
     * top-out, an existing pause, or once the input target is done.
     */
    public void pauseGame() {
        if (endlessUnlockShown || rewardsShown || paused || loading || topOutDone || topOutMode
                || inputHandler != null && ((ShiftHandler) inputHandler).target.isDone()) {
            return;
        }
        ((Game) app).session.actionHandler.cancel();
        // Ends any countdown and releases held keys before the pause screen opens on top.
        paused = true;
        countdownActive = false;
        clearInputs();
        ((GameView) app).pauseScreen = (PauseScreen) app.loadScreen("pause", "pause");
        ((GameView) app).pauseScreen.owner = this;
        ((GameView) app).pauseScreen.show();
    }

    /**
     * Restarts the 3-2-1 countdown, closes the pause screen if it is open and resumes the action
     * handler; it is also used when the endless unlock panel closes.
     */
    final void resumeFromPause() {
        countdownActive = true;
        ((Widget) widgets.get("countdown_1")).hide();
        ((Widget) widgets.get("countdown_2")).hide();
        ((Widget) widgets.get("countdown_3")).setState(0);
        ((Widget) widgets.get("countdown")).setState(0);

        if (paused) {
            ((GameView) app).pauseScreen.owner = null;
            app.removeScreen(((GameView) app).pauseScreen);
            ((GameView) app).pauseScreen = null;
        }
        paused = false;
        ((Game) app).session.actionHandler.resume();
        // -1 makes the first countdown frame only arm the clock.
        countdownTime = -1L;
    }

    /**
     * Stops the action handler, empties the screen stack, pushes the session's start screen, opens
     * the star or marathon selection for level 3 or the others, and removes this screen.
     */
    final void quitToMenu() {
        ((Game) app).session.actionHandler.suspend();
        ((Game) app).session.actionHandler.begin();
        System.gc();
        app.screens.removeAllElements();
        app.screen = null;
        ((Game) app).session.actionHandler.resume();
        String startScreen;
        app.screens.push(app.loadScreen(startScreen = app.session.getStartScreen(), startScreen));
        app.open(gameBoard.getLevel() == 3 ? "star_select" : "marathon_select");
        app.removeScreen(this);
    }

    /**
     * Releases left, right and key 2, drops the pending touch key and the pressed widget; it does
     * nothing while no input handler is set.
     */
    final void clearInputs() {
        if (inputHandler != null) {
            inputHandler.releaseKey(4);
            inputHandler.releaseKey(8);
            inputHandler.releaseKey(2);
            pendingKeyCode = 0;
            if (focusedWidget != null) {
                focusedWidget.cancel();
                focusedWidget = null;
            }
        }
    }

    /**
     * Draws the widgets from the last to the first in the list; the matrix widget gets custom
     * drawing of background, ghost, board, beam, active piece, queue, hold and clear markers, and
     * the other widgets draw normally. The pause screen or reward prompt is drawn last over
     * everything.
     */
    public final void paint(Graphics2 g, int x, int y, int mode) {
        if (loading) {
            return;
        }

        // Phase 0 shows nothing unless a top-out happened.
        if (phase == 0 && !topOutMode) {
            return;
        }

        // Saves the caller's clip so it can be restored after full-screen drawing.
        int clipX = g.clipX();
        int clipY = g.clipY();
        int clipWidth = g.clipWidth();
        int clipHeight = g.clipHeight();
        g.setClip(0, 0, app.width, app.height);

        for (int index = widgetList.length - 1; index >= 0; index--) {
            Widget widget;

            (widget = widgetList[index]).name.compareTo("tutorial_prompt");
            if (widget.visible) {
                if (widget.name.equals("matrix_area")) {
                    int layers;

                    // Layer bits picked by phase: bit 8 draws the board and bit 4 the active
                    // piece. -1 sets every bit; 3 sets neither, so phases 4 and 5 draw only the
                    // background and ghost; -5 has bit 8 without bit 4, so phase 7 shows the board
                    // with no active piece.
                    if (!paused && !rewardsShown) {
                        switch (phase) {
                            case 0:
                                layers = 0;
                                break;

                            case 1:
                            case 3:
                            case 6:
                            case 8:
                                layers = -1;
                                break;

                            case 2:
                                layers = -1;
                                break;

                            case 4:
                            case 5:
                                layers = 3;
                                break;

                            case 7:
                                layers = -5;
                                break;

                            default:
                                layers = 0;
                                break;
                        }
                    } else {
                        // Pause and reward prompts draw only the background.
                        layers = 0;
                    }
                    g.setClip(0, 0, Display2.width, Display2.height);
                    int backgroundIndex = 0;

                    // Bit 0x1 or 0x4 selects background 1; otherwise bit 0x2 selects background 2.
                    if ((inputFlags & 0x1) == 0 && (inputFlags & 0x4) == 0) {
                        if ((inputFlags & 0x2) != 0) {
                            backgroundIndex = 2;
                        }
                    } else {
                        backgroundIndex = 1;
                    }

                    g.drawImage(matrixImages[backgroundIndex], matrixX, matrixY, 20);
                    // A current piece with a powerup shows the direction arrow for the board's
                    // slot index, centred on the matrix top.
                    if (KeyEvent.isValidKey(gameBoard.getCursor().selected) && gameBoard.getCursor().current().getPowerup() > 0) {
                        g.drawImage(directionImages[gameBoard.getSlotIndex()], matrixX + (matrixWidth >> 1), matrixY, 17);
                    }

                    // During the countdown, pause or after top-out only the background is drawn.
                    if (layers == 0 || topOutDone || paused || countdownActive) {
                        continue;
                    }

                    // Three extra pixels on each side let edge outlines outside the matrix show.
                    g.setClip(matrixX - 3, matrixY, matrixWidth + 6, matrixHeight);

                    if (((Game) app).session.settings.showGhost) {
                        paintPiece(g, true);
                    }

                    if ((layers & 8) == 8) {
                        Board board = gameBoard.getBoard();

                        // Screen row 19 is board row 0, so the board's row 0 is at the bottom;
                        // columns -1 and width draw only outlines, so flags has two more columns
                        // than the board.
                        for (int row = 19; row >= 0; row--) {
                            for (int col = -1; col < board.width + 1; col++) {
                                Cell cell = null;

                                if (col >= 0 && col < board.width) {
                                    cell = board.getCell(col, 19 - row);
                                }

                                if (cell == null) {
                                    // outline the stack around empty cells
                                    byte edges = board.flags[col + 1][19 - row];
                                    // Bits 0x8, 0x10, 0x2 and 0x40 draw the left, right, top and
                                    // bottom edges; bits 0x80, 0x20, 0x1 and 0x4 draw a lone
                                    // corner only when neither edge meeting there is set.
                                    boolean rightBottom = false;
                                    boolean leftBottom = false;
                                    boolean rightTop = false;
                                    boolean leftTop = false;

                                    if ((edges & 0x80) != 0 && (edges & 0x10) == 0 && (edges & 0x40) == 0) {
                                        g.drawImage(cellImage, matrixX + (col + 1) * cellSize, matrixY + (row + 1) * cellSize + (int) shakeOffset, 40);
                                    }

                                    if ((edges & 0x20) != 0 && (edges & 0x8) == 0 && (edges & 0x40) == 0) {
                                        g.drawRegion(cellImage, 0, 0, 3, 3, 5, matrixX + col * cellSize + 1, matrixY + (row + 1) * cellSize + (int) shakeOffset, 36);
                                        g.drawRegion(edgeImage, 0, 0, 1, edgeImage.getHeight(), 3, matrixX + col * cellSize, matrixY + (row + 1) * cellSize + (int) shakeOffset, 36);
                                    }

                                    if ((edges & 0x1) != 0 && (edges & 0x8) == 0 && (edges & 0x2) == 0) {
                                        g.drawRegion(cellImage, 0, 0, 3, 3, 3, matrixX + col * cellSize + 1, matrixY + row * cellSize + 1 + (int) shakeOffset, 20);
                                        g.drawRegion(edgeImage, 0, 0, 1, edgeImage.getHeight(), 0, matrixX + col * cellSize, matrixY + row * cellSize + 1 + (int) shakeOffset, 20);
                                        g.drawRegion(edgeImage, 0, 0, 1, edgeImage.getHeight(), 6, matrixX + col * cellSize + 1, matrixY + row * cellSize + (int) shakeOffset, 20);
                                    }

                                    if ((edges & 0x4) != 0 && (edges & 0x10) == 0 && (edges & 0x2) == 0) {
                                        g.drawRegion(cellImage, 0, 0, 3, 3, 6, matrixX + (col + 1) * cellSize, matrixY + row * cellSize + 1 + (int) shakeOffset, 24);
                                        g.drawRegion(edgeImage, 0, 0, 1, edgeImage.getHeight(), 5, matrixX + (col + 1) * cellSize - edgeImage.getHeight(), matrixY + row * cellSize + (int) shakeOffset, 20);
                                    }

                                    // When two edges meet, a corner piece is drawn and remembered
                                    // so the straight edges leave room for it.
                                    if ((edges & 0x10) != 0 && (edges & 0x40) != 0) {
                                        rightBottom = true;
                                        g.drawImage(garbageImage, matrixX + (col + 1) * cellSize, matrixY + (row + 1) * cellSize + (int) shakeOffset, 40);
                                    }

                                    if ((edges & 0x8) != 0 && (edges & 0x40) != 0) {
                                        leftBottom = true;
                                        g.drawRegion(garbageImage, 0, 0, 3, 3, 5, matrixX + col * cellSize + 1, matrixY + (row + 1) * cellSize + (int) shakeOffset, 36);
                                    }

                                    if ((edges & 0x8) != 0 && (edges & 0x2) != 0) {
                                        leftTop = true;
                                        g.drawRegion(garbageImage, 0, 0, 3, 3, 3, matrixX + col * cellSize + 1, matrixY + row * cellSize + 1 + (int) shakeOffset, 20);
                                    }

                                    if ((edges & 0x10) != 0 && (edges & 0x2) != 0) {
                                        rightTop = true;
                                        g.drawRegion(garbageImage, 0, 0, 3, 3, 6, matrixX + (col + 1) * cellSize, matrixY + row * cellSize + 1 + (int) shakeOffset, 24);
                                    }

                                    // A straight edge starts after a corner at its start and is
                                    // shortened by a corner at its end: 24 long with 3-pixel
                                    // corners at both ends gives start 4 and a drawn length of 24
                                    // - 3 - 4 = 17.
                                    if ((edges & 0x8) != 0) {
                                        int start = 0;
                                        int length = edgeImage.getWidth();

                                        if (leftTop) {
                                            start = garbageImage.getHeight() + 1;
                                        }

                                        if (leftBottom) {
                                            length -= garbageImage.getHeight();
                                        }

                                        g.drawRegion(edgeImage, 0, 0, length - start, edgeImage.getHeight(), 6, matrixX + col * cellSize + 1, matrixY + row * cellSize + start + (int) shakeOffset, 20);

                                        // The bottom screen row adds one more pixel so the side
                                        // edge reaches the matrix floor.
                                        if (row == 19) {
                                            g.drawRegion(edgeImage, 0, 0, 1, edgeImage.getHeight(), 6, matrixX + col * cellSize + 1, matrixY + (row + 1) * cellSize + (int) shakeOffset, 20);
                                        }
                                    }

                                    if ((edges & 0x40) != 0) {
                                        int start = 0;
                                        int length = edgeImage.getWidth();

                                        if (leftBottom) {
                                            start = garbageImage.getHeight() + 1;
                                        }

                                        if (rightBottom) {
                                            length -= garbageImage.getHeight();
                                        }

                                        g.drawRegion(edgeImage, 0, 0, length - start, edgeImage.getHeight(), 3, matrixX + col * cellSize + start, matrixY + (row + 1) * cellSize + (int) shakeOffset, 36);
                                    }

                                    if ((edges & 0x10) != 0) {
                                        int start = 0;
                                        int length = edgeImage.getWidth();

                                        if (rightTop) {
                                            start = garbageImage.getHeight() + 1;
                                        }

                                        if (rightBottom) {
                                            length -= garbageImage.getHeight();
                                        }

                                        g.drawRegion(edgeImage, 0, 0, length - start, edgeImage.getHeight(), 5, matrixX + (col + 1) * cellSize - edgeImage.getHeight(), matrixY + row * cellSize + start + (int) shakeOffset, 20);

                                        if (row == 19) {
                                            g.drawRegion(edgeImage, 0, 0, 1, edgeImage.getHeight(), 5, matrixX + (col + 1) * cellSize - edgeImage.getHeight(), matrixY + (row + 1) * cellSize + (int) shakeOffset, 20);
                                        }
                                    }

                                    if ((edges & 0x2) != 0) {
                                        int start = 0;
                                        int length = edgeImage.getWidth();

                                        if (leftTop) {
                                            start = garbageImage.getHeight() + 1;
                                        }

                                        if (rightTop) {
                                            length -= garbageImage.getHeight();
                                        }

                                        g.drawRegion(edgeImage, 0, 0, length - start, edgeImage.getHeight(), 0, matrixX + col * cellSize + start, matrixY + row * cellSize + 1 + (int) shakeOffset, 20);
                                    }
                                } else if (cell.type == 1) {
                                    // Type 1 cells take base tile 0 or 1, and values of 2 and up
                                    // use base tile 1 with icon (value - 2) % 5 + 2; value 8 gives
                                    // icon 3.
                                    int variant = cell.value;
                                    int baseIndex = variant;
                                    // Java's remainder keeps the sign, so values 0 and 1 give
                                    // icons 0 and 1, which the check below skips.
                                    int iconIndex = (variant - 2) % 5 + 2;

                                    if (variant >= 2) {
                                        baseIndex = 1;
                                    }

                                    int cellX = matrixX + col * cellSize;
                                    int cellY = matrixY + row * cellSize + (int) shakeOffset;

                                    g.drawImage(blockImages[baseIndex], cellX, cellY, 20);

                                    if (iconIndex >= 2) {
                                        // The icon is centred in an overlay-sized box and shifted
                                        // one pixel right and down when cellSize is odd.
                                        int iconX = cellX + (pieceOverlays[0].getWidth() - blockImages[iconIndex].getWidth() >> 1);
                                        int iconY = cellY + (pieceOverlays[0].getHeight() - blockImages[iconIndex].getHeight() >> 1);
                                        if (cellSize % 2 != 0) {
                                            iconX++;
                                        }

                                        if (cellSize % 2 != 0) {
                                            iconY++;
                                        }

                                        g.drawImage(blockImages[iconIndex], iconX, iconY, 20);
                                    }
                                } else {
                                    // Lines count 1 to 20 from the bottom; a running line timer
                                    // picks a flash frame of timer / 200, capped at 4, and -1
                                    // means no flash.
                                    int line = 20 - row;
                                    int flashFrame = -1;

                                    if (cellTimers[line - 1] > 0L && flashSprites[0] != null
                                            && (flashFrame = (int) (cellTimers[line - 1] / 200L)) > 4) {
                                        flashFrame = 4;
                                    }

                                    // From flash frame 3 the cell itself is no longer drawn: a
                                    // timer of 650 gives frame 3 and only the flash shows.
                                    if (flashFrame < 3) {
                                        g.drawImage(pieceOverlays[cell.color], matrixX + col * cellSize, matrixY + (row + 1) * cellSize + (int) shakeOffset + 1, 36);
                                        if (cell.locking && cell.lockTime != -1L) {
                                            long lockTime = cell.lockTime;
                                            // Lock frame is lockTime divided by 250 / frameCount,
                                            // capped at the last frame: with 5 frames and 120 ms
                                            // that is frame 2.
                                            int lockFrame = (int) Math.min(lockTime / (250 / dropSprite.frameCount), dropSprite.frameCount - 1);
                                            dropSprite.draw(g, matrixX + col * cellSize, matrixY + row * cellSize + (int) shakeOffset, lockFrame, 20);
                                            // The flash shows its last frame only while lockTime
                                            // is past the first step and before the last one, 50
                                            // to 199 ms with 5 frames, and frame 0 otherwise.
                                            if (flashLine) {
                                                int flashStart = 250 / dropSprite.frameCount;
                                                int flashEnd = 250 - flashStart;
                                                int frame = 0;

                                                if (lockTime >= flashStart && lockTime < flashEnd) {
                                                    frame = flashSprite.frameCount - 1;
                                                }

                                                flashSprite.draw(g, matrixX + col * cellSize, matrixY + row * cellSize + (int) shakeOffset, frame, 36);
                                            }
                                        }
                                    }

                                    if (flashFrame >= 0) {
                                        flashSprites[0].draw(g, matrixX + col * cellSize + 6, matrixY + row * cellSize + (int) shakeOffset - 2, flashFrame, 17);
                                    }
                                }
                            }
                        }

                        // The beam head is drawn at dropY and its body is tiled upward until the
                        // matrix top.
                        if (dropY > matrixY) {
                            scoreFlow.draw(g, matrixX + (matrixWidth >> 1), dropY, scoreFrame, 33);

                            for (int lineY = dropY - scoreFlow.frameSpacing[0]; lineY > matrixY; lineY -= lineSprite.frameSpacing[0]) {
                                lineSprite.draw(g, matrixX + (matrixWidth >> 1), lineY, lineFrame, 33);
                            }

                            // Sparks are drawn around the head at quarter and eighth offsets of
                            // the matrix width.
                            if (sparkActive) {
                                int centerX = matrixX + (matrixWidth >> 1);
                                starSprite.draw(g, centerX, dropY, sparkFrame, 3);
                                starSprite.draw(g, centerX + (matrixWidth >> 2), dropY - (scoreFlow.frameSpacing[0] >> 1), sparkFrame, 3);
                                starSprite.draw(g, centerX - (matrixWidth >> 2), dropY - (scoreFlow.frameSpacing[0] >> 1), sparkFrame, 3);
                                starSprite.draw(g, centerX + (matrixWidth >> 3), dropY - (scoreFlow.frameSpacing[0] >> 2), sparkFrame, 3);
                                starSprite.draw(g, centerX - (matrixWidth >> 3), dropY - (scoreFlow.frameSpacing[0] >> 2), sparkFrame, 3);
                                sparkSprite.draw(g, centerX + (matrixWidth >> 1), dropY, sparkFrame2, 3);
                                glowSprite.draw(g, centerX + (matrixWidth >> 2), dropY, sparkFrame2, 3);
                                glowSprite.draw(g, centerX - (matrixWidth >> 1), dropY, sparkFrame2, 3);
                                sparkSprite.draw(g, centerX - (matrixWidth >> 2), dropY, sparkFrame2, 3);
                            }
                        }

                        // Subclass hook after the board; the clip is set again afterward in case
                        // it changed.
                        paintExtra(g);
                        g.setClip(matrixX - 3, matrixY, matrixWidth + 6, matrixHeight);
                    }

                    if ((layers & 4) == 4) {
                        paintPiece(g, false);
                    }

                    g.setClip(0, 0, Display2.width, Display2.height);

                    SaveIterator queue;
                    (queue = PieceQueue.bufferOf(gameBoard.getPieceQueue())).rewind();
                    // Level 3 shows three queue entries and the others four, each 80 pixels below
                    // the last.
                    int visible = gameBoard.getLevel() == 3 ? 3 : 4;

                    for (int slot = 1; queue.hasNext() && slot <= visible; slot++) {
                        int piece;

                        // Entries of 8 and up are special pieces drawn as sprites using blinkState
                        // as frame; when blinkState is past the piece sprite's frames, the bonus
                        // sprite for the board's slot value is used.
                        if ((piece = queue.next()) >= 8) {
                            int slotY = nextQueueY + (slot - 1) * 80;
                            int slotX = nextQueueX;
                            if (blinkState >= pieceSprites[0].frameCount) {
                                int frame = blinkState - pieceSprites[0].frameCount;
                                int bonusType = ((PuzzleState) gameBoard).getSlotValue();

                                bonusSprites[bonusType - 1].draw(g, slotX, slotY, frame, 3);
                            } else {
                                pieceSprites[piece - 8].draw(g, slotX, slotY, blinkState, 3);
                            }
                        } else if (piece != -1) {
                            Image2 image = nextImages[piece];
                            Image2 shadow = pieceShadows[piece];
                            int width = image.getWidth();
                            int height = image.getHeight();
                            // Ordinary pieces draw the preview and its shadow centred on the same
                            // anchor.
                            int slotY = nextQueueY + (slot - 1) * 80;
                            int slotX = nextQueueX;

                            g.drawRegion(image, 0, 0, width, height, 0, slotX, slotY, 3);
                            g.drawRegion(shadow, 0, 0, shadow.getWidth(), shadow.getHeight(), 0, slotX, slotY, 3);
                        }
                    }

                    int held;
                    // Held pieces of 8 and up draw from rewardImages with the shadow of piece
                    // number minus 8.
                    if (KeyEvent.isValidKey(held = gameBoard.getDropState().index)) {
                        boolean special = false;

                        if (held >= 8) {
                            special = true;
                        }

                        Image2 image = special ? rewardImages[held - 8] : nextImages[held];
                        Image2 shadow = special ? pieceShadows[held - 8] : pieceShadows[held];

                        int width = image.getWidth();
                        int height = image.getHeight();

                        g.drawRegion(image, 0, 0, width, height, 0, holdX, holdY, 3);
                        g.drawRegion(shadow, 0, 0, shadow.getWidth(), shadow.getHeight(), 0, holdX, holdY, 3);
                    }

                    // A four-row run draws one marker at its top row; shorter runs draw a chain
                    // frame on each row, moving one cell down, so a run of 3 stored at row 5
                    // covers rows 5, 4 and 3.
                    if (hasActivePieces) {
                        for (int row = 0; row < 20; row++) {
                            if (lineSlots[row].count != 0) {
                                int centerX = matrixX + (matrixWidth >> 1);
                                int lineY = matrixY + (19 - row) * cellSize;

                                for (int line = 0; line < lineSlots[row].count; line++) {
                                    Sprite sprite;
                                    if ((sprite = lineSlots[row].count == 4 ? markerSprite : chainSprite) != null) {
                                        sprite.draw(g, centerX, lineY, lineSlots[row].timer, 3);
                                    }
                                    lineY += cellSize;
                                    if (lineSlots[row].count == 4) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    paintItem(g, widget, x, y, mode);
                }
            }
        }

        // Restores the caller's clip before the overlays.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        if (paused) {
            ((GameView) app).pauseScreen.paint(g, x, y, mode);
            return;
        }

        if (rewardsShown) {
            ((GameView) app).rewardsPrompt.paint(g, x, y, mode);

            if (powerupImage != null) {
                g.drawImage(powerupImage, powerupX, powerupY, 24);
            }
            if (powerupOverlay != null) {
                // The tier overlay is drawn 12 pixels right of and above the reward art's anchor.
                g.drawImage(powerupOverlay, powerupX + 12, powerupY - 12, 24);
            }
        }
    }

    /**
     * Empty hook that subclasses can override to draw over the board.
     */
    void paintExtra(Graphics2 g) {
    }

    /**
     * Draws the current piece either as a ghost at its getRow position or as the active piece at
     * its probe position with a frame behind it, rotated by the piece's pivot rotation.
     */
    private void paintPiece(Graphics2 g, boolean ghost) {
        PieceSet cursor = gameBoard.getCursor();
        if (cursor.selected == -1) {
            return;
        }

        // The piece number is the selection modulo 8, so selections 8 to 15 draw as 0 to 7.
        int piece = cursor.selected % 8;
        boolean counted = cursor.current().getPowerup() > 0;

        if (KeyEvent.isValidKey(piece)) {
            Piece current = cursor.current();
            int transform = 0;
            int width = holdImages[piece].getWidth();
            int height = holdImages[piece].getHeight();

            // Rotations 0 to 3 map to draw transforms 0, 5, 3 and 6; any other rotation or no
            // pivot keeps 0.
            if (current.pivot != null) {
                switch (current.pivot.rotation) {
                    case 0:
                        transform = 0;
                        break;

                    case 1:
                        transform = 5;
                        break;

                    case 2:
                        transform = 3;
                        break;

                    case 3:
                        transform = 6;
                        break;

                    default:
                        break;
                }
            }

            Image2 image;
            int drawY;
            int drawX;
            if (ghost) {
                image = previewImages[piece];
                int row;
                // A negative row means no ghost position, so nothing is drawn.
                if ((row = current.getRow(0)) < 0) {
                    return;
                }
                drawY = matrixY + (19 - row) * cellSize;
                drawX = matrixX + current.getRow(3) * cellSize;
            } else {
                // A piece with a powerup uses ghostImages instead of holdImages.
                image = counted ? ghostImages[piece] : holdImages[piece];

                int row = current.probe(0);
                drawY = matrixY + (19 - row) * cellSize;
                drawX = matrixX + current.probe(3) * cellSize;

                // The position is computed first and drawing is skipped if either probe value is
                // negative.
                if (row < 0 || current.probe(3) < 0) {
                    return;
                }

                Image2 frame;
                int frameWidth = (frame = pieceFrames[piece]).getWidth();
                int frameHeight = frame.getHeight();

                // The frame is centred on the piece with its width and height differences swapped
                // between the x and y offsets.
                g.drawRegion(frame, 0, 0, frameWidth, frameHeight, transform, drawX - (frameHeight - height >> 1), drawY - (frameWidth - width >> 1), 20);
            }

            g.drawRegion(image, 0, 0, width, height, transform, drawX, drawY, 20);
        }
    }

    /**
     * Lets callers reach the board logic this screen reads.
     */
    public final GameLogic getBoardLogic() {
        return gameBoard;
    }
}
