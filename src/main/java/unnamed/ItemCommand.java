package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * A command standing for a press on a form item; its label is the item's label.
 */
public class ItemCommand extends Command {

	private Item item;

	public ItemCommand(Item item) {
		super(item.getLabel() == null ? "" : item.getLabel(), Command.ITEM, 1);
		this.item = item;
	}

	public Item getItem() {
		return item;
	}
}
