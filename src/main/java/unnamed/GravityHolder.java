package unnamed;

public final class GravityHolder {
    private Gravity screen;

    public final void setScreen(final Gravity screen) {
        if (this.screen != null) {
            this.screen = null;
        }
        this.screen = screen;
    }

    public final boolean dispatch(final Board board) {
        return this.screen.handle(board);
    }
}
