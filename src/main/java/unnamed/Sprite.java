package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * a sprite of a layer: plays the frames of its current animation at its position. id is its slot
 * in the engine's sprite list.
 */
public class Sprite
{
	// owning layer
	Layer layer;

	// sprite id
	public int id;

	// position in layer coordinates
	public int x;
	public int y;

	// frame index in the current animation
	public int frame;

	// current animation, null when none
	private TextRef ref = null;

	// visible status
	private boolean visible = true;

	// draw box, used when both sizes are above 0
	private int tileX;
	private int tileY;
	private int rectWidth;
	private int rectHeight;
	private boolean wrap;

	// scale in percent and drawRegion transform
	private int scaleX = 100;
	private int scaleY = 100;
	private int transform = 0;

	// resampled copy of scaledLine for the current scale
	private Image scaledImage = null;
	private TextLine scaledLine = null;

	// constructor
	public Sprite(Layer layer, int id)
	{
		this.layer = layer;
		this.id = id;
	}

	// set current animation
	public void attach(TextRef ref)
	{
		this.ref = ref;
		frame = ref.first;
	}

	// drop the animation if it is the current one
	public void detach(TextRef ref)
	{
		if (this.ref == ref)
		{
			this.ref = null;
		}
	}

	// restart the animation
	public void reset()
	{
		if (ref != null)
		{
			frame = ref.first;
		}
	}

	// step to the next frame
	public void update()
	{
		if (ref == null)
		{
			return;
		}
		if (frame + 1 < ref.size)
		{
			// next frame
			frame++;
		}
		else if (ref.wrap)
		{
			// loop
			frame = 0;
		}
		else
		{
			// stay on the last frame and report the end
			frame = ref.size - 1;
			SpriteEngine.instance.reportSprite(this, ref.flags, frame);
		}
	}

	// get the line of the current frame, null when none
	public TextLine currentLine()
	{
		if (ref == null || ref.owner == null)
		{
			return null;
		}
		return ref.owner.lineAt(ref.base + frame);
	}

	// set position
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	// set visible status
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	// set draw box
	public void setRect(int tileX, int tileY, int width, int height, boolean wrap)
	{
		this.tileX = tileX;
		this.tileY = tileY;
		rectWidth = width;
		rectHeight = height;
		this.wrap = wrap;
	}

	// set scale and transform
	public void setScale(int sx, int sy, int transform)
	{
		scaleX = sx;
		scaleY = sy;
		this.transform = transform;
		// drop resampled copy
		scaledLine = null;
		scaledImage = null;
	}

	// draw the current frame with the sprite position at px, py
	public void paint(Graphics g, int px, int py)
	{
		// get frame line
		TextLine line = currentLine();
		if (!visible || line == null)
		{
			return;
		}
		// draw once the image is loaded
		if (!(line.entry.value instanceof Image))
		{
			return;
		}
		Image image = (Image)line.entry.value;
		int srcX = line.x;
		int srcY = line.y;
		int w = line.width;
		int h = line.height;
		int hotX = line.hotX;
		int hotY = line.hotY;
		// scaled frames are drawn from a resampled copy
		if (scaleX != 100 || scaleY != 100)
		{
			w = line.width * scaleX / 100;
			h = line.height * scaleY / 100;
			if (w <= 0 || h <= 0)
			{
				return;
			}
			if (scaledLine != line)
			{
				// nearest pixel resample
				int[] src = new int[line.width * line.height];
				image.getRGB(src, 0, line.width, line.x, line.y, line.width, line.height);
				int[] dst = new int[w * h];
				for (int j = 0; j < h; j++)
				{
					for (int i = 0; i < w; i++)
					{
						dst[j * w + i] = src[(j * line.height / h) * line.width + i * line.width / w];
					}
				}
				scaledImage = Image.createRGBImage(dst, w, h, true);
				scaledLine = line;
			}
			image = scaledImage;
			srcX = 0;
			srcY = 0;
			hotX = hotX * scaleX / 100;
			hotY = hotY * scaleY / 100;
		}
		// move the hot spot with the transform: bit 0 flips y, bit 1 flips x, then bit 2 swaps
		// the axes (the values of the TRANS_ constants of javax.microedition.lcdui.game.Sprite)
		int drawW = w;
		int drawH = h;
		if ((transform & 1) != 0)
		{
			hotY = h - hotY;
		}
		if ((transform & 2) != 0)
		{
			hotX = w - hotX;
		}
		if ((transform & 4) != 0)
		{
			int t = hotX;
			hotX = hotY;
			hotY = t;
			drawW = h;
			drawH = w;
		}
		int anchor = Graphics.TOP | Graphics.LEFT;
		if (rectWidth > 0 && rectHeight > 0)
		{
			// box with its top left at the position, the frame drawn from offset tileX, tileY
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			g.clipRect(px, py, rectWidth, rectHeight);
			if (wrap)
			{
				// repeat from the first tile at or before the box edge
				int startX = px - ((tileX % drawW) + drawW) % drawW;
				int startY = py - ((tileY % drawH) + drawH) % drawH;
				for (int ty = startY; ty < py + rectHeight; ty += drawH)
				{
					for (int tx = startX; tx < px + rectWidth; tx += drawW)
					{
						g.drawRegion(image, srcX, srcY, w, h, transform, tx, ty, anchor);
					}
				}
			}
			else
			{
				g.drawRegion(image, srcX, srcY, w, h, transform, px - tileX, py - tileY, anchor);
			}
			// restore clip
			g.setClip(cx, cy, cw, ch);
		}
		else
		{
			g.drawRegion(image, srcX, srcY, w, h, transform, px - hotX, py - hotY, anchor);
		}
	}
}
