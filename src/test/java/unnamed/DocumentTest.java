package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

// Navigation, bags across a restart and the resource cache
public class DocumentTest extends PlayerTest
{
   private static final int VOID = Doc.VOID;

   // A document whose root logs name and then runs the built-in, after pushing args.
   private static Doc step(String name, int builtin, String... args)
   {
      Doc d = new Doc();
      d.root().log(name);
      for (int i = 0; i < args.length; i++)
         d.push(args[i]);
      return d.builtin(VOID, builtin, args.length).end();
   }

   @Test
   public void navigation() throws Exception
   {
      // a opens b, which reloads c in its place; c prefetches p and opens child d
      player.put("a_nocache.ujbc", step("a", 6, "b.ujbc"), step("a2", 7));
      player.put("b.ujbc", step("b", 8, "c_nocache.ujbc"));
      Doc c = new Doc();
      c.root().log("c").push("p.ujbc").builtin(VOID, 12, 1).push("d.ujbc").push("k").builtin(VOID, 9, 2).end();
      player.put("c_nocache.ujbc", c, step("c2", 7));
      // d closes itself; a child it then opens is ignored; f replaces c and goes back twice
      Doc d = new Doc();
      d.root().log("d").builtin(VOID, 11, 0).push("e.ujbc").push("k2").builtin(VOID, 9, 2);
      d.push("f.ujbc").builtin(VOID, 6, 1).end();
      player.put("d.ujbc", d).put("e.ujbc", step("e", 7)).put("p.ujbc", step("p", 7)).put("f.ujbc", step("f", 7));
      player.start("a_nocache.ujbc");
      player.awaitQuit();
      assertEquals("a b c d f c2 a2", player.log());
      assertTrue(player.requests.toString(), player.requests.contains("p.ujbc") && player.requests.contains("e.ujbc"));
   }

   @Test
   public void valueEntryWithNoNameLoads() throws Exception
   {
      player.put("v.ujbc", step("v", 7).value()).start("v.ujbc");
      player.awaitQuit();
      assertEquals("v", player.log());
   }

   @Test
   public void closedChildNoLongerTakesKeys() throws Exception
   {
      Doc p = new Doc();
      int s = p.indexed(Doc.INT);
      int close = p.pc();
      p.push("k").builtin(VOID, 10, 1).log("closed").end();
      int end = p.pc();
      p.log("end").end();
      p.root().push(0).store(Doc.INT, s).push("ch.ujbc").push("k").builtin(VOID, 9, 2).log("p").end();
      // an item takes one range a tag: one item a key
      p.layer(s, 0).tree(new int[] {11, 0, 0, 0, 0, p.str("*"), close}, new int[] {11, 0, 0, 0, 0, p.str("0"), end});
      Doc ch = new Doc();
      s = ch.indexed(Doc.INT);
      int hit = ch.pc();
      ch.log("hit").end();
      ch.root().push(0).store(Doc.INT, s).log("ch").end();
      ch.layer(s, 0).tree(new int[] {11, 0, 0, 0, 0, ch.str("#"), hit});
      player.put("p.ujbc", p).put("ch.ujbc", ch).start("p.ujbc");
      player.awaitLog("ch");
      ScriptInterpreter interp = player.midlet.controller;
      interp.queueKey('#');
      player.awaitLog("hit");
      interp.queueKey('*');
      interp.queueKey('#');
      interp.queueKey('0');
      assertEquals("p ch hit closed end", player.awaitLog("end"));
   }

   @Test
   public void bagsAcrossARestart() throws Exception
   {
      Doc first = new Doc();
      first.root().openBag("b").push("kept").put(Doc.STR, "b", 1).saveBag("b").builtin(VOID, 7, 0).end();
      Doc second = new Doc();
      second.root().openBag("b").openBag("r").push(1).push("b").builtin(Doc.STR, 29, 2).put(Doc.STR, "r", 0);
      second.saveBag("r").end();
      player.put("bag_nocache.ujbc", first, second).start("bag_nocache.ujbc");
      player.awaitQuit();
      player.restart();
      assertArrayEquals(new Object[] {"kept"}, player.awaitBag("r"));
   }

   @Test
   public void resourceCache() throws Exception
   {
      // s prefetches q, evicts it and prefetches it again, prefetches n (never kept) and big (over
      // MIDlet-Data-Size), then shows q, which quits
      Doc s = new Doc();
      s.root().push("q.ujbc").builtin(VOID, 12, 1).push("q.ujbc").builtin(VOID, 23, 1).push("q.ujbc").builtin(VOID, 12, 1);
      s.push("n_nocache.bin").builtin(VOID, 12, 1).push("big.bin").builtin(VOID, 12, 1).push("q.ujbc").builtin(VOID, 8, 1).end();
      player.put("s.ujbc", s).put("q.ujbc", step("q", 7));
      player.put("n_nocache.bin", new byte[10]).put("big.bin", new byte[3000]);
      player.start("s.ujbc", "MIDlet-Data-Size: 2000");
      player.awaitQuit();
      assertEquals("[s.ujbc, q.ujbc, q.ujbc, n_nocache.bin, big.bin]", player.requests.toString());
      // quit wrote _Cache: the next start takes s and q from it, but q again after evicting it
      player.requests.clear();
      player.restart();
      player.awaitQuit();
      assertEquals("[q.ujbc, n_nocache.bin, big.bin]", player.requests.toString());
   }

   @Test
   public void cacheStoreAfterASkippedBlockAndAKeyCachedTwice() throws Exception
   {
      Doc s = new Doc();
      player.put("s.ujbc", s.root().log("s").end()).start("s.ujbc", "MIDlet-Data-Size: 2000000");
      player.awaitLog("s");
      // with 1 MB of store space, as MicroEmulator's file store reports, b does not fit, so
      // quitting writes c and none after it
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager()
      {
         public int getSizeAvailable(RecordStoreImpl store)
         {
            return 1048576;
         }
      });
      byte[] a = {1}, c = {3};
      UJinnMidlet m = player.midlet;
      assertTrue(m.putCached("a", a) && m.putCached("b", new byte[1100000]) && m.putCached("c", c));
      m.controller.shutdown();
      player.awaitQuit();
      m = player.restart();
      assertArrayEquals(c, m.getCached("c"));
      assertEquals(null, m.getCached("b"));
      // a block cached twice counts once, so evicting every block finds each of them
      assertTrue(m.putCached("a", a) && m.putCached("a", a) && m.putCached("d", new byte[2000000]));
   }
}
