/*
 * Polls every 100 ms until the midlet's destroyed flag is set, comparing wall-clock time with the
 * previous poll. Under the engine lock, a gap longer than Engine.timeoutMs requests a pause and
 * calls startGame. pausedAt is set to the previous poll time only while it is still -1, so the
 * earliest suspend time is kept. An interrupt ends the loop.
 */
package unnamed;

public final class SuspendWatchdog implements Runnable {

    private GameMidlet task;
    private long lastTime;

    public final void run() {
        try {
            this.lastTime = System.currentTimeMillis();
            while (!task.destroyed) {
                long elapsed = System.currentTimeMillis();
                long deltaMs = elapsed - lastTime;

                Engine.lock();

                // a gap longer than the timeout means the app was suspended
                if (deltaMs > Engine.timeoutMs) {

                    if (task.pausedAt == -1L) {
                        task.pausedAt = lastTime;
                    }
                    Engine.requestPause(task);
                    task.startGame();
                }
                Engine.unlock();
                lastTime = elapsed;
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
        }
    }

    public SuspendWatchdog(GameMidlet gm) {
        task = gm;
    }

    public SuspendWatchdog() {
        task = new GameMidlet();
    }
}
