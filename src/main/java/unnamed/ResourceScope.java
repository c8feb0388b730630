/*
 * Loads a tagged binary program image into a tree of scopes. read checks the header, then passes
 * each section block to readSection, which fills this scope's string table, slot list, function
 * table, named values, root chunk, raw data and layers. A slot, function or value can be defined
 * under a name for descendant scopes, or can refer by name to one an ancestor defined, found by
 * walking the parent chain. The string table must be read before any record that indexes it. Every
 * method first compares a static guard field with a GuardTable entry and returns early when they
 * differ.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceScope
{
   /**
    * Booleans are stored as these shared marker objects, so Variable.write tests truth by identity
    * with TRUE rather than with equals.
    */
   private static final Object FALSE = ScriptInterpreter.FALSE_MARK;
   private static final Object TRUE = ScriptInterpreter.TRUE_MARK;

   public final String name;

   public final ResourceScope parent;

   public final String key;

   public final int flags;

   public boolean dirty;

   public boolean enabled;

   public byte[] data;

   private String[] strings;

   /**
    * Grows across every section rather than being replaced. Functions, frames and handlers note
    * slots.size() before reading their entries, so their slots form a contiguous run starting at
    * that index.
    */
   private final Vector slots = new Vector(0);

   private Chunk[] functions;

   public Layer2[] layers;

   /**
    * Filled only by records flagged 16. Descendants look names up here through findSlot,
    * findFunction and findValue, never in their own tables.
    */
   private final Hashtable slotsByName = new Hashtable();

   private final Hashtable functionsByName = new Hashtable();

   private final Hashtable valuesByName = new Hashtable();

   private final Hashtable childrenByName = new Hashtable();

   public Chunk rootChunk;

   /**
    * Scratch arrays that readTree reuses for trees of up to eleven nodes plus the implicit root at
    * index 0; larger trees get fresh arrays.
    */
   private static final Match[] nodeCache = new Match[12];

   private static final int[] counts = new int[12];

   private static final int[] firstChild = new int[12];

   private static final int[] nextSibling = new int[12];

   /**
    * Each method compares one of these with a fixed GuardTable entry and returns early with null,
    * zero or nothing when they differ.
    */
   public static int guardA = 54136;
   public static int guardB = 39205;
   public static int guardC = 51666;
   public static int guardD = 24819;

   public ResourceScope(String name)
   {
      this(name, null, null, 0);
   }

   public ResourceScope(String name, ResourceScope parent, String key, int flags)
   {
      this.name = name;
      this.parent = parent;
      this.key = key;
      this.flags = flags;
   }

   public Enumeration getChildren()
   {
      if (guardA != GuardTable.values[14]) { return null; }
      return childrenByName.elements();
   }

   public void addChild(ResourceScope child)
   {
      if (guardC != GuardTable.values[16]) { return; }
      // The child must already have been built with this scope as its parent, and its key must not
      // be in use; either violation throws a RuntimeException.
      if (child.parent != this) { throw new RuntimeException(); }
      if (childrenByName.put(child.key, child) != null) { throw new RuntimeException(); }
   }

   public ResourceScope removeChild(String key)
   {
      if (guardD != GuardTable.values[17]) { return null; }
      return (ResourceScope) childrenByName.remove(key);
   }

   public String getString(int index)
   {
      if (guardD != GuardTable.values[17]) { return null; }
      return strings[index];
   }

   public Variable getSlot(int index)
   {
      if (guardB != GuardTable.values[15]) { return null; }
      return (Variable) slots.elementAt(index);
   }

   public IndexedSlot getIndexedSlot(int index)
   {
      if (guardB != GuardTable.values[15]) { return null; }
      return (IndexedSlot) slots.elementAt(index);
   }

   public Chunk getFunction(int index)
   {
      if (guardC != GuardTable.values[16]) { return null; }
      return functions[index];
   }

   public Object getNamedValue(String name)
   {
      if (guardD != GuardTable.values[17]) { return null; }
      return valuesByName.get(name);
   }

   public static void read(ResourceScope root, DataInputStream stream) throws IOException
   {
      if (guardC != GuardTable.values[16]) { return; }
      // The header is a fixed magic int, version byte 3, three ignored bytes and a fixed UTF
      // string, and any mismatch throws IOException. Top-level blocks follow, each introduced by a
      // tag byte, until a zero tag.
      if (1969906275 != stream.readInt()) { throw new IOException("ujbc"); }
      if (3 != stream.readUnsignedByte()) { throw new IOException("version"); }
      if (stream.skipBytes(3) != 3) { throw new IOException((String) null); }
      if (!"Copyright Example Corp.".equals(stream.readUTF())) { throw new IOException("Copyright Example Corp."); }
      int tag = stream.readUnsignedByte();
      while (tag != 0)
      {
         switch (tag)
         {
            // Tags 1 and 2 both load into the same root scope; any other tag is length-prefixed
            // and skipped.
            case 1:
            case 2:
               root.readSection(stream);
               break;
            default:
               skipBlock(stream);
         }
         tag = stream.readUnsignedByte();
      }
   }

   private static void skipBlock(DataInputStream stream) throws IOException
   {
      if (guardD != GuardTable.values[17]) { return; }
      // Example: a compact length of 5 skips five bytes. A shorter skip means the stream ended,
      // and it throws.
      int len = readCompactInt(stream);
      if (len != stream.skipBytes(len)) { throw new IOException((String) null); }
   }

   private void readSection(DataInputStream stream) throws IOException
   {
      if (guardC != GuardTable.values[16]) { return; }
      // One chunk built with 0 per section serves as the locals context for every named value and
      // layer read in that section.
      Chunk locals = new Chunk(this, 0);
      int tag = stream.readUnsignedByte();
      while (tag != 0)
      {
         switch (tag)
         {
            // The string table replaces any earlier one and must come before every record that
            // indexes it; otherwise strings is still null and the lookup throws
            // NullPointerException.
            case 10:
            {
               int len = readCompactInt(stream);
               this.strings = new String[len];
               for (int i = 0; i < len; i++)
                  strings[i] = stream.readUTF();
               break;
            }
            case 4:
            case 5:
            {
               int len = readCompactInt(stream);
               slots.ensureCapacity(slots.size() + len);
               for (int i = 0; i < len; i++)
                  readSlot(stream, tag == 4);
               break;
            }
            case 6:
            {
               int len = readCompactInt(stream);
               this.functions = new Chunk[len];
               for (int i = 0; i < len; i++)
                  functions[i] = readFunction(stream);
               break;
            }
            case 7:
            {
               int len = readCompactInt(stream);
               for (int i = 0; i < len; i++)
                  readNamedValue(stream, locals);
               break;
            }
            case 8:
               this.rootChunk = new Chunk(this, readCompactInt(stream));
               break;
            case 16:
            {
               // The bytes are kept as read: the compact length sizes the buffer, and readFully
               // throws on a short stream.
               byte[] bytes = new byte[readCompactInt(stream)];
               stream.readFully(bytes);
               this.data = bytes;
               break;
            }
            case 9:
            {
               int len = readCompactInt(stream);
               this.layers = new Layer2[len];
               for (int i = 0; i < len; i++)
                  layers[i] = readLayer(stream, locals);
               break;
            }
            default:
               skipBlock(stream);
         }
         tag = stream.readUnsignedByte();
      }
   }

   private void readEntry(DataInputStream stream) throws IOException
   {
      if (guardD != GuardTable.values[17]) { return; }
      readSlot(stream, false);
   }

   private void readSlot(DataInputStream stream, boolean indexed) throws IOException
   {
      if (guardB != GuardTable.values[15]) { return; }
      String ref = null;

      // bits 4-5: 16 defines a named slot, 32 refers to one in a parent scope
      int flags = stream.readUnsignedByte();
      // The low three bits give the type: 0, 1, 2 and 4 are scalars, 3 is an array whose element
      // type and dimensions follow, and anything else throws.
      int scope = flags & 0x30;
      int type = flags & 7;
      Variable slot;
      switch (type)
      {
         case 0:
         case 1:
         case 2:
         case 4:
         {
            // Both named forms carry a string-table index; unnamed slots carry none.
            if (scope != 0)
               ref = strings[readCompactInt(stream)];
            if (scope == 32)
            {
               // A reference reuses the ancestor's Variable object itself, after checking that it
               // is a scalar of the same type, so both scopes share one value.
               slot = findSlot(ref);
               if (slot.isArray() || slot.type != type)
                  throw new RuntimeException();
            }
            else
            {
               slot = Variable.create(type, indexed);
            }
            break;
         }
         case 3:
         {
            // An array record holds an element type byte, a dimension count, each dimension size,
            // then the optional name index. Example: order 2 with sizes 3 and 4 builds a
            // 12-element array.
            int elementType = stream.readUnsignedByte();
            int order = readCompactInt(stream);
            int[] size = new int[order];
            for (int i = 0; i < order; i++)
               size[i] = readCompactInt(stream);
            if (scope != 0)
               ref = strings[readCompactInt(stream)];
            if (scope == 32)
            {
               slot = findSlot(ref);
               // A referenced array must match the element type and every dimension exactly.
               if (!slot.isArray() || slot.type != elementType)
                  throw new RuntimeException();
               int[] required = slot.dims;
               if (size.length != required.length)
                  throw new RuntimeException();
               for (int i = size.length; --i >= 0; )
                  if (size[i] != required[i])
                     throw new RuntimeException();
            }
            else
            {
               slot = Variable.createArray(size, elementType, indexed);
            }
            break;
         }
         default:
            throw new RuntimeException();
      }

      // Defined and referenced slots are both appended, so slot indices count references too; only
      // definitions are published by name.
      if (scope == 16)
         slotsByName.put(ref, slot);
      slots.addElement(slot);
   }

   private Variable findSlot(String name)
   {
      if (guardA != GuardTable.values[14]) { return null; }
      // The search starts at the parent, never this scope, and returns the nearest ancestor's
      // definition. An unknown name yields null.
      for (ResourceScope scope = this.parent; scope != null; scope = scope.parent)
      {
         Variable slot = (Variable) scope.slotsByName.get(name);
         if (slot != null)
            return slot;
      }
      return null;
   }

   private Chunk readFunction(DataInputStream stream) throws IOException
   {
      if (guardB != GuardTable.values[15]) { return null; }
      // Only kinds 0, 1, 2 and 7 are accepted; anything else throws.
      int flags = stream.readUnsignedByte();
      int scope = flags & 0x30;
      int kind = flags & 7;
      switch (kind)
      {
         case 0:
         case 1:
         case 2:
         case 7:
            break;
         default:
            throw new RuntimeException();
      }
      String ref = null;
      if (scope != 0)
         ref = strings[readCompactInt(stream)];

      Chunk function;
      if (scope == 32)
      {
         function = findFunction(ref);
         // A reference only re-checks the signature: the argument count and, for each argument,
         // the low three bits of a type byte against the existing function's slot type. No new
         // slots are read.
         int n = readCompactInt(stream);
         if (function == null || function.kind != kind || function.argCount != n)
            throw new RuntimeException();
         for (int i = 0; i < n; i++)
         {
            int type = stream.readUnsignedByte();
            type &= 7;
            if (function.getSlot(i).type != type)
               throw new RuntimeException();
         }
      }
      else
      {
         // A definition appends its parameters and then its locals to slots. The chunk gets the
         // start index, both counts, the kind and one further compact integer read after the
         // locals.
         int from = slots.size();
         int params = readCompactInt(stream);
         for (int i = 0; i < params; i++)
            readEntry(stream);
         int locals = readCompactInt(stream);
         for (int i = 0; i < locals; i++)
            readEntry(stream);
         function = new Chunk(this, readCompactInt(stream), from, params, locals, kind);
      }

      if (scope == 16)
         functionsByName.put(ref, function);

      return function;
   }

   private Chunk findFunction(String name)
   {
      if (guardD != GuardTable.values[17]) { return null; }
      for (ResourceScope scope = this.parent; scope != null; scope = scope.parent)
      {
         Chunk function = (Chunk) scope.functionsByName.get(name);
         if (function != null)
            return function;
      }
      return null;
   }

   private Chunk readFrame(DataInputStream stream) throws IOException
   {
      if (guardB != GuardTable.values[15]) { return null; }
      // A frame is a kind-7 chunk with no parameters; its n entries are all locals, appended to
      // slots from index from.
      int from = slots.size();
      int n = readCompactInt(stream);
      for (int i = 0; i < n; i++)
         readEntry(stream);
      return new Chunk(this, readCompactInt(stream), from, 0, n, 7);
   }

   private Object readNamedValue(DataInputStream stream, Chunk locals) throws IOException
   {
      if (guardD != GuardTable.values[17]) { return null; }
      int flags = stream.readUnsignedByte();
      int scope = flags & 0x30;
      String ref = null;
      if (scope != 0)
         ref = strings[readCompactInt(stream)];

      Object value;
      if (scope == 32)
      {
         // A reference that no ancestor defines throws.
         value = findValue(ref);
         if (value == null)
            throw new RuntimeException();
      }
      else
      {
         // An empty tree is stored as an empty Object array, so the value stays non-null and
         // findValue, which treats null as absent, can still resolve it.
         value = readTree(stream, locals);
         if (value == null)
            value = new Object[0];
      }

      // References are registered by name here as well, so deeper descendants can resolve them
      // through this scope.
      if (ref != null)
         valuesByName.put(ref, value);
      return value;
   }

   private Object findValue(String name)
   {
      if (guardB != GuardTable.values[15]) { return null; }
      for (ResourceScope scope = this.parent; scope != null; scope = scope.parent)
      {
         Object value = scope.valuesByName.get(name);
         if (value != null)
            return value;
      }
      return null;
   }

   private Layer2 readLayer(DataInputStream stream, Chunk locals) throws IOException
   {
      if (guardB != GuardTable.values[15]) { return null; }
      // The index is into slots and must name an entry read under tag 4; otherwise the cast to
      // IndexedSlot fails.
      IndexedSlot slot = getIndexedSlot(readCompactInt(stream));
      if (slot.isArray())
      {
         int[] dims = slot.dims;
         int order = readCompactInt(stream);
         if (order != dims.length)
            throw new RuntimeException();
         int index = 0;
         int stride = 1;
         // Subscripts are bounds-checked and folded with the first dimension varying fastest.
         // Example: dims {3, 4} and subscripts 2, 1 give 2*1 + 1*3 = 5, the same order
         // Variable.readIndex uses.
         for (int i = 0; i < order; i++)
         {
            int j = readCompactInt(stream);
            if (j < 0 || j >= dims[i])
               throw new ArrayIndexOutOfBoundsException(j);
            index += j * stride;
            stride *= dims[i];
         }
         slot = slot.getElement(index);
      }
      Object text = null;
      int number = 0;
      // The initial value depends on the element type: a sized int, a string-table entry or a
      // boolean marker. Handles and other types throw.
      switch (slot.type)
      {
         case 0:
            number = readSizedInt(stream);
            break;
         case 1:
            text = strings[readCompactInt(stream)];
            break;
         case 2:
            text = stream.readBoolean() ? TRUE : FALSE;
            break;
         default:
            throw new RuntimeException();
      }
      Layer2 layer = new Layer2(slot, text, number);

      // Optional tagged sub-records follow until a zero tag; unknown tags are skipped by length.
      int tag = stream.readUnsignedByte();
      while (tag != 0)
      {
         switch (tag)
         {
            case 3:
               layer.binding = readBinding(stream, locals);
               break;
            case 1:
               layer.tree = readTree(stream, locals);
               break;
            case 5:
               readAttributes(stream, layer);
               break;
            case 4:
            {
               // A nonzero delay binds the section's locals chunk; a zero delay binds none.
               int delay = readCompactInt(stream);
               Chunk onShow = readFrame(stream);
               layer.bind(delay != 0 ? locals : null, delay, onShow);
               break;
            }
            default:
               skipBlock(stream);
         }
         tag = stream.readUnsignedByte();
      }
      return layer;
   }

   // Nodes are stored flat, each with a backwards offset to its parent (0 = root).
   private Object readTree(DataInputStream stream, Chunk locals) throws IOException
   {
      if (guardA != GuardTable.values[14]) { return null; }
      // The stored count excludes the root, so it is incremented: index 0 becomes the implicit
      // root and 1..count-1 hold the real nodes. A count of zero returns null.
      int count = readCompactInt(stream);
      if (count == 0)
         return null;
      count++;
      Match[] nodes;
      int[] counts;
      int[] firstChild;
      int[] nextSibling;
      if (count <= nodeCache.length)
      {
         nodes = nodeCache;
         counts = ResourceScope.counts;
         firstChild = ResourceScope.firstChild;
         nextSibling = ResourceScope.nextSibling;
      }
      else
      {
         nodes = new Match[count];
         counts = new int[count];
         firstChild = new int[count];
         nextSibling = new int[count];
      }

      counts[0] = 0;
      for (int i = 1; i < count; i++)
      {
         int tag = stream.readUnsignedByte();
         int parent = readCompactInt(stream);
         nodes[i] = readNode(stream, tag, locals);
         counts[i] = 0;
         // Example: node 5 with offset 2 has parent 3, and an offset of 0 attaches to the root. A
         // parent must therefore come before its children.
         if (parent != 0)
            parent = i - parent;
         // Each child is pushed onto the front of its parent's list, so the list runs newest
         // first. counts bound the walk, so stale firstChild or nextSibling values left in the
         // shared arrays are never followed.
         counts[parent] += 1;
         nextSibling[i] = firstChild[parent];
         firstChild[parent] = i;
      }
      return linkTree(nodes, counts, firstChild, nextSibling, 0);
   }

   private Object linkTree(Match[] nodes, int[] counts,
         int[] firstChild, int[] nextSibling, int node)
   {
      if (guardD != GuardTable.values[17]) { return null; }
      // Walking the newest-first list while filling children from the end restores stream order.
      // Example: children read as 1, 2, 3 are listed 3, 2, 1 and stored at positions 2, 1, 0.
      int n = counts[node];
      Object[] children = new Object[n];
      for (int i = firstChild[node]; --n >= 0; i = nextSibling[i])
      {
         Match match = nodes[i];
         // Clearing the entry drops the node reference from the shared nodeCache.
         nodes[i] = null;
         children[n] = match;
         if (counts[i] != 0)
            match.children = linkTree(nodes, counts, firstChild, nextSibling, i);
      }
      // A single child is returned bare instead of in a one-element array, so callers must accept
      // both shapes.
      if (children.length == 1)
         return children[0];
      return children;
   }

   private Match readNode(DataInputStream stream, int tag, Chunk locals) throws IOException
   {
      if (guardD != GuardTable.values[17]) { return null; }
      int id = readCompactInt(stream);
      // Arguments evaluate left to right, so the id is read before the extra integer, which is
      // present only when the id is nonzero.
      Match node = ScriptInterpreter.createItem(tag, locals, id, id != 0 ? readCompactInt(stream) : 0, this);
      int rangeCount = readCompactInt(stream);
      if (rangeCount != 0)
         node.range = readRange(stream, rangeCount);
      return node;
   }

   private Range readRange(DataInputStream stream, int count) throws IOException
   {
      if (guardC != GuardTable.values[16]) { return null; }
      int tag = stream.readUnsignedByte();
      int option = readCompactInt(stream);

      // Java's left-to-right argument evaluation fixes the stream order: tag, option, an extra
      // integer when option is nonzero, a frame, then the next range. count ranges are chained by
      // recursion.
      return Range.create
      (
         tag, option, option != 0 ? readCompactInt(stream) : 0,
         readFrame(stream), count > 1 ? readRange(stream, count - 1) : null
      );
   }

   // Only the first binding is kept; the rest are read and skipped.
   private Binding readBinding(DataInputStream stream, Chunk locals) throws IOException
   {
      if (guardA != GuardTable.values[14]) { return null; }
      int count = readCompactInt(stream);
      Binding binding = null;
      while (--count >= 0)
      {
         // Each entry is a combine byte, a delta and, only when delta is nonzero, a field index.
         // Discarded entries are still consumed so the stream stays aligned.
         int combine = stream.readUnsignedByte();
         int delta = readCompactInt(stream);
         int field = delta != 0 ? readCompactInt(stream) : 0;
         if (binding == null)
            binding = Binding.create(combine, locals, delta, field, name);
      }
      return binding;
   }

   private void readAttributes(DataInputStream stream, Layer2 layer) throws IOException
   {
      if (guardC != GuardTable.values[16]) { return; }
      // Each attribute is a name index, a mode, a guard offset (0 means no guard chunk) and a
      // handler chunk read like a function definition.
      for (int i = readCompactInt(stream); --i >= 0; )
      {
         int nameIndex = readCompactInt(stream);
         int mode = readCompactInt(stream);
         int guardOffset = readCompactInt(stream);
         Chunk guard = guardOffset == 0 ? null : new Chunk(this, guardOffset, 0, 0, 0, 7);
         Chunk handler = readArgs(stream);

         // The attribute name comes from the string table through getString, so strings must
         // already be loaded.
         layer.addAttribute(EngineBase.lookupName(getString(nameIndex), mode), guard, handler);
      }
   }

   private Chunk readArgs(DataInputStream stream) throws IOException
   {
      if (guardB != GuardTable.values[15]) { return null; }
      int from = slots.size();
      int n = readCompactInt(stream);
      for (int i = 0; i < n; i++)
         readEntry(stream);
      int locals = readCompactInt(stream);
      for (int i = 0; i < locals; i++)
         readEntry(stream);
      // Same layout as a defined function, but always of kind 7.
      return new Chunk(this, readCompactInt(stream), from, n, locals, 7);
   }

   // Length-prefixed (1..4 bytes) signed big-endian integer.
   private static int readSizedInt(DataInputStream stream) throws IOException
   {
      if (guardA != GuardTable.values[14]) { return 0; }
      int size = stream.readUnsignedByte();
      if ((size == 0) || (size > 4))
         throw new RuntimeException();
      // The first byte is read signed, so the result is sign-extended. Example: size 2 with bytes
      // 0xFF 0x38 gives (-1 << 8) | 0x38 = -200.
      int v = stream.readByte();
      while (--size > 0)
         v = (v << 8) | (stream.readByte() & 0xff);
      return v;
   }

   // Big-endian base-128 varint; the high bit marks a following byte.
   private static int readCompactInt(DataInputStream stream) throws IOException
   {
      if (guardB != GuardTable.values[15]) { return 0; }
      byte b = stream.readByte();
      // Example: bytes 0x81 0x05 give 1, then (1 << 7) | 5 = 133.
      int v = b & 0x7f;
      while ((b & 0x80) != 0)
      {
         b = stream.readByte();
         v = (v << 7) | (b & 0x7f);
      }
      return v;
   }
}
