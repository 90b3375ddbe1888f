/*
 * Forwards game events to a clock: event 0 resets target, and ticks advance it by their count.
 */
package unnamed;

public final class TimedLogic extends GameLogic {
    public final void onEvent(final int value) {
        if (value == 0) {
            this.target.reset();
        }
    }
    public final void onTick(final int ticks) {
        this.target.advance(ticks);
    }
    public GameClock target;

}
