/*
 * Stand-in for EA's "More Games" catalogue as MoreGamesScreen opens it (see MenuView).
 */
package unnamed;

public class MoreGamesMenu extends MenuView {
	public MoreGamesMenu(Screen owner, int width, int height) {
		super(width, height);
	}
}
