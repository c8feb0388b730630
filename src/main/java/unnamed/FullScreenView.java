/*
 * Forwards a full-screen canvas's paint, key and pointer events to a UJinnMidlet. Each accepted
 * key press is reported as an immediate press and release, and the physical release is reported as
 * a repeat.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public final class FullScreenView extends FullCn
{
	private final UJinnMidlet controller;

	public FullScreenView(UJinnMidlet controller)
	{
		this.controller = controller;
		// Clears the shared latch so that the first press after construction is forwarded.
		this.controller.keyHeld = false;
	}

	public void paint(Graphics g)
	{
		controller.paint(g);
	}

	public void keyPressed(int keyCode)
	{
		keyCode = passThroughKey(keyCode);
		// keyHeld latches after a forwarded press, so further presses are dropped until
		// keyReleased clears it.
		if (!controller.keyHeld)
		{
			controller.keyPressed(keyCode);
			controller.keyReleased(keyCode);
			controller.keyHeld = true;
		}
	}

	public void keyReleased(int keyCode)
	{
		keyCode = passThroughKey(keyCode);
		controller.keyRepeated(keyCode);
		controller.keyHeld = false;
	}

	private int passThroughKey(int keyCode)
	{
		return keyCode;
	}

	public void pointerPressed(int x, int y)
	{
		controller.pointerInput(x, y);
	}
}
