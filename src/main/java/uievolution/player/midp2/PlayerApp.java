package uievolution.player.midp2;

import javax.microedition.midlet.MIDlet;

/**
 * The player's MIDlet base; canvases hold the running player under this type.
 */
public abstract class PlayerApp extends MIDlet
{
}
