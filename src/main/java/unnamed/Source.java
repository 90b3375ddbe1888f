/*
 * Subclasses build a StreamableState from a given GameConfig.
 */
package unnamed;

public abstract class Source {
    public abstract StreamableState create(GameConfig config);
}
