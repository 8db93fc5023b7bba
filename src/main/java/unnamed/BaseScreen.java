/*
 * Base class for screens bound to a BattleContext; subclasses supply update and paint, and may
 * override the row and cell paint hooks, whose defaults draw nothing and return false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public BattleContext game;
	public boolean focused;
	public int keyCode;
	public boolean visible = true;

	public BaseScreen(BattleContext game) {
		this.game = game;
	}

	/**
	 * onFocusChanged fires only when the focus flag actually changes, so repeated calls with the
	 * same flag only update keyCode.
	 */
	public final void setKeyState(boolean focused, int keyCode) {
		if (this.focused != focused) {
			this.focused = focused;
			onFocusChanged(focused);
		}
		this.keyCode = keyCode;
		System.gc();
	}

	public void onFocusChanged(boolean focused) {
	}

	public abstract void update();

	public abstract void paint(Graphics graphics);

	public boolean isSelectable(int index) {
		return true;
	}

	public boolean paintRow(Graphics graphics, int row) {
		return false;
	}

	public boolean paintCell(Graphics graphics, int row, Object item, int x, int y, int col) {
		return false;
	}

	public void paintCellExtra(Graphics graphics, int row, Object item, int x, int y) {
	}

}
