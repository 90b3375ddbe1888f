/*
 * Lifecycle calls for background music, as MusicHandler implements them.
 */
package unnamed;

public interface MusicControl {
    void begin();
    void suspend();
    void resume();
    void cancel();
}
