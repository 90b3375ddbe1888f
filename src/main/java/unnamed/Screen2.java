package unnamed;

/***********************************************************************************************************************
 *  A screen the view drives: input gate, and loading steps
 **********************************************************************************************************************/
public class Screen2 extends Screen {

	// Loading: the view runs loadState each tick and paints paintLoading instead of the screen
	public boolean loading;

	// Input is taken while active and inputLevel is 1
	public boolean active = true;
	public int inputLevel = 1;

	public Widget overlay;

	public Screen2(Game game) {
		super(game);
	}

	/**
	 * Does nothing here. Screens that load override it and do one step per call while loading is
	 * set.
	 */
	public void loadState(int delta) {
	}

	/**
	 * Draws nothing here. Screens that load draw their loading picture in an override.
	 */
	public void paintLoading(Graphics2 g) {
	}
}
