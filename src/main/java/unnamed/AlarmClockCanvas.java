/*
 * Draws an alarm clock on a MIDP canvas and turns key and touch input into calls on the AlarmClock
 * model. Each paint recomputes the geometry from the canvas size and picks colors from a style
 * setting. It then draws the animated face-image background, ticks, date, moon phase and hour
 * hand, followed by the alarm hands, the minute and second hands, the ringing-alarm buttons and
 * the overlay text. On touch devices the touch regions are cleared and rebuilt during painting, so
 * pointerPressed looks up the regions from the latest paint. Key codes from 0x7f00 up name alarm
 * hands and 0x7f20 names the dial. pressedKey and pressDeadline are shared by the pointer
 * handlers, paint and expirePress, and a KeyTimer delivers the highlighted key once the pointer is
 * released.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlarmClockCanvas extends Canvas
{
  /**
   * Color scheme, reassigned at the start of every full paint from setting 6; the helper methods
   * read these fields, so they only hold the right values during or after a paint.
   */
  private int faceColor, accentColor, shadowColor, tickColor, markColor, alarmColor;
  /**
   * Geometry recomputed in paint: dialRadius is half the shorter canvas side and innerRadius is
   * 17/20 of it.
   */
  private int canvasWidth, canvasHeight, dialRadius, innerRadius;
  /**
   * Bounds of the ring around the dial that pointerPressed accepts for the 0x7f20 dial region; set
   * in paint from innerRadius and buttonSize.
   */
  private int touchInnerRadius, touchOuterRadius;

  /**
   * Font.getFont takes MIDP face, style and size constants: system face, bold and large here, bold
   * and medium next, plain and small last.
   */
  private static Font largeFont = Font.getFont(0, 1, 16);
  private static Font mediumFont = Font.getFont(0, 1, 0);
  private static Font smallFont = Font.getFont(0, 0, 8);
  /**
   * One shared Calendar; paint first loads it with the current time and later overwrites it with
   * each alarm's time, so the current fields must be copied into locals before the alarm loop.
   */
  private static Calendar calendar = Calendar.getInstance();

  private int frameCount;
  private AlarmClock model;
  private String overlayText = null;
  /**
   * An animStyle of -1 means the animation settings have not been read yet; drawRings loads them
   * on first use. lastAnimStyle starts at -2, which matches no style, so the particles get laid
   * out on the first pass.
   */
  private int animStyle = -1, animSpeed, animInterval, lastAnimStyle = -2;
  /**
   * facePath is chosen on every paint; loadedFacePath is the path last loaded, so the image is
   * only reloaded when the style changes.
   */
  private String facePath, loadedFacePath;
  private Image faceImage;
  /**
   * faceSize is the larger side of the face image (0 until it loads) and edgeX is the farthest
   * distance from the center a particle may sit.
   */
  private int faceSize, edgeX, particleCount;
  /**
   * One row per face image: angle in degrees, distance from the center, a random value and a
   * running sequence number. Once a row has been animated, its last two entries become 0. A
   * distance below 0 is not drawn.
   */
  private int[][] particles;
  private Random random = new Random();
  private int particleSeed = 0;
  private AreaList touchRegions = new AreaList();
  /**
   * No press is being tracked.
   */
  private static final int PRESSKEY_NONE = 0;
  /**
   * Marks a first touch that only revealed the targets; it also serves as the key of the
   * full-screen background region while an alarm rings.
   */
  private static final int PRESSKEY_PENDING = Integer.MIN_VALUE;
  private int pressedKey = PRESSKEY_NONE, highlightedKey = PRESSKEY_NONE;
  /**
   * Time in milliseconds after which the tracked press stops counting; 0 when nothing is tracked.
   */
  private long pressDeadline = 0;
  private int buttonSize;
  private KeyTimer ticker;

  AlarmClockCanvas(AlarmClock screen) {
    model = screen;
    buttonSize = 72;
    ticker = new KeyTimer(screen, this);
  }

  /**
   * Uses the 24-pixel icons once the dial radius from the last paint is above 90; before the first
   * paint dialRadius is 0, so the small icons are returned.
   */
  public final Image getAlarmIcon(boolean inactive) {
    String iconPath = inactive ? "/images/alarmOff11.png" : "/images/alarm.png";
    if (dialRadius > 90) {
      iconPath = inactive ? "/images/alarmOff24.png" : "/images/alarm24.png";
    }
    return ImageLoader.load(iconPath);
  }

  /**
   * Turns off the ticker when this screen is no longer active.
   */
  protected final void hideNotify() {
    // Stops the ticker so that no delayed key press arrives while the canvas is hidden.
    if (ticker != null) {
      ticker.stop();
    }
    super.hideNotify();
  }
            
  /**
   * The geometry is rebuilt at the top of paint, so repainting is all a size change needs.
   */
  protected final void sizeChanged(int width, int height) {
    repaint();
  }

  
  protected final void paint(Graphics gg) {
    try {
      // With an inactive model nothing is drawn at all.
      if (model.isActive() == false) {
        return;
      }
    
      if (model.isBlanked()) {
        clearBackground(gg);
        return;
      }

      // since things can change (like alarms window, menus becoming visible)
      // recalc all these before every paint
      canvasWidth = getWidth();
      canvasHeight = getHeight();
      // Example for a 240x320 canvas: dialRadius 120, innerRadius 102, touchInnerRadius 102-48=54
      // and touchOuterRadius 102+24=126.
      dialRadius = Math.min(canvasWidth / 2, canvasHeight / 2);
      innerRadius = dialRadius * 17 / 20;
      touchInnerRadius = innerRadius - (buttonSize << 1) / 3;
      touchOuterRadius = innerRadius + buttonSize / 3;
      int radius = dialRadius;
      // These display settings count as on when they equal 0.
      boolean showSeconds = model.getSetting(3) == 0;
      boolean showDate = model.getSetting(4) == 0;
      boolean showPhase = model.getSetting(5) == 0;
      int phaseDirection = model.getSetting(7);
      int handAdjust = model.getSetting(8);

      // the hour hand is lengthened and widened by the configured amount
      String alarmContent = null;
      // Example with handAdjust 5 and radius 120: the hour hand is 84+5=89 long and
      // (5*120<<1)/100=12 wide. With handAdjust 0 the width is 0, so drawHand draws only its
      // center line.
      int digitalLength = radius * 7 / 10;
      digitalLength += handAdjust;
      int digitalWidth = (handAdjust * dialRadius << 1) / 100;

      int x, y;
      int styleNumber = model.getSetting(6);
      switch (styleNumber) {
      case 1:
        faceColor = 0;
        accentColor = 0xFFFFFF;
        shadowColor = accentColor;
        tickColor =  0xCCCCCC;
        markColor = faceColor;
        alarmColor = 0xFF0000;
        break;
      case 2:
        faceColor = 0xCFCFCF;
        accentColor = 0xFF;
        // Masking with 0x333333 keeps only the low bits of each channel, which gives a darker
        // shade, e.g. 0x0000FF becomes 0x000033.
        shadowColor = (accentColor & 0x333333);
        tickColor = 0xFFFFFF;
        markColor = faceColor;
        alarmColor = 0xCCCC00;
        break;
      default:
        faceColor = 0xFFFF00;
        accentColor = 0x0000FF;
        shadowColor = (accentColor & 0x333333);
        tickColor = accentColor;
        markColor = 0x00FF00;
        alarmColor = 0xFF0000;
      }
      // drawRings compares this path with loadedFacePath, so a new style number triggers one image
      // load.
      facePath = "/images/style" + styleNumber + "Face.png";
    
      // compute current date and time
      long time = Clock.currentTimeMillis();
      calendar.setTime(new Date(time));
      int date = calendar.get(Calendar.DATE);
      int hours = calendar.get(Calendar.HOUR_OF_DAY);
      int minutes = calendar.get(Calendar.MINUTE);
      int seconds = calendar.get(Calendar.SECOND);
      String sDate = pad2(date);
      String sHours = pad2(hours);
      String sMinutes = pad2(minutes);
      // Text in the form HH:MM, with :SS appended when seconds are shown; the idle view below
      // keeps only the first five characters.
      String sTime = sHours + ":" + sMinutes;
      if (showSeconds) {
        sTime = sTime + ":" + pad2(seconds);
      }
      
      x = canvasWidth / 2;
      y = canvasHeight / 2;
      int rWidth = radius << 1;
      int rHeight = radius << 1;

      // when idle with that option set, show only the digital time
      // at a slightly random position
      if (model.isIdle()) {
        // In idle mode with setting 14 at 0, only the digital time is drawn, shifted by -30..29
        // pixels on each axis every paint.
        if (model.getSetting(14) == 0) {
          clearBackground(gg);
          x = x + (nextRandom(60) - 30);
          y = y + (nextRandom(60) - 30);
          drawCenteredText(gg, largeFont, x, y, 0xCCCCCC | accentColor, 0, sTime.substring(0, 5));
          return;
        }
      }

      // drawRings clears the background first, so everything drawn after it lands on a fresh
      // frame.
      drawRings(gg, radius, x, y);
    
      if (hasPointerEvents()) {
        // Regions are rebuilt on every paint because the alarm hands and buttons move or appear.
        touchRegions.setSize(0);
      }

      // Setting 2 equal to 1 selects the digital-only face.
      if (model.getSetting(2) == 1) {
        // digital only
        drawCenteredText(gg, largeFont, x, y, 0xCCCCCC | accentColor, 0, sTime);
      } else {
    
        // draw the ticks around the clock
        gg.setFont(largeFont);
        gg.setColor(markColor);
        int rrW = rWidth / 2 - 2;
        int rrH = rHeight / 2 - 2;
        int tl = 5;
        // Steps of 30 degrees give 12 ticks. Ticks at multiples of 90 reach 10 pixels inward, the
        // others 5.
        for (int i = 0; i < 360; i += (12 / 2) * 5) {
          tl = (i % 90 == 0) ? 10 : 5;  // tl = length which the tic is indented
          gg.drawLine(x + handX(i, rrW), y + handY(i, rrH),
                      x + handX(i, rrW - tl), y + handY(i, rrH - tl));
        }

        // draw the date/day
        if (showDate) {
          // y*3/2 puts the date halfway between the center and the bottom edge.
          drawCenteredText(gg, mediumFont, x, y * 3 / 2,
                           0xFFFFFF, /* bgcolor */0, sDate);
        }

        // draw the moon phase
        if (showPhase) {
          // cycle length in msec
          long MOON_CYCLE_LENGTH = 2551442876L;
          // cycleStart is the start of the current cycle found by whole-cycle division, and
          // cycleOffset is how far into that cycle time_current is.
          long time_current = time - 1119413670000L;
          long cycleStart = time_current / MOON_CYCLE_LENGTH * MOON_CYCLE_LENGTH;
          long cycleOffset = time_current - cycleStart;

          // full moon when within 12 hours of the middle of the cycle
          boolean drawCircle = Math.abs(time_current - (cycleStart + 1275721438L)) < 43200000L;

          // Example: a quarter cycle in gives 90+90=180. With phaseDirection 0 this is mirrored to
          // 180-180=0, and normalizeAngle keeps the result in range.
          int phase_angle = (int) (cycleOffset * 360L / MOON_CYCLE_LENGTH);
          phase_angle += 90;
          if (phaseDirection == 0) {
            phase_angle = 180 - phase_angle;
          }
          phase_angle = TrigTable.normalizeAngle(phase_angle);

          // The phase disc has radius y/7 and is centered at (x, y/2), halfway between the top and
          // the center.
          int phaseRadius = y / 7;
          int phaseWidth = phaseRadius << 1;
          // handY returns about -phaseRadius*sin(angle), so the terminator half-width is positive
          // for angles from 180 to 360 and negative for angles from 0 to 180.
          int phaseCurveadj = handY(phase_angle, phaseRadius);

          // MIDP arcs start at 90 (the top). A sweep of +180 covers the left half and -180 the
          // right half, so this picks the lit side.
          int arc_start1 = -180;
          if ((phase_angle < 90) || 
              (phase_angle >= 270)) {
            arc_start1 = 180;
          }
          // Picks which half the terminator ellipse covers; at exactly 270 it takes -180, whereas
          // arc_start1 takes 180 there.
          int arc_start2 = -180;
          if (((phase_angle >= 90) && (phase_angle < 180)) ||
              (phase_angle > 270)) {
            arc_start2 = 180;
          }

          final int phaseColor = 0x5F;
          // A bevelled dark square sits behind the disc; drawBevelBox widens it by 5 pixels on
          // each side.
          drawBevelBox(gg, x - phaseRadius, y / 2 - phaseRadius,
                       phaseWidth, phaseWidth, phaseColor);
          gg.setColor(0xBFBF00);
          if (drawCircle) {
            gg.drawArc(x - phaseRadius, y / 2 - phaseRadius,
                       phaseWidth, phaseWidth, 90, 360);
          } else {
            // lit half, dark half, then the curved terminator
            gg.fillArc(x - phaseRadius, y / 2 - phaseRadius, 
                       phaseWidth, phaseWidth, 90, arc_start1);
            gg.drawArc(x - phaseRadius, y / 2 - phaseRadius,
                       phaseWidth, phaseWidth, 90, arc_start1);
            gg.setColor(0x373700);
            gg.drawArc(x - phaseRadius , y / 2 - phaseRadius,
                       phaseWidth, phaseWidth, 90, -arc_start1);
            // A positive value carves an ellipse in the background color into the lit half. A
            // negative value is flipped to positive and fills a half-ellipse in the lit color,
            // widening the lit part.
            if (phaseCurveadj > 0) {
              gg.setColor(phaseColor);
              gg.fillArc(x - phaseCurveadj , y / 2 - phaseRadius,
                         phaseCurveadj << 1, phaseWidth, 90, -360);
            } else {
              phaseCurveadj = -phaseCurveadj;
              gg.setColor(0xBFBF00);
              gg.fillArc(x - phaseCurveadj , y / 2 - phaseRadius, 
                         phaseCurveadj << 1, phaseWidth, 90, arc_start2);
            }
                    
            gg.setColor(0xBFBF00);
            gg.drawArc(x - phaseCurveadj , y / 2 - phaseRadius,
                       phaseCurveadj << 1, phaseWidth, 90, arc_start2);
          }
        }
      
        // draw the hour hand
        gg.setColor(faceColor);

        // convert the clock angle to a screen angle (0 = 3 o'clock, counterclockwise)
        int digitalAngle = TrigTable.normalizeAngle(90 - angleOf(hours, minutes));
        int digitalColor = faceColor;
        int digitalTickColor = markColor;

        drawHand(gg, digitalColor, digitalTickColor, x, y, digitalLength,
                 digitalWidth, digitalAngle);

        // draw the alarms on the clock face
        if (model.showAlarms()) {
          // Key code of the dial region; keyPressed turns it into editAlarm(-1).
          final int coverReg = 0x7F20;

          // While a first touch is pending or this region was pressed, until the deadline, a pulse
          // ring around innerRadius and a hint in the corner show the region.
          if (isPressActive(coverReg, time)) {
            drawPulse(gg, canvasWidth / 2, canvasHeight / 2, innerRadius - 4, innerRadius + 4);
            gg.setFont(smallFont);
            gg.setColor(0x808080);
            gg.drawString("Set", 5, 5, Graphics.TOP | Graphics.LEFT);
            gg.drawString("Alarms", 5, 5 + smallFont.getHeight(),
                          Graphics.TOP | Graphics.LEFT);
          }

          // a screen-wide region behind the alarm hands
          addTouchRegion(null, coverReg, 0, 0, canvasWidth, canvasHeight);
        
          // overlay these alarms onto the clock
          Alarm[] alarms = model.getAlarms();
          // Alarms with no next time are skipped entirely: no hand, no region, no text.
          for (int i = 0; i < alarms.length; i++) {
            Alarm a = alarms[i];
            Date alarm_d = a.getNextTime();
            if (alarm_d != null) {
              long alm_mn = alarm_d.getTime();
              // Negative once the alarm time has passed.
              long alm_w = alm_mn - time;	// diff from current time
              long snooze = a.getSnooze();
              // only if alarm is in its snooze status
              if ((alm_w <= 0) && (snooze > 0)) {
                // Example: alm_w of -150000 ms gives 150 s and then 2 minutes, truncated. Each
                // later snoozing alarm in the array replaces alarmContent.
                int seconds_off = - ((int)(alm_w / 1000L));
                int minutes_off = seconds_off / 60;
                String strsnooze = minutes_off + "m";
                alarmContent = a.getName() + "\n" + sTime + "\nSnooze +" + strsnooze;
              }
              // compute the hh:mm of the alarm
              calendar.setTime(new Date(alm_mn));
              // From here the shared calendar holds the alarm time, not the current time.
              int alm_hr = calendar.get(Calendar.HOUR_OF_DAY);
              int alm_mi = calendar.get(Calendar.MINUTE);
              int alarmLength = radius * 17 / 20;
              // A hand is drawn for a snoozed alarm or for one due within the next 12 hours
              // (43200000 ms).
              boolean drawFull = (snooze > 0) || (alm_w > 0 && alm_w < (12 * 60 * 60 * 1000));
		
              int alarmWidth;
              alarmWidth = 2;
              // The alarm hand runs to 8/10 of the radius. Its icon, label and touch target sit at
              // alarmLength, which is 17/20 of the radius.
              int alarmRadius = (radius << 3)/ 10;

              // convert the clock angle to a screen angle (0 = 3 o'clock, counterclockwise)
              int alm_h_dt = TrigTable.normalizeAngle(90 - angleOf(alm_hr, alm_mi));
              int alarmHandX = x + handX(alm_h_dt, alarmLength);
              int alarmHandY = y + handY(alm_h_dt, alarmLength);

              if (drawFull) {
                drawHand(gg, alarmColor, alarmColor, x, y, alarmRadius,
                         alarmWidth, alm_h_dt);
              }
            
              if (drawFull && hasPointerEvents()) {
                final int ctlPad = buttonSize;
                // Regions are kept in screen coordinates, so the current translation is added
                // here; drawTouchButton subtracts it again.
                int txr = gg.getTranslateX();
                int tyr = gg.getTranslateY();
                // Alarm index i becomes key 0x7f00+i; keyPressed maps it back while it is below
                // 0x7f00 plus getAlarmCount().
                int keycode = i + 0x7f00;
                // specifying null "asks" the canvas/screen to paint it
                addTouchRegion(null, keycode, 
                               alarmHandX - ctlPad/2 + txr, alarmHandY - ctlPad/2 + tyr,
                               ctlPad, ctlPad);
                // A pressed alarm hand gets a filled pulse dot a quarter of buttonSize across (18
                // for 72).
                if (isPressActive(keycode, time)) {
                  int bs = buttonSize >> 2;
                  drawPulse(gg, alarmHandX, alarmHandY, 0, bs);
                }
              }

              if (drawFull) {
                // show the alarm message at the end of the hand, else its icon
                String dc = a.getMessage();
                // An empty message counts as none, so the icon is drawn instead.
                if (dc.length() == 0) {
                  dc = null;
                }
                int dcx = 0, dcy = 0;
                if (dc != null) {
                  // Only the first line is kept, cut to 8 characters, and the text box is clamped
                  // so it stays inside the canvas.
                  dc = cutAtNewline(dc);
                  if (dc.length() > 8) {
                    dc = dc.substring(0, 8);
                  }
                  gg.setFont(smallFont);
                  int dcw = smallFont.stringWidth(dc);
                  int dch = smallFont.getHeight();
                  dcx = alarmHandX - (dcw >> 1);
                  dcy = alarmHandY - (dch >> 1);
                  if (dcx < 0) dcx = 0;
                  if (dcx > canvasWidth - dcw) dcx = canvasWidth - dcw;
                  if (dcy < 0) dcy = 0;
                  if (dcy > canvasHeight - dch) dcy = canvasHeight - dch;
                  // The clip is saved and narrowed to the text box, the hand is redrawn in the
                  // accent color under the label, and then the clip is restored. clipRect only
                  // intersects with the current clip.
                  int clip[] = new int[] { gg.getClipX(), gg.getClipY(), gg.getClipWidth(), gg.getClipHeight() };
                  gg.clipRect(dcx, dcy, dcw, dch);
                  // redraw the hand in the accent color under the text
                  drawHand(gg, accentColor, accentColor, x, y, alarmRadius, alarmWidth, alm_h_dt);
                  gg.setClip(clip[0], clip[1], clip[2], clip[3]);
                }
                if (dc != null) {
                  gg.setColor(0xFF0000);
                  gg.drawString(dc, dcx, dcy, Graphics.TOP | Graphics.LEFT);
                } else {
                  // The icon is centered alarmLength from the center along the alarm's angle.
                  drawImageAt(gg, x, y, alm_h_dt, alarmLength, getAlarmIcon(false));
                }
              }
            }
          }
        }

        // now draw the minute hand over the alarm images
        int minuteLength = radius * 9 / 10;
        // Three quarters of the hour-hand width, but at least 3; e.g. 12 gives 9.
        int minuteWidth = Math.max(3, digitalWidth * 6 / 8);
        // convert the clock angle to a screen angle (0 = 3 o'clock, counterclockwise)
        int minuteAngle = TrigTable.normalizeAngle(90 - (minutes) * 6);
        int minuteColor = faceColor;
        int minuteTickColor = markColor;
        drawHand(gg, minuteColor, minuteTickColor, x, y, minuteLength,
                 minuteWidth, minuteAngle);

        // draw the seconds hand
        if (showSeconds) {
          int secondLength = radius * 19 / 20;
          int secondWidth = 1;
          // convert the clock angle to a screen angle (0 = 3 o'clock, counterclockwise)
          int secondAngle = TrigTable.normalizeAngle(90 - seconds * 6);
          int secondsColor = faceColor;
          int secondsTickColor = markColor;
          drawHand(gg, secondsColor, secondsTickColor, x, y, secondLength, secondWidth, secondAngle);
        }
      }

      // draw the snooze/stop buttons while an alarm is ringing

      int unlockHeight = 0;
      // The Snooze and Stop buttons appear only on touch devices while an alarm rings.
      if (model.showAlarms() && hasPointerEvents()) {
        Alarm a = model.getRingingAlarm();
        if (a != null) {
          // Example for a 240x320 canvas: button height max(font height, 64)=64, band height 84
          // and buttons at y=246, each (240-30)/2=105 wide.
          int buttonHeight = Math.max(largeFont.getHeight(), canvasHeight / 5);
          unlockHeight = buttonHeight + 20 /* pad */;
          int unlockY = canvasHeight - unlockHeight + 10 /* margin */;

          int txr = gg.getTranslateX();
          int tyr = gg.getTranslateY();

          int cw = (canvasWidth - 30) / 2;
          // 53 and 48 are the Canvas codes for keys 5 and 0; keyPressed stops the alarm on 0 and
          // snoozes on any other key.
          Area r = addTouchRegion("Snooze", 53, txr + 10, unlockY + tyr,
                                  cw, buttonHeight);
          drawTouchButton(gg, largeFont, r, false);

          r = addTouchRegion("Stop", 48, canvasWidth/2 + 5 + txr, unlockY + tyr,
                             cw, buttonHeight);
          drawTouchButton(gg, largeFont, r, false);
        
          // the rest of the screen
          addTouchRegion(null, PRESSKEY_PENDING, 0, 0, canvasWidth, canvasHeight);
        }
      }

      // draw final overlay on top. this is used to indicate a coarse state
      // or to indicate the keypad is locked.
      String text = overlayText;
      // An overlay message replaces the snooze text.
      if (text != null) {
        alarmContent = text;
      } 
      if (alarmContent != null) {
        Font f = largeFont;
        // Text longer than 64 characters uses the small font.
        if (alarmContent.length() > 64) {
          f = smallFont;
        }
        // Centered in the space above the button band; unlockHeight is 0 when no buttons are
        // shown.
        drawCenteredText(gg, f, x, (canvasHeight - unlockHeight) / 2,
                         0xCCCCCC | accentColor, 0x0, alarmContent);
      }
    } catch (Throwable t) {
      // Runtime exceptions and errors are passed on; any other Throwable stops here and the paint
      // simply ends.
      rethrowUnchecked(t);
    }
  }

  /**
   * Cuts at the first control character, so a newline, tab or carriage return ends the text.
   */
  private static String cutAtNewline(final String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c < ' ') return s.substring(0, i);
    }
    return s;
  }

  /**
   * Example: 14:30 gives 2*30 + 30*30/60 = 75 degrees; minutes*30/60 truncates, so 31 minutes also
   * adds 15.
   */
  private static int angleOf(int hours, int minutes) {
    // 30 is the number of degrees per hour.
    hours = hours % 12;
    int theta = hours*30;

    // each minute moves the hour hand another half degree
    theta = theta + (minutes * 30 / 60);
    return theta;
  }

  /**
   * Zero-pads values below 10, e.g. 7 gives "07"; larger values are returned unchanged.
   */
  public static String pad2(int maybeSingleDigit) {
    String prefix;
    if (maybeSingleDigit < 10) {
      prefix = "0";
    } else {
      prefix = "";
    }
    return prefix + Integer.toString(maybeSingleDigit);
  }

  /**
   * Treats TrigTable.cosine as scaled by 1000 and adds 500 to round to the nearest pixel:
   * (cos*radius+500)/1000.
   */
  private static int handX(int theta, int radius) {
    int cos = TrigTable.cosine(theta);
    return (((cos * radius) + 500) / 1000);
  }

  /**
   * cos(theta-90) is sin(theta); it is negated because screen y grows downward, so angles run
   * counterclockwise from 3 o'clock.
   */
  private int handY(int theta, int radius) {
    return - handX(theta - 90, radius);
  }

  /**
   * Fills the whole canvas with white using the size from the latest paint.
   */
  private void clearBackground(Graphics gg) {
    gg.setColor(0xFFFFFF);
    gg.fillRect(0, 0, canvasWidth, canvasHeight);
  }

  /**
   * Draws the accent disc, the darker inner disc and the face-image particles, and advances their
   * animation by one frame.
   */
  private void drawRings(Graphics gg, int radius, int x, int y) {
    int rWidth = radius << 1;
    int rHeight = radius << 1;
    clearBackground(gg);

    // outer ring
    gg.setColor(accentColor);
    // The outer disc is inset 1 pixel and the inner disc 4 pixels, which leaves a 3-pixel accent
    // ring.
    gg.fillArc(x - radius + 1, y - radius + 1, rWidth - 2, rHeight - 2, 0, 360);

    // inner ring
    int inner_border = 3;
    gg.setColor(shadowColor);
    gg.fillArc(x - radius + inner_border + 1, y - radius + inner_border + 1,
               rWidth - (inner_border << 1) - 2, rHeight - (inner_border << 1) - 2, 0, 360);

    // animation settings are loaded once
    if (animStyle == -1) {
      animStyle = model.getSetting(15);
      animSpeed = (int)model.getLongSetting(16, 4);
      animInterval = (int)model.getLongSetting(20, 4);
    }
    try {
      // Style 1 shows no face images.
      if (animStyle == 1) {
        // draw nothing
      } else if (facePath != null) {
        // loadedFacePath is set before loading, so a missing image is not retried on later paints
        // with the same path; faceSize then stays 0 and no particles are drawn.
        if (facePath.equals(loadedFacePath) == false) {
          // load up the image
          loadedFacePath = facePath;
          faceSize = 0;
          faceImage = ImageLoader.load(facePath);
          if (faceImage == null) {
            throw new Exception(facePath + " not found");
          }
          // The timer interval is applied whenever a new face image loads.
          model.setTimerInterval(animInterval);

          int epp_w = faceImage.getWidth();
          int epp_h = faceImage.getHeight();
          faceSize = Math.max(epp_w, epp_h);
        }
        // size it
        if (faceSize > 0) {
          int facePadding = 10;
          // The spacing uses 1.5 times the image size. Example: faceSize 20 gives 30, and with
          // radius 120, edgeX = 120-15-4 = 101.
          int modifiedFaceSize = faceSize * 1500000 / 1000000;
          edgeX = radius - modifiedFaceSize / 2 - 4;

          // lay out the particles again when the style changed
          if (lastAnimStyle != animStyle || particleCount == 0) {
            lastAnimStyle = animStyle;
            // For styles other than 0 and 2, ten faces get a random angle and a distance from minn
            // up to just below rWidth.
            if ((animStyle != 0) /* static */ && (animStyle != 2) /* angular swirl */) {
              // a few faces at random places
              particleCount = 10;
              particles = new int[particleCount][4];
              for (int i = 0; i < particleCount; i++) {
                int tang = nextRandom(360);
                int minn = 10 + modifiedFaceSize / 2;
                int tr = minn + ((rWidth - minn) * nextRandom(100) / 100);
                particles[i] = new int[] { tang, tr, nextRandom(0x1000000), particleSeed++ };
              }
            } else {
              // faces on concentric rings
              Vector v = new Vector();
              int space = edgeX - facePadding - modifiedFaceSize / 2;
              // When a face cannot fit between the padding and edgeX, one face is placed at the
              // center.
              if (modifiedFaceSize / 2 > edgeX - facePadding) {
                v.addElement(new int[] {0 /* deg */, 0 /* r */ });
              } else {
                // Example with the numbers above: space = 101-10-15 = 76, so 2 rings; r=25 and
                // inc=37 give rings at 25, 62 and 99.
                int nrings = space / modifiedFaceSize;
                int r = facePadding + modifiedFaceSize / 2;
                int inc;
                // With no whole ring, a single ring goes in the middle of the space; with one
                // ring, rings are spaced half the usable span apart.
                if (nrings == 0) {
                  r += space / 2;
                  inc = radius;
                } else if (nrings == 1) {
                  int span = radius - 4 - facePadding;
                  r = span / 4 + facePadding;
                  inc = span / 2;
                } else {
                  inc = space / nrings - 1;
                }
                for (int i = r; i < edgeX; i += inc) {
                  // number of faces fitting on the circumference of this ring
                  int count = i * 6283194 / 1000000 / modifiedFaceSize;
                  // Rings with an odd radius are rotated by faceSize degrees so that neighbouring
                  // rings are staggered.
                  int doffset = (i % 2) * faceSize;
                  for (int j = 0; j < count; j++) {
                    int tmp = j * 360 / count + doffset;
                    v.addElement(new int[] { tmp /* deg*/, i /* r */});
                  }
                }
              }
	      
              particleCount = v.size();
              particles = new int[particleCount][4];
              for (int i = 0; i < particleCount; i++) {
                int[] pos = (int[]) v.elementAt(i);
                particles[i] = new int[] { pos[0], pos[1], nextRandom(0x1000000), particleSeed++ };
              }
            }
          }
          // Particles are drawn at their current positions before this frame's movement is
          // applied.
          for (int i = 0; i < particleCount; i++) {
            int tang = particles[i][0];
            int tr = particles[i][1];
            if (tr >= 0) {
              drawImageAt(gg, x, y, tang, tr, faceImage);
            }
          }
          System.currentTimeMillis();
          // Every style other than 0 moves the particles once per paint; each moved row is
          // replaced with a new array.
          if (animStyle != 0) {
            if (particles[particleCount-1][1] != -1)
              frameCount += 1;
            for (int i = 0; i < particleCount; i++) {
              int tr = particles[i][1];
              if (tr != -1) {
                int tang = particles[i][0];
                try {
                  // Both the angle and the distance jitter by a random amount in [-animSpeed/2,
                  // animSpeed/2), and the distance is clamped to between 10+faceSize/2 and edgeX.
                  if (animStyle == 3 /* random bounce */) {
                    int seed = nextRandom(animSpeed) - animSpeed/2;
                    tang = tang + seed;
                    seed = nextRandom(animSpeed) - animSpeed/2;
                    tr = tr + seed;
                    tr = Math.min(tr, edgeX);
                    tr = Math.max(tr, 10 + faceSize/2);
                  } else if (animStyle == 4 /* straight out */) {
                    // Example: the distance grows by a quarter each frame, 40 to 50 to 62. Past
                    // edgeX the face restarts 10..19 pixels out at a random angle.
                    tang += animSpeed;
                    tr = tr + (tr / 4);
                    // wrap around when done
                    if (tr > edgeX) {
                      tr = 10 +  nextRandom(10);
                      tang = nextRandom(360);
                    }
                  } else if (animStyle == 2) {
                    // move tang
                    tang += animSpeed;
                  }
                } catch (Exception t) {
                  new StringBuffer().append(i).append(" got ").append(t).toString();
                  // An animSpeed of 0 makes nextRandom divide by zero. The particle is then moved
                  // beyond edgeX.
                  tr = rWidth + 1;
                }

                // Keeps the stored angles in the range normalizeAngle produces, even after many
                // increments.
                tang = TrigTable.normalizeAngle(tang);
                particles[i] = new int[] { tang, tr, 0, 0 };
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // missing face image or animation failure: draw the plain face
    }
  }

  /**
   * Makes nextInt non-negative and takes the remainder, which gives a value below and. An and of 0
   * throws ArithmeticException.
   */
  private int nextRandom(int and) {
    int n = random.nextInt();
    if (n < 0) n = -n;
    return (n % and);
  }

  /**
   * Fans lines from points 1..handThreeD pixels either side of the center, perpendicular to the
   * hand, out to the tip. The outermost pair uses the tickColor field rather than tipColor. The
   * half disc is swept from dt-90 by -180, so it rounds the end opposite the tip.
   */
  private void drawHand(Graphics gg, int color, int tipColor, int x, int y,
                        int handLength, int handThreeD, int dt) {
    int orthDt = TrigTable.normalizeAngle(dt + 90);
    int orthNegDt = TrigTable.normalizeAngle(dt - 90);
    int handX = handX(dt, handLength);
    int handY = handY(dt, handLength);

    // fan lines from both sides of the base to the point
    for (int h = 1; h <= handThreeD; h++) {
      int iColor = color;
      if (h == handThreeD) iColor = tickColor;
      gg.setColor(iColor);
      for (int i = -1; i < 2; i += 2) {
        gg.drawLine(x + handX(orthDt, h * i), y + handY(orthDt, h * i),
                    x + handX, y + handY);
      }
    }

    // center line of the hand
    gg.setColor(tipColor);
    gg.drawLine(x, y, x + handX , y + handY);

    // rounded base
    gg.setColor(color);
    gg.fillArc(x - handThreeD, y - handThreeD, handThreeD << 1, handThreeD << 1,
               orthNegDt, -180);
    gg.setColor(tickColor);
    gg.drawArc(x - handThreeD, y - handThreeD, handThreeD << 1, handThreeD << 1,
               orthNegDt, -180);
  }

  /**
   * Grows the box by 5 pixels on each side. The two-pixel edges XOR the fill color; for 0x5F the
   * top and left become 0xCCCC93 and the bottom and right 0x44441B.
   */
  private static void drawBevelBox(Graphics gg, int x, int y, int w, int h, int color) {
    int b = 5;
    w += b << 1; h += b << 1;
    x -= b;y -= b;
    gg.setColor(color);
    gg.fillRect(x, y, w, h);

    for (int i = 0; i < 2; i++) {
      // hilite the top and left, shadow on right and bottom
      int colorMask = 0xCCCCCC;
      gg.setColor(color ^ colorMask);
      gg.drawLine(x + i, y + i, x + w - i, y + i);
      gg.drawLine(x + i, y + i, x + i, y + h - i);
      gg.setColor(color ^ 0x444444);
      gg.drawLine(x + w - i, y + h - i, x + w - i, y + i);
      gg.drawLine(x + w - i, y + h - i, x + i, y + h - i);
    }
  }

  /**
   * Splits the text at '\n'. Every line but the last is wrapped to canvasWidth-10, and the last is
   * kept whole. The box spans the widest line from the leftmost start, is filled with c, and the
   * text is drawn in black.
   */
  private void drawCenteredText(Graphics gg, Font f, int x, int y, int c, int b, String text)  {
    // text uses \n for line breaks; all lines but the last are wrapped
    Vector fd = new Vector();
    // q finds each '\n' from the current position, and l marks the start of the segment before it.
    for (int l = 0, q = 0; (q = text.indexOf('\n', q)) != -1;) {
      String dd = text.substring(l, q);
      Vector fdd = wrapText(f, canvasWidth - 10 /* buffer, padding-ish*/, dd);
      for (int w = 0; w < fdd.size(); w++) {
        fd.addElement(fdd.elementAt(w));
      }
      q++;
      l = q;
    }
    fd.addElement(text.substring(text.lastIndexOf('\n') + 1));
    
    int[][] xy = new int[fd.size()][2];
    int mw = 0;
    int ow = Integer.MAX_VALUE;
    int oh = f.getHeight() * fd.size();
    int x_s, y_s;
    int lh = f.getHeight();
    for (int i = 0; i < fd.size(); i++) {
      String x_t = (String)fd.elementAt(i);
      int tw = f.stringWidth(x_t);
      if (tw > mw) {
        mw = tw;
      }
      // Each line is centered on x, and the block of oh pixels is centered on y.
      x_s = x - ((tw + 1) / 2);
      if (x_s < ow) {
        ow = x_s;
      }
      xy[i][0] = x_s;
      y_s = y - ((oh + 1) / 2);
      xy[i][1] = y_s + lh * i;
    }
    // center it horizontally and vertically
    drawBevelBox(gg, ow, xy[0][1], mw, lh * fd.size(), c);
      
    gg.setFont(f);
    gg.setColor(0);
    for (int i = 0; i < fd.size(); i++) {
      String x_t = (String)fd.elementAt(i);
      gg.drawString(x_t, xy[i][0], xy[i][1], Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Greedy wrapping. Leading spaces of a line are skipped. When a line gets too wide it breaks
   * just after the last space, which stays at the line's end, or else before the current
   * character.
   */
  private static Vector wrapText(Font f, int width, String text) {
    Vector fd = new Vector();
    int len = text.length();
    int l = 0;
    int lastSpace = -1;
    int i = 0;
    while (i < len) {
      char c = text.charAt(i++);
      if (c == ' ') {
        // skip spaces at the start of a line
        if (i == l + 1) {
          l++;
          continue;
        }
        lastSpace = i - 1;
      }
      // The width of the current line includes the character just read.
      if (f.substringWidth(text, l, i - l) > width) {
        // break after the last space, or before the current character
        if (lastSpace == -1) {
          i--;
        } else {
          i = lastSpace + 1;
        }
        fd.addElement(text.substring(l, i));
        l = i;
        lastSpace = -1;
      }
    }
    // Whatever is left after the last break becomes the final line.
    if (i - l > 0) fd.addElement(text.substring(l, i));
    return fd;
  }

  /**
   * Centers the image at the polar offset (tang, tr) from the given point; a null image is
   * skipped.
   */
  private void drawImageAt(Graphics gg, int pr_x, int pr_y, int tang,
                           int tr, Image image) {
    pr_x += handX(tang, tr);
    pr_y += handY(tang, tr);
    if (image != null) gg.drawImage(image, pr_x, pr_y, Graphics.HCENTER | Graphics.VCENTER);
  }

  protected final void keyPressed(int keyCode) {
    // While locked, keys only show the notice for 2000 ms and do not reset the idle timer.
    if (model.isLocked()) {
      showOverlay("Screen locked.\nPress Unlock", 2000);
      return;
    }

    model.resetIdleTimer();
      
    // The model sees the raw code before any remapping below.
    model.onKey(keyCode);
      
    // check for alarm control keys
    if ((keyCode >= 0x7f00) && (keyCode < 0x7f00 + (model.getAlarmCount()))) {		
      model.editAlarm(keyCode - 0x7f00);
      keyCode = 0;
    } else if (keyCode == 0x7f20) {
      model.editAlarm(-1);
      keyCode = 0;
    }

    // Non-digit keys are mapped by game action to digit codes, e.g. LEFT becomes '4'.
    // getGameAction throws IllegalArgumentException for an invalid code, which is caught here.
    if (keyCode != 0 && (keyCode < 48 || keyCode > 57)) {
      try {
        // remap game keys to digit keys
        switch(getGameAction(keyCode)) {
        case Canvas.LEFT:
          keyCode = '4';
          break;
        case Canvas.FIRE:
          keyCode = '3';
          break;
        case Canvas.RIGHT:
          keyCode = '6';
          break;
        case Canvas.UP:
          keyCode = '9';
          break;
        case Canvas.DOWN:
          keyCode = '7';
          break;
        case Canvas.GAME_A:
          setAnimStyle(0);
          keyCode = 0;
          break;
        case Canvas.GAME_B:
          setAnimStyle(2);
          keyCode = 0;
          break;
        case Canvas.GAME_C:
          setAnimStyle(3);
          keyCode = 0;
          break;
        case Canvas.GAME_D:
          setAnimStyle(4);
          break;
        }
      } catch (IllegalArgumentException iae) {
      }
    }
    if (keyCode == 0) {
      return;
    }
      
    switch(keyCode) {
      
    case KEY_NUM1:
    case KEY_NUM2:
    case KEY_NUM3:
      // Keys 1-3 cycle the style through 0..4. Styles 2, 3 and 4 also reset the speed to 3 and the
      // interval to 250.
      if (++animStyle >= 5) animStyle = 0;
      if (animStyle == 2 || animStyle == 3 || animStyle == 4) {
        setAnimStyle(animStyle);
      }
      break;

    case KEY_NUM4:
      animSpeed++;
      break;

    case KEY_NUM6:
      animSpeed--;
      break;

    case KEY_NUM7:
      // Example: 250, then 500, then 1000. Any interval of 500 or more goes straight to 1000.
      if (animInterval >= 500) {
        animInterval = 1000;
      } else {
        animInterval = animInterval << 1;
      }
      break;

    case KEY_NUM9:
      // Halves down from 1000 to 500 to 250. An interval of 0 becomes 500, and 1 or 2 stay
      // unchanged.
      if (animInterval > 2) {
        animInterval = animInterval / 2;
      } else if (animInterval == 0) {
        animInterval = 500;
      }
      break;

    case KEY_NUM5:
    case KEY_POUND:
    case KEY_NUM0:
    case KEY_STAR:
    case KEY_NUM8:
    case PRESSKEY_PENDING:
      break;

    default:
      // Unknown keys with no game action end here, without saving or silencing.
      if (getGameAction(keyCode) == 0) {
        return;
      }
      break;
    }

    // The settings are saved only once a face image has loaded, and the timer picks up the new
    // interval.
    if (faceImage != null) { // ready to update saved parameters?
      model.setSetting(15, animStyle);
      model.setLongSetting(16, 4, animSpeed);
      model.setLongSetting(20, 4, animInterval);
      model.setTimerInterval(animInterval);
    }

    // the arrow keys themselves do not affect the alarm; PRESSKEY_PENDING is no key code
    switch (keyCode == PRESSKEY_PENDING ? 0 : getGameAction(keyCode)) {
    case Canvas.UP:
    case Canvas.DOWN:
    case Canvas.LEFT:
    case Canvas.RIGHT:
      // Returns only when the code is the device's own key for that direction; a digit that merely
      // maps to the same direction carries on.
      if (keyCode == getKeyCode(getGameAction(keyCode))) return;
    }

    // a ringing alarm is stopped by 0 and snoozed by any other key
    Alarm a = model.getRingingAlarm();
    if (a != null) {
      // While an alarm rings, key 0 passes true and every other key passes false.
      model.silenceAlarm(keyCode == KEY_NUM0);
    }
    repaint();
  }

  /**
   * Not saved by itself; keyPressed saves the values later when a face image is loaded.
   */
  private void setAnimStyle(int style) {
    animStyle = style;
    animInterval = 250;
    animSpeed = 3;
  }

  /**
   * Shows an overlay -- message drawn on top of everything for some period
   * of time.
   */
  public final void showOverlay(String message, int timeout) {
    // The model is asked to clear the text after timeout ms; paint draws it in the meantime.
    overlayText = message;
    model.scheduleOverlayClear(timeout);
    repaint();
  }

  public final void clearOverlay() {
    overlayText = null;
    repaint();
  }

  /**
   * While an alarm rings, every hit snoozes except the Stop region. Otherwise the first hit with
   * no press tracked only reveals the targets for 2 s. A later hit on an alarm or dial region is
   * tracked for 1 s, and any other hit clears the tracking. The chosen key is highlighted and sent
   * on release.
   */
  protected final void pointerPressed(int x, int y) {
    try {
      if (model.isLocked()) {
        showOverlay("Screen locked.\nPress Unlock", 2000);
        return;
      }
    
      Integer kkey = touchRegions.findKey(x, y);
      // Touches outside every region are ignored.
      if (kkey == null) return;

      int key = kkey.intValue();
      Alarm a = model.getRingingAlarm();
      if (a != null) {
        // anything but Stop snoozes
        key = (key == KEY_NUM0) ? KEY_NUM0 : KEY_NUM5;
      } else {
        if (key == 0x7f20) {
          // only the ring around the dial counts
          int dx = x - canvasWidth / 2;
          int dy = y - canvasHeight / 2;
          int ds = dx * dx + dy * dy;
          // Example with the 240x320 numbers: a tap 60 pixels from the center gives 3600, which
          // lies between 54² = 2916 and 126² = 15876, so it counts as a dial tap.
          if (ds < (touchInnerRadius * touchInnerRadius) || ds > (touchOuterRadius * touchOuterRadius)) {
            key = PRESSKEY_PENDING;
          }
        }
        if (pressedKey == PRESSKEY_NONE) {
          // first touch only shows the touch targets
          key = PRESSKEY_NONE;
          pressedKey = PRESSKEY_PENDING;
          pressDeadline = System.currentTimeMillis() + 2000L;
          repaint();
        } else if (key >= 0x7f00) {
          pressedKey = key;
          pressDeadline = System.currentTimeMillis() + 1000L;
        } else {
          pressedKey = PRESSKEY_NONE;
          pressDeadline = 0;
        }
      }
      if (key != PRESSKEY_NONE) {
        highlightedKey = key;
        repaint();
      }
    } catch (Throwable t) {
      rethrowUnchecked(t);
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (highlightedKey != PRESSKEY_NONE) {
      // The KeyTimer delivers the key later; the highlight stays until clearHighlight is called.
      ticker.pressKey(highlightedKey);
    }
  }

  public final void clearHighlight() {
    highlightedKey = PRESSKEY_NONE;
  }

  /**
   * Runtime exceptions and errors are thrown again unchanged; other throwables fall through and
   * the method returns.
   */
  public static void rethrowUnchecked(Throwable t) {
    if (t instanceof RuntimeException) {
      throw (RuntimeException)t;
    }
    if (t instanceof Error) {
      throw (Error)t;
    }
  }

  private boolean isPressActive(int keycode, long time) {		
    // A pending first touch matches every key code, so all targets pulse together.
    if ((pressedKey == PRESSKEY_PENDING || pressedKey == keycode) &&
        pressDeadline > time) {
      return true;
    }
    return false;			
  }

  /**
   * Returns true whenever a press was tracked at the call, even if it expires during this call;
   * tracking is cleared once the deadline has passed.
   */
  public final boolean expirePress(long time) {
    boolean active = (pressedKey != PRESSKEY_NONE);
    if (active) {
      if (pressDeadline <= time) {
        pressedKey = PRESSKEY_NONE;
        pressDeadline = 0;
      }
      active = true;
    }
    return active;
  }
  
  private Area addTouchRegion(String label, int keycode, int left, int top,
                                     int width, int height) {
    // Coordinates are expected in screen space, including the Graphics translation.
    Area r = new Area(label, keycode, left, top, width, height);
    touchRegions.addArea(r);
    return r;
  }
  
  private void drawTouchButton(Graphics gg, Font f, Area r, boolean off) {
    int keycode = r.getKey();
    // A highlighted button swaps its colors: fill 0xFF with a black frame, instead of fill 0x5F
    // with a 0xFF frame.
    boolean highlighted = (keycode == highlightedKey);
    String label = r.getLabel();
    int frameX = r.getX();
    int frameY = r.getY();
    int frameW = r.getWidth();
    int frameH = r.getHeight();

    // the area is in screen coordinates; undo the translation
    frameX -= gg.getTranslateX();
    frameY -= gg.getTranslateY();

    int dSpacing = 2;
    // The drawn box extends 2 pixels beyond the touch region on every side.
    int boxX = frameX - dSpacing /* pad off of */;
    int boxY = frameY - dSpacing;
    int boxW = frameW + (dSpacing << 1);
    int boxH = frameH + (dSpacing << 1);
    int frameC = 0xFF;
    int frameHighlightC= 0x5F;

    if (highlighted) {
      frameHighlightC= frameC;
      frameC = 0x00;
    }
    
    if (label != null) {
      gg.setColor(frameHighlightC);
      gg.fillRect(boxX, boxY, boxW, boxH);
    }
      
    gg.setColor(frameC);
    gg.drawRect(boxX, boxY, boxW - 1, boxH - 1);

    if (label != null) {
      gg.setColor(0xBFBF00);
      gg.setFont(f);
      // The label is centered horizontally and vertically in the region.
      int offY = (frameH - f.getHeight()) / 2;
      gg.drawString(label, frameX + (frameW / 2), frameY + offY,
                    Graphics.TOP | Graphics.HCENTER);
    }
  }
  
  /**
   * Draws concentric circles from radius lo to hi, with the first and last in black. When lo is 0,
   * a filled disc replaces the inner circles and only the outer one is drawn.
   */
  private static void drawPulse(Graphics gg, int x, int y, int lo, int hi) {
    int start = lo;
    if (lo == 0) {
      gg.setColor(0x40EEEEEE);
      gg.fillArc(x - hi, y - hi, hi << 1, hi << 1, 0, 360);
      start = hi;
    }
    for (int i = start; i <= hi; i++) {
      int ix = x - i;
      int iy = y - i;
      int iww = i << 1;
      int ihh = i << 1;
      boolean use_color = (i == lo || i == hi);
      int c = 0x40EEEEEE; // translucent gray
      // outer rings solid, inner translucent
      gg.setColor(use_color ? 0 : c);
      gg.drawArc(ix, iy, iww, ihh, 0, 360);
    }
  }

}
