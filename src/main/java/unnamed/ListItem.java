package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The lines of the text, one under another; the line at the state index is drawn inverted.
 */
public final class ListItem extends ResourceRequestItem
{
   private int state;

   // base is the document URL; a list has no use for it
   public ListItem(Chunk owner, int id, int propertyBits, String base)
   {
      super(owner, id, propertyBits);
   }

   void pop(ScriptInterpreter interp, int bit)
   {
      if (bit == 7)
         state = interp.popInt();
      else
         super.pop(interp, bit);
   }

   void paint(Graphics g)
   {
      int lineHeight = UJinnMidlet.getFontHeight(prepare(g, style));
      int top = y;
      int start = 0;
      for (int i = 0; start <= text.length(); i++)
      {
         int end = text.indexOf('\n', start);
         if (end == -1)
            end = text.length();
         String line = text.substring(start, end);
         if (i == state)
         {
            // the item's colour as background, its inverse for the text
            g.fillRect(x, top, width, lineHeight);
            UJinnMidlet.setColor(g, color ^ 0xFFFFFF);
            g.drawString(line, x, top, Graphics.TOP | Graphics.LEFT);
            UJinnMidlet.setColor(g, color);
         }
         else
            g.drawString(line, x, top, Graphics.TOP | Graphics.LEFT);
         top += lineHeight;
         start = end + 1;
      }
   }
}
