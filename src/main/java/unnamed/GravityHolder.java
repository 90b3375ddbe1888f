/*
 * Holds the one Gravity a game uses; setGravity must be called before dispatch runs a step.
 */
package unnamed;

public final class GravityHolder {
    private Gravity gravity;

    public final void setGravity(final Gravity screen) {
        if (this.gravity != null) {
            this.gravity = null;
        }
        this.gravity = screen;
    }

    public final boolean dispatch(final Board board) {
        return this.gravity.handle(board);
    }
}
