package unnamed;

public final class GameLoop implements Runnable {

    private GameMidlet task;
    private int lastTime;

    public final void run() {
        try {
            this.lastTime = (int) System.currentTimeMillis();
            while (!task.destroyed) {
                int elapsed = (int) System.currentTimeMillis();
                int deltaMs = elapsed - lastTime;

                Engine.lock();
                Engine.unlock();

                // a gap longer than the timeout means the app was suspended
                if (deltaMs > Engine.timeoutMs) {

                    if (task.pausedAt == -1L) {
                        task.pausedAt = lastTime;
                    }
                    Engine.updateAppState(task);
                    task.startGame();
                }
                lastTime = elapsed;
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
        }
    }

    public GameLoop(GameMidlet gm) {
        task = gm;
    }

    public GameLoop() {
        task = new GameMidlet();
    }
}
