package unnamed;

import java.util.Vector;

/**
 * A state slot whose value selects which of its layers shows.
 */
public final class IndexedSlot extends Variable
{
   // the layer shown now
   public Layer2 layer;

   // layers of active documents that this slot can show
   private final Vector candidates = new Vector(2);

   public IndexedSlot(int[] dims, int type)
   {
      super(dims, type, true);
   }

   public boolean isCompound()
   {
      return true;
   }

   public boolean isIndirect()
   {
      return isArray();
   }

   // Pops the subscripts and returns that element.
   public IndexedSlot resolve(ScriptInterpreter interp)
   {
      return getElement(readIndex(interp));
   }

   public IndexedSlot getElement(int i)
   {
      return ((IndexedSlot[]) value)[i];
   }

   public void attachLayer(Layer2 l)
   {
      candidates.addElement(l);
   }

   public void detachLayer(Layer2 l)
   {
      candidates.removeElement(l);
   }

   // The first candidate whose value equals this slot's value, else null. Strings compare by
   // equals, booleans by their TRUE/FALSE mark.
   public Layer2 resolveLayer()
   {
      for (int i = 0; i < candidates.size(); i++)
      {
         Layer2 l = (Layer2) candidates.elementAt(i);
         if (type == 0 ? l.number == intValue : value.equals(l.text))
            return l;
      }
      return null;
   }
}
