package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * a viewport onto sprites: x, y is the scroll offset and width x height the visible size.
 * Sprites are drawn in the order they were bound.
 */
public class Layer implements Handle
{
	// scroll offset
	private int x;
	private int y;

	// viewport size
	private int width;
	private int height;

	// list of bound Sprite instances
	private Vector sprites = new Vector();

	// constructor
	public Layer(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// scroll by delta
	public void offsetBy(int dx, int dy)
	{
		x += dx;
		y += dy;
	}

	// set viewport size
	public void resizeTo(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	// bind one sprite
	public void bindSprite(Sprite sprite)
	{
		sprites.addElement(sprite);
	}

	// unbind the sprite with this id
	public void unbindSprite(int id)
	{
		for (int i = sprites.size() - 1; i >= 0; i--)
		{
			if (((Sprite)sprites.elementAt(i)).id == id)
			{
				sprites.removeElementAt(i);
			}
		}
	}

	// rebind from the engine list the sprites of this layer
	public void bindSprites(Vector all)
	{
		sprites.removeAllElements();
		for (int i = 0; i < all.size(); i++)
		{
			Sprite sprite = (Sprite)all.elementAt(i);
			// removed sprites leave null slots
			if (sprite != null && sprite.layer == this)
			{
				sprites.addElement(sprite);
			}
		}
	}

	// detach a text ref from the bound sprites
	public void unbindTextRef(TextRef ref)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			((Sprite)sprites.elementAt(i)).detach(ref);
		}
	}

	// draw the visible sprites with the layer origin at ox, oy
	public void paint(Graphics g, int ox, int oy)
	{
		// keep clip
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(ox, oy, width, height);
		for (int i = 0; i < sprites.size(); i++)
		{
			Sprite sprite = (Sprite)sprites.elementAt(i);
			sprite.paint(g, ox + sprite.x - x, oy + sprite.y - y);
		}
		// restore clip
		g.setClip(cx, cy, cw, ch);
	}
}
