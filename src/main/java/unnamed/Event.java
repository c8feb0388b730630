package unnamed;

/**
 * One entry of the interpreter's event queue, a circular list kept sorted by time.
 */
public final class Event
{
   public final int type;

   public final Object data;

   public final int arg;

   // due time on the interpreter's timeline
   public int time;

   public Event next;

   public Event(int type, Object data, int arg)
   {
      this.type = type;
      this.data = data;
      this.arg = arg;
   }
}
