package unnamed;

/**
 * One event handler of an item; the ranges of an item form a list.
 */
public final class Range
{
   // event group: 0 key or pointer, 12 select, 13 cancel, 10 loaded, 11 failed, 1..5 notices
   public final int tag;

   // non-zero: only the key named by document string second is taken
   private final int option;

   private final int second;

   public final Chunk handler;

   public final Range next;

   private Range(int tag, int option, int second, Chunk handler, Range next)
   {
      this.tag = tag;
      this.option = option;
      this.second = second;
      this.handler = handler;
      this.next = next;
   }

   public static Range create(int tag, int option, int second, Chunk handler, Range next)
   {
      return new Range(tag, option, second, handler, next);
   }

   // The key name is resolved on each test, since only the interpreter knows the key codes.
   public boolean accepts(ScriptInterpreter interp, int key)
   {
      return option == 0 || interp.keyCode(handler.scope.getString(second)) == key;
   }
}
