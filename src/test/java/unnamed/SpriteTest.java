package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;

// The SpriteV01 engine, through documents the player runs
public class SpriteTest extends PlayerTest
{
   private static final int INT = Doc.INT, H = Doc.HANDLE;

   private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

   // next index of bag "r"
   private int n;

   // Pushes the arguments, the first popped given first (a handle slot as h(slot)), and runs op.
   private static Doc op(Doc d, int op, Object... args)
   {
      for (int i = args.length; --i >= 0; )
      {
         Object a = args[i];
         if (a instanceof int[])
            d.load(H, ((int[]) a)[0]);
         else if (a instanceof String)
            d.push((String) a);
         else if (a instanceof Boolean)
            d.op(((Boolean) a).booleanValue() ? 3 : 4);
         else
            d.push(((Integer) a).intValue());
      }
      return d.ext("SpriteV01", op, 0);
   }

   private static int[] h(int slot)
   {
      return new int[] {slot};
   }

   // Puts the result of op in the next item of bag "r".
   private Doc get(Doc d, int op, Object... args)
   {
      return op(d, op, args).put(INT, "r", n++);
   }

   // A 12 x 4 image: red, green and blue 4 x 4 squares.
   private static byte[] png() throws Exception
   {
      BufferedImage img = new BufferedImage(12, 4, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < 12; x++)
         for (int y = 0; y < 4; y++)
            img.setRGB(x, y, x < 4 ? RED : x < 8 ? GREEN : BLUE);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
   }

   // Frames 0 red, 1 green, 2 blue (4 x 4) and 3 red and green (8 x 4) of s.png, and one
   // animation of each, ids 0 to 3, in a new field stored in f.
   private static void frames(Doc d, int f)
   {
      op(d, 6).store(H, f);
      for (int i = 0; i < 4; i++)
      {
         op(d, 8, h(f), "s.png", i, (i < 3 ? 4 : 8) << 16 | 4, 0, i < 3 ? 4 * i : 0, 0).op(8);
         op(d, 10, h(f), i, 1, 0, 0, false).op(8);
      }
   }

   @Test
   public void framesAnimationsAndSprites() throws Exception
   {
      Doc d = new Doc();
      int l = d.slot(H), f = d.slot(H);
      d.root().openBag("r");
      op(d, 1, 0, 0, 20, 20).store(H, l);
      op(d, 6).store(H, f);
      // frames 0 (4 x 4), 1 (3 x 5), 2 (2 x 1); a negative index or a layer handle gives -1
      get(d, 8, h(f), "s.png", 0, 4 << 16 | 4, 0, 0, 0);
      get(d, 8, h(f), "s.png", 1, 3 << 16 | 5, 0, 4, 0);
      get(d, 8, h(f), "s.png", 2, 2 << 16 | 1, 0, 8, 0);
      get(d, 8, h(f), "s.png", -1, 1, 0, 0, 0);
      get(d, 8, h(l), "s.png", 3, 1, 0, 0, 0);
      // animation 0: frames 0..2 from frame 1, looping; 1: frames 1..2; a layer handle gives -1
      get(d, 10, h(f), 0, 3, 7, 1, true);
      get(d, 10, h(f), 1, 2, 0, 0, false);
      get(d, 10, h(l), 0, 1, 0, 0, false);
      get(d, 12, 0, 1);
      get(d, 13, 0, 1);
      get(d, 12, 1, 1);
      get(d, 12, 2, 0);
      get(d, 13, -1, 0);
      // sprite 0 is removed and its slot reused; a field handle makes no sprite
      get(d, 14, h(l));
      get(d, 14, h(l));
      op(d, 15, 0);
      get(d, 14, h(l));
      get(d, 14, h(f));
      op(d, 16, 1, 0);
      get(d, 25, 1);
      get(d, 27, 1);
      get(d, 28, 1);
      op(d, 21, 1);
      get(d, 25, 1);
      get(d, 27, 1);
      op(d, 21, 1);
      get(d, 25, 1);
      op(d, 18, 1);
      get(d, 25, 1);
      op(d, 20, 1, 7, -3);
      get(d, 23, 1);
      get(d, 24, 1);
      // detaching an animation that is not the current one keeps it
      op(d, 17, 1, 1);
      get(d, 27, 1);
      op(d, 17, 1, 0);
      get(d, 27, 1);
      // its frame removed, a sprite has no size
      op(op(d, 16, 1, 0), 9, h(f), 1);
      get(d, 27, 1);
      // removing animation 0 leaves 1 at id 1; removing the field leaves it no frames
      op(d, 11, 0);
      get(d, 12, 1, 1);
      op(d, 7, h(f));
      get(d, 12, 1, 1);
      get(d, 23, 9);
      get(d, 24, -1);
      get(d, 25, 2);
      get(d, 27, 9);
      get(d, 28, 9);
      op(d, 15, 0);
      get(d, 23, 0);
      player.put("d.ujbc", d.saveBag("r").end()).start("d.ujbc");
      assertArrayEquals(new Object[] {0, 1, 2, -1, -1, 0, 1, -1, 3, 5, 2, 0, 0, 0, 1, 0, -1, 1, 3, 5, 2, 2, 0, 1,
         7, -3, 3, 0, 0, 2, 0, -1, -1, -1, 0, 0, -1}, player.awaitBag("r"));
   }

