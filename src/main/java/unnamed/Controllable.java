package unnamed;

public interface Controllable {
    void begin();
    void suspend();
    void resume();
    void cancel();
}
