/*
 * Routes game-canvas key and pointer events to the UJinnMidlet behind a PlayerApp, translating key
 * codes first. Each press is sent as press then release, and each physical release is sent as
 * keyRepeated.
 */
package unnamed;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Graphics;

import uievolution.player.midp2.PlayerApp;

public final class GameKeyCanvas extends GAMECANVAS
{
	private final PlayerApp app;

	public GameKeyCanvas(PlayerApp app)
	{
		super(false);
		this.app = app;
	}

	public Graphics getGraphics()
	{
		return super.getGraphics();
	}

	public void keyPressed(int keycode)
	{
		keycode = translateKey(keycode);
		((UJinnMidlet)app).keyPressed(keycode);
		((UJinnMidlet)app).keyReleased(keycode);
	}

	public void keyReleased(int keycode)
	{
		keycode = translateKey(keycode);
		((UJinnMidlet)app).keyRepeated(keycode);
	}

	public int translateKey(int keycode)
	{
		// Digits, star and pound keep their codes; other keys take their non-zero game action,
		// else stay raw.
		if (keycode >= KEY_NUM0 && keycode <= KEY_NUM9 || keycode == KEY_POUND || keycode == KEY_STAR)
		{
			// pass through
		}
		else
		{
			int action = getGameAction(keycode);
			if (action != 0)
			{
				keycode = action;
			}
		}
		// This runs after mapping, so a raw -23 that was left unmapped becomes FIRE.
		if (keycode == -23)
		{
			keycode = FIRE;
		}
		return keycode;
	}

	public void pointerPressed(int x, int y)
	{
		((UJinnMidlet)app).pointerInput(x, y);
	}
}
