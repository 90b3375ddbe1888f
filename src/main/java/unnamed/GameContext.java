package unnamed;

// Game info
public interface GameContext extends Tuning, Levels {
}
