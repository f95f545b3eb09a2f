/*
 * Base RecordHandler holding a title and the DisplayController shared for the MIDlet. By default
 * handle does nothing and respond returns null, so subclasses override only what they use.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class MenuEntry
	implements RecordHandler
{
	public String title;
    public DisplayController manager;

	public MenuEntry(MIDlet midlet, String title)
	{
		this.title = title;
		this.manager = DisplayController.getInstance(midlet);
	}
		
	public void handle(ItemSpec spec) throws Exception
	{
	}

	public String respond(ItemSpec spec) throws Exception
	{
		return null;
	}
}
