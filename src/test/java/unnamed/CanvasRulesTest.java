/*
 * Unit checks of TrigTable's cosine and normalize and of HitTestList's touch lookup, with no
 * MIDlet running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the clock face rests on: table trigonometry and touch regions. */
public class CanvasRulesTest {

	@Test
	public void cosineFoldsEveryQuadrant() {
		assertEquals(1000, TrigTable.cosine(0));
		assertEquals(0, TrigTable.cosine(90));
		// Cosine is scaled by 1000 and folded into the first quadrant: cos 120 = -cos 60 = -500.
		assertEquals(-500, TrigTable.cosine(120));
		assertEquals(-940, TrigTable.cosine(200));
		assertEquals(500, TrigTable.cosine(300));
		assertEquals(500, TrigTable.cosine(-60));
		assertEquals(5, TrigTable.normalize(725));
		assertEquals(330, TrigTable.normalize(-30));
	}

	@Test
	public void touchHitsTheContainingRegionWithNearestCentre() {
		HitTestList list = new HitTestList();
		list.addRegion(new Area("Snooze", 57, 0, 0, 100, 100));
		list.addRegion(new Area("Stop", 48, 50, 50, 100, 100));
		// Point (60, 60) lies in both regions, and Snooze's centre (50, 50) is nearer than Stop's
		// centre (100, 100), so 57 is returned.
		assertEquals(new Integer(57), list.findNearest(60, 60));
		assertEquals(new Integer(48), list.findNearest(100, 100));
		assertEquals(new Integer(48), list.findNearest(150, 150));
		assertNull(list.findNearest(200, 10));
		list.setSize(0);
		assertNull(list.findNearest(60, 60));
	}
}
