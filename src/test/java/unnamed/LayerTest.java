package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

// Layers and their items, each through a document the player runs
public class LayerTest extends PlayerTest
{
   private static final int INT = Doc.INT, STR = Doc.STR;

   private static final int WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

   // an item with no property code
   private static final int[] NONE = {0, 0};

   // Property code pushing v[bit] for each bit given (x, y, width, height, colour, text, style,
   // state, slot), the highest bit first; returns {pc, bits}.
   private static int[] props(Doc d, Object... v)
   {
      int pc = d.pc(), bits = 0;
      for (int bit = v.length; --bit >= 0; )
         if (v[bit] instanceof String)
            d.push((String) v[bit]);
         else if (v[bit] instanceof Boolean)
            d.op(v[bit] == Boolean.TRUE ? 3 : 4);
         else if (v[bit] != null)
            d.push(((Integer) v[bit]).intValue());
      for (int bit = 0; bit < v.length; bit++)
         bits |= v[bit] != null ? 1 << bit : 0;
      d.end();
      return new int[] {pc, bits};
   }

   // A tree item of type (11: a plain one), parent (0 root, else how many items back) and property
   // code, with ranges {tag, key string (-1 any), handler pc}.
   private static int[] item(int type, int parent, int[] props, int... ranges)
   {
      int[] it = new int[4 + ranges.length];
      it[0] = type;
      it[1] = parent;
      it[2] = props[0];
      it[3] = props[1];
      System.arraycopy(ranges, 0, it, 4, ranges.length);
      return it;
   }

   // A handler that logs name.
   private static int logs(Doc d, String name)
   {
      int pc = d.pc();
      d.log(name).end();
      return pc;
   }

   // A handler that puts the key name of its event into item i of bag "r", then logs name.
   private static int keyLogs(Doc d, String name, int i)
   {
      int pc = d.pc();
      d.openBag("r").push(0).builtin(STR, 74, 1).put(STR, "r", i).saveBag("r").log(name).end();
      return pc;
   }

   // Starts d, whose root code ends by showing the layers of slot s (value 0) and logging "root".
   private void show(Doc d, int s) throws Exception
   {
      d.push(0).store(INT, s).log("root").end();
      player.put("d.ujbc", d).start("d.ujbc");
      player.awaitLog("root");
   }

