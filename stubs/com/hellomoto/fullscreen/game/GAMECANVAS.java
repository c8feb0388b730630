/*
 * Stand-in for Motorola's full-screen game canvas device API, which no registry serves: a plain
 * GameCanvas, so the player runs in MicroEmulator.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas
{
	protected GAMECANVAS(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
	}
}
