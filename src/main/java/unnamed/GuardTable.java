package unnamed;

/**
 * Integrity table: every guarded method compares its class's check value with its entry here and
 * returns early on a mismatch. values and guards are the same array under two names.
 */
public final class GuardTable
{
   public static final int[] values = new int[20];

   public static final int[] guards = values;

   static
   {
      values[8] = UJinnMidlet.integrityCheck8;
      values[9] = UJinnMidlet.integrityCheck9;
      values[10] = UJinnMidlet.integrityCheck10;
      values[11] = UJinnMidlet.integrityCheck11;
      values[12] = UJinnMidlet.integrityCheck12;
      values[13] = UJinnMidlet.integrityCheck13;
      values[14] = ResourceScope.guardA;
      values[15] = ResourceScope.guardB;
      values[16] = ResourceScope.guardC;
      values[17] = ResourceScope.guardD;
      values[18] = SpriteEngine.keyA;
      values[19] = SpriteEngine.keyB;
   }

   private final UJinnMidlet midlet;

   public GuardTable(UJinnMidlet midlet)
   {
      this.midlet = midlet;
   }

   // The first start: reads the properties, then creates the canvas and loads the start document.
   public void begin()
   {
      midlet.initialize();
      midlet.startCanvas();
   }
}
