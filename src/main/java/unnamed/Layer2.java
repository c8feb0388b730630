package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of a document, shown while its state slot holds its value.
 */
public final class Layer2
{
   // the state slot this layer belongs to
   public final IndexedSlot slot;

   // the slot value that shows this layer
   public final Object text;

   public final int number;

   public boolean active;

   // on-show handler, run at once or after delay ms
   public Chunk onShow;

   public int delay;

   // the timer of the latest show; older timers are stale
   public Event pendingEvent;

   public Binding binding;

   // a Match, an Object[] of them, or null
   public Object tree;

   // the interpreter given to attach, for property code and key names
   private ScriptInterpreter interp;

   // extension handlers and their guards, by key
   private final Hashtable handlers = new Hashtable();

   private final Hashtable guards = new Hashtable();

   // tree walks
   private static final int ATTACH = 0;

   private static final int DETACH = 1;

   private static final int PAINT = 2;

   private static final int KEY = 3;

   private static final int POINT = 4;

   public Layer2(IndexedSlot slot, Object text, int number)
   {
      this.slot = slot;
      this.text = text;
      this.number = number;
   }

   public void bind(Chunk owner, int delay, Chunk onShow)
   {
      this.delay = delay;
      this.onShow = onShow;
   }

   public void addAttribute(String key, Chunk guard, Chunk handler)
   {
      handlers.put(key, handler);
      if (guard != null)
         guards.put(key, guard);
   }

   public Chunk findHandler(String key)
   {
      return (Chunk) handlers.get(key);
   }

   public Chunk findGuard(String key)
   {
      return (Chunk) guards.get(key);
   }

   public void attach(ScriptInterpreter interp, int x, int y, int w, int h)
   {
      active = true;
      this.interp = interp;
      walk(tree, ATTACH, null, 0, 0, null);
      interp.markSoftKeyDirty(0);
      interp.markSoftKeyDirty(1);
      interp.expandDirtyRect(x, y, x + w, y + h);
   }

   public void detach(ScriptInterpreter interp, int x, int y, int w, int h)
   {
      if (!active)
         return;
      active = false;
      // a pending on-show timer goes stale
      pendingEvent = null;
      walk(tree, DETACH, null, 0, 0, null);
      interp.markSoftKeyDirty(0);
      interp.markSoftKeyDirty(1);
      interp.expandDirtyRect(x, y, x + w, y + h);
   }

   public void paint(Object g)
   {
      walk(tree, PAINT, (Graphics) g, 0, 0, null);
   }

   // The last item in paint order whose range for tag takes key, else null.
   public Match hitTest(int tag, int key)
   {
      return walk(tree, KEY, null, tag, key, null);
   }

   // The last item in paint order with a range for tag 0 whose rectangle holds (x, y), else
   // null. A point outside the clip hits nothing.
   public Match hitRect(int x, int y, int cx, int cy, int cw, int ch)
   {
      if (x < cx || y < cy || x >= cx + cw || y >= cy + ch)
         return null;
      return walk(tree, POINT, null, x, y, null);
   }

   // Visits the items in paint order, parents before children. Returns the last item hit, else
   // found.
   private Match walk(Object node, int op, Graphics g, int a, int b, Match found)
   {
      if (node instanceof Object[])
      {
         Object[] list = (Object[]) node;
         for (int i = 0; i < list.length; i++)
            found = walk(list[i], op, g, a, b, found);
         return found;
      }
      if (node == null)
         return found;
      ResourceRequestItem item = (ResourceRequestItem) node;
      switch (op)
      {
         case ATTACH:
            item.update(interp);
            item.attach(interp);
            break;

         case DETACH:
            item.detach(interp);
            break;

         case PAINT:
            item.update(interp);
            item.paint(g);
            break;

         case KEY:
         {
            Range r = item.findRange(a);
            if (r != null && r.accepts(interp, b))
               found = item;
            break;
         }

         default:
         {
            if (item.findRange(0) != null)
            {
               item.update(interp);
               if (item.contains(a, b))
                  found = item;
            }
         }
      }
      return walk(item.children, op, g, a, b, found);
   }
}
