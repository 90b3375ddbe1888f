package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/***********************************************************************************************************************
 *  A screen built from a layout (layouts/<key>.txt): widgets, focus, keys, touch and commands
 **********************************************************************************************************************/
public class Screen {

	// The owner, under the names the screens use
	public Game app, host, navigator, view, context, game;

	public Hashtable widgets = new Hashtable();
	/**
	 * Same table under a second name.
	 */
	public Hashtable widgetMap = widgets;

	// Top-level widgets, index 0 in front
	public Widget[] widgetList = new Widget[0];

	// Widget held by the pointer
	public Widget focusedWidget;

	// The screen this one is shown over (pause, rewards prompt)
	public Screen owner;
	public int mode;

	// All widgets in layout order, and the one with the key focus
	private Vector order = new Vector();
	private Widget focus;

	public Screen(Game game) {
		app = host = navigator = view = context = this.game = game;
	}

	/*******************************************************************************************************************
	 *  Layout: one widget a line, "name type x y w h [attr ...]", children indented by 2 spaces
	 ******************************************************************************************************************/
	final void load(String layout) {
		String[] lines = ImageLoader.readLines("/layouts/" + layout + ".txt");
		Vector top = new Vector();
		// Allows nesting up to 16 levels, which is 30 leading spaces.
		Widget[] parents = new Widget[16];
		Widget first = null;
		for (int n = 0; n < lines.length; ++n) {
			String line = lines[n];
			int depth = 0;
			while (depth < line.length() && line.charAt(depth) == ' ')
				++depth;
			String[] tokens = ImageLoader.split(line);
			// Blank, short and '#' lines are skipped.
			if (tokens.length < 6 || tokens[0].startsWith("#"))
				continue;
			Widget widget = new Widget();
			widget.name = unquote(tokens[0]);
			widget.type = tokens[1];
			widget.x = Short.parseShort(tokens[2]);
			widget.y = Short.parseShort(tokens[3]);
			widget.width = Integer.parseInt(tokens[4]);
			widget.height = Integer.parseInt(tokens[5]);
			// Only buttons take focus, centred unless an anchor attribute follows.
			widget.focusable = widget.type.equals("button");
			if (widget.focusable)
				widget.anchor = Graphics.HCENTER | Graphics.VCENTER;
			widget.font = SaveIterator.fontFor("medium");
			for (int i = 6; i < tokens.length; ++i) {
				String attr = tokens[i];
				int eq = attr.indexOf('=');
				String key = eq < 0 ? attr : attr.substring(0, eq);
				// Without '=' the value is the whole attribute, and only the key is used.
				String value = unquote(attr.substring(eq + 1));
				if (key.equals("text")) {
					// A quoted value is literal text. A bare number is a text id, kept so
					// refresh() can reread it.
					if (!attr.startsWith("\"", eq + 1))
						widget.text = SaveIterator.getText(widget.textId = Integer.parseInt(value));
					else
						widget.text = new PackedString2(value);
				} else if (key.equals("font")) {
					widget.font = SaveIterator.fontFor(value);
				} else if (key.equals("img")) {
					int id = Integer.parseInt(value);
					widget.image = ImageLoader.loadImage(id);
					widget.frames = Math.max(1, ImageLoader.info(id)[2]);
				} else if (key.equals("frame")) {
					widget.frame = Integer.parseInt(value);
				} else if (key.equals("cmd")) {
					widget.command = value;
				} else if (key.equals("up")) {
					widget.upCommand = value;
				} else if (key.equals("down")) {
					widget.downCommand = value;
				} else if (key.equals("color")) {
					// Drops a two-character prefix, so "0xFF0000" reads as hex FF0000.
					widget.color = Integer.parseInt(value.substring(2), 16);
				} else if (key.equals("anchor")) {
					widget.anchor = Integer.parseInt(value);
				} else if (key.equals("hidden")) {
					widget.visible = false;
				} else if (key.equals("disabled")) {
					widget.enabled = false;
				} else if (key.equals("focus")) {
					first = widget;
				}
			}
			// Two spaces per level, with odd indents rounded down. The parent is the last widget
			// read one level up.
			depth >>= 1;
			if (depth == 0) {
				top.addElement(widget);
			} else {
				widget.parent = parents[depth - 1];
				widget.parent.children.addElement(widget);
				widget.parent.childMap.put(widget.name, widget);
			}
			parents[depth] = widget;
			widgets.put(widget.name, widget);
			order.addElement(widget);
		}
		widgetList = new Widget[top.size()];
		for (int i = 0; i < widgetList.length; ++i)
			widgetList[i] = (Widget)top.elementAt(widgetList.length - 1 - i);
		// The last widget marked focus wins. With none, or a non-button, nothing has focus.
		setFocus(first);
	}

	private static String unquote(String token) {
		// Every quote becomes a space, including inner ones, and then the ends are trimmed.
		return token.replace('"', ' ').trim();
	}

	/*******************************************************************************************************************
	 *  Focus
	 ******************************************************************************************************************/
	final boolean setFocus(Widget widget) {
		// A refused widget leaves the current focus as it was.
		if (widget == null || !widget.focusable)
			return false;
		if (focus != null)
			focus.focused = false;
		focus = widget;
		widget.focused = true;
		return true;
	}

