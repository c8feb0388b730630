package unnamed;

/**
 * one frame of a text field: a region of an image, drawn with its hot spot at the sprite position.
 */
public class TextLine
{
	// held image request
	ResourceRequest entry;

	// region offset in the image
	int x;
	int y;

	// region size in pixels
	public int width;
	public int height;

	// hot spot inside the region
	int hotX;
	int hotY;

	// constructor: size and hotSpot pack width/height and hot x/y as high and low 16 bits
	public TextLine(ResourceRequest entry, int x, int y, int size, int hotSpot)
	{
		this.entry = entry;
		this.x = x;
		this.y = y;
		width = size >> 16;
		height = size & 0xFFFF;
		hotX = hotSpot >> 16;
		hotY = hotSpot & 0xFFFF;
	}
}
