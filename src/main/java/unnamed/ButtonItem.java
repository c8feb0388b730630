/*
 * Paints a button item: an outline over the item's box, with its text centred both ways inside.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An outlined rectangle with its text centred.
 */
public final class ButtonItem extends ResourceRequestItem
{
   public ButtonItem(Chunk owner, int id, int propertyBits)
   {
      super(owner, id, propertyBits);
   }

   void paint(Graphics g)
   {
      Font font = prepare(g, style);
      // One less than the size, since drawRect covers one pixel more than its width and height.
      g.drawRect(x, y, width - 1, height - 1);
      int top = y + (height - UJinnMidlet.getFontHeight(font)) / 2;
      g.drawString(text, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
   }
}
