/*
 * Stand-in for Motorola's full-screen canvas device API, which no registry serves: a plain
 * Canvas, so the player runs in MicroEmulator. It asks for no full-screen mode: MicroEmulator
 * shows and fires a canvas's commands on its soft buttons only when the canvas is not full
 * screen, and the player's soft keys are such commands. The canvas is then shorter than the
 * screen; the player reports the size it gets.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
}
