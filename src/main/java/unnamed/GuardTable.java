package unnamed;

/**
 * Integrity table: every guarded method compares its class's check value with its entry here and
 * returns early on a mismatch. values and guards are the same array under two names.
 */
public final class GuardTable
{
   // 8..13 UJinnMidlet's checks, 14..17 ResourceScope's guards, 18..19 SpriteEngine's keys
   public static final int[] values =
   {
      0, 0, 0, 0, 0, 0, 0, 0,
      UJinnMidlet.integrityCheck8, UJinnMidlet.integrityCheck9, UJinnMidlet.integrityCheck10,
      UJinnMidlet.integrityCheck11, UJinnMidlet.integrityCheck12, UJinnMidlet.integrityCheck13,
      ResourceScope.guardA, ResourceScope.guardB, ResourceScope.guardC, ResourceScope.guardD,
      SpriteEngine.keyA, SpriteEngine.keyB
   };

   public static final int[] guards = values;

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
