package unnamed;

/**
 * A node of a layer's tree: its event ranges and its children.
 */
public class Match
{
   public Range range;

   // a Match, an Object[] of them, or null
   public Object children;

   // The first range with this tag, else null.
   public Range findRange(int tag)
   {
      Range r = range;
      while (r != null && r.tag != tag)
         r = r.next;
      return r;
   }
}
