package unnamed;

/**
 * Types 5 and 18 edit a string slot in a text box titled url; 8 is a command whose url labels a
 * soft key; 10 loads url and runs its ranges 10 or 11 when the load succeeds or fails.
 */
public final class InputItem extends ResourceRequestItem
{
   private final int type;

   // the document URL, which type 10 resolves url against
   private final String base;

   // the text property: a label, or for type 10 a URL
   public String url;

   // the slot the text box edits
   public Variable slot;

   // type 10: the request held while attached
   private ResourceRequest entry;

   public InputItem(int type, Chunk owner, int id, int propertyBits, String base)
   {
      super(owner, id, propertyBits);
      this.type = type;
      this.base = base;
   }

   void pop(ScriptInterpreter interp, int bit)
   {
      if (bit == 5)
         url = interp.popString();
      else if (bit == 8)
         slot = owner.scope.getSlot(interp.popInt());
      else
         super.pop(interp, bit);
   }

   void attach(ScriptInterpreter interp)
   {
      if (type == 10)
         entry = interp.getVariable(ScriptInterpreter.resolveUrl(base, url), this);
      else if (type != 8)
         interp.setRequest(this);
   }

   void detach(ScriptInterpreter interp)
   {
      if (type == 10)
         interp.releaseVariable(entry, this);
      else if (type != 8)
         interp.clearRequest(this);
   }
}
