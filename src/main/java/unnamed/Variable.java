/*
 * Holds one typed script value, or a flat array of them, and moves it between the object and the
 * ScriptInterpreter stack. Scalars keep ints in intValue and keep strings, boolean markers and
 * handles in value. Arrays keep in value a primitive or object array sized to the product of all
 * dimensions, or IndexedSlot elements when built as indexed. write pushes the value and read pops
 * into it; for arrays, both first pop the subscripts through readIndex. reset restores the
 * defaults the constructor set.
 */
package unnamed;

public class Variable
{
   public static final Object FALSE = ScriptInterpreter.FALSE_MARK;
   public static final Object TRUE = ScriptInterpreter.TRUE_MARK;

   public static Variable create(int type, boolean indexed)
   {
      return createArray(null, type, indexed);
   }

   public static Variable createArray(int[] dims, int type, boolean indexed)
   {
      // Indexed slots are IndexedSlot instances, which the Variable return type shows are a
      // subclass of Variable.
      return !indexed ? new Variable(dims, type, false) : new IndexedSlot(dims, type);
   }

   public final int[] dims;

   // 0 = int, 1 = string, 2 = boolean, 4 = handle
   public final int type;

   public Object value;

   public int intValue;

   public Variable(int[] dims, int type, boolean indexed)
   {
      this.dims = dims;
      this.type = type;
      if (dims != null)
      {
         // The flat length is the product of all dimensions. Example: dims {3, 4} gives 12.
         int length = dims[0];
         for (int i = dims.length; --i > 0; )
            length *= dims[i];
         // Indexed arrays hold one scalar IndexedSlot of the same type per element, instead of a
         // primitive array.
         if (indexed)
            this.value = new IndexedSlot[length];
         else switch (type)
         {
            case 0:
               this.value = new int[length];
               break;
            case 2:
               this.value = new boolean[length];
               break;
            case 1:
               this.value = new String[length];
               // String elements start as empty strings, never null.
               for (int i = length; --i >= 0; )
                  ((String[]) value)[i] = "";
               break;
            case 4:
               this.value = new Handle[length];
               break;
            default:
               throw new RuntimeException();
         }
         if (indexed)
            for (int i = length; --i >= 0; )
               ((IndexedSlot[]) value)[i] = new IndexedSlot(null, type);
      }
      else
      {
         // Type 0 keeps its value in intValue, so value stays null. Type 3 is not a valid type
         // here and throws.
         switch (type)
         {
            case 1:
               this.value = "";
               break;
            case 2:
               this.value = FALSE;
               break;
            case 4:
               this.value = null;
               break;
            case 0:
               break;
            default:
               throw new RuntimeException();
         }
      }
   }

   public final boolean isArray()
   {
      return dims != null;
   }

   public boolean isCompound()
   {
      return false;
   }

   public String getString()
   {
      return (String) value;
   }

   public final void write(ScriptInterpreter interpreter)
   {
      if (dims == null) switch (type)
      {
         case 0:
            interpreter.pushInt(intValue);
            break;
         case 2:
            // Booleans are compared by identity with the TRUE marker.
            interpreter.pushBoolean(value == TRUE);
            break;
         case 1:
            interpreter.pushString((String) value);
            break;
         case 4:
            interpreter.pushHandle((Handle) value);
            break;
      }
      else
      {
         writeElement(interpreter, readIndex(interpreter));
      }
   }

   public final void read(ScriptInterpreter interpreter)
   {
      if (dims == null) switch (type)
      {
         case 0:
            intValue = interpreter.popInt();
            break;
         case 2:
            value = interpreter.popBoolean() ? TRUE : FALSE;
            break;
         case 1:
            value = interpreter.popString();
            break;
         case 4:
            value = interpreter.popHandle();
            break;
      }
      else
      {
         // The subscripts are popped before the value, so the value must sit below the subscripts
         // on the stack.
         readElement(interpreter, readIndex(interpreter));
      }
   }

   private void writeElement(ScriptInterpreter interpreter, int index)
   {
      switch (type)
      {
         case 0:
            interpreter.pushInt(((int[]) value)[index]);
            break;
         case 2:
            interpreter.pushBoolean(((boolean[]) value)[index]);
            break;
         case 1:
            interpreter.pushString(((String[]) value)[index]);
            break;
         case 4:
            interpreter.pushHandle(((Handle[]) value)[index]);
            break;
      }
   }

   private void readElement(ScriptInterpreter interpreter, int index)
   {
      switch (type)
      {
         case 0:
            ((int[]) value)[index] = interpreter.popInt();
            break;
         case 2:
            ((boolean[]) value)[index] = interpreter.popBoolean();
            break;
         case 1:
            ((String[]) value)[index] = interpreter.popString();
            break;
         case 4:
            ((Handle[]) value)[index] = interpreter.popHandle();
            break;
      }
   }

   // Pops the dimension count and the subscripts, returning the flat element index.
   public final int readIndex(ScriptInterpreter interpreter)
   {
      int[] dims = this.dims;

      // The dimension count must be on top of the stack, followed by the subscripts from the first
      // dimension onward. A count that differs from dims.length throws.
      int order = interpreter.popInt();
      if (order != dims.length)
         throw new RuntimeException();

      int index = interpreter.popInt();
      if (index < 0 || index >= dims[0])
         throw new ArrayIndexOutOfBoundsException(index);
      int stride = 1;
      for (int i = 1; i < order; i++)
      {
         int sub = interpreter.popInt();
         if (sub < 0 || sub >= dims[i])
            throw new ArrayIndexOutOfBoundsException(sub);
         // Example: dims {3, 4} with subscripts 2 then 1 give 2 + 1*3 = 5; the first dimension
         // varies fastest.
         stride *= dims[i-1];
         index += sub * stride;
      }
      return index;
   }

   public final void reset()
   {
      if (dims == null) switch (type)
      {
         case 0:
            intValue = 0;
            break;
         case 2:
            this.value = FALSE;
            break;
         case 1:
            this.value = "";
            break;
         case 4:
            this.value = null;
            break;
      }
      else if (isCompound())
      {
         Variable[] slot = (Variable[]) value;
         for (int i = slot.length; --i >= 0; )
            slot[i].reset();
      }
      else switch (type)
      {
         case 0:
         {
            int[] array = (int[]) value;
            for (int i = array.length; --i >= 0; )
               array[i] = 0;
            break;
         }
         case 2:
         {
            boolean[] array = (boolean[]) value;
            for (int i = array.length; --i >= 0; )
               array[i] = false;
            break;
         }
         case 1:
         {
            String[] array = (String[]) value;
            for (int i = array.length; --i >= 0; )
               array[i] = "";
            break;
         }
         case 4:
         {
            Handle[] array = (Handle[]) value;
            for (int i = array.length; --i >= 0; )
               array[i] = null;
            break;
         }
      }
   }
}
