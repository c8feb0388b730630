package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A circle, filled when the state is true, with the label after it.
 */
public final class RadioItem extends CheckItem
{
   public RadioItem(Chunk owner, int id, int propertyBits)
   {
      super(owner, id, propertyBits);
   }

   void mark(Graphics g, int s, boolean state)
   {
      g.drawArc(x, y, s - 1, s - 1, 0, 360);
      if (state)
         g.fillArc(x + 3, y + 3, s - 6, s - 6, 0, 360);
   }
}
