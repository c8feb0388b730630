/*
 * Paints text items: type 4 draws the text on one line at the item's top left, and any other type
 * wraps it to the item's width and draws the lines downward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text: type 4 one line, type 6 wrapped to the item's width.
 */
public final class FieldItem extends ResourceRequestItem
{
   private final int type;

   public FieldItem(int type, Chunk owner, int id, int propertyBits)
   {
      super(owner, id, propertyBits);
      this.type = type;
   }

   void paint(Graphics g)
   {
      Font font = prepare(g, style);
      if (type == 4)
      {
         g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      int lineHeight = UJinnMidlet.getFontHeight(font);
      Vector lines = new Vector();
      UJinnMidlet.wrapText(text, width, Integer.MAX_VALUE, font, lineHeight, lines);
      // Each line sits one font height below the one before it, so the third line (i = 2) is drawn
      // at y + 2 × lineHeight.
      for (int i = 0; i < lines.size(); i++)
         g.drawString((String) lines.elementAt(i), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
   }
}
