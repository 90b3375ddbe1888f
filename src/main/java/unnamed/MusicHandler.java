/*
 * Drives a SoundPlayer by phase numbers: begin gives it the settings and state 311, suspend queues
 * 310, and resume restarts looping at 311 only when active and not already at 311. target must be
 * set before any call.
 */
package unnamed;

public final class MusicHandler implements MusicControl {
    public MusicHandler(Preferences settings) {
        this.settings = settings;
        this.state  = 0;
        this.active = false;
    }

    public final void begin() {
        this.target.setSettings(this.settings);
        this.target.setState(311);
    }

    public final void suspend() {
        this.target.setNext(310);
    }

    public final void resume() {
        if (this.active && (this.state != 311)) {
            this.target.clear();
            this.target.setLoops(-1);
            this.target.setPhase(311);
            this.state = 311;
        }
    }

    public final void cancel() {
        this.target.clear();
        this.state = -1;
    }

    public SoundPlayer target;
    public int        state;
    public boolean    active;

    public Preferences settings;


}
