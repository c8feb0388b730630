package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// The AStar engine, through a document the player runs
public class AStarTest extends PlayerTest
{
   private static final int INT = Doc.INT;

   // Pushes the arguments, the first popped given first, and runs op.
   private static Doc op(Doc d, int op, int... args)
   {
      for (int i = args.length; --i >= 0; )
         d.push(args[i]);
      return d.ext("AStar", op, 0);
   }

   private Object[] run(Doc d) throws Exception
   {
      player.put("d.ujbc", d.saveBag("r").end()).start("d.ujbc");
      return player.awaitBag("r");
   }

   @Test
   public void shortestPathAroundTheBlocks() throws Exception
   {
      // . . . . .
      // S # . # G   over the top is 6 steps and the only way that short; under the blocks is 8
      // . . . # .
      // . . . . .
      Doc d = new Doc();
      d.root().openBag("r");
      op(d, 0, 5, 4);
      op(op(op(d, 1, 1, 1, 0), 1, 3, 1, -1), 1, 3, 2, 0);
      op(d, 2, 0, 1, 4, 1).put(INT, "r", 0);
      // steps 0..7: 0 and 7 are out of range
      for (int i = 0; i <= 7; i++)
         op(op(d, 3, i).put(INT, "r", 1 + 2 * i), 4, i).put(INT, "r", 2 + 2 * i);
      assertArrayEquals(new Object[] {6, -1, -1, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 4, 1, -1, -1}, run(d));
   }

   @Test
   public void walledOffGoalHasNoPath() throws Exception
   {
      // in a 3 x 1 row, blocking the middle cuts the goal off and drops the last path
      Doc d = new Doc();
      d.root().openBag("r");
      op(d, 0, 3, 1);
      op(d, 2, 0, 0, 2, 0).put(INT, "r", 0);
      op(d, 1, 1, 0, 0);
      op(d, 2, 0, 0, 2, 0).put(INT, "r", 1);
      op(d, 3, 1).put(INT, "r", 2);
      op(d, 2, 2, 0, 2, 0).put(INT, "r", 3);
      assertArrayEquals(new Object[] {2, -1, -1, 0}, run(d));
   }
}
