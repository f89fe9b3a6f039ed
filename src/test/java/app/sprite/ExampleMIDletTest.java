package app.sprite;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 The example MIDlet as the host starts it: its game shown, running and moved by the keys.
*/
public class ExampleMIDletTest
{
  @Test
  public void example() throws InterruptedException
  {
    MIDlet midlet = Phone.start(ExampleMIDlet.class.getName());

    for (int wait = 0 ; wait < 100 && Display.getDisplay(midlet).getCurrent() == null ; ++wait)
    {
      Thread.sleep(50);
    }

    ExampleMIDlet.Game game = (ExampleMIDlet.Game)Display.getDisplay(midlet).getCurrent();
    DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();

    // frames run: the animation moves the sprite up and down
    int lowest = game.y, highest = game.y;

    for (int i = 0 ; i < 40 ; ++i, Thread.sleep(20))
    {
      lowest = Math.max(lowest, game.y);
      highest = Math.min(highest, game.y);
    }

    assertTrue(game.isShown());
    assertEquals(12, lowest - highest);

    // the right arrow moves it right; the right soft key ends the MIDlet
    int x = game.x;
    keys.keyPressed(-4);
    Thread.sleep(300);
    keys.keyReleased(-4);
    assertTrue(game.x > x);

    keys.keyPressed(-7);
    Thread.sleep(300);
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }
}
