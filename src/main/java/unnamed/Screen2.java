package unnamed;

/***********************************************************************************************************************
 *  A screen the view drives: input gate, and loading steps while hidden
 **********************************************************************************************************************/
public class Screen2 extends Screen {

	// Loading: the view runs loadState each tick and paints paintSession instead of the screen
	public boolean hidden;

	// Input is taken while active and inputLevel is 1
	public boolean active = true;
	public int inputLevel = 1;

	public Widget overlay;

	public Screen2(Game game) {
		super(game);
	}

	public void loadState(int delta) {
	}

	public void paintSession(Graphics2 g) {
	}
}
