package unnamed;

/**
 * A script engine run by the extension opcodes 200 and 216, named by a document string.
 */
public abstract class EngineBase implements Handle
{
   public abstract void dispatch(int op, int version, ScriptInterpreter interp);

   // called on shutdown
   public abstract void reset();

   // The key under which a layer attribute handles an engine's event of this mode.
   public static String lookupName(String name, int mode)
   {
      return name + '/' + mode;
   }
}
