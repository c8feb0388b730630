package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A box, ticked when the state is true, with the label after it.
 */
public class CheckItem extends ResourceRequestItem
{
   private boolean state;

   public CheckItem(Chunk owner, int id, int propertyBits)
   {
      super(owner, id, propertyBits);
   }

   void pop(ScriptInterpreter interp, int bit)
   {
      if (bit == 7)
         state = interp.popBoolean();
      else
         super.pop(interp, bit);
   }

   // The mark is as high as a line of the font.
   void paint(Graphics g)
   {
      int s = UJinnMidlet.getFontHeight(prepare(g, style));
      mark(g, s, state);
      g.drawString(text, x + s + 2, y, Graphics.TOP | Graphics.LEFT);
   }

   void mark(Graphics g, int s, boolean state)
   {
      g.drawRect(x, y, s - 1, s - 1);
      if (state)
      {
         g.drawLine(x + 2, y + s / 2, x + s / 2 - 1, y + s - 3);
         g.drawLine(x + s / 2 - 1, y + s - 3, x + s - 3, y + 2);
      }
   }
}
