/*
 * Runs scripted documents: a loader thread (run) takes URL and owner pairs from loadQueue, fetches
 * their bytes and posts them back as events. A time-ordered event list feeds dispatch, which finds
 * the handler chunk for each event and interprets its bytecode with runChunk. runChunk uses an
 * object stack whose int entries are kept on a parallel int stack. Loaded documents are decoded,
 * queued and activated into the documents list, which lookups search from the end. Cached
 * resources are reference counted in variables, the event list changes under eventHead's lock, and
 * named value bags are saved through host records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptInterpreter implements Runnable
{
   /**
    * Every display, network, cache, storage and logging call goes through this host object.
    */
   private final UJinnMidlet host;

   /**
    * Day number since the epoch, taken at construction. Built-in 3 passes it to timeMinusDays,
    * which gives the milliseconds since that day began.
    */
   private final int epochDay = computeEpochDay();

   /**
    * Names of earlier top-level documents. goBack takes the last one, so this list works as a
    * stack.
    */
   private final Vector history = new Vector();

   /**
    * Active documents in ascending flags order. Hit tests walk it from the end, so a document with
    * higher flags, or one added later with equal flags, is asked first.
    */
   private final Vector documents = new Vector();

   /**
    * Top-level document, which stays null until the first type 0 event activates one, so
    * getCurrentUrl throws before then.
    */
   private ResourceScope currentDocument;

   /**
    * Set to 0 until startDocument, then RUNNING, PAUSED or SHUTDOWN. It is volatile because the
    * loader thread reads it under a different lock than the one that writes it.
    */
   private volatile int state = 0;

   /**
    * Stored as left, top, right, bottom rather than a width and height. dispatch resets it to an
    * empty rectangle after each event, so expandDirtyRect only ever grows it.
    */
   private int[] dirtyRect;

   private int viewWidth;

   private int viewHeight;

   /**
    * False after currentRequest changes until flushRequest has switched the host between text box
    * and canvas.
    */
   private boolean synced = true;

   /**
    * Input item whose text box should be on screen, or null to show the canvas.
    */
   private InputItem currentRequest;

   /**
    * One flag per soft key. flushSoftKeys recomputes the label only for flagged keys.
    */
   private final boolean[] softKeyDirty = new boolean[2];

   private final String[] softKeyLabels = new String[2];

   // event loop states
   private static final int SHUTDOWN = 3;

   /**
    * Data of the event being handled, such as a key name, readable by built-in 74 while the
    * handler runs. dispatch clears it afterwards.
    */
   private Object pendingArg;

   /**
    * Maps an engine name to its lazily created EngineBase instance.
    */
   private Hashtable engines = new Hashtable();

   /**
    * Maps a ResourceRequest to the Vector of owners waiting for its load: documents to decode it,
    * or other items to be sent a type 7 event.
    */
   private final Hashtable waiters = new Hashtable();

   // markers pushed on the value stack for booleans
   public static final Object FALSE_MARK = new Object();

   public static final Object TRUE_MARK = new Object();

   /**
    * Value stored in a request whose load produced no data. It tells failure apart from a null
    * value, which still means the load is pending.
    */
   private static final Object NO_VALUE = ResourceRequest.EMPTY;

   /**
    * Cache of ResourceRequest entries by resolved name, whether referenced or not.
    */
   private final Hashtable variables = new Hashtable();

   /**
    * Names of cached entries that nothing retains, newest first. trimVariables drops names from
    * the end, so the oldest go first.
    */
   private final Vector variableNames = new Vector();

   /**
    * Number of unreferenced cache entries releaseVariable and fetchVariable keep before trimming.
    */
   private final int keepCount;

   private static final int PAUSED = 2;

   /**
    * Sentinel of a circular singly linked list sorted by time. The list is empty when the
    * sentinel's next is itself.
    */
   private final Event eventHead;

   /**
    * Origin of the event timeline. Event times are milliseconds after it, computed in int
    * arithmetic, so the wrapping of the cast clock cancels out in the subtraction.
    */
   private int timeOffset = timeMinusDays(0);

   // marks a value stack slot whose int lives on the int stack
   private static final Object INT_MARK = new Object();

   /**
    * Value stack for the bytecode. An int slot holds INT_MARK and its number sits on intStack, so
    * objects and ints stay in one push order.
    */
   private Object[] stack = new Object[10];

   private int stackTop;

   private int[] intStack = new int[10];

   private int intTop;

   private static final int RUNNING = 1;

   /**
    * Flat queue of pairs: a URL followed by its owner, either a ResourceRequest or RELOAD_MARK.
    */
   private final Vector loadQueue = new Vector();

   /**
    * Owner in loadQueue that makes the loader drop the host's cached copy of the URL instead of
    * loading it.
    */
   private static final Object RELOAD_MARK = new Object();

   /**
    * Loaded bags by key, each a Vector of null, Integer, String, TRUE_MARK or FALSE_MARK.
    */
   private final Hashtable bags = new Hashtable();

   private static int computeEpochDay()
   {
      return (int) (System.currentTimeMillis() / 86400000);
   }

   private static int timeMinusDays(int d)
   {
      return (int) (System.currentTimeMillis() - d * 86400000L);
   }

   /**
    * Builds the interpreter without starting any thread; startDocument does that.
    */
   public ScriptInterpreter(UJinnMidlet host, int keep)
   {
      this.host = host;
      this.keepCount = keep;
      int[] rect = new int[4];
      // The view sizes are still 0 here, so the first dirty rectangle is all zero and empty.
      rect[2] = viewWidth;
      rect[3] = viewHeight;
      dirtyRect = rect;
      // The sentinel points to itself, which makes the event list empty.
      eventHead = new Event(-1, null, 0);
      eventHead.next = eventHead;
   }

   public String getCurrentUrl()
   {
      return currentDocument.name;
   }

   /**
    * Records the canvas size, switches the timeline to RUNNING and requests the first document. It
    * then starts the loader thread (run) and the host's own thread.
    */
   public void startDocument(String url, String path)
   {
      viewWidth = host.getCanvasInfo(0);
      viewHeight = host.getCanvasInfo(1);
      state = RUNNING;
      // The reload pair is queued before the document's load, so the loader clears that cached
      // path first.
      if (path != null)
         enqueueLoad(path, RELOAD_MARK);
      ResourceScope doc = new ResourceScope(url);
      // A dirty document is not recorded in history when it replaces another one.
      doc.dirty = true;
      getVariable(url, doc);
      new Thread(this).start();
      new Thread(host).start();
   }

   public void pause()
   {
      pauseTimeline();
   }

   public void resume()
   {
      resumeTimeline();
   }

   /**
    * Logs the failure to stderr and to the host. After an OutOfMemoryError it first empties the
    * unreferenced cache to free memory.
    */
   public void reportError(String label, Throwable e)
   {
      if (e instanceof OutOfMemoryError)
         trimMemory(true);
      System.err.println(label + ": " + e.getMessage());
      e.printStackTrace();
      host.logError(label, e);
   }

   private synchronized void trimMemory(boolean force)
   {
      // Below 51200 free bytes, or after an OutOfMemoryError, every unreferenced cached variable
      // is dropped. The loader thread calls this too, so it takes the lock that script state
      // changes under.
      if (force || Runtime.getRuntime().freeMemory() < 51200)
         trimAllVariables();
   }

   /**
    * Types 8 to 11 are a load result, a refresh, shutdown and an extension call. Other types come
    * from input or timers.
    */
   public static boolean isDataEvent(int eventType)
   {
      switch (eventType)
      {
         case 8:
         case 9:
         case 10:
         case 11:
            return true;
         default:
            return false;
      }
   }

   /**
    * Only a change of item marks the display out of sync. Calling it again with the same item does
    * nothing.
    */
   public void setRequest(InputItem item)
   {
      if (item != currentRequest)
      {
         currentRequest = item;
         synced = false;
      }
   }

   /**
    * Only clears the request if it is still the current one, so an older item cannot hide a newer
    * text box.
    */
   public void clearRequest(InputItem item)
   {
      if (item == currentRequest)
      {
         currentRequest = null;
         synced = false;
      }
   }

   /**
    * Applies the pending switch once. It shows the text box with the item's url as label and its
    * slot string as text, or else returns to the canvas.
    */
   private void flushRequest()
   {
      if (!synced)
      {
         if (currentRequest != null)
         {
            host.showTextBox(currentRequest.url, currentRequest.slot.getString());
         } else
            host.showCanvas();
         synced = true;
      }
   }

   public static Match createItem(int type, Chunk owner, int id, int propertyBits, ResourceScope doc)
   {
      return UJinnMidlet.createItem(type, owner, id, propertyBits, doc);
   }

   /**
    * For a top-level document, key event -300 is queued first, so it reaches the old document's
    * layers before the new document is activated.
    */
   private void queueDocument(ResourceScope doc)
   {
      if (doc.parent == null)
         queueKey(-300);
      enqueue(new Event(0, doc, 0));
   }

   /**
    * Load results travel as events, so the value is stored and waiters run on the dispatching
    * thread under the interpreter lock, not on the loader thread.
    */
   private void queueVariableSet(ResourceRequest request, Object value)
   {
      enqueue(new Event(8, new Object[]
      {
         request, value
      }, 0));
   }

   /**
    * Type 7 runs the handler of the Match passed as data for range mode. Callers use 10 for a
    * finished load and 11 for a failed one.
    */
   private void queueEvent(int mode, Object data)
   {
      enqueue(new Event(7, data, mode));
   }

   /**
    * Queued shutdown: key -300 and then type 10 run in turn on the event thread.
    */
   public void shutdown()
   {
      queueKey(-300);
      enqueue(new Event(10, null, 0));
   }

   /**
    * Same sequence as shutdown, but run at once on the calling thread without waiting in the
    * queue.
    */
   public void shutdownImmediate()
   {
      dispatchKey(-300);
      dispatch(new Event(10, null, 0));
   }

   public void queueKey(int code)
   {
      enqueue(new Event(3, null, code));
   }

   public void dispatchKey(int code)
   {
      dispatch(new Event(3, UJinnMidlet.keyName(code), code));
   }

   public void dispatchSelect(int code)
   {
      dispatch(new Event(12, UJinnMidlet.keyName(code), code));
   }

   public void dispatchCancel(int code)
   {
      dispatch(new Event(13, UJinnMidlet.keyName(code), code));
   }

   public void queueStringEvent(int type, String data)
   {
      enqueue(new Event(4, data, type));
   }

   private void queueTypedValue(int type, Object data)
   {
      enqueue(new Event(6, data, type));
   }

   /**
    * Packs x into the low 16 bits and y into the high 16. dispatch unpacks both with short casts,
    * so x=10, y=20 gives 1310730 and comes back as 10, 20. Coordinates outside the short range
    * wrap.
    */
   public void dispatchPointer(int x, int y)
   {
      dispatch(new Event(5, null, (x & 0xFFFF) | (y << 16)));
   }

   public void attachVariable(ResourceRequest item)
   {
      host.onResourceStart(item);
   }

   public void detachVariable(ResourceRequest item)
   {
      host.onResourceEnd(item);
   }

   /**
    * Becomes a type 6 event with arg 4, which runs the handler of the first layer answering tag 4
    * with key -1.
    */
   public void queueRefresh()
   {
      queueTypedValue(4, null);
   }

   public void queueClose()
   {
      queueTypedValue(5, null);
   }

   /**
    * Marks the whole view dirty. Type 9 does nothing in dispatch except trigger the repaint step
    * at its end.
    */
   public void refreshView()
   {
      expandDirtyRect(0, 0, viewWidth, viewHeight);
      enqueue(new Event(9, null, 0));
   }

   /**
    * Gives the value to the paint method of every active layer, in document order, lowest flags
    * first.
    */
   public void notifyLayers(Object value)
   {
      int count = documents.size();
      for (int i = 0; i < count; i++)
      {
         Layer2[] nodes = ((ResourceScope) documents.elementAt(i)).layers;
         if (nodes != null)
            for (Layer2 node : nodes)
            {
               if (node.active)
                  node.paint(value);
            }
      }
   }

   public int keyCode(String name)
   {
      return host.keyCode(name);
   }

   /**
    * Returns the first hit from the topmost document, last layer first. Only active layers are
    * asked.
    */
   private Match findLayerAt(int tag, int key)
   {
      int count = documents.size();
      while (--count >= 0)
      {
         Layer2[] nodes = ((ResourceScope) documents.elementAt(count)).layers;
         if (nodes != null)
         {
            int i = nodes.length;
            while (--i >= 0)
            {
               Layer2 node = nodes[i];
               if (node.active)
               {
                  Match item = node.hitTest(tag, key);
                  if (item != null)
                     return item;
               }
            }
         }
      }
      return null;
   }

   /**
    * Finds the topmost active layer with a handler named name. If that layer has a guard, the
    * guard runs and the handle it leaves on the stack is popped. When that handle is not layer,
    * the search goes on to lower layers.
    */
   public Chunk findNode(String name, Handle layer)
   {
      int count = documents.size();
      while (--count >= 0)
      {
         Layer2[] nodes = ((ResourceScope) documents.elementAt(count)).layers;
         if (nodes != null)
         {
            int i = nodes.length;
            while (--i >= 0)
            {
               Layer2 node = nodes[i];
               if (node.active)
               {
                  Chunk chunk = node.findHandler(name);
                  if (chunk != null)
                  {
                     // a guard chunk decides whether this layer takes the call
                     Chunk guard = node.findGuard(name);
                     if (guard != null)
                     {
                        runChunk(guard, 0);
                        if (layer != popHandle())
                           continue;
                     }
                     return chunk;
                  }
               }
            }
         }
      }
      return null;
   }

   /**
    * Hit test of the point against the whole 0 to 65535 area, with the same topmost-first order as
    * findLayerAt.
    */
   private Match findAnyLayerAt(int x, int y)
   {
      int count = documents.size();
      while (--count >= 0)
      {
         Layer2[] nodes = ((ResourceScope) documents.elementAt(count)).layers;
         if (nodes != null)
         {
            int i = nodes.length;
            while (--i >= 0)
            {
               Layer2 node = nodes[i];
               if (node.active)
               {
                  Match item = node.hitRect(x, y, 0, 0, 65535, 65535);
                  if (item != null)
                     return item;
               }
            }
         }
      }
      return null;
   }

   /**
    * The label is recomputed at the next flushSoftKeys, after a handler has run.
    */
   public void markSoftKeyDirty(int index)
   {
      softKeyDirty[index] = true;
   }

   /**
    * Refreshes the flagged soft key labels and calls host.setSoftKeys once, and only if some label
    * actually changed.
    */
   private void flushSoftKeys()
   {
      boolean dirty = false;
      int count = softKeyDirty.length;
      for (int i = 0; i < count; i++)
      {
         if (softKeyDirty[i])
         {
            // Soft key labels come from layers answering the pseudo keys -101 and -102.
            Match item = findLayerAt(0, -101 - i);
            // A hit that is not an InputItem gives no label, the same as no hit.
            String label = (item instanceof InputItem) ? ((InputItem) item).url : null;
            String prev = softKeyLabels[i];
            // Same reference or equal text counts as unchanged. A change between null and text
            // counts as changed.
            if (prev != label && (prev == null || !prev.equals(label)))
            {
               softKeyLabels[i] = label;
               dirty = true;
            }
            softKeyDirty[i] = false;
         }
      }
      if (dirty)
         host.setSoftKeys(softKeyLabels);
   }

   /**
    * Grows the rectangle to cover the given one. The third and fourth arguments are right and
    * bottom edges, not a width and height.
    */
   public void expandDirtyRect(int x, int y, int right, int bottom)
   {
      int[] rect = dirtyRect;
      if (x < rect[0])
         rect[0] = x;
      if (y < rect[1])
         rect[1] = y;
      if (right > rect[2])
         rect[2] = right;
      if (bottom > rect[3])
         rect[3] = bottom;
   }

   /**
    * Handles one event in two phases. Under the interpreter lock it picks the handler chunk by
    * event type, runs it and takes the dirty rectangle. Outside the lock it asks the host to
    * repaint. Any Throwable, including a script exception, is logged as an eval error and the
    * event is dropped.
    */
   public void dispatch(Event ev)
   {
      try
      {
         Chunk code = null;
         int dirtyX;
         int dirtyY;
         int dirtyW;
         int dirtyH;
         synchronized (this)
         {
            int arg = ev.arg;
            switch (ev.type)
            {
               case 0:
               {
                  ResourceScope doc = (ResourceScope) ev.data;
                  // A child whose parent is no longer enabled is not activated, so its root chunk
                  // does not run.
                  if (activateDocument(doc))
                     code = doc.rootChunk;
                  break;
               }

               case 6:
               {
                  pendingArg = ev.data;
                  // Typed host notices (load start 2, end 3, failure 1, refresh 4, close 5) go to
                  // the first layer answering that tag with key -1.
                  Match item = findLayerAt(arg, -1);
                  if (item != null)
                     code = item.findRange(arg).handler;
                  break;
               }

               case 13:
               {
                  pendingArg = ev.data;
                  Match item = findLayerAt(13, arg);
                  if (item != null)
                     code = item.findRange(13).handler;
                  break;
               }

               case 12:
               {
                  pendingArg = ev.data;
                  Match item = findLayerAt(12, arg);
                  if (item != null)
                     code = item.findRange(12).handler;
                  break;
               }

               case 7:
               {
                  code = ((Match) ev.data).findRange(arg).handler;
                  break;
               }

               case 4:
               {
                  // Text entered in the shown box is stored in the item's slot. The box is closed,
                  // and the handler for the key code in arg runs if a layer answers it.
                  if (currentRequest != null)
                  {
                     currentRequest.slot.value = ev.data;
                     clearRequest(currentRequest);
                     Match item = findLayerAt(0, arg);
                     if (item != null)
                        code = item.findRange(0).handler;
                     else
                        flushRequest();
                  }
                  break;
               }

               case 5:
               {
                  // The short casts undo the packing from dispatchPointer and keep the sign of
                  // each coordinate.
                  Match item = findAnyLayerAt((short) arg, (short) (arg >> 16));
                  if (item != null)
                     code = item.findRange(0).handler;
                  break;
               }

               case 3:
               {
                  pendingArg = ev.data;
                  Match item = findLayerAt(0, arg);
                  if (item != null)
                     code = item.findRange(0).handler;
                  else if (arg == -101)
                     goBack();
                  break;
               }

               case 1:
               {
                  Layer2 node = (Layer2) ev.data;
                  // A later show replaces the node's pendingEvent, so an older delayed event finds
                  // a mismatch and is ignored.
                  if (node.pendingEvent == ev)
                     code = node.onShow;
                  break;
               }

               case 8:
               {
                  Object[] pair = (Object[]) ev.data;
                  ResourceRequest request = (ResourceRequest) pair[0];
                  Object value = pair[1];
                  request.value = value;
                  notifyWaiters(request);
                  // After the waiters, images are requested for watchers only when the load
                  // produced data.
                  if (value != NO_VALUE && request.hasWatchers())
                     host.loadImageResource(request);
                  break;
               }

               case 9:
                  break;

               case 10:
               {
                  // Engines are reset, the timeline is stopped and the loader is woken so run can
                  // see SHUTDOWN and return. The return skips the repaint step.
                  resetEngines();
                  markShutdown();
                  wakeLoader();
                  host.quit();
                  return;
               }

               case 11:
               {
                  if (!(ev.data instanceof Batch))
                     throw new Exception("EXTENSION_EVENT arg error");
                  Batch ext = (Batch) ev.data;
                  // Arguments are pushed from last to first, so the first argument ends on top of
                  // the stack.
                  if (ext.args != null)
                  {
                     int i = ext.args.size();
                     while (--i >= 0)
                     {
                        Object obj = ext.args.elementAt(i);
                        if (obj instanceof String)
                           pushString((String) obj);
                        else if (obj instanceof Integer)
                           pushInt(((Integer) obj).intValue());
                        else if (obj instanceof Boolean)
                           pushBoolean(((Boolean) obj).booleanValue());
                        else if (obj instanceof Handle)
                           pushHandle((Handle) obj);
                     }
                  }
                  code = findNode(ext.name, ext.handle);
                  if (code != null)
                  {
                     // After the arguments are pushed, read is called on each of the handler's
                     // argument slots.
                     for (int i = 0; i < code.argCount; i++)
                        code.getSlot(i).read(this);
                  }
                  break;
               }

               default:
                  throw new RuntimeException();
            }

            if (code != null)
            {
               try
               {
                  // The handler runs with the lock held, so the loader's trimMemory and other
                  // dispatch calls wait until it is done.
                  runChunk(code, 0);
               } finally
               {
                  // The stack is cleared even if the script threw, so leftover values never carry
                  // over to the next event.
                  pendingArg = null;
                  clearStack();
               }
               flushSoftKeys();
               flushRequest();
            }

            // The rectangle is copied and reset inside the lock so expansions from other threads
            // land in the next round. For example, 10,20,50,60 repaints 10,20 with size 40 by 40.
            int[] rect = dirtyRect;
            dirtyX = rect[0];
            dirtyY = rect[1];
            dirtyW = rect[2] - dirtyX;
            dirtyH = rect[3] - dirtyY;
            // After the reset the right and bottom edges are smaller than left and top, so without
            // an expansion the width is negative and no repaint happens.
            rect[0] = viewWidth;
            rect[1] = viewHeight;
            rect[2] = 0;
            rect[3] = 0;
         }
         if (dirtyW > 0 && dirtyH > 0)
            host.repaintRegion(dirtyX, dirtyY, dirtyW, dirtyH);
      } catch (Throwable e)
      {
         reportError("Eval Error", e);
      }
   }

   /**
    * Interprets the chunk's bytes from offset plus pc until a 0 opcode. Opcodes with bit 3 clear
    * push or combine values. Others are statements whose low three bits give a value type. A call
    * to a user function recurses through this method, so script call depth uses Java stack.
    */
   public ScriptInterpreter runChunk(Chunk code, int pc)
   {
      ResourceScope doc = code.scope;
      byte[] data = doc.data;
      int cp = code.offset + pc;
      for (int b; (b = data[cp++]) != 0;)
      {
         if ((b & 8) == 0)
         {
            // literals, arithmetic, comparisons and jumps
            switch (b)
            {
               case 1:
               {
                  // Four inline bytes form a big-endian int.
                  int value = ((data[cp++] & 0xFF) << 24) + ((data[cp++] & 0xFF) << 16) + ((data[cp++] & 0xFF) << 8)
                     + (data[cp++] & 0xFF);
                  pushInt(value);
                  break;
               }

               case 2:
               {
                  // One inline byte, sign-extended, so -128 to 127.
                  pushInt(data[cp++]);
                  break;
               }

               case 3:
               {
                  pushBoolean(true);
                  break;
               }

               case 4:
               {
                  pushBoolean(false);
                  break;
               }

               case 5:
               {
                  pushHandle(null);
                  break;
               }

               case 16:
               {
                  // The first popInt is the top of the stack. For 17 this is top minus the value
                  // beneath it: pushing 3 and then 10 gives 7. Division or remainder by a zero top
                  // value throws ArithmeticException, which dispatch reports.
                  pushInt(popInt() + popInt());
                  break;
               }

               case 17:
               {
                  pushInt(popInt() - popInt());
                  break;
               }

               case 18:
               {
                  pushInt(popInt() * popInt());
                  break;
               }

               case 19:
               {
                  pushInt(popInt() / popInt());
                  break;
               }

               case 20:
               {
                  pushInt(popInt() % popInt());
                  break;
               }

               case 21:
               case 22:
               {
                  int left = popInt();
                  int right = popInt();
                  // Opcode 21 keeps the smaller of the two values and 22 the larger. With 4 on top
                  // of 9, opcode 21 gives 4 and 22 gives 9.
                  boolean take = (b == 21) == (left < right);
                  pushInt(take ? left : right);
                  break;
               }

               case 32:
               case 33:
               case 34:
               {
                  int left = popInt();
                  int right = popInt();
                  boolean value;
                  if (b == 32)
                     value = left == right;
                  else if (b == 33)
                     value = left < right;
                  else
                     value = left > right;
                  pushBoolean(value);
                  break;
               }

               case 35:
               case 36:
               case 37:
               {
                  // Bitwise & and | are used so the second operand is always popped. A
                  // short-circuit operator would leave it on the stack whenever the first value
                  // settled the result.
                  boolean a = popBoolean();
                  boolean value;
                  if (b == 35)
                     value = a & popBoolean();
                  else if (b == 36)
                     value = a | popBoolean();
                  else
                     value = !a;
                  pushBoolean(value);
                  break;
               }

               case 38:
               {
                  pushBoolean(popHandle() == null);
                  break;
               }

               case 96:
               case 112:
               {
                  // Opcode 96 reads the string index from one unsigned inline byte, opcode 112
                  // pops it.
                  int index = b == 96 ? data[cp++] & 0xFF : popInt();
                  String value = doc.getString(index);
                  pushString(value);
                  break;
               }

               // 97 jumps always, 98 jumps when the popped condition is false
               case 97:
               case 98:
               {
                  // The offset is a signed byte counted from just after it, so a negative value
                  // loops backwards.
                  int len = data[cp++];
                  if (b == 97 || !popBoolean())
                     cp += len;
                  break;
               }

               case 113:
               case 114:
               {
                  // The offset is popped before the condition, so the condition must be pushed
                  // first.
                  int len = popInt();
                  if (b == 113 || !popBoolean())
                     cp += len;
                  break;
               }

               case 128:
               {
                  break;
               }

               default:
                  throw new RuntimeException();
            }
         } else
         {
            // statements; low three bits give the value type
            int mode = b & 7;
            // Bit 0x10 in a category selects the variant that takes its operand from the stack
            // instead of from inline bytes.
            int category = b & 248;
            statement:
            switch (category)
            {
               case 8:
               {
                  // Mode 0 is int, 1 string, 2 boolean and 4 handle. The same numbering is used
                  // throughout.
                  if (mode == 0)
                     popInt();
                  else if (mode == 1)
                     popString();
                  else if (mode == 2)
                     popBoolean();
                  else if (mode == 4)
                     popHandle();
                  else
                     throw new RuntimeException();
                  continue;
               }

               case 24:
               {
                  // Mode 1 is already a string and stays as it is on the stack.
                  if (mode == 0)
                     pushString(String.valueOf(popInt()));
                  else if (mode == 2)
                     pushString(String.valueOf(popBoolean()));
                  else if (mode == 4)
                     pushString(String.valueOf(popHandle()));
                  else if (mode != 1)
                     throw new RuntimeException();
                  continue;
               }

               case 40:
               case 56:
               case 72:
               case 88:
               case 104:
               case 120:
               {
                  // kind is the category without 0x10: 40 detaches, 72 reads and shows, 104
                  // writes. A plain variable allows only 72 and 104.
                  int kind = category & ~0x10;
                  int slot = kind == category ? data[cp++] & 0xFF : popInt();
                  Variable var = doc.getSlot(slot);
                  // The statement's value type must match the variable's declared type, otherwise
                  // the chunk aborts.
                  if (mode != var.type)
                     throw new RuntimeException();
                  if (!var.isCompound())
                  {
                     if (kind == 104)
                        var.write(this);
                     else if (kind == 72)
                        var.read(this);
                     else
                        throw new RuntimeException();
                  } else
                  {
                     IndexedSlot loc = (IndexedSlot) var;
                     // An indirect slot is first resolved to the slot it points at, and the
                     // operation then applies to that one.
                     if (loc.isIndirect())
                        loc = loc.resolve(this);
                     if (kind == 104)
                        loc.write(this);
                     else if (kind == 40)
                     {
                        Layer2 layer = loc.layer;
                        if (layer != null)
                        {
                           // The slot is cleared before detaching, so the layer is not left
                           // referenced by the slot during its teardown.
                           loc.layer = null;
                           layer.detach(this, 0, 0, 65535, 65535);
                        }
                     } else
                     {
                        loc.read(this);
                        // A null result means the slot still shows the same layer, so no onShow
                        // handler runs.
                        Layer2 replaced = replaceLayer(loc);
                        if (replaced != null)
                        {
                           Chunk handler = replaced.onShow;
                           if (handler != null)
                           {
                              int delay = replaced.delay;
                              // A positive delay schedules a type 1 event and stores it as
                              // pendingEvent, so a later show can supersede it. Otherwise the
                              // handler runs at once, nested inside this chunk.
                              if (delay > 0)
                              {
                                 Event ev = new Event(1, replaced, 0);
                                 scheduleEvent(ev, delay);
                                 replaced.pendingEvent = ev;
                              } else
                                 runChunk(handler, 0);
                           }
                        }
                     }
                  }
                  continue;
               }

               case 136:
               case 152:
               case 168:
               case 184:
               {
                  int index;
                  int arg;
                  int kind = category & ~0x10;
                  // Inline form: the function index byte and then the argument count byte. Stack
                  // form pops the index first.
                  if (kind == category)
                  {
                     index = data[cp++] & 0xFF;
                     arg = data[cp++] & 0xFF;
                  } else
                  {
                     index = popInt();
                     arg = popInt();
                  }
                  if (kind == 136)
                  {
                     Chunk item = doc.getFunction(index);
                     // The function's return type and argument count must match the call,
                     // otherwise the chunk aborts.
                     if (item.kind != mode || item.argCount != arg)
                        throw new RuntimeException();
                     item.execute(this);
                     runChunk(item, 0);
                     continue;
                  }
                  // built-in functions
                  switch (index)
                  {
                     // The strings are joined in pop order, so the top string comes first.
                     case 0:
                     {
                        StringBuffer buf = new StringBuffer();
                        for (int i = 0; i < arg; i++)
                        {
                           buf.append(popString());
                        }
                        pushString(buf.toString());
                        break;
                     }

                     case 1:
                     {
                        String b2 = popString();
                        String a2 = popString();
                        pushBoolean(b2.equals(a2));
                        break;
                     }

                     case 2:
                     {
                        pushInt(popString().length());
                        break;
                     }

                     case 3:
                     {
                        // Milliseconds since the start of the day that was current at
                        // construction, cast to int.
                        pushInt(timeMinusDays(epochDay));
                        break;
                     }

                     case 4:
                     {
                        pushInt(nextRandom(popInt()));
                        break;
                     }

                     case 5:
                     {
                        pushString(UJinnMidlet.urlEncode(popString()));
                        break;
                     }

                     case 6:
                     {
                        // Opens a top-level document. It is not dirty, so activating it records
                        // the current document in history.
                        String name = resolveUrl(doc.name, popString());
                        getVariable(name, new ResourceScope(name));
                        break;
                     }

                     case 7:
                     {
                        goBack();
                        break;
                     }

                     case 8:
                     {
                        // Like built-in 6, but the new document is dirty, so the current one
                        // replaces it without a history entry.
                        String name = resolveUrl(doc.name, popString());
                        ResourceScope sub = new ResourceScope(name);
                        sub.dirty = true;
                        getVariable(name, sub);
                        break;
                     }

                     case 9:
                     {
                        String name = popString();
                        // The child's key is popped before its URL. The optional third argument
                        // gives its flags, which set its place in the documents list.
                        String url = resolveUrl(doc.name, popString());
                        int flags = arg > 2 ? popInt() : 0;
                        getVariable(url, new ResourceScope(url, doc, name, flags));
                        break;
                     }

                     case 10:
                     {
                        closeChild(doc, popString());
                        break;
                     }

                     case 11:
                     {
                        // A top-level document goes back in history. A child closes itself under
                        // its parent's key.
                        ResourceScope parent = doc.parent;
                        if (parent == null)
                           goBack();
                        else
                           closeChild(parent, doc.key);
                        break;
                     }

                     case 12:
                     {
                        // Loads into the cache without retaining. A new entry goes straight into
                        // the trimmable list, so it may be evicted before anything uses it.
                        fetchVariable(resolveUrl(doc.name, popString()), false, false, null);
                        break;
                     }

                     case 13:
                     {
                        String value = popString();
                        // The begin index is popped before the end index. Out-of-range values
                        // throw StringIndexOutOfBoundsException, which aborts the handler.
                        pushString(value.substring(popInt(), popInt()));
                        break;
                     }

                     case 14:
                     {
                        String value = popString();
                        try
                        {
                           // Text that is not a decimal int gives 0 rather than an error.
                           pushInt(Integer.parseInt(value));
                        } catch (NumberFormatException e)
                        {
                           pushInt(0);
                        }
                        break;
                     }

                     case 15:
                     {
                        pushInt(host.getCanvasInfo(popInt()));
                        break;
                     }

                     case 16:
                     {
                        pushString(host.getInfoString(popInt()));
                        break;
                     }

                     case 17:
                     {
                        String text = popString();
                        // Pop order is text, style, family, face; the host call takes them in a
                        // different order.
                        int style = popInt();
                        int family = popInt();
                        int face = popInt();
                        pushInt(host.measureText(text, face, family, style));
                        break;
                     }

                     case 18:
                     {
                        int style = popInt();
                        int family = popInt();
                        int face = popInt();
                        pushInt(host.getFontHeightForStyle(face, family, style));
                        break;
                     }

                     case 20:
                     {
                        pushBoolean(host.hasFeature(popInt()));
                        break;
                     }

                     case 21:
                     {
                        String name = resolveUrl(doc.name, popString());
                        host.onLogInfo(name);
                        break;
                     }

                     case 22:
                     {
                        host.onLogWarning(popString());
                        break;
                     }

                     case 23:
                     {
                        String name = popString();
                        if ("/*".equals(name))
                           resetVariables();
                        else
                        {
                           name = resolveUrl(doc.name, name);
                           removeVariable(name);
                        }
                        enqueueLoad(name, RELOAD_MARK);
                        break;
                     }

                     case 24:
                     {
                        System.err.println(popString());
                        break;
                     }

                     case 25:
                     {
                        pushBoolean(bagLoad(popString()));
                        break;
                     }

                     case 26:
                     {
                        // Arguments are evaluated left to right, so key, index and then value are
                        // popped in that order.
                        pushBoolean(bagSetItem(popString(), popInt(), popString()));
                        break;
                     }

                     case 27:
                     {
                        pushBoolean(bagSetItem(popString(), popInt(), new Integer(popInt())));
                        break;
                     }

                     case 28:
                     {
                        pushBoolean(bagSetItem(popString(), popInt(), popBoolean() ? TRUE_MARK : FALSE_MARK));
                        break;
                     }

                     case 29:
                     {
                        Object obj = bagGetItem(popString(), popInt());
                        // A third argument supplies the default for a missing or non-string item.
                        // Without one the default is an empty string.
                        String fallback = (arg == 3) ? popString() : "";
                        pushString((obj instanceof String) ? (String) obj : fallback);
                        break;
                     }

                     case 30:
                     {
                        Object obj = bagGetItem(popString(), popInt());
                        int fallback = (arg == 3) ? popInt() : 0;
                        pushInt((obj instanceof Integer) ? ((Integer) obj).intValue() : fallback);
                        break;
                     }

                     case 31:
                     {
                        Object obj = bagGetItem(popString(), popInt());
                        boolean fallback = (arg == 3) ? popBoolean() : false;
                        // True only for a stored TRUE_MARK, or for a non-boolean item when the
                        // default is true. A stored FALSE_MARK gives false whatever the default.
                        pushBoolean(obj == TRUE_MARK || obj != FALSE_MARK && fallback);
                        break;
                     }

                     case 32:
                     {
                        pushBoolean(bagStore(popString()));
                        break;
                     }

                     case 33:
                     {
                        pushBoolean(bagClearItem(popString(), popInt()));
                        break;
                     }

                     case 34:
                     {
                        pushBoolean(bagRemove(popString()));
                        break;
                     }

                     case 35:
                     {
                        pushBoolean(bagForget(popString()));
                        break;
                     }

                     case 36:
                     {
                        pushBoolean(host.isGameKey(popInt()));
                        break;
                     }

                     case 37:
                     {
                        pushInt(computeEpochDay());
                        break;
                     }

                     case 74:
                     {
                        int key = popInt();
                        // Gives the pending event data only for key 0 or 1 and otherwise an empty
                        // string. The data is cast to String.
                        pushString(pendingArg != null && (key == 0 || key == 1) ? (String) pendingArg : "");
                        break;
                     }

                     case 76:
                     {
                        String text = popString();
                        int flags = popInt();
                        int color = popInt();
                        int style = popInt();
                        int family = popInt();
                        pushInt(host.getWrappedTextHeight(text, flags, family, style, color));
                        break;
                     }

                     case 81:
                     {
                        String value = popString();
                        // The index is popped after the string, and the character is pushed as its
                        // int code.
                        pushInt(value.charAt(popInt()));
                        break;
                     }

                     case 84:
                     {
                        // These names match exactly the engines getEngine can create.
                        String feature = popString();
                        boolean value = false;
                        if (feature != null)
                        {
                           if (feature.equals("AStar"))
                              value = true;
                           if (feature.equals("SpriteV01"))
                              value = true;
                        }
                        pushBoolean(value);
                        break;
                     }

                     default:
                     {
                        // unknown built-in: drop its arguments and push a default result
                        int i = arg;
                        while (--i >= 0) discardTop();
                        switch (mode)
                        {
                           case 7:
                              break;

                           case 0:
                              pushInt(0);
                              break;

                           case 1:
                              pushString("");
                              break;

                           case 2:
                              pushBoolean(false);
                              break;

                           default:
                              break statement;
                        }
                     }
                  }
                  continue;
               }

               // Categories 200 and 216 leave the switch and go on to the extension operation
               // below.
               case 200:
               case 216:
                  break;

               default:
                  throw new RuntimeException();
            }

            // extension operation run by a named engine
            int index, version, op;
            // With bit 0x10 set, op, version and index come from the stack (op on top). Otherwise
            // they are three inline bytes in the order op, version, index.
            if ((b & 0x10) != 0)
            {
               op = popInt();
               version = popInt();
               index = popInt();
            } else
            {
               op = data[cp++] & 0xFF;
               version = data[cp++] & 0xFF;
               index = data[cp++] & 0xFF;
            }
            // The engine name is a string constant of this document. An unknown name aborts the
            // chunk.
            EngineBase engine = getEngine(doc.getString(index));
            if (engine == null)
               throw new RuntimeException();
            engine.dispatch(op, version, this);
         }
      }
      // finish is called only when the 0 opcode is reached. A thrown exception skips it.
      code.finish();
      return this;
   }

   private EngineBase getEngine(String name)
   {
      // Engines are created lazily and kept per name until the interpreter is dropped;
      // resetEngines only resets them. Unknown names give null.
      EngineBase engine = (EngineBase) engines.get(name);
      if (engine == null)
      {
         if (name.equals("AStar"))
            engine = new AStarOperation();
         if (name.equals("SpriteV01"))
            engine = new SpriteEngine();
         if (engine != null)
            engines.put(name, engine);
      }
      return engine;
   }

   /**
    * Resets every created engine but keeps the instances in the map.
    */
   private void resetEngines()
   {
      Enumeration e = engines.elements();
      while (e.hasMoreElements())
      {
         ((EngineBase) e.nextElement()).reset();
      }
   }

   /**
    * Data of a type 11 event: the handler name, the handle its guard must return, and the argument
    * values.
    */
   private static final class Batch
   {
      String name;

      Handle handle;

      Vector args;
   }

   public void queueBatch(String name, int mode, Handle handle, Vector args)
   {
      Batch ext = new Batch();
      // The name is turned into the handler name by EngineBase.lookupName, using mode.
      ext.name = EngineBase.lookupName(name, mode);
      ext.handle = handle;
      ext.args = args;
      enqueue(new Event(11, ext, 0));
   }

   /**
    * Swaps the slot's layer for the one it now resolves to. The old layer is detached before the
    * new one is attached. It returns the new layer, or null when nothing changed.
    */
   private Layer2 replaceLayer(IndexedSlot loc)
   {
      Layer2 oldLayer = loc.layer;
      Layer2 result = loc.resolveLayer();
      if (oldLayer == result)
         return null;
      loc.layer = result;
      if (oldLayer != null)
         oldLayer.detach(this, 0, 0, 65535, 65535);
      if (result != null)
         result.attach(this, 0, 0, 65535, 65535);
      return result;
   }

   /**
    * Puts a decoded document on screen. A top-level one replaces currentDocument and a child
    * replaces its parent's child with the same key. Returns false, doing nothing, when the parent
    * has been disabled meanwhile.
    */
   private boolean activateDocument(ResourceScope doc)
   {
      ResourceScope parent = doc.parent;
      if (parent == null)
      {
         if (currentDocument != null)
         {
            // The old top-level document keeps its layers in their slots. Its name goes to history
            // unless the new document is dirty.
            removeDocument(currentDocument, true);
            if (!doc.dirty)
               history.addElement(currentDocument.name);
         }
         currentDocument = doc;
      } else
      {
         if (!parent.enabled)
            return false;
         closeChild(parent, doc.key);
         parent.addChild(doc);
      }
      Layer2[] nodes = doc.layers;
      if (nodes != null)
      {
         int i = nodes.length;
         while (--i >= 0)
         {
            Layer2 node = nodes[i];
            // Each layer is attached to its slot, last layer first.
            node.slot.attachLayer(node);
         }
      }
      doc.enabled = true;
      // keep documents ordered by flags
      int i = documents.size();
      while (--i >= 0)
      {
         // It goes after the last document whose flags are not greater. Flags 0,0,2 plus a new 1
         // become 0,0,1,2, and equal flags keep their arrival order.
         if (doc.flags >= ((ResourceScope) documents.elementAt(i)).flags)
            break;
      }
      documents.insertElementAt(doc, i + 1);
      return true;
   }

   private void closeChild(ResourceScope parent, String name)
   {
      ResourceScope child = parent.removeChild(name);
      if (child != null)
         removeDocument(child, false);
   }

   /**
    * Children go first, depth first. Active layers are detached over the whole area, and the
    * document is disabled so later child activations under it are refused.
    */
   private void removeDocument(ResourceScope doc, boolean keepInSlots)
   {
      Enumeration children = doc.getChildren();
      while (children.hasMoreElements())
         removeDocument((ResourceScope) children.nextElement(), keepInSlots);
      Layer2[] nodes = doc.layers;
      if (nodes != null)
         for (Layer2 node : nodes)
         {
            // Layers leave their slot only when closing a child. Replacing the top-level
            // document keeps them in it.
            if (!keepInSlots)
               node.slot.detachLayer(node);
            if (node.active)
               node.detach(this, 0, 0, 65535, 65535);
         }
      documents.removeElement(doc);
      doc.enabled = false;
   }

   /**
    * Reopens the last history entry as a dirty document, so it is not pushed back into history.
    * With an empty history the interpreter shuts down.
    */
   private void goBack()
   {
      int i = history.size() - 1;
      if (i >= 0)
      {
         String url = (String) history.elementAt(i);
         history.removeElementAt(i);
         ResourceScope doc = new ResourceScope(url);
         doc.dirty = true;
         getVariable(url, doc);
      } else
         shutdown();
   }

   /**
    * Retained fetch: the owner holds a reference until the data is delivered.
    */
   public ResourceRequest getVariable(String name, Object owner)
   {
      return fetchVariable(name, true, false, owner);
   }

   /**
    * Drops one reference. An InputItem releases in force mode: at zero, its queued load is
    * cancelled and the entry leaves the cache. Other owners leave the entry cached at the front of
    * the trimmable list.
    */
   public void releaseVariable(ResourceRequest entry, Object item)
   {
      if (item != null)
         removeWaiter(entry, item);

      boolean force = item instanceof InputItem;
      if (entry.release(force) == 0)
      {
         String key = entry.name;
         if (force)
            cancelLoad(key, entry);
         // The check skips an entry that a reload or reset has already replaced or removed, so a
         // newer entry with the same name is left alone.
         if (variables.get(key) == entry)
         {
            if (force)
               variables.remove(key);
            else
            {
               variableNames.insertElementAt(key, 0);
               // At most keepCount unreferenced entries stay cached. With keepCount 2 and names c,
               // b, a, name a is dropped.
               trimVariables(keepCount);
            }
         }
      }
   }

   /**
    * Looks up or creates the cache entry and starts its load if new. If waiter is given, the
    * waiter gets the data now when it is already there, or is added to the entry's waiters. When
    * peek is true nothing is looked up and null is returned.
    */
   private ResourceRequest fetchVariable(String name, boolean retain, boolean peek, Object waiter)
   {
      boolean force = waiter instanceof InputItem;
      ResourceRequest entry = null;
      if (!peek)
      {
         entry = (ResourceRequest) variables.get(name);
         if (entry != null)
         {
            // A retained entry that nothing held before is taken off the trimmable list.
            if (retain && entry.acquire(force) == 0)
               variableNames.removeElement(name);
         } else
         {
            entry = new ResourceRequest(name);
            variables.put(name, entry);
            if (retain)
               entry.acquire(force);
            else
            {
               variableNames.insertElementAt(name, 0);
               trimVariables(keepCount);
            }
            enqueueLoad(name, entry);
         }
         if (waiter != null)
         {
            Object data = entry.value;
            if (data != null)
            {
               if (force)
                  queueEvent(data != NO_VALUE ? 10 : 11, waiter);
               else
               {
                  // As in notifyWaiters, a document lets go of the entry it was given.
                  releaseVariable(entry, waiter);
                  if (data != NO_VALUE)
                     decodeDocument((ResourceScope) waiter, (byte[]) data);
               }
            } else
               addWaiter(entry, waiter);
         }
      }
      return entry;
   }

   /**
    * The loader thread waits on this lock, and notifyAll wakes it.
    */
   private void enqueueLoad(String url, Object owner)
   {
      synchronized (loadQueue)
      {
         loadQueue.addElement(url);
         loadQueue.addElement(owner);
         loadQueue.notifyAll();
      }
   }

   private void cancelLoad(String url, Object owner)
   {
      synchronized (loadQueue)
      {
         // Removes the last pair whose owner is this entry, the owner and the URL just before it.
         // A load already taken by the loader cannot be cancelled.
         int i = loadQueue.lastIndexOf(owner);
         if (i != -1)
         {
            loadQueue.removeElementAt(i);
            loadQueue.removeElementAt(i - 1);
         }
      }
   }

   private void addWaiter(ResourceRequest entry, Object item)
   {
      Vector waiterList = (Vector) waiters.get(entry);
      if (waiterList == null)
      {
         waiterList = new Vector(1);
         waiters.put(entry, waiterList);
      }
      waiterList.addElement(item);
   }

   private void removeWaiter(ResourceRequest entry, Object item)
   {
      Vector waiterList = (Vector) waiters.get(entry);
      if (waiterList != null)
      {
         waiterList.removeElement(item);
         if (waiterList.size() == 0)
            waiters.remove(entry);
      }
   }

   private void notifyWaiters(ResourceRequest entry)
   {
      // The list is removed before anyone is called, so waiters added while decoding go into a new
      // list.
      Vector waiterList = (Vector) waiters.remove(entry);
      if (waiterList != null)
      {
         Object data = entry.value;
         int i = 0, count = waiterList.size();
         while (i < count)
         {
            Object owner = waiterList.elementAt(i);
            if (owner instanceof ResourceScope)
            {
               ResourceScope doc = (ResourceScope) owner;
               releaseVariable(entry, doc);
               if (data != NO_VALUE)
                  decodeDocument(doc, (byte[]) data);
            } else
               queueEvent(data != NO_VALUE ? 10 : 11, owner);
            i++;
         }
      }
   }

   /**
    * Decodes the bytes into doc and queues it for activation. A read failure is reported as a type
    * 1 notice with the document's name.
    */
   private void decodeDocument(ResourceScope doc, byte[] data)
   {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
      try
      {
         ResourceScope.read(doc, input);
         queueDocument(doc);
      } catch (IOException e)
      {
         System.err.println("decodeApp Fail: " + e);
         queueTypedValue(1, doc.name);
      }
   }

   /**
    * Drops every cached entry, retained ones included, and then empties the names list.
    */
   private void resetVariables()
   {
      variables.clear();
      trimVariables(0);
   }

   private void removeVariable(String name)
   {
      variables.remove(name);
      variableNames.removeElement(name);
   }

   private void trimAllVariables()
   {
      trimVariables(0);
   }

   /**
    * Removes names from index max to the end, oldest first, together with their entries.
    */
   private void trimVariables(int max)
   {
      int i = variableNames.size();
      while (--i >= max)
      {
         variables.remove(variableNames.elementAt(i));
         variableNames.removeElementAt(i);
      }
   }

   /**
    * Runs events on the calling thread until takeNextEvent returns null, which happens on shutdown
    * or interruption.
    */
   public void processQueue()
   {
      Event ev;
      while ((ev = takeNextEvent()) != null)
         dispatch(ev);
   }

   private void enqueue(Event ev)
   {
      scheduleEvent(ev, 0);
   }

   /**
    * Inserts by time after entries with equal time, so events at the same time run first in, first
    * out. Only a new head needs to wake the waiting thread. When not RUNNING the time is just the
    * delay, which matches the relative times pauseTimeline leaves.
    */
   private void scheduleEvent(Event ev, int delay)
   {
      Event head = eventHead;
      synchronized (head)
      {
         ev.time = (state == RUNNING ? timeMinusDays(0) - timeOffset : 0) + delay;
         Event prev = head, entry = prev.next;
         while (entry != head && entry.time <= ev.time)
         {
            prev = entry;
            entry = prev.next;
         }
         ev.next = prev.next;
         prev.next = ev;
         if (prev == head)
            head.notifyAll();
      }
   }

   /**
    * Blocks until the head event is due, at most 1 ms early, or until shutdown. While paused it
    * waits without a timeout until resume or shutdown.
    */
   private Event takeNextEvent()
   {
      Event head = eventHead;
      synchronized (head)
      {
         try
         {
            while (state != SHUTDOWN)
            {
               if (state != PAUSED && head.next != head)
               {
                  Event ev = head.next;

                  int time = timeMinusDays(0) - timeOffset;
                  int delay = ev.time - time;

                  if (delay <= 1)
                  {
                     head.next = ev.next;
                     ev.next = null;
                     return ev;
                  }
                  // It waits only for the head's delay; an earlier insertion notifies and the loop
                  // checks again.
                  head.wait(delay);
                  continue;
               }
               head.wait();
            }
         } catch (InterruptedException e)
         {
         }
      }
      return null;
   }

   /**
    * Turns each stored time into the time remaining. An event due at 5000 and paused at 3000 keeps
    * 2000.
    */
   private void pauseTimeline()
   {
      Event head = eventHead;
      synchronized (head)
      {
         if (state == RUNNING)
         {
            state = PAUSED;
            int now = timeMinusDays(0) - timeOffset;
            for (Event entry = head.next; entry != head; entry = entry.next)
               entry.time -= now;
            head.notifyAll();
         }
      }
   }

   /**
    * Restarts the timeline origin at now, so a remaining 2000 fires 2000 ms after resume.
    */
   private void resumeTimeline()
   {
      synchronized (eventHead)
      {
         if (state == PAUSED)
         {
            timeOffset = timeMinusDays(0);
            state = RUNNING;
            eventHead.notifyAll();
         }
      }
   }

   /**
    * Sets SHUTDOWN under the event lock, so takeNextEvent wakes and returns null.
    */
   private void markShutdown()
   {
      synchronized (eventHead)
      {
         state = SHUTDOWN;
         eventHead.notifyAll();
      }
   }

   public void pushInt(int value)
   {
      // Both stacks grow by half plus one. A length of 10 becomes 16.
      if (intTop == intStack.length)
      {
         int[] old = intStack;
         intStack = new int[intTop * 3 / 2 + 1];
         System.arraycopy(old, 0, intStack, 0, intTop);
      }
      intStack[intTop++] = value;
      pushObject(INT_MARK);
   }

   /**
    * Fails if the top was not pushed as an int. That value has already been popped by then.
    */
   public int popInt()
   {
      Object kind = popObject();
      if (kind == INT_MARK)
      {
         int top = intTop - 1;
         int result = intStack[top];
         intTop = top;
         return result;
      }
      throw new RuntimeException();
   }

   public void pushString(String value)
   {
      pushObject(value);
   }

   public String popString()
   {
      return (String) popObject();
   }

   public void pushHandle(Handle item)
   {
      pushObject(item);
   }

   public Handle popHandle()
   {
      return (Handle) popObject();
   }

   public void pushBoolean(boolean value)
   {
      pushObject(value ? TRUE_MARK : FALSE_MARK);
   }

   /**
    * Any value other than TRUE_MARK reads as false.
    */
   public boolean popBoolean()
   {
      return popObject() == TRUE_MARK;
   }

   private void pushObject(Object item)
   {
      if (stackTop == stack.length)
      {
         Object[] old = stack;
         stack = new Object[stackTop * 3 / 2 + 1];
         System.arraycopy(old, 0, stack, 0, stackTop);
      }
      stack[stackTop++] = item;
   }

   private Object popObject()
   {
      int top = stackTop - 1;
      Object result = stack[top];
      // The freed slot is set to null so the stack does not keep popped objects alive.
      stack[stackTop = top] = null;
      return result;
   }

   /**
    * Empties both stacks together and clears object references.
    */
   private void clearStack()
   {
      int i = stackTop;
      while (--i >= 0)
         stack[i] = null;
      intTop = stackTop = 0;
   }

   private void discardTop()
   {
      Object kind = popObject();
      if (kind == INT_MARK)
         --intTop;
   }

   // discards one value per set bit of count
   public void discardN(int count)
   {
      while (count != 0)
      {
         discardTop();
         // count &= count - 1 clears the lowest set bit. A count of 6 (binary 110) discards two
         // values.
         count &= count - 1;
      }
   }

   /**
    * Park–Miller style generator: returns seed * 16807 mod 2147483647, computed without
    * overflowing int. It uses 127773 * 16807 + 2836 == 2147483647, so the split never exceeds int
    * range. A seed of 1 gives 16807. Zero is mapped to 1 because zero would always stay zero.
    */
   private static int nextRandom(int seed)
   {
      final int MODULUS = 2147483647;
      final int MULTIPLIER = 16807;
      final int FACTOR = 127773;
      final int REMAINDER = 2836;
      if (seed == 0)
         seed = 1;
      int quotient = seed / FACTOR;
      int remainder = seed % FACTOR;
      seed = remainder * MULTIPLIER - quotient * REMAINDER;
      if (seed < 0)
         seed += MODULUS;
      return seed;
   }

   /**
    * Resolves relative against base. Empty gives base, a name with a colon is already absolute, a
    * leading slash keeps only the scheme and authority, and anything else replaces the last
    * segment. Base x:/a/b gives x:/a/c for c and x:/d for /d.
    */
   public static String resolveUrl(String base, String relative)
   {
      if (relative == null || relative.length() == 0)
         return base;
      if (relative.indexOf(':') != -1)
         return relative;
      StringBuffer result = new StringBuffer(base);
      boolean local = relative.charAt(0) != '/';
      int pos = base.indexOf(':') + 1;
      // A double slash after the scheme marks an authority, which is skipped so its text is never
      // treated as a path.
      if (pos > 0 && base.startsWith("//", pos))
         pos += 2;
      if (local)
      {
         int slash = base.lastIndexOf('/');
         if (slash >= pos)
            result.setLength(slash);
         result.append('/');
      } else
      {
         pos = base.indexOf('/', pos);
         if (pos != -1)
            result.setLength(pos);
      }
      result.append(relative);
      return result.toString();
   }

   public static boolean matchesFileName(String name, String ext)
   {
      return endsWithSegment(name, ext, '?');
   }

   /**
    * Case-insensitive test for a dot followed by ext just before the last stop character, or the
    * end of the name. pic.PNG?x=1 matches png.
    */
   public static boolean endsWithSegment(String name, String ext, char stop)
   {
      int end = name.lastIndexOf(stop);
      if (end == -1)
         end = name.length();
      int start = end - ext.length();
      return start > 0 && name.charAt(start - 1) == '.' && name.regionMatches(true, start, ext, 0, ext.length());
   }

   /**
    * Returns a URL without a colon unchanged and gives null for a scheme not starting with http.
    * Otherwise it returns the path from the first slash after the host up to the query.
    */
   public static String extractPath(String url)
   {
      int pos = url.indexOf(':') + 1;
      if (pos == 0)
         return url;
      if (!url.startsWith("http"))
         return null;
      if (url.startsWith("//", pos))
         pos += 2;
      pos = url.indexOf('/', pos);
      if (pos == -1)
         return null;
      int end = url.indexOf('?', pos);
      if (end == -1)
         end = url.length();
      return url.substring(pos, end);
   }

   public static byte[] readAll(InputStream stream) throws IOException
   {
      final int CHUNK = 128;
      final int INITIAL = 512;
      byte[] buf = new byte[CHUNK];
      ByteArrayOutputStream baos = new ByteArrayOutputStream(INITIAL);
      int n;
      // A read of 0 bytes also ends the loop, the same as end of stream.
      while ((n = stream.read(buf)) > 0)
         baos.write(buf, 0, n);
      return baos.toByteArray();
   }

   /**
    * Loader thread loop: takes one pair at a time and fetches its bytes outside the lock. The
    * result is posted as a type 8 event, and load start, end and failure are reported as typed
    * notices. It returns on shutdown or interruption.
    */
   public void run()
   {
      while (true)
      {
         boolean binary = false;
         boolean destroy = false;
         String url;
         Object owner;
         try
         {
            synchronized (loadQueue)
            {
               while (state != SHUTDOWN && loadQueue.isEmpty())
                  loadQueue.wait();
               // Shutdown is checked before taking a pair, so queued loads are abandoned.
               if (state == SHUTDOWN)
                  return;
               url = (String) loadQueue.elementAt(0);
               loadQueue.removeElementAt(0);
               owner = loadQueue.elementAt(0);
               loadQueue.removeElementAt(0);
            }
         } catch (InterruptedException e)
         {
            return;
         }
         try
         {
            if (owner == RELOAD_MARK)
            {
               host.removeCached(url);
               continue;
            }
            System.err.println("\nGET " + url);
            queueTypedValue(2, url);
            // Before each load the unreferenced cache is dropped if free memory is low.
            trimMemory(false);
            Object data = null;
            try
            {
               // binary is false here, so the bytes always go through decodeBytes.
               data = binary ? loadBytes(url, binary, destroy) : decodeBytes(url, loadBytes(url, binary, destroy));
               queueTypedValue(3, url);
            } finally
            {
               // The request always gets a value, NO_VALUE on failure, so its waiters are released
               // even when loading throws.
               queueVariableSet((ResourceRequest) owner, data != null ? data : NO_VALUE);
            }
         } catch (IOException e)
         {
            System.err.println("Read Fail: " + e);
            queueTypedValue(1, url);
         } catch (Throwable e)
         {
            reportError("Read Error", e);
            queueTypedValue(1, url);
         }
      }
   }

   private void wakeLoader()
   {
      synchronized (loadQueue)
      {
         loadQueue.notifyAll();
      }
   }

   /**
    * Tries a classpath resource at the URL's path first, then the host cache, then the network.
    * Fetched bytes are cached unless the URL contains _nocache.
    */
   private byte[] loadBytes(String url, boolean binary, boolean destroy) throws Exception
   {
      String path = extractPath(url);
      if (path != null)
      {
         InputStream is = getClass().getResourceAsStream(path);
         if (is != null)
            try
            {
               return readAll(is);
            } finally
            {
               is.close();
            }
      }
      byte[] result = host.getCached(url);
      if (result == null)
      {
         result = host.fetchBytes(url);
         if (url.indexOf("_nocache") == -1)
            host.putCached(url, result);
      }
      return result;
   }

   /**
    * Bytes with the four-byte header are kept as raw bytes for decodeDocument. Anything else is
    * handed to the host as an image.
    */
   private Object decodeBytes(String url, byte[] data) throws Exception
   {
      // compiled application data is passed on undecoded
      if (data.length >= 4
         && (data[0] == 0x75 && data[1] == 0x6A && data[2] == 0x62 && data[3] == 0x63))
         return data;
      return host.decodeImage(url, data);
   }

   /**
    * Replaces any bag already held under this key. A null record gives an empty bag, and failures
    * are logged and return false.
    */
   public boolean bagLoad(String key)
   {
      try
      {
         byte[] data = host.loadRecord(key);
         bags.put(key, deserializeBag(data));
         return true;
      } catch (Exception e)
      {
         reportError("bagLoad " + key, e);
         return false;
      }
   }

   /**
    * Returns null for an unknown bag or an index out of range.
    */
   private Object bagGetItem(String key, int index)
   {
      Vector bag = (Vector) bags.get(key);
      if (bag != null && index >= 0 && index < bag.size())
         return bag.elementAt(index);
      return null;
   }

   /**
    * Writing past the end grows the bag with null items. It returns false only for a bag that is
    * not loaded or a negative index.
    */
   public boolean bagSetItem(String key, int index, Object value)
   {
      Vector bag = (Vector) bags.get(key);
      if (bag != null && index >= 0)
      {
         if (index >= bag.size())
            bag.setSize(index + 1);
         bag.setElementAt(value, index);
         return true;
      } else
         return false;
   }

   /**
    * An index past the end changes nothing but still returns true.
    */
   private boolean bagClearItem(String key, int index)
   {
      Vector bag = (Vector) bags.get(key);
      if (bag != null && index >= 0)
      {
         if (index < bag.size())
            bag.setElementAt(null, index);
         return true;
      } else
         return false;
   }

   /**
    * Writes the bag to the host record under the same key. An unknown key or a failed save returns
    * false.
    */
   public boolean bagStore(String key)
   {
      Vector bag = (Vector) bags.get(key);
      if (bag != null)
      {
         try
         {
            host.saveRecord(key, serializeBag(bag));
            return true;
         } catch (Exception e)
         {
            reportError("bagStore " + key, e);
         }
      }
      return false;
   }

   /**
    * Forgets the bag in memory and deletes its record. Any failure is logged and returns false.
    */
   public boolean bagRemove(String key)
   {
      try
      {
         bagForget(key);
         host.deleteRecord(key);
         return true;
      } catch (Exception e)
      {
         reportError("bagRemove " + key, e);
         return false;
      }
   }

   /**
    * Drops only the in-memory bag. Its stored record remains for a later bagLoad.
    */
   public boolean bagForget(String key)
   {
      bags.remove(key);
      return true;
   }

   /**
    * Format: a magic int, a 16-bit count, then a tag byte per item. A string is followed by its
    * UTF form and a large int by 4 bytes.
    */
   private static byte[] serializeBag(Vector bag) throws IOException
   {
      final int BAG_MAGIC = 105005383;
      final int BAG_NULL = 'N';
      final int BAG_FALSE = 'F';
      final int BAG_TRUE = 'T';
      final int BAG_INT = 'I';
      final int BAG_STRING = 'S';
      final int INLINE_BITS = 0x3F;
      final int TYPE_MASK = ~INLINE_BITS;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      out.writeInt(BAG_MAGIC);
      int i = 0, count = bag.size();
      out.writeShort(count);
      while (i < count)
      {
         Object value = bag.elementAt(i);
         if (value == null)
            out.write(BAG_NULL);
         else if (value == FALSE_MARK)
            out.write(BAG_FALSE);
         else if (value == TRUE_MARK)
            out.write(BAG_TRUE);
         else if (value instanceof Integer)
         {
            int iv = ((Integer) value).intValue();
            // small values are stored in the tag byte itself
            if ((iv & TYPE_MASK) == 0)
               out.write(iv);
            else
            {
               out.write(BAG_INT);
               out.writeInt(iv);
            }
         } else
         {
            out.write(BAG_STRING);
            out.writeUTF((String) value);
         }
         i++;
      }
      return baos.toByteArray();
   }

   /**
    * Reverses serializeBag. Null data or a wrong magic gives an empty bag, and an 'N' or unknown
    * tag leaves a null item.
    */
   private static Vector deserializeBag(byte[] data) throws IOException
   {
      final int BAG_MAGIC = 105005383;
      final int BAG_FALSE = 'F';
      final int BAG_TRUE = 'T';
      final int BAG_INT = 'I';
      final int BAG_STRING = 'S';
      final int INLINE_BITS = 0x3F;
      final int TYPE_MASK = ~INLINE_BITS;
      Vector bag = new Vector();
      if (data != null)
      {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         if (in.readInt() == BAG_MAGIC)
         {
            int i = 0, count = in.readShort();
            bag.setSize(count);
            while (i < count)
            {
               Object value = null;
               int tag = in.readUnsignedByte();
               // A tag with only the low six bits set is a small int stored inline.
               if ((tag & TYPE_MASK) == 0)
                  value = new Integer(tag);
               else
                  switch (tag)
                  {
                     case BAG_STRING:
                        value = in.readUTF();
                        break;

                     case BAG_INT:
                        value = new Integer(in.readInt());
                        break;

                     case BAG_FALSE:
                        value = FALSE_MARK;
                        break;

                     case BAG_TRUE:
                        value = TRUE_MARK;
                        break;
                  }
               bag.setElementAt(value, i);
               i++;
            }
         }
      }
      return bag;
   }

   public int getMaxDataSize()
   {
      return host.maxDataSize;
   }
}
