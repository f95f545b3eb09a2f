/*
 * Edits a time of day as hours and minutes, exchanged with callers as minutes since midnight. It
 * draws two two-digit fields split by a colon, with focusedPart 0 for hours, 1 for minutes and -1
 * for none. Digit keys type into the focused field; arrows move focus or, while editing, step the
 * value with wraparound. Any other key toggles editing, and setEditing swaps the Next and +/-
 * commands to match.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class TimeEditItem extends FontItem {

  private int hours, minutes;
  /**
   * defaultPart is focused whenever focus is needed and none is set.
   */
  private int focusedPart = -1, defaultPart;
  private int width;
  private boolean editing = false;
  /**
   * Pixel widths used for drawing, for the minimum width and for the visible rectangle reported by
   * traverse.
   */
  private int partWidth = 20, separatorWidth = 10;
  private Command nextCommand = new Command("Next", Command.ITEM, 1);
  private Command toggleCommand = new Command("+/-", Command.ITEM, 1);

  public TimeEditItem(String label, ScreenController commands, int defaultPart) {
    super(label);
    super.setCommandListener(commands);
    this.defaultPart = defaultPart;
    // With no focus yet this focuses defaultPart and turns editing on, adding the Next command.
    this.setEditing(true);
  }

  /**
   * 615 minutes gives hours 10 and minutes 15; an unchanged value skips the repaint.
   */
  public final void setTime(int m) {
    if (this.getTime() == m)
      return;
    this.hours = m / 60;
    this.minutes = m % 60;
    this.repaint();
  }

  public final int getTime() {
    return this.hours * 60 + this.minutes;
  }

  /**
   * Draws hours, colon and minutes from x = 2; the focused field gets a frame and, while editing,
   * a selection background.
   */
  protected final void paint(Graphics g, int w, int h) {
    String[] a;
    boolean	editing, hasFocus;
    if (this.focusedPart == -1)
      this.focusedPart = this.defaultPart;
    g.setFont(super.getFont());
    int o = 2;
    int yy = 2;
    int partH = this.font.getHeight();
    for (int i = 0, x0 = o; i < (a = new String[] {
      TimeEditItem.padTwoDigits(this.hours), ":",
      TimeEditItem.padTwoDigits(this.minutes)
    }).length; i++) {
      String s = a[i];
      int partW = i != 1 ? this.partWidth : this.separatorWidth;
      // Cell 0 shows part 0 and cell 2 shows part 1; the colon never takes focus.
      hasFocus = ((i == 0 && this.focusedPart == 0) || (i == 2 && this.focusedPart == 1));
      editing = this.editing && hasFocus;
      if (hasFocus && i != 1) {
        ColorTheme.paintFrame(g, x0, yy, partW, partH, editing, yy);
      }
      if (editing) {
        g.setColor(ColorTheme.selBgColor);
        g.fillRect(x0, yy, partW, partH);
      }
      g.setColor(editing ? ColorTheme.selFgColor : ColorTheme.fgColor);
      g.drawString(s, x0 + partW / 2, yy, Graphics.TOP | Graphics.HCENTER);
      x0 += partW;
    }
  }

/**
 * Pads single digits, so 7 becomes 07; larger values are unchanged.
 */
