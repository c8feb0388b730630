package unnamed;

/**
 * One loadable URL and the value loaded from it, with a count of those holding it.
 */
public final class ResourceRequest
{
   // the value of a failed load
   public static final Object EMPTY = new Object();

   public final String name;

   public final String fileName;

   // null while loading, then the document bytes, an Image, or EMPTY
   public Object value;

   private int count;

   public ResourceRequest(String name)
   {
      this.name = name;
      this.fileName = name;
   }

   // Returns the count before it grows.
   public int acquire(boolean force)
   {
      return count++;
   }

   // Returns the count after it drops.
   public int release(boolean force)
   {
      return --count;
   }

   public boolean hasWatchers()
   {
      return count > 0;
   }
}
