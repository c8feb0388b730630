package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Underlined text.
 */
public final class LinkItem extends ResourceRequestItem
{
   public LinkItem(Chunk owner, int id, int seq)
   {
      super(owner, id, seq);
   }

   void paint(Graphics g)
   {
      prepare(g, style | 4);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
