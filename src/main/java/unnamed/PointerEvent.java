package unnamed;

// A touch: kind (= action) 0 press, 1 drag, 2 release
public final class PointerEvent {
	public int kind;
	public int action;
	public int x;
	public int y;

	public PointerEvent(int kind, int x, int y) {
		this.kind = this.action = kind;
		this.x = x;
		this.y = y;
	}
}