	private static boolean shown(Widget widget) {
		for (; widget != null; widget = widget.parent)
			if (!widget.visible)
				return false;
		return true;
	}

	// Focus the next (step 1) or previous (step -1) focusable widget that is shown
	private boolean moveFocus(int step) {
		int count = order.size();
		// With no focus, the search starts just past the end in the step's direction.
		int index = focus == null ? (step > 0 ? -1 : count) : order.indexOf(focus);
		for (int i = 0; i < count; ++i) {
			// Adding count keeps the index non-negative. For example, index 0, step -1 and count 5
			// give 4.
			index = (index + step + count) % count;
			Widget widget = (Widget)order.elementAt(index);
			if (widget.focusable && widget.enabled && shown(widget))
				return setFocus(widget);
		}
		return false;
	}

	private boolean fire(Widget widget) {
		return widget != null && widget.command != null && widget.enabled && shown(widget)
			&& app.onLink(this, widget, widget.command);
	}

	/*******************************************************************************************************************
	 *  Hooks
	 ******************************************************************************************************************/

	// Keys act on release: up/down move the focus, select/right soft key fire it, the left soft key fires "lsk"
	public boolean handleKey(KeyEvent event) {
		if (event.action != 1)
			return false;
		switch (event.keyCode) {
			case 1:
			case 512:
				// An up command replaces focus movement. The same holds for down below.
				return focus != null && focus.upCommand != null ? app.onLink(this, focus, focus.upCommand) : moveFocus(-1);
			case 2:
			case 32768:
				return focus != null && focus.downCommand != null ? app.onLink(this, focus, focus.downCommand) : moveFocus(1);
			// Falls through to select when no rsk widget fires.
			case 64:
				if (fire((Widget)widgets.get("rsk")))
					return true;
				// else as select
			case 16:
			case 4096:
				return fire(focus);
			case 32:
				return fire((Widget)widgets.get("lsk"));
		}
		return false;
	}

	// Press holds a widget; release over it fires its command. The soft-key widgets act as the soft keys.
	public boolean handlePointer(PointerEvent event) {
		Widget hit = null;
		for (int i = 0; i < widgetList.length && hit == null; ++i)
			hit = (Widget)widgetList[i].hitTest(event, 0, 0);
		// Climbs to the nearest ancestor with a command, or to a soft-key widget.
		while (hit != null && hit.command == null && !hit.name.equals("lsk") && !hit.name.equals("rsk"))
			hit = hit.parent;
		// Kind 0 presses and kind 2 releases. Other kinds are ignored.
		if (event.kind == 0) {
			if (focusedWidget != null)
				focusedWidget.cancel();
			focusedWidget = hit;
			if (hit == null)
				return false;
			hit.press();
			setFocus(hit);
			return true;
		}
		if (event.kind != 2 || focusedWidget == null)
			return false;
		Widget pressed = focusedWidget;
		pressed.cancel();
		focusedWidget = null;
		// Releasing away from the pressed widget cancels it without firing.
		if (pressed != hit)
			return false;
		if (hit.name.equals("lsk") || hit.name.equals("rsk"))
			return handleKey(new KeyEvent(hit.name.equals("lsk") ? 32 : 64, 1));
		return app.onLink(this, hit, hit.command);
	}

	// Commands the screen does not know go to the screen it is shown over
	public boolean handleCommand(Widget widget, String command) {
		return owner != null && owner.handleCommand(widget, command);
	}

	public void update(int delta) {
		// a screen that hides or disables the focused widget hands the focus to its first shown one, as a "select" command
		if (focus != null && !(focus.enabled && shown(focus))) {
			focus.focused = false;
			focus = null;
			if (moveFocus(1))
				app.onLink(this, focus, "select " + focus.name);
		}
		// Widget timers advance even for hidden widgets.
		for (int i = 0; i < order.size(); ++i)
			((Widget)order.elementAt(i)).timer += delta;
	}

	public void updateGame(long time, int delta) {
		update(delta);
	}

	public void paint(Graphics2 g, int x, int y, int layers) {
		for (int i = widgetList.length - 1; i >= 0; --i)
			if (widgetList[i].visible)
				paintItem(g, widgetList[i], x, y, layers);
	}

	public void paintItem(Graphics2 g, Widget widget, int x, int y, int flags) {
		// The flags are not used. Children paint after their parent, so they appear above it.
		widget.paint(g.engine.graphics, x, y);
		for (int i = 0; i < widget.children.size(); ++i) {
			Widget child = (Widget)widget.children.elementAt(i);
			if (child.visible)
				paintItem(g, child, x, y, flags);
		}
	}

	public void show() {
	}

	public void onLeave(int arg) {
		if (focusedWidget != null)
			focusedWidget.cancel();
		focusedWidget = null;
	}

	// The language changed: read the layout's texts again
	public void refresh() {
		for (int i = 0; i < order.size(); ++i) {
			Widget widget = (Widget)order.elementAt(i);
			if (widget.textId >= 0)
				widget.text = SaveIterator.getText(widget.textId);
			widget.refresh();
		}
	}

	// Disposed: let the widgets go
	final void release() {
		widgets.clear();
		order.removeAllElements();
		widgetList = new Widget[0];
		focusedWidget = focus = null;
	}
}
