package unnamed;

import java.util.Vector;

/**
 * a set of frames cut from images, indexed by line number. Each line holds its image request
 * until it is removed.
 */
public class TextField implements Handle
{
	// list of TextLine instances, null where empty
	private Vector lines = new Vector();

	// put a line at index, returns index or -1 for a negative index
	public int addItem(String url, int index, int size, int hotSpot, int x, int y)
	{
		// reject negative index
		if (index < 0)
		{
			return -1;
		}
		// grow list
		if (index >= lines.size())
		{
			lines.setSize(index + 1);
		}
		// release old line
		removeItem(index);
		// hold image and store line
		lines.setElementAt(new TextLine(SpriteEngine.callback.getVariable(url, null), x, y, size, hotSpot), index);
		return index;
	}

	// remove the line at index
	public void removeItem(int index)
	{
		// get line
		TextLine line = lineAt(index);
		// release image
		if (line != null)
		{
			SpriteEngine.callback.releaseVariable(line.entry, null);
			lines.setElementAt(null, index);
		}
	}

	// remove all lines
	public void clearItems()
	{
		for (int i = 0; i < lines.size(); i++)
		{
			removeItem(i);
		}
		lines.removeAllElements();
	}

	// get the line at index, null when absent
	public TextLine lineAt(int index)
	{
		if (index < 0 || index >= lines.size())
		{
			return null;
		}
		return (TextLine)lines.elementAt(index);
	}
}