private static String padTwoDigits(int n) {
  String s = n+"";
  if (s.length() < 2)
    s = "0" + s;
  return s;
}

  /**
   * Kept so pointerPressed can split the item into halves.
   */
  protected final void sizeChanged(int w, int h) {
    this.width = w;
  }

  protected final int getContentPadding() {
    return 2;
  }

  protected final int getPrefContentHeight(int width) {
     return getMinContentHeight();
  }

  /**
   * 2 * 20 + 10 + 2 * 2 = 54 pixels.
   */
  protected final int getMinContentWidth() {
    return (this.partWidth << 1) + this.separatorWidth + (this.getContentPadding() << 1);
  }

  protected final int getPrefContentWidth(int width) {
     return getMinContentWidth();
  }

  /**
   * A digit is shifted into the focused field, and a result out of range keeps only the new digit:
   * hours 1 then 5 give 15, 15 then 7 give 57, so 7. Minutes 58 then 9 give 89, so 9.
   */
  protected final void keyPressed(int keyCode) {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      int digit = keyCode - Canvas.KEY_NUM0;
      int m = this.minutes, h = this.hours;
      if (this.focusedPart == 1) {
        m = m % 10 * 10 + digit;
        if (m > 59)
          m = digit;
      } else {
        h = h % 10 * 10 + digit;
        if (h > 23)
          h = digit;
      }
      this.minutes = m;
      this.hours = h;
      this.setEditing(true);
    } else
      this.toggleEditing();
  }

  protected final void pointerPressed(int x, int y) {
    // A press in the left half selects hours, otherwise minutes.
    this.focusedPart = x < this.width / 2 ? 0 : 1;
    this.setEditing(true);
    this.repaint();
  }

  /**
   * On entry a part is chosen from the direction and setEditing(false) is applied, which swaps to
   * the other part when editing was on. When not editing, focus moves between the parts or leaves
   * the item. While editing, down or right decrements, up or left increments, and minutes carry
   * into hours: 00:00 stepped down on minutes becomes 23:59.
   */
  protected final boolean traverse(int dir, int vw, int vh, int[] visRect) {
    boolean upOrLeft = dir == Canvas.UP || dir == Canvas.LEFT, downOrRight = dir == Canvas.RIGHT ||
        dir == Canvas.DOWN;
    if (this.focusedPart == -1) {
      this.focusedPart = upOrLeft ? 1 : 0;
      this.setEditing(false);
    } else if (!this.editing) {
      if (this.focusedPart == 0)
        this.focusedPart = downOrRight ? 1 : -1;
      else
        this.focusedPart = upOrLeft ? 0 : -1;
    } else {
      if (this.focusedPart == 0) {
        if (downOrRight)
          this.hours--;
        else if (upOrLeft)
          this.hours++;
      } else {
        if (downOrRight) {
          this.minutes--;
          if (this.minutes < 0) {
            this.minutes = 59;
            this.hours--;
          }
        } else if (upOrLeft) {
          this.minutes++;
          if (this.minutes > 59) {
            this.minutes = 0;
            this.hours++;
          }
        }
      }
      if (this.hours < 0)
        this.hours = 23;
      if (this.hours > 23)
        this.hours = 0;
    }
    visRect[0] = this.focusedPart == 0 ? 0 : this.partWidth +
        this.separatorWidth;
    visRect[1] = 0;
    visRect[2] = this.partWidth;
    visRect[3] = vh;
    this.repaint();
    // Returning false once focus is -1 lets the form move on to the next item.
    return this.focusedPart != -1;
  }

  /**
   * Clearing focus makes the next traverse treat the item as newly entered.
   */
  protected final void traverseOut() {
    this.focusedPart = -1;
    this.repaint();
  }

  public final void toggleEditing() {
    this.setEditing(!this.editing);
  }

  /**
   * With no focus this focuses the default part. Turning editing off moves focus to the other part
   * and leaves editing on only when that is minutes. The Next command shows while editing and +/-
   * otherwise.
   */
  private void setEditing(boolean set) {
    // With no focus the requested state applies unchanged after focusing the default part.
    if (this.focusedPart == -1) {
      this.focusedPart = this.defaultPart;
    } else if (set != this.editing) {
      if (!set) {
        if (this.focusedPart == 0)
          this.focusedPart = 1;
        else
          this.focusedPart = 0;
        set = this.focusedPart == 1;
      }
    }
    this.editing = set;
    if (this.editing) {
      super.removeCommand(this.toggleCommand);
      super.addCommand(this.nextCommand);
    } else {
      super.removeCommand(this.nextCommand);
      super.addCommand(this.toggleCommand);
    }
    this.repaint();
  }
}
