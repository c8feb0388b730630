/*
 * Holds the five values of a layer's first binding, fixed once built; the constructor is private,
 * so create is the only way to build one.
 */
package unnamed;

/**
 * The first binding of a layer, kept as read.
 */
public final class Binding
{
   public final int combine;

   public final Chunk locals;

   public final int delta;

   public final int field;

   public final String name;

   private Binding(int combine, Chunk locals, int delta, int field, String name)
   {
      this.combine = combine;
      this.locals = locals;
      this.delta = delta;
      this.field = field;
      this.name = name;
   }

   /**
    * Passes its arguments to the constructor unchanged.
    */
   public static Binding create(int combine, Chunk locals, int delta, int field, String name)
   {
      return new Binding(combine, locals, delta, field, name);
   }
}
