package unnamed;

public final class ScreenHolder {
    private RowRule screen;

    public final void setScreen(final RowRule screen) {
        if (this.screen != null) {
            this.screen = null;
        }
        this.screen = screen;
    }

    public final boolean dispatch(final Board board) {
        return this.screen.handle(board);
    }
}
