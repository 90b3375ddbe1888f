package unnamed;

public final class ScreenHolder {
    private Screen screen;

    public final void setScreen(final Screen screen) {
        if (this.screen != null) {
            this.screen = null;
        }
        this.screen = screen;
    }

    public final boolean dispatch(final Board board) {
        return this.screen.handle(board);
    }
}