   @Test
   public void storingShowsTheLayerOfTheValueAndHidesTheOneBefore() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), t = d.indexed(INT);
      int show0 = logs(d, "show0"), show1 = logs(d, "show1"), show2 = logs(d, "show2"), k2 = logs(d, "k2");
      int hide = d.pc();
      d.op(40, s).log("hid").end();
      int one = d.pc();
      d.push(1).store(INT, s).log("one").end();
      // 0 runs its handler at once; 1 is replaced by 2 before its timer is due
      d.root().push(0).store(INT, t).push(0).store(INT, s).push(1).store(INT, s).push(2).store(INT, s).log("root").end();
      d.layer(t, 0).tree(item(11, 0, NONE, 0, d.str("5"), hide), item(11, 0, NONE, 0, d.str("6"), one));
      d.layer(s, 0).onShow(0, show0).tree(item(11, 0, NONE, 0, d.str("0"), k2));
      d.layer(s, 1).onShow(150, show1).tree(item(11, 0, NONE, 0, d.str("1"), k2));
      d.layer(s, 2).onShow(0, show2).tree(item(11, 0, NONE, 0, d.str("2"), k2));
      player.put("d.ujbc", d).start("d.ujbc");
      player.awaitLog("root");
      Thread.sleep(300);
      // only 2 answers; 5 hides it, and 6 shows 1, whose handler runs after its delay
      ScriptInterpreter interp = player.midlet.controller;
      interp.queueKey('0');
      interp.queueKey('1');
      interp.queueKey('2');
      interp.queueKey('5');
      interp.queueKey('2');
      interp.queueKey('6');
      assertEquals("show0 show2 root k2 hid one show1", player.awaitLog("show1"));
   }

   private static byte[] png(int w, int h, int rgb) throws Exception
   {
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int x = 0; x < w; x++)
         for (int y = 0; y < h; y++)
            image.setRGB(x, y, rgb);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   private int[] pixels;

   private int width;

   // Paints the player into a new image and keeps its pixels.
   private void paint()
   {
      UJinnMidlet m = player.midlet;
      Image image = Image.createImage(width = m.canvasWidth, m.canvasHeight);
      m.paint(image.getGraphics());
      pixels = new int[width * m.canvasHeight];
      image.getRGB(pixels, 0, width, 0, 0, width, m.canvasHeight);
   }

   private int at(int x, int y)
   {
      return pixels[y * width + x] & 0xFFFFFF;
   }

   // How many pixels of the rectangle are of colour rgb.
   private int ink(int rgb, int x, int y, int w, int h)
   {
      int n = 0;
      for (int i = x; i < x + w; i++)
         for (int j = y; j < y + h; j++)
            n += at(i, j) == rgb ? 1 : 0;
      return n;
   }

   @Test
   public void itemsDrawFromTheirProperties() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT);
      String text = "WW WW WW WW";
      // x, y, width, height, colour, text, style, state
      d.layer(s, 0).tree(item(11, 0, props(d, 0, 0, 20, 10, RED)), item(0, 0, props(d, 30, 0, null, null, null, "i.png")),
         item(4, 0, props(d, 0, 20, null, null, GREEN, text)), item(6, 0, props(d, 90, 20, 40, null, BLUE, text)),
         item(2, 0, props(d, 0, 60, null, null, RED, "link")), item(3, 0, props(d, 90, 60, 60, 30, GREEN, "OK")),
         item(7, 0, props(d, 0, 100, null, null, BLUE, "c", null, true)),
         item(7, 0, props(d, 90, 100, null, null, BLUE, "c", null, false)),
         item(19, 0, props(d, 0, 130, null, null, RED, "r", null, true)),
         item(19, 0, props(d, 90, 130, null, null, RED, "r", null, false)),
         item(1, 0, props(d, 130, 100, 46, null, 0, "a\nb\nc", null, 1)));
      player.put("i.png", png(4, 4, BLUE));
      show(d.root(), s);
      paint();
      for (long end = System.currentTimeMillis() + 5000; at(31, 1) != BLUE; paint())
      {
         assertTrue("image drawn", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
      int f = UJinnMidlet.getFontHeight(UJinnMidlet.createFont(0, 0, 0));
      assertEquals(RED, at(10, 5));
      assertEquals(WHITE, at(25, 5));
      assertEquals(WHITE, at(35, 1));
      // one line, and wrapped to 40
      assertTrue(ink(GREEN, 0, 20, 88, f) > 0);
      assertEquals(0, ink(GREEN, 0, 20 + f, 88, f));
      assertTrue(ink(BLUE, 90, 20 + f, 40, f) > 0);
      assertEquals(0, ink(BLUE, 131, 20, 45, 3 * f));
      // link: underlined
      int most = 0;
      for (int j = 60; j < 60 + f; j++)
         most = Math.max(most, ink(RED, 0, j, 88, 1));
      assertTrue("underline", most >= UJinnMidlet.createFont(0, 4, 0).stringWidth("link"));
      // button: outline and text inside it
      assertEquals(GREEN, at(90, 75));
      assertEquals(GREEN, at(149, 75));
      assertEquals(WHITE, at(91, 61));
      assertTrue(ink(GREEN, 92, 62, 56, 26) > 0);
      // check boxes: ticked, then not; labels after the boxes
      assertEquals(BLUE, at(0, 100 + f / 2));
      assertTrue(ink(BLUE, 1, 101, f - 2, f - 2) > 0);
      assertEquals(0, ink(BLUE, 91, 101, f - 2, f - 2));
      assertTrue(ink(BLUE, 90 + f, 100, 20, f) > 0);
      // radio buttons: filled, then not
      assertEquals(RED, at(f / 2, 130 + f / 2));
      assertEquals(WHITE, at(90 + f / 2, 130 + f / 2));
      // list: line 1 inverted
      assertEquals(WHITE, at(175, 100 + f / 2));
      assertEquals(0, at(175, 100 + f + f / 2));
      assertEquals(WHITE, at(175, 100 + 2 * f + f / 2));
      assertTrue(ink(WHITE, 130, 100 + f, 20, f) > 0);
   }

   // Items answering FIRE in groups 12, 0 and 13 (over one answering it in 0), LEFT and # in group
   // 0, and a tap rectangle.
   private Doc keys()
   {
      Doc d = new Doc();
      int s = d.indexed(INT);
      int fire = d.str("FIRE"), sel = keyLogs(d, "sel", 0), key = keyLogs(d, "key", 1), cancel = keyLogs(d, "cancel", 2);
      d.layer(s, 0).tree(item(11, 0, NONE, 0, fire, logs(d, "under")),
         item(11, 0, NONE, 12, fire, sel, 0, fire, key, 13, fire, cancel), item(11, 0, NONE, 0, d.str("LEFT"),
         keyLogs(d, "left", 3)), item(11, 0, NONE, 0, d.str("#"), keyLogs(d, "pound", 4)),
         item(11, 0, props(d, 0, 0, 20, 20), 0, d.str("GAME_D"), logs(d, "tap")));
      d.root().push(0).store(INT, s).log("root").end();
      return d;
   }

   @Test
   public void keysReachTheItemAnsweringTheirName() throws Exception
   {
      player.put("d.ujbc", keys()).start("d.ujbc");
      player.awaitLog("root");
      FullScreenView c = (FullScreenView) player.midlet.canvas;
      // nothing answers 5
      int[] codes = {c.getKeyCode(Canvas.FIRE), '5', c.getKeyCode(Canvas.LEFT), '#'};
      for (int i = 0; i < codes.length; i++)
      {
         c.keyPressed(codes[i]);
         c.keyReleased(codes[i]);
      }
      assertEquals("root sel key cancel left pound", player.awaitLog("pound"));
      assertArrayEquals(new Object[] {"FIRE", "FIRE", "FIRE", "LEFT", "POUND"}, player.bag("r"));
   }

   @Test
   public void gameKeyCanvasForwardsTranslatedKeysAndTaps() throws Exception
   {
      player.put("d.ujbc", keys()).start("d.ujbc");
      player.awaitLog("root");
      GameKeyCanvas c = new GameKeyCanvas(player.midlet);
      // -23 becomes FIRE
      int[] codes = {-23, c.getKeyCode(Canvas.LEFT), '#'};
      for (int i = 0; i < codes.length; i++)
      {
         c.keyPressed(codes[i]);
         c.keyReleased(codes[i]);
      }
      c.pointerPressed(5, 5);
      assertEquals("root sel key cancel left pound tap", player.awaitLog("tap"));
      assertArrayEquals(new Object[] {"FIRE", "FIRE", "FIRE", "LEFT", "POUND"}, player.bag("r"));
   }

   @Test
   public void tapRunsTheTopmostItemUnderIt() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), a = d.str("GAME_A");
      // b is a child of a; c, on top of both, takes no taps
      d.layer(s, 0).tree(item(11, 0, props(d, 0, 0, 40, 40), 0, a, logs(d, "a")),
         item(11, 1, props(d, 10, 10, 10, 10), 0, a, logs(d, "b")), item(11, 0, props(d, 0, 0, 60, 60), 12, a, logs(d, "c")));
      show(d.root(), s);
      FullScreenView c = (FullScreenView) player.midlet.canvas;
      c.pointerPressed(15, 15);
      c.pointerPressed(35, 35);
      c.pointerPressed(50, 50);
      c.pointerPressed(100, 100);
      assertEquals("root b a", player.awaitLog("a"));
   }

   // The soft button labelled label once there is one, or null once there is none when shown is
   // false. The display changes on its own thread.
   private static J2SESoftButton softKey(String label, boolean shown) throws Exception
   {
      for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10))
      {
         Vector buttons = DeviceFactory.getDevice().getSoftButtons();
         J2SESoftButton found = null;
         for (int i = 0; i < buttons.size(); i++)
         {
            J2SESoftButton b = (J2SESoftButton) buttons.elementAt(i);
            if (b.getCommand() != null && b.getCommand().getLabel().equals(label))
               found = b;
         }
         if ((found != null) == shown)
            return found;
         assertTrue("soft key " + label, System.currentTimeMillis() < end);
      }
   }

   // Presses and releases the soft button that shows label, as a click on it in the window does.
   private static void press(String label) throws Exception
   {
      J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
      J2SESoftButton button = softKey(label, true);
      input.buttonPressed(button, '\0');
      input.buttonReleased(button, '\0');
   }

   private Displayable awaitCurrent(Class type) throws Exception
   {
      Display display = Display.getDisplay(player.midlet);
      for (long end = System.currentTimeMillis() + 5000; !type.isInstance(display.getCurrent()); Thread.sleep(10))
         assertTrue("showing " + type, System.currentTimeMillis() < end);
      return display.getCurrent();
   }

   @Test
   public void softKeysAreTheCommandItemsOfF1AndF2() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), t = d.indexed(INT);
      int next = d.pc();
      d.push(1).store(INT, t).log("next").end();
      d.layer(s, 0).tree(item(8, 0, props(d, null, null, null, null, null, "Back"), 0, d.str("F1"), logs(d, "back")));
      d.layer(t, 0).tree(item(8, 0, props(d, null, null, null, null, null, "Next"), 0, d.str("F2"), next));
      d.root().push(0).store(INT, t);
      show(d, s);
      press("Back");
      // next hides its own layer, and so its soft key
      press("Next");
      assertEquals("root back next", player.awaitLog("next"));
      softKey("Next", false);
      softKey("Back", true);
   }

   @Test
   public void textBoxEditsTheSlotOfItsInputItem() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), v = d.slot(STR);
      int ok = d.pc();
      d.openBag("r").load(STR, v).put(STR, "r", 0).saveBag("r").log("ok").end();
      d.layer(s, 0).tree(item(5, 0, props(d, null, null, null, null, null, "Name", null, null, v)),
         item(8, 0, props(d, null, null, null, null, null, "OK"), 0, d.str("F2"), ok));
      d.root().push("abc").store(STR, v);
      show(d, s);
      UJinnMidlet m = player.midlet;
      TextBox box = (TextBox) awaitCurrent(TextBox.class);
      assertEquals("Name", box.getTitle());
      assertEquals("abc", box.getString());
      box.setString("typed");
      press("OK");
      assertEquals("root ok", player.awaitLog("ok"));
      assertArrayEquals(new Object[] {"typed"}, player.bag("r"));
      assertEquals(m.canvas, awaitCurrent(FullScreenView.class));
   }

   @Test
   public void loaderItemRunsItsLoadedOrFailedHandler() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT);
      d.layer(s, 0).tree(item(10, 0, props(d, null, null, null, null, null, "p.ujbc"), 10, -1, logs(d, "loaded"), 11, -1,
         logs(d, "failed1")), item(10, 0, props(d, null, null, null, null, null, "none.ujbc"), 10, -1, logs(d, "loaded2"), 11,
         -1, logs(d, "failed")));
      player.put("p.ujbc", new Doc());
      show(d.root(), s);
      assertEquals("root loaded failed", player.awaitLog("failed"));
   }

   @Test
   public void extensionEventRunsTheHandlerItsGuardChooses() throws Exception
   {
      Doc d = new Doc();
      int s = d.indexed(INT), t = d.indexed(INT);
      int guard = d.pc();
      // this guard takes the calls for the null handle only
      d.op(5).end();
      d.layer(s, 0).attr("Ext", 3, 0, d.pc(), INT, STR);
      d.openBag("r").load(INT, d.arg(0)).put(INT, "r", 2).load(STR, d.arg(1)).put(STR, "r", 3).saveBag("r").log("any").end();
      d.layer(t, 0).attr("Ext", 3, guard, d.pc(), INT, STR);
      d.openBag("r").load(INT, d.arg(0)).put(INT, "r", 0).load(STR, d.arg(1)).put(STR, "r", 1).saveBag("r").log("null").end();
      d.root().push(0).store(INT, t);
      show(d, s);
      Vector args = new Vector();
      args.addElement(new Integer(7));
      args.addElement("x");
      ScriptInterpreter interp = player.midlet.controller;
      interp.queueBatch("Ext", 3, null, args);
      player.awaitLog("null");
      args = new Vector();
      args.addElement(new Integer(8));
      args.addElement("y");
      interp.queueBatch("Ext", 3, new Handle()
      {
      }, args);
      assertEquals("root null any", player.awaitLog("any"));
      assertArrayEquals(new Object[] {7, "x", 8, "y"}, player.bag("r"));
   }
}
