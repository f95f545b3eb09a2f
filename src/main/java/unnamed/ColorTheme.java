package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ColorTheme
{
    private static int bgColor;
    public static int fgColor, selBgColor, selFgColor;
    private static int borderColor, selBorderColor;
    private static boolean hasFocusRing = false, initPending = true;

    /**
     * Initialize color/border settings from the current platform theme.
     * If the platform background and foreground colors are too close,
     * defaults are assigned from setDefaultColors().
     *
     * @param   display shared display instance
     */
    public static void initColors (Display display)
    {
        if (initPending) {
            bgColor =    display.getColor (Display.COLOR_BACKGROUND);
            fgColor =    display.getColor (Display.COLOR_FOREGROUND);

            // Only use the platform colors if background and
            // foreground are clearly distinct.
            if ((bgColor != fgColor) &&
                ((bgColor & 0x808080) != (fgColor & 0x808080))) {

                // Reached only if some channel's top bit differs: 0xFFFFFF against 0x202020
                // passes, 0xF0F0F0 against 0xC0C0C0 falls back to defaults.
                selBgColor =    display.getColor (Display.COLOR_HIGHLIGHTED_BACKGROUND);
                selFgColor =    display.getColor (Display.COLOR_HIGHLIGHTED_FOREGROUND);
                borderColor =   display.getColor (Display.COLOR_BORDER);
                selBorderColor =display.getColor (Display.COLOR_HIGHLIGHTED_BORDER);

                // A highlight identical to the normal colors would hide the selection, so
                // paintFrame then adds a gray inner ring.
                if ((selBgColor == bgColor) &&
                    (selBorderColor == borderColor))
                    hasFocusRing = true;

                initPending = false;
            }
        }
        // Still pending only when the platform colors were rejected; once cleared, later calls
        // change nothing.
        if (initPending) {
            // Platform colors unusable.
            setDefaultColors();
            initPending = false;
        }
    }

    private static void setDefaultColors()
    {
        if (initPending) {
            bgColor     =   0x00FFFFFF;
            fgColor     =   0;
            selBgColor  =   0x00FFFFFF;
            selFgColor  =   0;
            borderColor =   fgColor;
            selBorderColor = fgColor;
        }
    }

    /**
     * Draw a filled rectangle with the color theme, optionally with
     * a 1-pixel border in the border color.
     * Selected rectangles use the highlighted colors; if the platform
     * highlight does not differ from the normal colors, a second,
     * light gray inner border is drawn.
     *
     * @param   x       top left x coordinate
     * @param   y       top left y coordinate
     * @param   width   rectangle width
     * @param   height  rectangle height
     * @param   selected whether to use the row-selected colors
     * @param   borderWidth     if 0, do not paint border
     */
    public static void paintFrame
        (Graphics g,
         int x, int y,
         int width, int height,
         boolean selected,
         int borderWidth)
    {
        // Assigns the defaults only if initColors has not run yet.
        setDefaultColors();
        g.setColor (selected ? selBgColor : bgColor);
        g.fillRect (x, y, width, height);
        // Any positive width draws the same single-pixel border.
        if (borderWidth > 0) {
            g.setColor (selected ? selBorderColor : borderColor);
            // Given width - 1, drawRect spans width pixels, so the border stays inside the filled
            // area.
            g.drawRect (x, y, width - 1, height - 1);
            if ((selected) && (hasFocusRing)) {
                g.setColor (0xCCCCCC);
                g.drawRect (x + 1, y + 1, width - 3, height - 3);
            }
        }
    }
}
