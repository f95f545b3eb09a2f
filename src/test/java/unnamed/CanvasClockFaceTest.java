/*
 * Paints the running Alarm Clock MIDlet's clock canvas into an off-screen image at a pinned time
 * and checks sample pixels. setUp takes the app object out of MidletBase by reflection, sets
 * settings 3 to 6 and builds a ClockCanvas on it. Each test picks setting 2, and paintAtThree then
 * shifts Clock to 3:00:00 today, paints and returns the masked pixels. tearDown resets the offset
 * so later tests see real time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The clock canvas of the running Alarm Clock MIDlet painted into a mutable image at 3:00:00, style
 * Luminesc (face 0x0000FF, inner face 0x000033, yellow hands with a green axis line, text boxes
 * 0xCCCCFF), no seconds, no date and no lunar phase.
 */
public class CanvasClockFaceTest {

	private static final int INNER_FACE = 0x000033;
	private static final int TEXT_BOX = 0xCCCCFF;

	private AlarmClockScreen watch;
	private ClockCanvas canvas;

	@Before
	public void setUp() throws Exception {
		Emulator.clearRecordStores();
		Object midlet = Emulator.startMidlet("app.AlarmClock");
		// The app field is private in MidletBase, so it is read by reflection.
		Field f = MidletBase.class.getDeclaredField("app");
		f.setAccessible(true);
		watch = (AlarmClockScreen) f.get(midlet);
		watch.setSetting(3, 1);
		watch.setSetting(4, 1);
		watch.setSetting(5, 1);
		watch.setSetting(6, 0);
		canvas = new ClockCanvas(watch);
	}

	@After
	public void tearDown() {
		Clock.setOffset(0);
		Emulator.stopMidlet();
	}

	/** Paints the face with the clock set to 3:00:00 today; returns the pixels, row by row. */
	private int[] paintAtThree() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 3);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The offset is target minus now, so Clock reads 3:00:00 while the test runs; at 14:20,
		// for example, the offset is minus 11 h 20 min.
		Clock.setOffset(c.getTime().getTime() - System.currentTimeMillis());
		watch.touchActivity();
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		canvas.paint(g);
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so pixels compare with the plain RGB constants; 0xFF000033
			// becomes 0x000033.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	private int at(int[] rgb, int x, int y) {
		// Row-major index: pixel (x, y) sits at y * width + x.
		return rgb[y * canvas.getWidth() + x];
	}

	private int count(int[] rgb, int color) {
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if (rgb[i] == color) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void analogueFaceAtThreeHasMinuteHandUpAndHourHandRight() {
		watch.setSetting(2, 0);
		int[] rgb = paintAtThree();
		int cx = canvas.getWidth() / 2;
		int cy = canvas.getHeight() / 2;
		// The probes at r/2 and r/3 from the centre are expected to land on the hand paths towards
		// 12 and 3 and on bare inner face towards 6 and 9.
		int r = Math.min(cx, cy);
		assertEquals("background", 0xFFFFFF, at(rgb, 0, 0));
		assertNotEquals("minute hand towards 12", INNER_FACE, at(rgb, cx, cy - r / 2));
		assertNotEquals("hour hand towards 3", INNER_FACE, at(rgb, cx + r / 3, cy));
		assertEquals("nothing towards 9", INNER_FACE, at(rgb, cx - r / 2, cy));
		assertEquals("nothing towards 6", INNER_FACE, at(rgb, cx, cy + r / 2));
		assertEquals("no text box", 0, count(rgb, TEXT_BOX));
	}

	@Test
	public void digitalFaceShowsTimeBoxAndNoHands() {
		watch.setSetting(2, 1);
		int[] rgb = paintAtThree();
		int cx = canvas.getWidth() / 2;
		int cy = canvas.getHeight() / 2;
		int r = Math.min(cx, cy);
		assertTrue("time text box", count(rgb, TEXT_BOX) > 0);
		assertEquals("no minute hand", INNER_FACE, at(rgb, cx, cy - r / 2));
		assertEquals("no hour hand", INNER_FACE, at(rgb, cx + r / 2, cy));
	}

	@Test
	public void keyFiveShowsHollowHands() {
		watch.setSetting(2, 0);
		// The key is pressed before paintAtThree, so its state is already set when the face is
		// drawn.
		canvas.keyPressed('5');
		int[] rgb = paintAtThree();
		int cx = canvas.getWidth() / 2;
		int cy = canvas.getHeight() / 2;
		int r = Math.min(cx, cy);
		assertEquals("minute hand axis left empty", INNER_FACE, at(rgb, cx, cy - r / 2));
	}
}
