package unnamed;

// The one channel state of the app (Engine.mixer and Engine.globals.state): frame clock, input hub and the host
public final class Sequencer extends ChannelState {
    public Sequencer() {
        // Registered first, so Engine.globals.state already points here while the view, codec and
        // host are built.
        Engine.globals.state = this;
        view = new GameCanvas();
        menu = new TextCodec();
        // listener and controller are one Host object.
        listener = controller = new Host();
    }
    public GameCanvas view;
    public InputSink  listener;
    public Host       controller;
    public TextCodec       menu;
    public boolean    pauseSignalled;
    public long       pausedMs;
    public long       lastFrame;
    public long       lastTick;
}
