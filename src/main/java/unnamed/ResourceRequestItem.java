package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An item of a layer. Its property code, at id in the owner's data, pushes the properties named by
 * the bits of propertyBits: 0 x, 1 y, 2 width, 3 height, 4 colour, 5 text, 6 style, 7 state, 8 slot.
 */
public class ResourceRequestItem extends Match
{
   public final Chunk owner;

   public final int id;

   public final int propertyBits;

   public int x;

   public int y;

   public int width;

   public int height;

   // RGB, used only when propertyBits has bit 4
   public int color;

   public String text = "";

   // font bits 1 bold, 2 italic, 4 underlined, plus 8 x size (1 small, 2 large)
   public int style;

   public ResourceRequestItem(Chunk owner, int id, int propertyBits)
   {
      this.owner = owner;
      this.id = id;
      this.propertyBits = propertyBits;
   }

   // Runs the property code and pops its values, lowest bit first.
   void update(ScriptInterpreter interp)
   {
      if (id == 0)
         return;
      interp.runChunk(owner, id);
      for (int bit = 0; (propertyBits >> bit) != 0; bit++)
         if ((propertyBits & (1 << bit)) != 0)
            pop(interp, bit);
   }

   // Pops the property of bit; a property the item does not use is dropped.
   void pop(ScriptInterpreter interp, int bit)
   {
      switch (bit)
      {
         case 0:
            x = interp.popInt();
            break;
         case 1:
            y = interp.popInt();
            break;
         case 2:
            width = interp.popInt();
            break;
         case 3:
            height = interp.popInt();
            break;
         case 4:
            color = interp.popInt();
            break;
         case 5:
            text = interp.popString();
            break;
         case 6:
            style = interp.popInt();
            break;
         default:
            interp.discardN(1 << bit);
      }
   }

   void attach(ScriptInterpreter interp)
   {
   }

   void detach(ScriptInterpreter interp)
   {
   }

   void paint(Graphics g)
   {
      if ((propertyBits & 16) != 0)
      {
         UJinnMidlet.setColor(g, color);
         g.fillRect(x, y, width, height);
      }
   }

   boolean contains(int px, int py)
   {
      return px >= x && py >= y && px < x + width && py < y + height;
   }

   // Sets the colour and the font of the style bits given; returns the font.
   Font prepare(Graphics g, int style)
   {
      Font font = UJinnMidlet.createFont(0, style & 7, style >> 3);
      UJinnMidlet.setColor(g, color);
      g.setFont(font);
      return font;
   }
}
