package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes a compiled document as ResourceScope.read reads it. Declare slots, then functions, then
 * layers; code is appended as written, after a 0 byte at offset 0 (offset 0 means "none").
 */
final class Doc
{
   static final int INT = 0, STR = 1, BOOL = 2, HANDLE = 4, VOID = 7;

   // name scopes of slots and functions
   static final int EXPORT = 16, IMPORT = 32;

   private final Vector strings = new Vector();

   private final ByteArrayOutputStream slots = new ByteArrayOutputStream(), funcs = new ByteArrayOutputStream(),
      layers = new ByteArrayOutputStream(), code = new ByteArrayOutputStream(), values = new ByteArrayOutputStream();

   private int slotCount, funcCount, layerCount, valueCount, firstArg, phase, root = -1;

   Doc()
   {
      code.write(0);
   }

   int str(String s)
   {
      if (!strings.contains(s))
         strings.addElement(s);
      return strings.indexOf(s);
   }

   // A plain slot, an array of that type when dims are given; returns its index.
   int slot(int type, int... dims)
   {
      return slot(5, 0, null, type, dims);
   }

   // A layer state slot. ResourceScope reads tag 4 as indexed and 5 as plain.
   int indexed(int type, int... dims)
   {
      return slot(4, 0, null, type, dims);
   }

   int named(int scope, String name, int type, int... dims)
   {
      return slot(5, scope, name, type, dims);
   }

   private int slot(int tag, int scope, String name, int type, int[] dims)
   {
      order(0);
      slots.write(tag);
      slots.write(1);
      entry(slots, scope, name, type, dims);
      return slotCount - 1;
   }

   private void entry(ByteArrayOutputStream out, int scope, String name, int type, int[] dims)
   {
      out.write(scope | (dims.length > 0 ? 3 : type));
      if (dims.length > 0)
      {
         out.write(type);
         varint(out, dims.length);
         varint(out, dims);
      }
      if (scope != 0)
         varint(out, str(name));
      slotCount++;
   }

   private void entries(ByteArrayOutputStream out, int from, int to, int[] types)
   {
      varint(out, to - from);
      for (int i = from; i < to; i++)
         entry(out, 0, null, types[i], new int[0]);
   }

   // Slot indexes are counted in declaration order, which must be the order they are read in.
   private void order(int p)
   {
      if (phase > p)
         throw new IllegalStateException("slots, then functions, then layers");
      phase = p;
   }

   // A function of result kind whose body starts at the current pc, with params parameters then
   // locals of the types given. Returns its index; arg(i) is the slot of its parameter or local i.
   int func(int kind, int params, int... types)
   {
      return func(0, null, kind, params, types);
   }

   int func(int scope, String name, int kind, int params, int... types)
   {
      order(1);
      funcs.write(scope | kind);
      if (scope != 0)
         varint(funcs, str(name));
      if (scope == IMPORT)
      {
         varint(funcs, params);
         for (int i = 0; i < params; i++)
            funcs.write(types[i]);
      }
      else
      {
         firstArg = slotCount;
         entries(funcs, 0, params, types);
         entries(funcs, params, types.length, types);
         varint(funcs, pc());
      }
      return funcCount++;
   }

   int arg(int i)
   {
      return firstArg + i;
   }

   // A layer shown while indexed slot (element sub of an array) holds value (Integer, String or
   // Boolean). The tree, onShow, attr and binding calls after it are its parts.
   Doc layer(int slot, Object value, int... sub)
   {
      order(2);
      if (layerCount++ > 0)
         layers.write(0);
      varint(layers, slot);
      if (sub.length > 0)
         varint(layers, sub.length);
      varint(layers, sub);
      if (value instanceof Integer)
      {
         int v = ((Integer) value).intValue();
         layers.write(4);
         for (int i = 24; i >= 0; i -= 8)
            layers.write(v >> i);
      }
      else if (value instanceof String)
         varint(layers, str((String) value));
      else
         layers.write(((Boolean) value).booleanValue() ? 1 : 0);
      return this;
   }

   // Items {type, parent (0 root, else how many items back), property code pc (0 none), property
   // bits, then per range: tag, key string index (-1 any key), handler pc}, parents first.
   Doc tree(int[]... items)
   {
      layers.write(1);
      varint(layers, items.length);
      for (int i = 0; i < items.length; i++)
      {
         int[] it = items[i];
         layers.write(it[0]);
         varint(layers, it[1], it[2]);
         if (it[2] != 0)
            varint(layers, it[3]);
         varint(layers, (it.length - 4) / 3);
         for (int j = 4; j < it.length; j += 3)
         {
            layers.write(it[j]);
            varint(layers, it[j + 1] < 0 ? 0 : 1);
            if (it[j + 1] >= 0)
               varint(layers, it[j + 1]);
            varint(layers, 0, it[j + 2]);
         }
      }
      return this;
   }

   // The handler at pc runs delay ms after the layer shows (0: at once).
   Doc onShow(int delay, int pc)
   {
      layers.write(4);
      varint(layers, delay, 0, pc);
      return this;
   }

