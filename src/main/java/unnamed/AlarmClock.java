/*
 * Adds no members and makes the watch AlarmClock available in package unnamed by subclassing it.
 */
package unnamed;

public class AlarmClock
	extends uk.co.zenleza.midp.watch.AlarmClock
{
}
