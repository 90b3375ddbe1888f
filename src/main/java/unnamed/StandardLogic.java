package unnamed;

/** Marathon and endless. */
public final class StandardLogic extends GameLogic {
}
