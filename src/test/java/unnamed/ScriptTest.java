/*
 * Each test builds a bytecode document with Doc, serves it through the Player and reads back bag
 * "r", which the script fills and saves, so every result checked is a value the interpreter
 * computed itself. The bag order is the assertion order. Timers are checked through the log bag
 * instead, since their outcome is an order of events.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Script code, built-ins and timers, each through a document the player runs
public class ScriptTest extends PlayerTest
{
   private static final int INT = Doc.INT, STR = Doc.STR, BOOL = Doc.BOOL;

   /**
    * Serves d at one fixed path, starts the MIDlet on it and waits up to five seconds for bag "r"
    * to be stored.
    */
   private Object[] run(Doc d) throws Exception
   {
      player.put("d.ujbc", d).start("d.ujbc");
      return player.awaitBag("r");
   }

   /**
    * Varargs gathers the expected items, boxing int and boolean literals to match what Player.bag
    * decodes.
    */
   private static Object[] items(Object... items)
   {
      return items;
   }

   @Test
   public void literalsArithmeticJumpsSlotsAndCalls() throws Exception
   {
      Doc d = new Doc();
      int i = d.slot(INT), sum = d.slot(INT), s = d.slot(STR), b = d.slot(BOOL), h = d.slot(Doc.HANDLE);
      int a = d.slot(INT, 2, 3);
      // f(x, y) = x - y
      int f = d.func(INT, 2, INT, INT);
      d.load(INT, d.arg(1)).load(INT, d.arg(0)).op(17).end();
      d.root().openBag("r");
      d.push(300).put(INT, "r", 0).push(-5).put(INT, "r", 1);
      // Op 17 takes the value pushed first from the one pushed last: 3 then 10 gives 10 - 3 = 7,
      // the expected item 2.
      d.push(3).push(10).op(17).put(INT, "r", 2).push(5).push(17).op(19).put(INT, "r", 3);
      d.push(5).push(17).op(20).put(INT, "r", 4).push(9).push(4).op(21).put(INT, "r", 5);
      d.push(9).push(4).op(22).put(INT, "r", 6).push(6).push(7).op(18).put(INT, "r", 7);
      d.push(5).push(3).op(33).put(BOOL, "r", 8).push(5).push(3).op(34).put(BOOL, "r", 9);
      // Op 3 pushes true and op 4 false, as SpriteTest's op helper uses them.
      d.push(4).push(4).op(32).put(BOOL, "r", 10).op(4, 3, 35).put(BOOL, "r", 11);
      d.op(4, 3, 36).put(BOOL, "r", 12).op(3, 37).put(BOOL, "r", 13);
      // sum of 5..1 in a loop
      d.push(5).store(INT, i).push(0).store(INT, sum);
      int loop = d.pc();
      // Each pass adds i to sum and decrements i, giving 5 + 4 + 3 + 2 + 1 = 15 once i reaches 0.
      d.load(INT, sum).load(INT, i).op(16).store(INT, sum).push(1).load(INT, i).op(17).store(INT, i);
      // The forward jump's target is left open here and set by land once the loop's end is known.
      int out = d.push(0).load(INT, i).op(34).jump(98);
      d.jump(97, loop).land(out).load(INT, sum).put(INT, "r", 14);
      d.push("ab").store(STR, s).load(STR, s).put(STR, "r", 15);
      d.op(3).store(BOOL, b).load(BOOL, b).put(BOOL, "r", 16);
      d.op(5).store(Doc.HANDLE, h).load(Doc.HANDLE, h).op(38).put(BOOL, "r", 17);
      // a[1][2] = 9: value, subscripts from the last, their count
      d.push(9).push(2).push(1).push(2).store(INT, a).push(2).push(1).push(2).load(INT, a).put(INT, "r", 18);
      d.push(12).op(24).put(STR, "r", 19);
      // Arguments pushed 3 then 10 arrive as arg 1 = 3 and arg 0 = 10, so f returns arg 0 - arg 1
      // = 7.
      d.push(3).push(10).call(INT, f, 2).put(INT, "r", 20);
      d.saveBag("r").end();
      assertArrayEquals(items(300, -5, 7, 3, 2, 4, 9, 42, true, false, true, false, true, false, 15, "ab",
         true, true, 9, "12", 7), run(d));
   }

   @Test
   public void resetClearsAHandleArray()
   {
      Variable h = Variable.createArray(new int[] {2}, Doc.HANDLE, false);
      ((Handle[]) h.value)[1] = new Handle() {};
      // Only the contents are compared, so reset must leave two null slots, whether in place or in
      // a new array.
      h.reset();
      assertArrayEquals(new Handle[2], (Handle[]) h.value);
   }

   @Test
   public void childImportsParentSlotAndFunction() throws Exception
   {
      Doc p = new Doc();
      int n = p.named(Doc.EXPORT, "n", INT);
      p.func(Doc.EXPORT, "twice", INT, 1, INT);
      p.load(INT, p.arg(0)).load(INT, p.arg(0)).op(16).end();
      // The parent sets its exported slot before handing the child's path to built-in 9, so the
      // child sees 21 and twice gives 42.
      p.root().push(21).store(INT, n).push("child.ujbc").push("c").builtin(Doc.VOID, 9, 2).end();
      Doc c = new Doc();
      int cn = c.named(Doc.IMPORT, "n", INT);
      int twice = c.func(Doc.IMPORT, "twice", INT, 1, INT);
      c.root().openBag("r").load(INT, cn).call(INT, twice, 1).put(INT, "r", 0).saveBag("r").end();
      // The child must be served before the parent starts, since the parent's root code fetches
      // it.
      player.put("child.ujbc", c);
      assertArrayEquals(items(42), run(p));
   }

   @Test
   public void builtins() throws Exception
   {
      Doc d = new Doc();
      d.root().openBag("r").push("i").builtin(Doc.VOID, 21, 1).push("w").builtin(Doc.VOID, 22, 1);
      d.push("e").builtin(Doc.VOID, 24, 1);
      d.push("b").push("a").builtin(STR, 0, 2).put(STR, "r", 0).push("x").push("x").builtin(BOOL, 1, 2).put(BOOL, "r", 1);
      d.push("abc").builtin(INT, 2, 1).put(INT, "r", 2).push(1).builtin(INT, 4, 1).put(INT, "r", 3);
      d.push("a b").builtin(STR, 5, 1).put(STR, "r", 4).push(3).push(1).push("hello").builtin(STR, 13, 3).put(STR, "r", 5);
      // "4x" does not parse and gives 0.
      d.push("42").builtin(INT, 14, 1).put(INT, "r", 6).push("4x").builtin(INT, 14, 1).put(INT, "r", 7);
      d.push(0).builtin(INT, 15, 1).put(INT, "r", 8).push(1).builtin(STR, 16, 1).put(STR, "r", 9);
      d.push(3).builtin(BOOL, 20, 1).put(BOOL, "r", 10).push(7).builtin(BOOL, 36, 1).put(BOOL, "r", 11);
      d.push(3).builtin(BOOL, 36, 1).put(BOOL, "r", 12).builtin(INT, 37, 0).put(INT, "r", 13);
      d.push(0).builtin(STR, 74, 1).put(STR, "r", 14).push(1).push("abc").builtin(INT, 81, 2).put(INT, "r", 15);
      d.push("AStar").builtin(BOOL, 84, 1).put(BOOL, "r", 16).push("Foo").builtin(BOOL, 84, 1).put(BOOL, "r", 17);
      // an unknown built-in drops its arguments and gives the default of its type
      d.push(5).builtin(INT, 19, 1).put(INT, "r", 18).builtin(INT, 3, 0).put(INT, "r", 19);
      // face, family, style pushed first, text last
      d.push(0).push(0).push(2).push("abc").builtin(INT, 17, 4).put(INT, "r", 20);
      d.push(0).push(0).push(2).builtin(INT, 18, 3).put(INT, "r", 21);
      d.push(0).push(0).push(0).push(30).push("aa bb cc").builtin(INT, 76, 5).put(INT, "r", 22);
      // bag items: a differently typed or missing item gives the default pushed under key and index
      d.openBag("t").push(7).put(INT, "t", 2).push("def").push(2).push("t").builtin(STR, 29, 3).put(STR, "r", 23);
      d.push(2).push("t").builtin(INT, 30, 2).put(INT, "r", 24).op(3).push(5).push("t").builtin(BOOL, 31, 3).put(BOOL, "r", 25);
      d.push(2).push("t").builtin(BOOL, 33, 2).op(10).push(9).push(2).push("t").builtin(INT, 30, 3).put(INT, "r", 26);
      d.saveBag("t").push("t").builtin(BOOL, 34, 1).put(BOOL, "r", 27);
      d.push(1).push(0).push("t").builtin(BOOL, 27, 3).put(BOOL, "r", 28);
      d.openBag("u").push("u").builtin(BOOL, 35, 1).op(10).push(1).push(0).push("u").builtin(BOOL, 27, 3).put(BOOL, "r", 29);
      d.saveBag("r").end();
      Object[] r = run(d);
      UJinnMidlet m = player.midlet;
      long now = System.currentTimeMillis();
      // Built-in 3 returns the milliseconds of the day, which change between runs, so it is
      // checked within ten seconds and then cleared before the array comparison.
      assertTrue("ms of day " + r[19], Math.abs(now % 86400000 - ((Integer) r[19]).intValue()) < 10000);
      r[19] = null;
      // Font and canvas values come from the MIDlet's own methods, so the expectations hold for
      // whatever font metrics the emulator has.
      assertArrayEquals(items("ab", true, 3, 16807, "a%20b", "el", 42, 0, m.canvasWidth, "png", true, true, false,
         (int) (now / 86400000), "", 98, true, false, 0, null, m.measureText("abc", 0, 0, 2),
         m.getFontHeightForStyle(0, 0, 2), m.getWrappedTextHeight("aa bb cc", 30, 0, 0, 0), "def", 7, true, 9, true,
         false, false), r);
      // Bag t was saved and built-in 34 then returned true for it, yet it is no longer stored once
      // the script has run.
      assertEquals(null, player.bag("t"));
   }

   @Test
   public void timersRunInTimeOrderAndAReplacedTimerIsDropped() throws Exception
   {
      Doc d = new Doc();
      int s1 = d.indexed(INT), s2 = d.indexed(INT), s3 = d.indexed(INT);
      int h300 = d.pc();
      d.log("t300").end();
      int h100 = d.pc();
      d.log("t100").end();
      int h200 = d.pc();
      d.log("t200").end();
      // s2 shows its layer, hides it and shows it again: the first timer is stale
      d.root().push(0).store(INT, s1).push(0).store(INT, s2).push(0).store(INT, s3);
      // Setting s2 to 1 and then back to 0 schedules s2's timer again, which makes the first one
      // stale.
      d.push(1).store(INT, s2).push(0).store(INT, s2).log("root").end();
      d.layer(s1, 0).onShow(300, h300).layer(s2, 0).onShow(100, h100).layer(s3, 0).onShow(200, h200);
      player.put("d.ujbc", d).start("d.ujbc");
      // Waiting for t300, the longest delay, means the shorter timers had their chance. A second
      // t100 would show that the stale timer was not dropped.
      assertEquals("root t100 t200 t300", player.awaitLog("t300"));
   }
}
