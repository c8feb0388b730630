package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Type 0 draws the image at its text URL; type 9 draws the sprite layer whose handle is its text.
 */
public final class ImageItem extends ResourceRequestItem
{
   private final int type;

   // type 0: the image request held while attached
   private ResourceRequest entry;

   // type 9
   private Layer layer;

   public ImageItem(int type, Chunk owner, int id, int propertyBits)
   {
      super(owner, id, propertyBits);
      this.type = type;
   }

   void pop(ScriptInterpreter interp, int bit)
   {
      if (bit == 5 && type == 9)
         layer = (Layer) interp.popHandle();
      else if (bit == 6)
         interp.discardN(1 << bit);
      else
         super.pop(interp, bit);
   }

   void attach(ScriptInterpreter interp)
   {
      if (type == 0)
      {
         entry = interp.getVariable(ScriptInterpreter.resolveUrl(owner.scope.name, text), null);
         interp.attachVariable(entry);
      }
   }

   void detach(ScriptInterpreter interp)
   {
      if (type == 0)
      {
         interp.detachVariable(entry);
         interp.releaseVariable(entry, null);
      }
   }

   // Nothing shows while the image loads, or when it failed.
   void paint(Graphics g)
   {
      if (type == 9)
      {
         // a handle slot holds null until the script sets it
         if (layer != null)
            layer.paint(g, x, y);
      }
      else if (entry.value instanceof Image)
         g.drawImage((Image) entry.value, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