   // An extension handler for engine and mode, with a guard (pc 0: none) and parameters of the
   // types given; arg(i) is the slot of parameter i.
   Doc attr(String engine, int mode, int guard, int pc, int... types)
   {
      layers.write(5);
      varint(layers, 1, str(engine), mode, guard);
      firstArg = slotCount;
      entries(layers, 0, types.length, types);
      varint(layers, 0, pc);
      return this;
   }

   Doc binding(int combine, int delta, int field)
   {
      layers.write(3);
      varint(layers, 1);
      layers.write(combine);
      varint(layers, delta);
      if (delta != 0)
         varint(layers, field);
      return this;
   }

   // A value entry with no name, holding an empty tree.
   Doc value()
   {
      values.write(0);
      values.write(0);
      valueCount++;
      return this;
   }

   int pc()
   {
      return code.size();
   }

   // The root code starts here.
   Doc root()
   {
      root = pc();
      return this;
   }

   Doc op(int... bytes)
   {
      for (int i = 0; i < bytes.length; i++)
         code.write(bytes[i]);
      return this;
   }

   Doc push(int v)
   {
      return v >= -128 && v < 128 ? op(2, v) : op(1, v >> 24, v >> 16, v >> 8, v);
   }

   Doc push(String s)
   {
      return op(96, str(s));
   }

   // Pops the top of the stack into slot; an array element takes value, subscripts from the
   // last, then their count.
   Doc store(int type, int slot)
   {
      return op(72 | type, slot);
   }

   Doc load(int type, int slot)
   {
      return op(104 | type, slot);
   }

   // The arguments are pushed last first.
   Doc call(int kind, int func, int argc)
   {
      return op(136 | kind, func, argc);
   }

   Doc builtin(int kind, int index, int argc)
   {
      return op(168 | kind, index, argc);
   }

   Doc ext(String engine, int op, int version)
   {
      return op(200, op, version, str(engine));
   }

   // A jump (97 always, 98 when false) back to target.
   Doc jump(int op, int target)
   {
      return op(op, target - pc() - 2);
   }

   // A forward jump; land(at) aims it at the pc then.
   int jump(int op)
   {
      op(op, 0);
      return pc() - 1;
   }

   Doc land(int at)
   {
      byte[] b = code.toByteArray();
      b[at] = (byte) (b.length - at - 1);
      code.reset();
      code.write(b, 0, b.length);
      return this;
   }

   Doc end()
   {
      return op(0);
   }

   // Bags: load one; set item index to the value on top of the stack; store one.
   Doc openBag(String key)
   {
      return push(key).builtin(BOOL, 25, 1).op(8 | BOOL);
   }

   Doc put(int type, String key, int index)
   {
      return push(index).push(key).builtin(BOOL, type == STR ? 26 : 27 + type / 2, 3).op(8 | BOOL);
   }

   Doc saveBag(String key)
   {
      return push(key).builtin(BOOL, 32, 1).op(8 | BOOL);
   }

   // Appends name to bag "log", whose item 0 counts the names, and stores it.
   Doc log(String name)
   {
      openBag("log").push(name).logCount().push("log").builtin(BOOL, 26, 3).op(8 | BOOL);
      return logCount().push(0).push("log").builtin(BOOL, 27, 3).op(8 | BOOL).saveBag("log");
   }

   private Doc logCount()
   {
      return push(0).push("log").builtin(INT, 30, 2).push(1).op(16);
   }

   byte[] build()
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      try
      {
         out.writeInt(1969906275);
         out.write(new byte[] {3, 0, 0, 0});
         out.writeUTF("Copyright Example Corp.");
         out.write(new byte[] {1, 10});
         varint(bytes, strings.size());
         for (int i = 0; i < strings.size(); i++)
            out.writeUTF((String) strings.elementAt(i));
         slots.writeTo(bytes);
         block(bytes, 6, funcCount, funcs);
         block(bytes, 7, valueCount, values);
         if (root >= 0)
         {
            bytes.write(8);
            varint(bytes, root);
         }
         bytes.write(16);
         varint(bytes, code.size());
         code.writeTo(bytes);
         block(bytes, 9, layerCount, layers);
         if (layerCount > 0)
            bytes.write(0);
         // ends of the section and of the document
         out.write(new byte[] {0, 0});
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
      return bytes.toByteArray();
   }

   private static void block(ByteArrayOutputStream out, int tag, int count, ByteArrayOutputStream body)
   {
      if (count > 0)
      {
         out.write(tag);
         varint(out, count);
         out.write(body.toByteArray(), 0, body.size());
      }
   }

   // Big-endian base-128, the high bit set on every byte but the last.
   private static void varint(ByteArrayOutputStream out, int... values)
   {
      for (int n = 0; n < values.length; n++)
      {
         int v = values[n], shift = 28;
         while (shift > 0 && (v >>> shift) == 0)
            shift -= 7;
         for (; shift > 0; shift -= 7)
            out.write(0x80 | (v >>> shift) & 0x7f);
         out.write(v & 0x7f);
      }
   }
}
