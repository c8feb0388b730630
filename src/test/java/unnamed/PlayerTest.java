package unnamed;

import org.junit.After;
import org.junit.Before;

/**
 * A test whose documents run in a Player of its own, closed after each test.
 */
public abstract class PlayerTest
{
   Player player;

   @Before
   public void open() throws Exception
   {
      player = new Player();
   }

   @After
   public void close() throws Exception
   {
      player.close();
   }
}
