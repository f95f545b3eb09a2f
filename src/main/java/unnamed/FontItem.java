/*
 * Base for custom form items that draw text in one font: it falls back to the default font when
 * none is set, bases minimum height on the font, and by default accepts no internal traversal.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

public abstract class FontItem extends CustomItem {

	private static final Font defaultFont = Font.getDefaultFont();

	protected Font font;
	private boolean selected;

	public FontItem(String label) {
		super(label);
		Form f = new Form("");

		f.getWidth();
		font = defaultFont;
		selected = false;
	}

	protected int getContentPadding() {
		return 0;
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect) {
		return false;
	}

	protected void traverseOut() {
	}

	protected final void setCommandListener(ScreenController commands) {
		super.setItemCommandListener(commands);
	}

	protected final Font getFont() {
		if (this.font == null)
			return defaultFont;
		return this.font;
	}

	/**
	 * Font height plus padding above and below; a 14-pixel font with padding 2 gives 18.
	 */
	protected int getMinContentHeight() {
		return this.getFont().getHeight() + (this.getContentPadding() << 1);
	}

}
