package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the player in MicroEmulator's Headless launcher, in this JVM, on documents served over
 * HTTP from 127.0.0.1. The MIDlet is loaded by the system class loader, so it is this test's own
 * UJinnMidlet class.
 */
final class Player implements HttpHandler
{
   private final HttpServer server;

   // path -> Vector of byte[] served in turn, the last one from then on
   private final Hashtable files = new Hashtable();

   // paths fetched, in order, without the query
   final Vector requests = new Vector();

   String lastQuery;

   UJinnMidlet midlet;

   Player() throws IOException
   {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", this);
      server.start();
   }

   String url(String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
   }

   Player put(String path, byte[]... versions)
   {
      files.put(path, new Vector(Arrays.asList(versions)));
      return this;
   }

   Player put(String path, Doc... versions)
   {
      byte[][] b = new byte[versions.length][];
      for (int i = 0; i < b.length; i++)
         b[i] = versions[i].build();
      return put(path, b);
   }

   public void handle(HttpExchange ex) throws IOException
   {
      String path = ex.getRequestURI().getPath().substring(1);
      lastQuery = ex.getRequestURI().getQuery();
      requests.addElement(path);
      Vector versions = (Vector) files.get(path);
      byte[] data = versions == null ? null : (byte[]) (versions.size() > 1 ? versions.remove(0) : versions.get(0));
      ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
      if (data != null)
         ex.getResponseBody().write(data);
      ex.close();
   }

   // Starts the player from a JAD naming path as UJinn-Url, with extra JAD lines. The record
   // stores start empty.
   UJinnMidlet start(String path, String... lines) throws IOException
   {
      File jad = File.createTempFile("player", ".jad");
      jad.deleteOnExit();
      StringBuffer text = new StringBuffer("MIDlet-Name: Player\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
         + "MIDlet-1: Player,,unnamed.UJinnMidlet\nUJinn-Url: " + url(path) + "\n");
      for (int i = 0; i < lines.length; i++)
         text.append(lines[i]).append('\n');
      Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
      // a phone starts each launch in a new VM; here the start count and the sprite engine's
      // first interpreter must be cleared
      UJinnMidlet.startCount = 0;
      SpriteEngine.callback = null;
      Headless.main(new String[] {"--appclassloader", "system", "unnamed.UJinnMidlet", "--propertiesjad", jad.getPath()});
      return midlet = (UJinnMidlet) MIDletBridge.getCurrentMIDlet();
   }

   // Launches the MIDlet again in the same emulator, keeping the record stores.
   UJinnMidlet restart()
   {
      UJinnMidlet.startCount = 0;
      SpriteEngine.callback = null;
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      return midlet = (UJinnMidlet) MIDletBridge.getCurrentMIDlet();
   }

   void pause()
   {
      MIDletBridge.getMIDletAccess(midlet).pauseApp();
   }

   void resume() throws Exception
   {
      MIDletBridge.getMIDletAccess(midlet).startApp();
   }

   void close() throws Exception
   {
      if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
         MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      server.stop(0);
   }

   // The items of a stored bag (Integer, String, Boolean or null), or null when it is not stored.
   // Read under the interpreter's lock, so no script is writing it meanwhile.
   Object[] bag(String key) throws Exception
   {
      byte[] data;
      synchronized (midlet.controller)
      {
         data = midlet.loadRecord(key);
      }
      if (data == null)
         return null;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      if (in.readInt() != 105005383)
         throw new IOException("bag magic");
      Object[] items = new Object[in.readShort()];
      for (int i = 0; i < items.length; i++)
      {
         int tag = in.readUnsignedByte();
         if (tag < 64)
            items[i] = new Integer(tag);
         else if (tag == 'I')
            items[i] = new Integer(in.readInt());
         else if (tag == 'S')
            items[i] = in.readUTF();
         else if (tag != 'N')
            items[i] = Boolean.valueOf(tag == 'T');
      }
      return items;
   }

   Object[] awaitBag(String key) throws Exception
   {
      Object[] items;
      for (long end = System.currentTimeMillis() + 5000; (items = bag(key)) == null; )
         tick(end, "bag " + key);
      return items;
   }

   // The names Doc.log appended, space separated.
   String log() throws Exception
   {
      Object[] items = bag("log");
      StringBuffer b = new StringBuffer();
      for (int i = 1; items != null && i < items.length; i++)
         b.append(i > 1 ? " " : "").append(items[i]);
      return b.toString();
   }

   // Waits until name is logged; returns the log.
   String awaitLog(String name) throws Exception
   {
      String log;
      for (long end = System.currentTimeMillis() + 5000; (" " + (log = log()) + " ").indexOf(" " + name + " ") < 0; )
         tick(end, name + " in log \"" + log + "\"");
      return log;
   }

   // Waits until the MIDlet has called notifyDestroyed.
   void awaitQuit() throws Exception
   {
      for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getCurrentMIDlet() == midlet; )
         tick(end, "quit");
   }

   private static void tick(long end, String what) throws InterruptedException
   {
      if (System.currentTimeMillis() > end)
         throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(10);
   }
}