   // Paints the player into px, 48 x 48, until something other than white shows.
   private void paint(int[] px) throws Exception
   {
      Image img = Image.createImage(48, 48);
      for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10))
      {
         player.midlet.paint(img.getGraphics());
         img.getRGB(px, 0, 48, 0, 0, 48, 48);
         for (int i = 0; i < px.length; i++)
            if ((px[i] & WHITE) != WHITE)
               return;
         if (System.currentTimeMillis() > end)
            throw new AssertionError("nothing drawn");
      }
   }

   @Test
   public void layerDrawsItsVisibleSprites() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), f = d.slot(H), a = d.slot(H), b = d.slot(H);
      int[] c = {d.slot(H), d.slot(H), d.slot(H)};
      // items of type 9 at (0, 0), (0, 20), (0, 40), (10, 40) and (20, 40)
      int[][] items = new int[5][];
      int[] slots = {a, b, c[0], c[1], c[2]};
      for (int i = 0; i < 5; i++)
      {
         items[i] = new int[] {9, 0, d.pc(), 35};
         d.load(H, slots[i]).push(i < 2 ? 20 * i : 40).push(i < 2 ? 0 : 10 * i - 20).end();
      }
      d.root();
      frames(d, f);
      // scrolled to (5, 15) and cut to 12 x 12: red drawn at (10, 10), its right half clipped;
      // green hidden at (1, 1)
      op(d, 1, 10, 20, 30, 30).store(H, a);
      op(op(d, 4, h(a), -5, -5), 5, h(a), 12, 12);
      op(op(op(op(d, 14, h(a)).op(8), 16, 0, 0), 20, 0, 15, 25), 14, h(a)).op(8);
      op(op(op(d, 16, 1, 1), 20, 1, 6, 16), 26, 1, false);
      // red and green twice the size, mirrored, with its hot spot at (20, 20): green from x 4, red
      // from 12; tiled from 4 into a 16 x 4 box at (24, 30): green, red, green
      op(d, 1, 0, 0, 40, 20).store(H, b);
      op(op(op(op(d, 14, h(b)).op(8), 16, 2, 3), 20, 2, 20, 0), 22, 2, 200, 200, 2);
      op(op(op(op(d, 14, h(b)).op(8), 16, 3, 3), 20, 3, 24, 10), 19, 3, 4, 0, 16, 4, true);
      // each of three layers: red at (4, 0), blue at (0, 0), then red removed and green added at
      // (0, 0) in its slot; refreshing or removing a layer orders its sprites by id
      for (int i = 0; i < 3; i++)
      {
         op(d, 1, 0, 0, 8, 4).store(H, c[i]);
         op(op(op(d, 14, h(c[i])).op(8), 16, 4 + 2 * i, 0), 20, 4 + 2 * i, 4, 0);
         op(op(d, 14, h(c[i])).op(8), 16, 5 + 2 * i, 2);
      }
      for (int i = 0; i < 3; i++)
         op(d, 15, 4 + 2 * i);
      for (int i = 0; i < 3; i++)
         op(op(d, 14, h(c[i])).op(8), 16, 4 + 2 * i, 1);
      op(op(d, 2, h(c[0])), 3, h(c[1]));
      d.push(0).store(INT, s).end();
      d.layer(s, 0).tree(items);
      player.put("d.ujbc", d).put("s.png", png()).start("d.ujbc");
      int[] px = new int[48 * 48];
      paint(px);
      int[] checks = {11, 11, RED, 12, 11, WHITE, 2, 2, WHITE, 18, 21, RED, 10, 21, GREEN, 21, 21, WHITE, 25, 31,
         GREEN, 29, 31, RED, 33, 31, GREEN, 1, 41, BLUE, 11, 41, BLUE, 21, 41, GREEN, 5, 41, WHITE, 15, 41, WHITE,
         25, 41, WHITE};
      for (int i = 0; i < checks.length; i += 3)
         assertEquals(checks[i] + ", " + checks[i + 1], Integer.toHexString(checks[i + 2]),
            Integer.toHexString(px[checks[i + 1] * 48 + checks[i]] & WHITE));
   }

   @Test
   public void sequencerTicksUntilAnAnimationEnds() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), l = d.slot(H), f = d.slot(H), count = d.slot(INT);
      // each tick counts and steps sprite 1
      int tick = d.pc();
      d.load(INT, count).push(1).op(16).store(INT, count);
      op(d, 21, 1).openBag("r").load(INT, count).put(INT, "r", 0).saveBag("r").end();
      int ended = d.pc();
      d.layer(s, 0).attr("SpriteV01", 1, 0, tick).attr("SpriteV01", 0, 0, ended, INT, INT, INT);
      // the end of the animation reports id, flags and frame, and stops the clock
      d.openBag("r").load(INT, d.arg(0)).put(INT, "r", 1).load(INT, d.arg(1)).put(INT, "r", 2);
      d.load(INT, d.arg(2)).put(INT, "r", 3).load(INT, count).put(INT, "r", 4);
      op(d, 0, 0).saveBag("r").log("end").end();
      d.root().push(0).store(INT, s);
      op(d, 1, 0, 0, 10, 10).store(H, l);
      frames(d, f);
      // animation 4: frames 0..2, flags 7, not looping
      op(d, 10, h(f), 0, 3, 7, 0, false).op(8);
      op(op(op(d, 14, h(l)).op(8), 14, h(l)).op(8), 16, 1, 4);
      op(d, 0, 100).end();
      player.put("d.ujbc", d).start("d.ujbc");
      player.awaitLog("end");
      Thread.sleep(500);
      assertArrayEquals(new Object[] {3, 1, 7, 2, 3}, player.bag("r"));
   }
}
