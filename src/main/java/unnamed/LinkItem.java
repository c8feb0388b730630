/*
 * Paints a link item as its text at the item's top left, always underlined.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Underlined text.
 */
public final class LinkItem extends ResourceRequestItem
{
   public LinkItem(Chunk owner, int id, int propertyBits)
   {
      super(owner, id, propertyBits);
   }

   void paint(Graphics g)
   {
      // OR adds underline bit 4 and keeps the other style bits.
      prepare(g, style | 4);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
