/*
 * Stand-in for Motorola's full-screen canvas device API, which no registry serves: a plain
 * Canvas that asks for full-screen mode, so the player runs in MicroEmulator.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
	protected FullCn()
	{
		setFullScreenMode(true);
	}
}
