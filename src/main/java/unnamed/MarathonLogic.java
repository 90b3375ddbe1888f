package unnamed;

/** Marathon and endless. */
public final class MarathonLogic extends GameLogic {
}
