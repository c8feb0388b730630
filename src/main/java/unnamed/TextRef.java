package unnamed;

/**
 * an animation: size frames of a text field from line base, started at frame first.
 */
public class TextRef
{
	// parent field, null once the field is removed
	public TextField owner;

	// first line index in the field
	public int base;

	// frame count
	int size;

	// flags reported when a non-looping animation ends
	public int flags;

	// start frame
	int first;

	// loop condition
	boolean wrap;

	// constructor
	public TextRef(TextField owner, int base, int size, int flags, int first, boolean wrap)
	{
		this.owner = owner;
		this.base = base;
		this.size = size;
		this.flags = flags;
		this.first = first;
		this.wrap = wrap;
	}
}
