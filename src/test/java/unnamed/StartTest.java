/*
 * Checks that launching from a generated JAD fetches the document, sending a device-capability
 * query, and runs its root code. It also checks that pausing the MIDlet holds its timers back
 * until it resumes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The MIDlet starts from its JAD, runs the document's root code, pauses and resumes
public class StartTest extends PlayerTest
{
   @Test
   public void startRunsRootCode() throws Exception
   {
      Doc d = new Doc();
      d.root().openBag("k").push("hello").put(Doc.STR, "k", 0).push(300).put(Doc.INT, "k", 2).saveBag("k").end();
      player.put("start.ujbc", d).start("start.ujbc");
      // Index 1 is never put, so the bag keeps a null there.
      assertArrayEquals(new Object[] {"hello", null, new Integer(300)}, player.awaitBag("k"));
      assertEquals("start.ujbc", player.requests.elementAt(0));
      assertTrue(player.lastQuery, player.lastQuery.startsWith("x-devcap="));
   }

   @Test
   public void pauseHoldsTimerBack() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(Doc.INT);
      int shown = d.pc();
      d.log("timer").end();
      d.root().push(0).store(Doc.INT, s).log("root").end();
      d.layer(s, 0).onShow(600, shown);
      player.put("t.ujbc", d).start("t.ujbc");
      player.awaitLog("root");
      player.pause();
      // 900 ms is past the timer's 600 ms delay, so an empty log shows the pause held the timer
      // back.
      Thread.sleep(900);
      assertEquals("root", player.log());
      player.resume();
      assertEquals("root timer", player.awaitLog("timer"));
   }
}
