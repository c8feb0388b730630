package unnamed;

/**
 * A piece of code in a document's data, with the parameter and local slots it owns.
 */
public final class Chunk
{
   public final ResourceScope scope;

   public final int offset;

   // result type of a function (0 int, 1 string, 2 boolean), 7 for none
   public final int kind;

   public final int argCount;

   // first owned slot, and how many: parameters first, then locals
   private final int from;

   private final int slots;

   public Chunk(ResourceScope scope, int offset)
   {
      this(scope, offset, 0, 0, 0, 7);
   }

   public Chunk(ResourceScope scope, int offset, int from, int params, int locals, int kind)
   {
      this.scope = scope;
      this.offset = offset;
      this.from = from;
      this.argCount = params;
      this.slots = params + locals;
      this.kind = kind;
   }

   public Variable getSlot(int i)
   {
      return scope.getSlot(from + i);
   }

   // Pops the arguments into the parameters, the top of the stack into the first, and clears the
   // locals.
   public void execute(ScriptInterpreter interp)
   {
      for (int i = 0; i < argCount; i++)
         getSlot(i).read(interp);
      for (int i = argCount; i < slots; i++)
         getSlot(i).reset();
   }

   // Clears the owned slots after a run, so no values are held.
   public void finish()
   {
      for (int i = slots; --i >= 0; )
         getSlot(i).reset();
   }
}
