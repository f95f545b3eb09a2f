/*
 * Draws an alarm clock on a MIDP canvas and turns key presses and screen touches into clock
 * actions. paint recomputes all geometry from the current canvas size and reads display settings
 * by index from the AlarmClockScreen. It then draws one of three views: a drifting digital
 * screensaver, a boxed digital readout, or an analogue dial with a moon phase, date, alarm hands
 * and hour, minute and second hands. When pointer events exist, paint also rebuilds the list of
 * touch regions that pointerPressed hit-tests; the key chosen on press is stored and handed to the
 * KeyRepeater on release. Hand hiding, highlight holds and the face-image animation live in fields
 * shared by paint, keyPressed and pointerPressed.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClockCanvas extends Canvas
{
    /**
     * These six colours are reassigned from the style setting (byte 6) near the start of every
     * full paint, before drawDial, drawHand or drawText read them.
     */
    private int handColor;
    private int faceColor;
    private int faceShadow;
    private int tickColor;
    private int ringColor;
    private int alarmColor;
    /**
     * Recomputed at the start of each full paint; pointerPressed and clearBackground use the
     * values left by the most recent full paint, which are zero before the first one.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int dialRadius;
    private int markerRadius;
    private int touchInnerRadius;
    private int touchOuterRadius;
    /**
     * Lunar age in tenths of a day, or -1 until the analogue dial has drawn it with moon mode 2;
     * the digital readout shows it only once it is non-negative.
     */
    private int lunarAge;
    /**
     * Created once in the static initializer and shared by every instance; paint resets the shared
     * calendar to the current time and then to each alarm's time in turn.
     */
    private static Font bigFont;
    private static Font mediumFont;
    private static Font smallFont;
    private static Calendar calendar;
    private int tickCount;
    private AlarmClockScreen app;
    /**
     * When non-null it replaces any alarm text at the end of paint and stops the digital readout
     * from drawing the time box.
     */
    private String messageOverride;
    /**
     * Wall-clock time until which hands are drawn as outlines only; zero means the hands are shown
     * normally, and paint resets it to zero once it has passed.
     */
    private long snoozeUntil;
    /**
     * A value of -1 means not yet loaded; the first drawDial call reads the mode from setting byte
     * 15, the offset from bytes 16 to 19 and the rate from bytes 20 to 23.
     */
    private int animMode;
    private int animOffset;
    private int animRate;
    /**
     * Starts at -2 so it differs from every mode, including the unloaded -1, which forces drawDial
     * to lay out the particles on its first pass.
     */
    private int lastAnimMode;
    private String imagePath;
    /**
     * The image is reloaded only when imagePath differs from this, and this is set before the load
     * attempt, so a missing image is not retried until the style changes.
     */
    private String loadedImagePath;
    private Image faceImage;
    /**
     * Larger of the face image's width and height in pixels; zero means no usable image, and
     * drawDial then stops after drawing the plain face.
     */
    private int imageSize;
    private int particleLimit;
    private int particleCount;
    /**
     * One row per face image copy: angle in degrees, distance from the dial centre in pixels, a
     * random value and a sequence number; a distance of -1 makes drawDial skip the row.
     */
    private int[][] particles;
    private Random random;
    private int particleSeq;
    /**
     * Touch targets rebuilt during paint. Coordinates include the graphics translation at the time
     * they were added.
     */
    private HitTestList touchRegions;
    /**
     * Zero means no highlight; Integer.MIN_VALUE highlights every touch target; any other value
     * highlights only the matching pseudo key until heldUntil passes.
     */
    private int heldKey;
    private long heldUntil;
    /**
     * Key chosen by the last pointer press, sent on release and drawn as pressed by drawButton;
     * zero means none.
     */
    private int pendingKey;
    /**
     * Side length in pixels of the square touch targets for the centre and the alarm markers, and
     * the basis of the dial's touch ring radii.
     */
    private int buttonSize;
    private KeyRepeater controller;
    /**
     * Maps each Font to its own Hashtable from short strings to Integer pixel widths; see
     * cachedWidth.
     */
    private Hashtable fontWidthCache;
    
    /**
     * Sets the sentinel starting values that paint, drawDial and the touch handlers test for, and
     * creates the KeyRepeater with both the app and this canvas.
     */
    ClockCanvas(final AlarmClockScreen app) {
        this.lunarAge = -1;
        this.messageOverride = null;
        this.snoozeUntil = 0L;
        this.animMode = -1;
        this.lastAnimMode = -2;
        this.random = new Random();
        this.particleSeq = 0;
        this.touchRegions = new HitTestList();
        this.heldKey = 0;
        this.heldUntil = 0L;
        this.pendingKey = 0;
        this.app = app;
        this.buttonSize = 72;
        this.controller = new KeyRepeater(app, this);
        this.fontWidthCache = new Hashtable();
    }
    
    /**
     * Chooses the 24-pixel icon only when the dial radius from the last paint exceeds 90, so
     * before any paint it always returns the smaller icon path.
     */
    public final Image alarmIcon(final boolean off) {
        String s = off ? "/images/alarmOff11.png" : "/images/alarm.png";
        if (this.dialRadius > 90) {
            s = (off ? "/images/alarmOff24.png" : "/images/alarm24.png");
        }
        return LicenceManager.getImage(s);
    }
    
    @Override
    protected final void hideNotify() {
        if (this.controller != null) {
            this.controller.stop();
        }
        super.hideNotify();
    }
    
    @Override
    protected final void sizeChanged(final int width, final int height) {
        this.repaint();
    }
    
    @Override
    protected final void paint(final Graphics graphics) {
        try {
            // If the app is not running, nothing at all is drawn; if the screen is blanked, only
            // the background is cleared.
            if (!this.app.isRunning()) {
                return;
            }
            if (this.app.isBlanked()) {
                this.clearBackground(graphics);
                return;
            }
            this.canvasWidth = this.getWidth();
            this.canvasHeight = this.getHeight();
            // Example on a 240 by 320 canvas: dialRadius 120, markerRadius 102, touchInnerRadius
            // 102 - 48 = 54 and touchOuterRadius 102 + 24 = 126, so the dial's touch ring is the
            // band 54 to 126 pixels from the centre.
            this.dialRadius = Math.min(this.canvasWidth / 2, this.canvasHeight / 2);
            this.markerRadius = this.dialRadius * 17 / 20;
            this.touchInnerRadius = this.markerRadius - (this.buttonSize << 1) / 3;
            this.touchOuterRadius = this.markerRadius + this.buttonSize / 3;
            final int radius = this.dialRadius;
            // Snooze hiding is measured against System.currentTimeMillis, as set in keyPressed,
            // not against the Clock time used for the display.
            if (this.snoozeUntil <= System.currentTimeMillis()) {
                this.snoozeUntil = 0L;
            }
            // Byte 3 equal to 0 shows seconds; byte 4 selects the date (1 none, 2 names, others
            // day number only); byte 5 selects the moon (1 none, 2 with age); byte 7 equal to 0
            // mirrors the moon phase; byte 8 lengthens and widens the hour hand.
            final boolean showSeconds = this.app.getByte(3) == 0;
            final int dateMode = this.app.getByte(4);
            final int moonMode = this.app.getByte(5);
            final int moonDirection = this.app.getByte(7);
            final int hourExtra = this.app.getByte(8);
            final int hourBase = radius * 7 / 10;
            final int hourLength = hourBase + hourExtra;
            // Example: hourExtra 5 and dialRadius 120 give (5 * 120 * 2) / 100 = 12 pixels;
            // hourExtra 0 gives width 0, so drawHand draws no side lines for the hour hand.
            final int hourWidth = (hourExtra * this.dialRadius << 1) / 100;
            String alarmText = null;
            final int style = this.app.getByte(6);
            switch (style) {
                case 1: {
                    this.handColor = 0;
                    this.faceColor = 16777215;
                    this.faceShadow = 16777215;
                    this.tickColor = 13421772;
                    this.ringColor = this.handColor;
                    this.alarmColor = 16711680;
                    break;
                }
                case 2: {
                    this.handColor = 13619151;
                    this.faceColor = 255;
                    // Masking each colour channel with 0x33 gives a darker variant for the inset
                    // face ring drawn by drawDial.
                    this.faceShadow = (this.faceColor & 0x333333);
                    this.tickColor = 16777215;
                    this.ringColor = this.handColor;
                    this.alarmColor = 13421568;
                    break;
                }
                default: {
                    this.handColor = 16776960;
                    this.faceColor = 255;
                    this.faceShadow = (this.faceColor & 0x333333);
                    this.tickColor = this.faceColor;
                    this.ringColor = 65280;
                    this.alarmColor = 16711680;
                    break;
                }
            }
            // drawDial compares this path with loadedImagePath and reloads the face image only
            // when the style changes.
            this.imagePath = "/images/style" + style + "Face.png";
            final long currentTimeMillis = Clock.currentTimeMillis();
            final Date time = new Date(currentTimeMillis);
            // All current-time fields must be read here, before the alarm loop below resets the
            // shared calendar to each alarm's time.
            ClockCanvas.calendar.setTime(time);
            final int day = ClockCanvas.calendar.get(Calendar.DAY_OF_MONTH);
            final int hour = ClockCanvas.calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = ClockCanvas.calendar.get(Calendar.MINUTE);
            final int second = ClockCanvas.calendar.get(Calendar.SECOND);
            final String dayText = padTwo(day);
            final String hourText = padTwo(hour);
            final String minuteText = padTwo(minute);
            String monthName = null;
            String dayName = null;
            int moonAgeTenths = 0;
            long phaseOffset = 0L;
            boolean fullMoon = false;
            if (moonMode != 1) {
                // Moon phase from a reference time and the synodic month length in milliseconds
                final long sinceReference = currentTimeMillis - 1119413670000L;
                // Integer division rounds down to a whole number of cycles, so phaseOffset is the
                // time into the current cycle.
                final long cycleStart = sinceReference / 2551442876L * 2551442876L;
                phaseOffset = sinceReference - cycleStart;
                // fromHalfCycle is measured from the middle of the cycle, so fullMoon holds only
                // within 12 hours (43200000 ms) either side of it, checked before the negative
                // values are wrapped.
                long fromHalfCycle = sinceReference - (cycleStart + 1275721438L);
                fullMoon = Math.abs(fromHalfCycle) < 43200000L;
                if (fromHalfCycle < 0L) {
                    fromHalfCycle += 2551442876L;
                }
                // 8640000 ms is a tenth of a day. Example: an offset one day past the middle gives
                // 86400000 / 8640000 = 10 tenths; an offset of 0 wraps to 1275721438, giving 147.
                moonAgeTenths = (int)(fromHalfCycle / 8640000L);
            }
            // Always starts with five characters "HH:MM", which the screensaver branch cuts back
            // to with substring(0, 5).
            String timeText = hourText + ":" + minuteText;
            if (showSeconds) {
                timeText = timeText + ":" + padTwo(second);
            }
            if (dateMode == 2) {
                // Takes the weekday and month names from Date.toString only when spaces sit at
                // positions 3 and 7, as in "Mon Jan 05"; otherwise the names stay null and the
                // analogue dial falls back to numbers.
                final String dateString = ClockCanvas.calendar.getTime().toString();
                try {
                    if (dateString.charAt(3) == ' ') {
                        dayName = dateString.substring(0, 3);
                        if (dateString.charAt(7) == ' ') {
                            monthName = dateString.substring(4, 7);
                        }
                    }
                }
                catch (Exception ex) {}
            }
            final int centerX = this.canvasWidth / 2;
            final int centerY = this.canvasHeight / 2;
            final int faceWidth = this.dialRadius << 1;
            final int faceHeight = this.dialRadius << 1;
            // Screensaver view when the app is idle and byte 14 is 0. randomInt(60) - 30 shifts
            // the text by -30 to 29 pixels on each axis at every repaint, and nothing else is
            // drawn.
            if (this.app.isIdle() && this.app.getByte(14) == 0) {
                this.clearBackground(graphics);
                final int jitterX = centerX + (this.randomInt(60) - 30);
                final int jitterY = centerY + (this.randomInt(60) - 30);
                this.drawText(graphics, ClockCanvas.bigFont, jitterX, jitterY, 0xCCCCCC | this.faceColor, 0, timeText.substring(0, 5));
                return;
            }
            // Drawn first because it clears the whole background; every later element is painted
            // over it.
            this.drawDial(graphics, this.dialRadius, centerX, centerY);
            if (this.hasPointerEvents()) {
                // Regions are rebuilt from empty on each paint. The centre target reports
                // KEY_NUM5, which toggles hand hiding in keyPressed.
                this.touchRegions.setSize(0);
                final int translateX = graphics.getTranslateX();
                final int translateY = graphics.getTranslateY();
                this.addButton(null, KEY_NUM5, centerX + translateX - this.buttonSize / 2, centerY + translateY - this.buttonSize / 2, this.buttonSize, this.buttonSize);
            }
            // Byte 2 equal to 1 selects the digital readout in place of the dial markings and
            // hands, though drawDial has already painted the face beneath it.
            if (this.app.getByte(2) == 1) {
                if (this.messageOverride == null) {
                    if (dayName != null) {
                        timeText = timeText + "\n" + dayName + " " + monthName + " " + dayText;
                    }
                    if (moonMode == 2 && this.lunarAge >= 0) {
                        // Example: lunarAge 147 gives "14" + "." + "7" = "14.7".
                        final String ageText = padTwo(this.lunarAge / 10) + "." + this.lunarAge % 10;
                        timeText = timeText + "\nLunar Age: " + ageText;
                    }
                    this.drawText(graphics, ClockCanvas.bigFont, centerX, centerY, 0xCCCCCC | this.faceColor, 0, timeText);
                }
            }
            else {
                graphics.setFont(ClockCanvas.bigFont);
                graphics.setColor(this.ringColor);
                final int tickOuterX = faceWidth / 2 - 2;
                final int tickOuterY = faceHeight / 2 - 2;
                // Twelve marks, one every five minutes, at i * 6 degrees; marks at 0, 15, 30 and
                // 45 are 10 pixels long and the rest 5, measured inward from 2 pixels inside the
                // face edge.
                for (int i = 0; i < 60; i += 5) {
                    int tickLength;
                    if (i % 15 == 0) {
                        tickLength = 10;
                    }
                    else {
                        tickLength = 5;
                    }
                    final int tickAngle = i * 6;
                    graphics.drawLine(centerX + sinScaled(tickAngle, tickOuterX), centerY + this.cosScaled(tickAngle, tickOuterY), centerX + sinScaled(tickAngle, tickOuterX - tickLength), centerY + this.cosScaled(tickAngle, tickOuterY - tickLength));
                }
                if (dateMode != 1) {
                    // Day of month sits below the centre at three quarters of the canvas height;
                    // with date mode 2, the month goes left of centre and the weekday right.
                    this.drawText(graphics, ClockCanvas.mediumFont, centerX, centerY * 3 / 2, 16777215, 0, dayText);
                    if (dateMode == 2) {
                        if (dayName == null) {
                            // Fallbacks when the names could not be parsed: DAY_OF_WEEK as a
                            // padded number, and the zero-based MONTH plus one, so January shows
                            // "01".
                            dayName = padTwo(ClockCanvas.calendar.get(Calendar.DAY_OF_WEEK));
                        }
                        if (monthName == null) {
                            monthName = padTwo(ClockCanvas.calendar.get(Calendar.MONTH) + 1);
                        }
                        this.drawText(graphics, ClockCanvas.mediumFont, centerX - centerX / 2, centerY, 16777215, 0, monthName);
                        this.drawText(graphics, ClockCanvas.mediumFont, centerX * 3 / 2, centerY, 16777215, 0, dayName);
                    }
                }
                if (moonMode != 1) {
                    // The phase as degrees through the cycle plus a quarter turn. Example: an
                    // offset of half a cycle gives 180 + 90 = 270, and mirroring with direction 0
                    // turns that into 180 - 270 = -90 before normalizing.
                    int phaseAngle = (int)(phaseOffset * 360L / 2551442876L);
                    phaseAngle += 90;
                    if (moonDirection == 0) {
                        phaseAngle = 180 - phaseAngle;
                    }
                    final int moonAngle = TrigTable.normalize(phaseAngle);
                    // The moon sits centred at a quarter of the canvas height, with a radius of
                    // one seventh of the half height.
                    final int moonRadius = centerY / 7;
                    final int moonSize = moonRadius << 1;
                    // The signed half-width of the ellipse that forms the shadow edge; its sign
                    // decides below whether the ellipse darkens part of the lit half or lights
                    // part of the dark half.
                    int terminator = this.cosScaled(moonAngle, moonRadius);
                    // Arcs start at 90 degrees, the top, and sweep 180 degrees one way or the
                    // other, so litSweep picks which half-disc is filled with the lit colour.
                    int litSweep = -180;
                    if (moonAngle < 90 || moonAngle >= 270) {
                        litSweep = 180;
                    }
                    int terminatorSweep = -180;
                    if (moonAngle >= 90 && moonAngle < 180 || moonAngle > 270) {
                        terminatorSweep = 180;
                    }
                    drawFramedBox(graphics, centerX - moonRadius, centerY / 2 - moonRadius, moonSize, moonSize, 95);
                    graphics.setColor(12566272);
                    // At full moon only the outline is drawn in the lit colour; otherwise the lit
                    // half is filled and the dark half is outlined in a dimmer colour.
                    if (fullMoon) {
                        graphics.drawArc(centerX - moonRadius, centerY / 2 - moonRadius, moonSize, moonSize, 90, 360);
                    }
                    else {
                        graphics.fillArc(centerX - moonRadius, centerY / 2 - moonRadius, moonSize, moonSize, 90, litSweep);
                        graphics.drawArc(centerX - moonRadius, centerY / 2 - moonRadius, moonSize, moonSize, 90, litSweep);
                        graphics.setColor(3618560);
                        graphics.drawArc(centerX - moonRadius, centerY / 2 - moonRadius, moonSize, moonSize, 90, -litSweep);
                        // A positive half-width paints a full ellipse in the box colour over the
                        // lit half, leaving a crescent; a negative one is negated and a lit
                        // half-ellipse is added, giving a gibbous shape.
                        if (terminator > 0) {
                            graphics.setColor(95);
                            graphics.fillArc(centerX - terminator, centerY / 2 - moonRadius, terminator << 1, moonSize, 90, 360);
                        }
                        else {
                            terminator = -terminator;
                            graphics.setColor(12566272);
                            graphics.fillArc(centerX - terminator, centerY / 2 - moonRadius, terminator << 1, moonSize, 90, terminatorSweep);
                        }
                        graphics.setColor(12566272);
                        graphics.drawArc(centerX - terminator, centerY / 2 - moonRadius, terminator << 1, moonSize, 90, terminatorSweep);
                    }
                    if (moonMode == 2) {
                        // Whole days only: 147 tenths are shown as "14". The box behind the text
                        // is one pixel wider than the text and two pixels shorter than the font
                        // height.
                        final String moonAgeText = padTwo(moonAgeTenths / 10);
                        final Font smallFont = ClockCanvas.smallFont;
                        graphics.setFont(smallFont);
                        final int textWidth = this.cachedWidth(smallFont, moonAgeText);
                        final int height = smallFont.getHeight();
                        graphics.setColor(95);
                        graphics.fillRect(centerX - textWidth / 2, 1 + (centerY - height) / 2, textWidth + 1, height - 2);
                        graphics.setColor(12566272);
                        graphics.drawString(moonAgeText, centerX - textWidth / 2, (centerY - height) / 2, Graphics.TOP | Graphics.LEFT);
                        // Stored for the digital readout, which can only show an age once the
                        // analogue view has computed one.
                        this.lunarAge = moonAgeTenths;
                    }
                }
                graphics.setColor(this.handColor);
                // clockAngle counts degrees clockwise from twelve, and subtracting it from 90
                // gives the angle that sinScaled and cosScaled take. Example: 3:00 gives 90, so
                // angle 0, the same angle the minute hand gets at 15 minutes.
                final int hourAngle = TrigTable.normalize(90 - clockAngle(hour, minute));
                this.drawHand(graphics, this.handColor, this.ringColor, centerX, centerY, hourLength, hourWidth, hourAngle);
                if (this.app.hasAlarms()) {
                    if (this.hasPointerEvents()) {
                        // Code 32544 is the dial's pseudo key. While it is held, or every target
                        // is held, a ring band is drawn around the alarm marker circle with a "Set
                        // Alarms" label in the corner.
                        if (this.isKeyHeld(32544, currentTimeMillis)) {
                            drawRings(graphics, this.canvasWidth / 2, this.canvasHeight / 2, this.markerRadius - 4, this.markerRadius + 4);
                            graphics.setFont(ClockCanvas.smallFont);
                            graphics.setColor(8421504);
                            graphics.drawString("Set", 5, 5, Graphics.TOP | Graphics.LEFT);
                            graphics.drawString("Alarms", 5, 5 + ClockCanvas.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                        // The dial target covers the whole canvas; pointerPressed keeps it only
                        // for touches inside the ring band between touchInnerRadius and
                        // touchOuterRadius.
                        this.addButton(null, 32544, 0, 0, this.canvasWidth, this.canvasHeight);
                    }
                    final Vector alarms = this.app.getAlarms();
                    if (alarms != null) {
                        for (int j = 0; j < alarms.size(); ++j) {
                            final Alarm alarm = (Alarm)alarms.elementAt(j);
                            final Date activeTime = alarm.getActiveTime();
                            if (activeTime != null) {
                                final long alarmTime = activeTime.getTime();
                                final long remaining = alarmTime - currentTimeMillis;
                                final long nextFire = alarm.getNextFire();
                                // Only an overdue alarm with a positive next fire time sets the
                                // message; if several match, the last one in the list wins.
                                // Example: remaining -125000 ms gives 125 s, 2 minutes, so "Snooze
                                // +2m".
                                if (remaining <= 0L && nextFire > 0L) {
                                    final int overdueSeconds = -(int)(remaining / 1000L);
                                    final int overdueMinutes = overdueSeconds / 60;
                                    final String snoozeText = overdueMinutes + "m";
                                    alarmText = alarm.getDisplayMessage() + "\n" + timeText + "\nSnooze +" + snoozeText;
                                }
                                // Overwrites the shared calendar with the alarm time; it is left
                                // holding the last alarm's time when the loop ends.
                                ClockCanvas.calendar.setTime(new Date(alarmTime));
                                final int alarmHour = ClockCanvas.calendar.get(Calendar.HOUR_OF_DAY);
                                final int alarmMinute = ClockCanvas.calendar.get(Calendar.MINUTE);
                                final int markerDistance = this.dialRadius * 17 / 20;
                                // An alarm gets a hand, touch target and label only if it is
                                // already firing or is due within the next 12 hours.
                                final boolean active = nextFire > 0L || (remaining > 0L && remaining < 43200000L);
                                final int alarmHandLength = (radius << 3) / 10;
                                final int alarmAngle = TrigTable.normalize(90 - clockAngle(alarmHour, alarmMinute));
                                final int markerX = centerX + sinScaled(alarmAngle, markerDistance);
                                final int markerY = centerY + this.cosScaled(alarmAngle, markerDistance);
                                if (active) {
                                    this.drawHand(graphics, this.alarmColor, this.alarmColor, centerX, centerY, alarmHandLength, 2, alarmAngle);
                                }
                                if (active && this.hasPointerEvents()) {
                                    final int buttonSize = this.buttonSize;
                                    final int translateX = graphics.getTranslateX();
                                    final int translateY = graphics.getTranslateY();
                                    // Touch regions for alarms report 32512 + alarm index as key code
                                    final int alarmKey = j + 32512;
                                    // Centred on the marker at markerDistance from the centre,
                                    // with the graphics translation added like the other regions.
                                    this.addButton(null, alarmKey, markerX - buttonSize / 2 + translateX, markerY - buttonSize / 2 + translateY, buttonSize, buttonSize);
                                    if (this.isKeyHeld(alarmKey, currentTimeMillis)) {
                                        // An inner radius of 0 makes drawRings draw a filled disc
                                        // of radius buttonSize / 4 (18 pixels for the default 72)
                                        // over the held marker.
                                        drawRings(graphics, markerX, markerY, 0, this.buttonSize >> 2);
                                    }
                                }
                                if (active) {
                                    String message = alarm.getMessage();
                                    if (message.length() == 0) {
                                        message = null;
                                    }
                                    int labelX = 0;
                                    int labelY = 0;
                                    if (message != null) {
                                        // Labels keep only the text before the first control
                                        // character and at most 8 characters, then are clamped so
                                        // the whole label stays on the canvas.
                                        if ((message = firstLine(message)).length() > 8) {
                                            message = message.substring(0, 8);
                                        }
                                        graphics.setFont(ClockCanvas.smallFont);
                                        final int labelWidth = ClockCanvas.smallFont.stringWidth(message);
                                        final int labelHeight = ClockCanvas.smallFont.getHeight();
                                        labelX = markerX - (labelWidth >> 1);
                                        labelY = markerY - (labelHeight >> 1);
                                        if (labelX < 0) {
                                            labelX = 0;
                                        }
                                        if (labelX > this.canvasWidth - labelWidth) {
                                            labelX = this.canvasWidth - labelWidth;
                                        }
                                        if (labelY < 0) {
                                            labelY = 0;
                                        }
                                        if (labelY > this.canvasHeight - labelHeight) {
                                            labelY = this.canvasHeight - labelHeight;
                                        }
                                        // The clip is saved, narrowed to the label box, and the
                                        // alarm hand is redrawn there in the face colour so the
                                        // label's area is repainted; the saved clip is then
                                        // restored so later drawing is not confined to the label.
                                        final int[] clip = { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
                                        graphics.clipRect(labelX, labelY, labelWidth, labelHeight);
                                        this.drawHand(graphics, this.faceColor, this.faceColor, centerX, centerY, alarmHandLength, 2, alarmAngle);
                                        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                                    }
                                    if (message != null) {
                                        graphics.setColor(16711680);
                                        graphics.drawString(message, labelX, labelY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    else {
                                        // Without a message, the alarm icon is centred on the
                                        // marker point in place of a label.
                                        this.drawImageAt(graphics, centerX, centerY, alarmAngle, markerDistance, this.alarmIcon(false));
                                    }
                                }
                            }
                        }
                    }
                }
                final int minuteLength = radius * 9 / 10;
                // The minute hand is three quarters as wide as the hour hand, but at least 3
                // pixels. It moves only in whole minutes because seconds are not included in its
                // angle.
                final int minuteWidth = Math.max(3, hourWidth * 6 / 8);
                final int minuteAngle = TrigTable.normalize(90 - minute * 6);
                // Drawn after the alarm hands, so the minute and second hands lie on top of them.
                this.drawHand(graphics, this.handColor, this.ringColor, centerX, centerY, minuteLength, minuteWidth, minuteAngle);
                if (showSeconds) {
                    final int secondLength = radius * 19 / 20;
                    final int secondAngle = TrigTable.normalize(90 - second * 6);
                    this.drawHand(graphics, this.handColor, this.ringColor, centerX, centerY, secondLength, 1, secondAngle);
                }
            }
            int buttonBarHeight = 0;
            if (this.app.hasAlarms() && this.hasPointerEvents()) {
                final int translateX = graphics.getTranslateX();
                final int translateY = graphics.getTranslateY();
                // Example on a 240-pixel width: each button is (240 - 30) / 2 = 105 wide, Snooze
                // at x 10 and Stop at x 125, leaving 10-pixel margins and a gap between them.
                final int buttonWidth = (this.canvasWidth - 30) / 2;
                final int buttonHeight = Math.max(ClockCanvas.bigFont.getHeight(), this.canvasHeight / 5);
                if (this.app.getCurrentAlarm() != null) {
                    buttonBarHeight = buttonHeight + 20;
                    final int y = this.canvasHeight - buttonBarHeight + 10;
                    final Area snoozeButton = this.addButton("Snooze", KEY_NUM9, translateX + 10, y + translateY, buttonWidth, buttonHeight);
                    this.drawButton(graphics, ClockCanvas.bigFont, snoozeButton, false);
                    final Area stopButton = this.addButton("Stop", KEY_NUM0, this.canvasWidth / 2 + 5 + translateX, y + translateY, buttonWidth, buttonHeight);
                    this.drawButton(graphics, ClockCanvas.bigFont, stopButton, false);
                    // A whole-canvas region with Integer.MIN_VALUE is added last. While an alarm
                    // is current, pointerPressed turns every key except KEY_NUM0 into KEY_NUM9, so
                    // a touch anywhere but Stop sends the Snooze key.
                    this.addButton(null, Integer.MIN_VALUE, 0, 0, this.canvasWidth, this.canvasHeight);
                }
            }
            if (this.messageOverride != null) {
                alarmText = this.messageOverride;
            }
            if (alarmText != null) {
                Font font = ClockCanvas.bigFont;
                // Text over 64 characters switches to the small font, and it is centred in the
                // height left above the button bar.
                if (alarmText.length() > 64) {
                    font = ClockCanvas.smallFont;
                }
                this.drawText(graphics, font, centerX, (this.canvasHeight - buttonBarHeight) / 2, 0xCCCCCC | this.faceColor, 0, alarmText);
            }
        }
        catch (Throwable t) {
            // Only RuntimeException and Error are thrown on; any other throwable ends paint
            // normally.
            rethrow(t);
        }
    }
    
    /**
     * Cuts at the first character below a space, so any control character ends the line. Example:
     * "Wake\nup" gives "Wake"; a string with none is returned whole.
     */
    private static String firstLine(final String s) {
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) < ' ') {
                return s.substring(0, i);
            }
        }
        return s;
    }
    
    /**
     * Degrees clockwise from twelve, with the hour hand moving half a degree per minute. Example:
     * 14:30 gives 2 * 30 + 30 * 30 / 60 = 60 + 15 = 75.
     */
    private static int clockAngle(final int hour, final int minute) {
        return hour % 12 * 30 + minute * 30 / 60;
    }
    
    /**
     * Adds a leading zero only below 10, so 7 becomes "07" and 12 or 147 are unchanged.
     */
    public static String padTwo(final int n) {
        return ((n < 10) ? "0" : "") + Integer.toString(n);
    }
    
    // The trig table is scaled by 1000
    private static int sinScaled(final int angle, final int length) {
        return (TrigTable.cosine(angle) * length + 500) / 1000;
    }
    
    /**
     * Returns the y offset that pairs with sinScaled's x offset: it reads the table 90 degrees
     * earlier and negates the result. Every point drawn on the dial is built from this pair.
     */
    private int cosScaled(final int angle, final int length) {
        return -sinScaled(angle - 90, length);
    }
    
    /**
     * Only strings of up to 20 characters are cached. Each font's table is cleared once it exceeds
     * 100 entries, just before the new entry is stored, so it never holds more than 101; longer
     * strings are measured on every call.
     */
    private int cachedWidth(final Font font, final String key) {
        if (key.length() <= 20) {
            Hashtable widths = (Hashtable)this.fontWidthCache.get(font);
            Integer n = null;
            if (widths == null) {
                widths = new Hashtable();
                this.fontWidthCache.put(font, widths);
            }
            else {
                n = (Integer)widths.get(key);
            }
            if (n == null) {
                n = new Integer(font.stringWidth(key));
                if (widths.size() > 100) {
                    widths.clear();
                }
                widths.put(key, n);
            }
            return n.intValue();
        }
        return font.stringWidth(key);
    }
    
    /**
     * Fills using the size stored by the last full paint, not the current getWidth and getHeight.
     */
    private void clearBackground(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    }
    
    /**
     * Clears the background, fills the face, then insets it by 3 pixels in the shadow colour. It
     * then loads the face image and animation settings when needed, lays out and draws the image
     * copies, and moves them for the next frame. Any Exception, including a missing image, ends
     * the call quietly with the plain face already drawn.
     */
    private void drawDial(final Graphics graphics, final int radius, final int centerX, final int centerY) {
        final int diameter = radius << 1;
        this.clearBackground(graphics);
        graphics.setColor(this.faceColor);
        graphics.fillArc(centerX - radius + 1, centerY - radius + 1, diameter - 2, diameter - 2, 0, 360);
        graphics.setColor(this.faceShadow);
        graphics.fillArc(centerX - radius + 4, centerY - radius + 4, diameter - 8, diameter - 8, 0, 360);
        if (this.animMode == -1) {
            this.animMode = this.app.getByte(15);
            this.animOffset = (int)this.app.getLong(16, 4);
            this.animRate = (int)this.app.getLong(20, 4);
        }
        try {
            if (this.animMode == 1) {
                return;
            }
            if (this.imagePath == null) {
                return;
            }
            if (!this.imagePath.equals(this.loadedImagePath)) {
                this.loadedImagePath = this.imagePath;
                this.imageSize = 0;
                this.faceImage = LicenceManager.getImage(this.imagePath);
                if (this.faceImage == null) {
                    // The throw is caught at the end of this method. imageSize stays 0 and
                    // loadedImagePath already matches, so later paints stop at the size check
                    // without trying again.
                    throw new Exception(this.imagePath + " not found");
                }
                // The refresh interval follows animRate as soon as an image has loaded.
                this.app.setRefreshInterval(this.animRate);
                this.imageSize = Math.max(this.faceImage.getWidth(), this.faceImage.getHeight());
            }
            if (this.imageSize <= 0) {
                return;
            }
            // Spacing between image centres is one and a half times the image size. Example:
            // imageSize 20 gives spacing 30, and with radius 120 particleLimit is 120 - 15 - 4 =
            // 101.
            final int spacing = this.imageSize * 1500000 / 1000000;
            this.particleLimit = radius - spacing / 2 - 4;
            // The layout is rebuilt only when the mode changes or no copies exist; otherwise the
            // positions moved on earlier frames are kept.
            if (this.animMode != this.lastAnimMode || this.particleCount == 0) {
                this.lastAnimMode = this.animMode;
                if (this.animMode != 0 && this.animMode != 2) {
                    // Ten images at random positions
                    this.particleCount = 10;
                    this.particles = new int[this.particleCount][4];
                    for (int l = 0; l < this.particleCount; ++l) {
                        final int angle = this.randomInt(360);
                        final int minDistance = 10 + spacing / 2;
                        // The distance lies between minDistance and particleLimit. Example:
                        // spacing 30 gives minDistance 25, and randomInt(100) = 50 with
                        // particleLimit 101 gives 25 + 76 * 50 / 100 = 63.
                        final int distance = minDistance + (this.particleLimit - minDistance) * this.randomInt(100) / 100;
                        this.particles[l][0] = angle;
                        this.particles[l][1] = distance;
                        this.particles[l][2] = this.randomInt(16777216);
                        this.particles[l][3] = this.particleSeq++;
                    }
                }
                else {
                    // Images laid out on concentric rings
                    final Vector points = new Vector();
                    final int span = this.particleLimit - 10 - spacing / 2;
                    // If not even one ring fits, a single copy is placed at the centre (angle 0,
                    // distance 0).
                    if (spacing / 2 > this.particleLimit - 10) {
                        points.addElement(new int[] { 0, 0 });
                    }
                    else {
                        // Example with radius 120 and spacing 30: span = 101 - 10 - 15 = 76,
                        // ringCount = 2, ringStart = 25 and ringStep = 76 / 2 - 1 = 37, so rings
                        // sit at 25, 62 and 99, all below the limit of 101.
                        final int ringCount = span / spacing;
                        int ringStart = 10 + spacing / 2;
                        int ringStep;
                        if (ringCount == 0) {
                            ringStart += span / 2;
                            // With no full ring spacing, one ring is placed midway; a step of the
                            // whole radius always passes particleLimit, so the loop runs once.
                            ringStep = radius;
                        }
                        else if (ringCount == 1) {
                            final int inner = radius - 4 - 10;
                            // One ring count instead spreads two rings over the face. Example with
                            // radius 120: inner 106, rings at 36 and 89, the second used only if
                            // it lies below particleLimit.
                            ringStart = inner / 4 + 10;
                            ringStep = inner / 2;
                        }
                        else {
                            ringStep = span / ringCount - 1;
                        }
                        for (int ring = ringStart; ring < this.particleLimit; ring += ringStep) {
                            // Copies per ring are the ring's circumference (6.283194 times its
                            // radius) divided by the spacing. Example: rings 25, 62 and 99 hold 5,
                            // 12 and 20 copies; a result of 0 leaves the inner loop empty, so no
                            // division by zero occurs.
                            final int perRing = ring * 6283194 / 1000000 / spacing;
                            // Rings at an odd radius are rotated by imageSize degrees so
                            // neighbouring rings do not line up; with imageSize 20, rings 25 and
                            // 99 shift by 20 degrees and ring 62 does not.
                            final int ringShift = ring % 2 * this.imageSize;
                            for (int j = 0; j < perRing; ++j) {
                                final int angle = j * 360 / perRing + ringShift;
                                points.addElement(new int[] { angle, ring });
                            }
                        }
                    }
                    this.particleCount = points.size();
                    this.particles = new int[this.particleCount][4];
                    for (int k = 0; k < this.particleCount; ++k) {
                        final int[] point = (int[])points.elementAt(k);
                        this.particles[k][0] = point[0];
                        this.particles[k][1] = point[1];
                        this.particles[k][2] = this.randomInt(16777216);
                        this.particles[k][3] = this.particleSeq++;
                    }
                }
            }
            for (int i = 0; i < this.particleCount; ++i) {
                final int angle = this.particles[i][0];
                final int distance = this.particles[i][1];
                if (distance >= 0) {
                    this.drawImageAt(graphics, centerX, centerY, angle, distance, this.faceImage);
                }
            }
            // Mode 0 keeps the ring layout still; all other modes move the copies after drawing,
            // so the change shows on the next paint.
            if (this.animMode == 0) {
                return;
            }
            this.tickCount += this.particles[this.particleCount - 1][1] != -1 ? 1 : 0;
            for (int k = 0; k < this.particleCount; ++k) {
                int distance = this.particles[k][1];
                if (distance != -1) {
                    int angle = this.particles[k][0];
                    try {
                        if (this.animMode == 3) {
                            // Mode 3 jitters angle and distance by randomInt(offset) - offset / 2
                            // (for offset 3, that is -1, 0 or 1) and clamps the distance between
                            // 10 + imageSize / 2 and particleLimit.
                            angle += this.randomInt(this.animOffset) - this.animOffset / 2;
                            final int moved = distance + (this.randomInt(this.animOffset) - this.animOffset / 2);
                            distance = Math.max(Math.min(moved, this.particleLimit), 10 + this.imageSize / 2);
                        }
                        else if (this.animMode == 4) {
                            angle += this.animOffset;
                            // Mode 4 turns each copy by the offset and pushes it out by a quarter
                            // of its distance. Example: 40 becomes 50; once it passes
                            // particleLimit, it restarts 10 to 19 pixels from the centre at a
                            // random angle.
                            if ((distance += distance / 4) > this.particleLimit) {
                                distance = 10 + this.randomInt(10);
                                angle = this.randomInt(360);
                            }
                        }
                        else if (this.animMode == 2) {
                            angle += this.animOffset;
                        }
                    }
                    catch (Exception ex) {
                        // A step that throws moves its copy to one pixel beyond the dial's
                        // diameter.
                        distance = diameter + 1;
                    }
                    this.particles[k][0] = TrigTable.normalize(angle);
                    this.particles[k][1] = distance;
                    this.particles[k][2] = 0;
                    this.particles[k][3] = 0;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private int randomInt(final int n) {
        int nextInt;
        // Negative draws are negated before the modulo; n of 0 gives 0.
        if ((nextInt = this.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        // For positive n the result lies from 0 to n - 1, so randomInt(360) gives a whole degree.
        return n == 0 ? 0 : nextInt % n;
    }
    
    /**
     * Builds a wedge from lines running from points i pixels either side of the pivot to the tip,
     * for i from 1 to width; the outermost pair uses tickColor as an outline. A half-disc cap at
     * the pivot follows. While snoozeUntil is set, only the outline and cap edge are drawn, so the
     * hand shows hollow. Example: width 3 draws i = 1 and 2 in the hand colour and i = 3 in
     * tickColor.
     */
    private void drawHand(final Graphics graphics, final int color, final int lineColor, final int x, final int y, final int length, final int width, final int angle) {
        final int side = TrigTable.normalize(angle + 90);
        final int back = TrigTable.normalize(angle - 90);
        final boolean hidden = this.snoozeUntil > 0L;
        final int tipX = sinScaled(angle, length);
        final int tipY = this.cosScaled(angle, length);
        for (int i = 1; i <= width; ++i) {
            int edgeColor = color;
            if (i == width) {
                edgeColor = this.tickColor;
            }
            else if (hidden) {
                continue;
            }
            graphics.setColor(edgeColor);
            for (int j = -1; j < 2; j += 2) {
                graphics.drawLine(x + sinScaled(side, i * j), y + this.cosScaled(side, i * j), x + tipX, y + tipY);
            }
        }
        if (!hidden) {
            graphics.setColor(lineColor);
            graphics.drawLine(x, y, x + tipX, y + tipY);
        }
        if (!hidden) {
            graphics.setColor(color);
            // The cap starts at angle - 90 and sweeps -180 degrees, covering the half of the pivot
            // circle on the side away from the tip.
            graphics.fillArc(x - width, y - width, width << 1, width << 1, back, -180);
        }
        graphics.setColor(this.tickColor);
        graphics.drawArc(x - width, y - width, width << 1, width << 1, back, -180);
    }
    
    /**
     * Pads the area by 5 pixels on every side and fills it, then draws a 2-pixel bevel: top and
     * left edges in the colour XOR 0xCCCCCC, bottom and right edges in the colour XOR 0x444444, so
     * the edges contrast with any fill.
     */
    private static void drawFramedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        final int boxWidth = width + 10;
        final int boxHeight = height + 10;
        final int left = x - 5;
        final int top = y - 5;
        graphics.setColor(color);
        graphics.fillRect(left, top, boxWidth, boxHeight);
        for (int i = 0; i < 2; ++i) {
            graphics.setColor(color ^ 0xCCCCCC);
            graphics.drawLine(left + i, top + i, left + boxWidth - i, top + i);
            graphics.drawLine(left + i, top + i, left + i, top + boxHeight - i);
            graphics.setColor(color ^ 0x444444);
            graphics.drawLine(left + boxWidth - i, top + boxHeight - i, left + boxWidth - i, top + i);
            graphics.drawLine(left + boxWidth - i, top + boxHeight - i, left + i, top + boxHeight - i);
        }
    }
    
    /**
     * Splits the text at each newline and wraps every piece to the canvas width minus 10. Each
     * line is centred on centerX, the block is centred on centerY, and it is drawn in colour 0
     * over a framed box. The box starts at the leftmost line and is as wide as the widest one.
     */
    private void drawText(final Graphics graphics, final Font font, final int centerX, final int centerY, final int background, final int flags, final String str) {
        final Vector lines = new Vector();
        int start;
        int newline;
        for (start = 0; (newline = str.indexOf('\n', start)) != -1; start = newline + 1) {
            final Vector wrapped = wrapText(font, this.canvasWidth - 10, str.substring(start, newline));
            for (int j = 0; j < wrapped.size(); ++j) {
                lines.addElement(wrapped.elementAt(j));
            }
        }
        final Vector last = wrapText(font, this.canvasWidth - 10, str.substring(start));
        for (int j = 0; j < last.size(); ++j) {
            lines.addElement(last.elementAt(j));
        }
        final int size = lines.size();
        final int[][] positions = new int[size][2];
        int maxWidth = 0;
        int minX = Integer.MAX_VALUE;
        final int height = font.getHeight();
        for (int k = 0; k < size; ++k) {
            final int lineWidth = this.cachedWidth(font, (String)lines.elementAt(k));
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }
            final int lineX = centerX - (lineWidth + 1) / 2;
            if (lineX < minX) {
                minX = lineX;
            }
            positions[k][0] = lineX;
            // Example: font height 20, 2 lines and centerY 160 give top = 160 - 41 / 2 = 140, so
            // the lines start at y 140 and 160.
            final int top = centerY - (height * size + 1) / 2;
            positions[k][1] = top + height * k;
        }
        drawFramedBox(graphics, minX, positions[0][1], maxWidth, height * size, background);
        graphics.setFont(font);
        graphics.setColor(0);
        for (int l = 0; l < size; ++l) {
            graphics.drawString((String)lines.elementAt(l), positions[l][0], positions[l][1], Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Greedy wrap measured after every character: once the line overflows, it breaks after the
     * last space, keeping that space at the line end, or else before the overflowing character.
     * Example: if "ab cd" fits but "ab cd e" does not, the first line is "ab cd " and the next
     * starts at "e".
     */
    private static Vector wrapText(final Font font, final int maxWidth, final String s) {
        final Vector lines = new Vector();
        final int length = s.length();
        int lineStart = 0;
        int lastSpace = -1;
        int pos = 0;
        while (pos < length) {
            if (s.charAt(pos++) == ' ') {
                if (pos == lineStart + 1) {
                    // Skip leading spaces of a line
                    ++lineStart;
                    continue;
                }
                lastSpace = pos - 1;
            }
            // substringWidth measures only the current line from lineStart, so earlier lines do
            // not affect the test.
            if (font.substringWidth(s, lineStart, pos - lineStart) > maxWidth) {
                if (lastSpace == -1) {
                    --pos;
                }
                else {
                    pos = lastSpace + 1;
                }
                lines.addElement(s.substring(lineStart, pos));
                lineStart = pos;
                lastSpace = -1;
            }
        }
        // Whatever remains after the loop becomes the last line; an empty input yields an empty
        // Vector.
        if (pos - lineStart > 0) {
            lines.addElement(s.substring(lineStart, pos));
        }
        return lines;
    }
    
    /**
     * Centres the image on the point at the given angle and distance from (x, y); a null image
     * draws nothing.
     */
    private void drawImageAt(final Graphics graphics, final int x, final int y, final int angle, final int distance, final Image image) {
        final int imageX = x + sinScaled(angle, distance);
        final int imageY = y + this.cosScaled(angle, distance);
        if (image != null) {
            graphics.drawImage(image, imageX, imageY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    @Override
    protected final void keyPressed(int keyCode) {
        this.app.touchActivity();
        if (this.app.isLocked()) {
            this.showMessage("Screen locked.\nPress Unlock", 2000);
            return;
        }
        this.app.touchActivity();
        // Every raw code goes to checkEngineerCode before any remapping.
        this.app.checkEngineerCode(keyCode);
        // Touch regions report pseudo key codes: 32512 + alarm index, 32544 for the dial
        if (keyCode >= 32512 && keyCode < 32512 + this.app.getAlarmCount()) {
            // Selects the touched alarm by index and absorbs the key, so it never reaches the
            // digit handling or dismissal below.
            this.app.setPendingAlarm(keyCode - 32512);
            keyCode = 0;
        }
        else if (keyCode == 32544) {
            this.app.setPendingAlarm(-1);
            keyCode = 0;
        }
        // Only non-zero keys outside the digit range are translated; getGameAction throws
        // IllegalArgumentException for codes that are not real keys, such as the Integer.MIN_VALUE
        // touch region, and that is caught with the code left unchanged.
        if (keyCode != 0 && (keyCode < KEY_NUM0 || keyCode > KEY_NUM9)) {
            try {
                switch (this.getGameAction(keyCode)) {
                    case UP: {
                        keyCode = KEY_NUM9;
                        break;
                    }
                    case LEFT: {
                        keyCode = KEY_NUM4;
                        break;
                    }
                    case RIGHT: {
                        keyCode = KEY_NUM6;
                        break;
                    }
                    case DOWN: {
                        keyCode = KEY_NUM7;
                        break;
                    }
                    case FIRE: {
                        keyCode = KEY_NUM5;
                        break;
                    }
                    // GAME_A to GAME_C set keyCode to 0, so the method returns at the check below
                    // before the settings are saved or an alarm is dismissed.
                    case GAME_A: {
                        this.setMode(0);
                        keyCode = 0;
                        break;
                    }
                    case GAME_B: {
                        this.setMode(2);
                        keyCode = 0;
                        break;
                    }
                    case GAME_C: {
                        this.setMode(3);
                        keyCode = 0;
                        break;
                    }
                    case GAME_D: {
                        this.setMode(4);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            catch (IllegalArgumentException ex) {}
        }
        if (keyCode == 0) {
            return;
        }
        switch (keyCode) {
            // These keys change nothing here but still go on to the save and dismiss steps; for
            // example the Stop button's KEY_NUM0 reaches dismissAlarm with true.
            case Integer.MIN_VALUE:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM8: {
                break;
            }
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3: {
                // Cycles the mode through 0 to 4, starting from 0 when still unloaded at -1. Modes
                // 2 to 4 also reset rate and offset through setMode.
                if (++this.animMode >= 5) {
                    this.animMode = 0;
                }
                if (this.animMode == 2 || this.animMode == 3 || this.animMode == 4) {
                    this.setMode(this.animMode);
                }
                break;
            }
            case KEY_NUM4: {
                ++this.animOffset;
                break;
            }
            case KEY_NUM5: {
                if (this.snoozeUntil > 0L) {
                    this.snoozeUntil = 0L;
                }
                else {
                    this.snoozeUntil = System.currentTimeMillis() + 3000L;
                }
                this.repaint();
                break;
            }
            case KEY_NUM6: {
                --this.animOffset;
                break;
            }
            case KEY_NUM7: {
                // Doubles the rate while it is below 500, then caps it at 1000: 250, 500, 1000,
                // 1000. A rate of 0 stays 0.
                if (this.animRate < 500) {
                    this.animRate <<= 1;
                    break;
                }
                this.animRate = 1000;
                break;
            }
            case KEY_NUM9: {
                // Halves the rate while it is above 2: 1000, 500, 250. Rates of 1 and 2 are left
                // as they are, and 0 jumps to 500.
                if (this.animRate > 2) {
                    this.animRate /= 2;
                    break;
                }
                if (this.animRate == 0) {
                    this.animRate = 500;
                }
                break;
            }
            default: {
                // Keys with no game action return here, without saving or dismissing.
                if (this.getGameAction(keyCode) == 0) {
                    return;
                }
                break;
            }
        }
        // Settings are written back only once a face image has loaded, and the refresh interval is
        // set to match the new rate.
        if (this.faceImage != null) {
            this.app.setSetting(15, this.animMode);
            this.app.putLong(16, 4, this.animOffset);
            this.app.putLong(20, 4, this.animRate);
            this.app.setRefreshInterval(this.animRate);
        }
        // Integer.MIN_VALUE is no key code, so it is not passed to getGameAction.
        final int gameAction = keyCode == Integer.MIN_VALUE ? 0 : this.getGameAction(keyCode);
        switch (gameAction) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN: {
                // Only when the code is the device's own key for an arrow action does the press
                // end here, leaving any current alarm untouched.
                if (keyCode == this.getKeyCode(gameAction)) {
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (this.app.getCurrentAlarm() != null) {
            // Passes true only for KEY_NUM0, the code of the Stop button.
            this.app.dismissAlarm(keyCode == KEY_NUM0);
        }
        this.repaint();
    }
    
    /**
     * Resets rate and offset to fixed values; it does not save them itself, which is left to the
     * save step in keyPressed.
     */
    private void setMode(final int animMode) {
        this.animMode = animMode;
        this.animRate = 250;
        this.animOffset = 3;
    }
    
    /**
     * The text replaces alarm text and the digital time until clearMessage runs; the app blanks
     * the screen for the given duration.
     */
    public final void showMessage(final String messageOverride, final int duration) {
        this.messageOverride = messageOverride;
        this.app.blankScreenFor(duration);
        this.repaint();
    }
    
    public final void clearMessage() {
        this.messageOverride = null;
        this.repaint();
    }
    
    @Override
    protected final void pointerPressed(final int x, final int y) {
        this.app.touchActivity();
        try {
            if (this.app.isLocked()) {
                this.showMessage("Screen locked.\nPress Unlock", 2000);
                return;
            }
            final Integer nearest = this.touchRegions.findNearest(x, y);
            if (nearest != null) {
                int key = nearest.intValue();
                if (this.app.getCurrentAlarm() != null) {
                    if (key != KEY_NUM0) {
                        key = KEY_NUM9;
                    }
                }
                else {
                    if (key == 32544) {
                        final int dx = x - this.canvasWidth / 2;
                        final int dy = y - this.canvasHeight / 2;
                        final int distanceSquared = dx * dx + dy * dy;
                        // Example with a 54 to 126 band: a touch 100 pixels from the centre has a
                        // squared distance of 10000, between 2916 and 15876, so it keeps the dial
                        // key; touches nearer the centre or beyond the band become
                        // Integer.MIN_VALUE.
                        if (distanceSquared < this.touchInnerRadius * this.touchInnerRadius || distanceSquared > this.touchOuterRadius * this.touchOuterRadius) {
                            key = Integer.MIN_VALUE;
                        }
                    }
                    if (this.heldKey == 0) {
                        this.heldKey = Integer.MIN_VALUE;
                        this.heldUntil = System.currentTimeMillis() + 2000L;
                        this.repaint();
                        key = 0;
                    }
                    else if (key >= 32512) {
                        this.heldKey = key;
                        this.heldUntil = System.currentTimeMillis() + 1000L;
                    }
                    else {
                        this.heldKey = 0;
                        this.heldUntil = 0L;
                    }
                }
                if (key != 0) {
                    // Stored so drawButton shows the target as pressed; it is sent on release.
                    this.pendingKey = key;
                    this.repaint();
                }
            }
        }
        catch (Throwable t) {
            rethrow(t);
        }
    }
    
    @Override
    protected final void pointerReleased(final int x, final int y) {
        this.app.touchActivity();
        // pendingKey is not cleared here; clearPendingKey resets it.
        if (this.pendingKey != 0) {
            this.controller.sendKey(this.pendingKey);
        }
    }
    
    public final void clearPendingKey() {
        this.pendingKey = 0;
    }
    
    /**
     * Checked throwables fall through and the method returns normally.
     */
    public static void rethrow(final Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        }
        if (t instanceof Error) {
            throw (Error)t;
        }
    }
    
    private boolean isKeyHeld(final int key, final long now) {
        // A held Integer.MIN_VALUE matches every key; the hold counts only while heldUntil is
        // later than now.
        return (this.heldKey == Integer.MIN_VALUE || this.heldKey == key) && this.heldUntil > now;
    }
    
    /**
     * Returns true whenever a hold was set on entry, including the call that finds it expired and
     * clears it.
     */
    public final boolean updateHold(final long now) {
        boolean held = false;
        if (this.heldKey != 0) {
            if (this.heldUntil <= now) {
                this.heldUntil = 0L;
                this.heldKey = 0;
            }
            held = true;
        }
        return held;
    }
    
    /**
     * The region is added to touchRegions and also returned, so callers that draw a visible button
     * can pass it to drawButton.
     */
    private Area addButton(final String label, final int key, final int x, final int y, final int width, final int height) {
        final Area button = new Area(label, key, x, y, width, height);
        this.touchRegions.addRegion(button);
        return button;
    }
    
    private void drawButton(final Graphics graphics, final Font font, final Area button, final boolean highlight) {
        // A button shows pressed when its id equals the key from the last pointer press; pressed
        // swaps the fill and border colours.
        final boolean pressed = button.getId() == this.pendingKey;
        final String label = button.getLabel();
        final int bx = button.getLeft();
        final int by = button.getTop();
        final int width = button.getWidth();
        final int height = button.getHeight();
        // Regions were stored with the graphics translation added, so it is subtracted here to
        // draw in canvas coordinates.
        final int left = bx - graphics.getTranslateX();
        final int top = by - graphics.getTranslateY();
        final int frameX = left - 2;
        final int frameY = top - 2;
        final int frameWidth = width + 4;
        final int frameHeight = height + 4;
        int borderColor = 255;
        int fillColor = 95;
        if (pressed) {
            fillColor = 255;
            borderColor = 0;
        }
        // Unlabelled buttons get only the border, drawn 2 pixels outside the area; labels are
        // centred horizontally and vertically.
        if (label != null) {
            graphics.setColor(fillColor);
            graphics.fillRect(frameX, frameY, frameWidth, frameHeight);
        }
        graphics.setColor(borderColor);
        graphics.drawRect(frameX, frameY, frameWidth - 1, frameHeight - 1);
        if (label != null) {
            graphics.setColor(12566272);
            graphics.setFont(font);
            final int textOffset = (height - font.getHeight()) / 2;
            graphics.drawString(label, left + width / 2, top + textOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * With an inner radius of 0, it fills a disc and outlines only its edge. Otherwise it draws
     * one circle per pixel of radius from inner to outer, the two edges in colour 0 and the ones
     * between in the other colour. Example: radii 98 to 106 give nine circles, 98 and 106 in
     * colour 0.
     */
    private static void drawRings(final Graphics graphics, final int x, final int y, final int innerRadius, final int outerRadius) {
        int start = innerRadius;
        if (innerRadius == 0) {
            graphics.setColor(1089400558);
            graphics.fillArc(x - outerRadius, y - outerRadius, outerRadius << 1, outerRadius << 1, 0, 360);
            start = outerRadius;
        }
        for (int r = start; r <= outerRadius; ++r) {
            final int size = r << 1;
            int color;
            if (r != innerRadius && r != outerRadius) {
                color = 1089400558;
            }
            else {
                color = 0;
            }
            graphics.setColor(color);
            graphics.drawArc(x - r, y - r, size, size, 0, 360);
        }
    }
    
    static {
        // The fonts are built once per class and shared by every paint; bigFont's height also sets
        // the minimum height of the Snooze and Stop buttons.
        ClockCanvas.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        ClockCanvas.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        ClockCanvas.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ClockCanvas.calendar = Calendar.getInstance();
    }
}
