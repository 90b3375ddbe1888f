package unnamed;

public abstract class Source {
    public abstract StreamableState resolve(StateKey coord);
}
