package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A circle, filled when the state is true, with the label after it.
 */
public final class RadioItem extends ResourceRequestItem
{
   private boolean state;

   public RadioItem(Chunk owner, int id, int seq)
   {
      super(owner, id, seq);
   }

   void pop(ScriptInterpreter interp, int bit)
   {
      if (bit == 7)
         state = interp.popBoolean();
      else
         super.pop(interp, bit);
   }

   // The circle is as high as a line of the font.
   void paint(Graphics g)
   {
      int s = UJinnMidlet.getFontHeight(prepare(g, style));
      g.drawArc(x, y, s - 1, s - 1, 0, 360);
      if (state)
         g.fillArc(x + 3, y + 3, s - 6, s - 6, 0, 360);
      g.drawString(text, x + s + 2, y, Graphics.TOP | Graphics.LEFT);
   }
}
