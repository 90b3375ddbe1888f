package unnamed;

public final class InputBridge extends GameLogic {
    public final void onEvent(final int value) {
        if (value == 0) {
            this.target.reset();
        }
    }
    public final void onTick(final int ticks) {
        this.target.advance(ticks);
    }
    public ScoreKeeper target;

}
