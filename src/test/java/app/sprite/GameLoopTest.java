package app.sprite;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 Jobs 1 and 3: the game loop and the screen area, on a canvas that the host shows.
*/
public class GameLoopTest
{
  /**
   A game that logs what the engine calls, with a frame listener that logs into the same list.
  */
  static class Game extends SpriteCanvas
  {
    final List log = Collections.synchronizedList(new ArrayList());
    final long eventTimes[] = new long[6];
    int sleep, frames, resetFrame;

    Game()
    {
      super(Phone.start(Phone.class.getName()));

      listener = new FrameListener()
      {
        public void run()
        {
          log.add("run");
        }

        public void stop()
        {
          log.add("stop");
        }

        public void release()
        {
          log.add("release");
        }
      };
    }

    /** Shows the game and waits for its first frame. */
    Game show() throws InterruptedException
    {
      Display.getDisplay(midlet).setCurrent(this);
      waitFor("flush", 0);
      return this;
    }

    /** Waits for an entry that starts as given, after the first entries, and returns its index. */
    int waitFor( String entry, int from ) throws InterruptedException
    {
      for (int wait = 0 ; wait < 100 ; ++wait, Thread.sleep(50))
      {
        for (int i = from ; i < log.size() ; ++i)
        {
          if (((String)log.get(i)).startsWith(entry))
          {
            return i;
          }
        }
      }

      throw new AssertionError("no " + entry + " in " + log);
    }

    public void update()
    {
      log.add("update " + getFrameTime());

      if (++frames == resetFrame)
      {
        resetFrameTiming();
      }

      try
      {
        Thread.sleep(sleep);
      }
      catch (InterruptedException e)
      {
      }
    }

    public void drawFrame( Graphics g )
    {
      log.add("draw " + isLetterboxed() + " " + g.getTranslateX() + "," + g.getTranslateY() + " " + g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight());
      g.setColor(0xff0000);
      g.fillRect(-100, -100, 1000, 1000);
    }

    public void flushGraphics()
    {
      log.add("flush");
      super.flushGraphics();
    }

    public void handleGameEvent( int eventCode )
    {
      log.add("event " + eventCode + " " + musicOn);
      eventTimes[eventCode] = System.currentTimeMillis();
      super.handleGameEvent(eventCode);
    }
  }

  @Test
  public void gameLoop() throws InterruptedException
  {
    Game game = new Game();

    game.setMaxFrameTime(40);
    game.sleep = 60;
    game.resetFrame = 4;
    game.show().waitFor("flush", 21);

    // event 0, then frames of update, frame listener, drawFrame, flushGraphics; the first frame takes the minimum time,
    // the others the maximum, but for the frame after one that resets the timing
    assertEquals("event 0 false", game.log.get(0));

    int times[] = {10, 40, 40, 40, 10, 40};

    for (int i = 0 ; i < times.length ; ++i)
    {
      assertEquals("update " + times[i], game.log.get(4 * i + 1));
      assertEquals("run", game.log.get(4 * i + 2));
      assertTrue(((String)game.log.get(4 * i + 3)).startsWith("draw "));
      assertEquals("flush", game.log.get(4 * i + 4));
    }
  }

  @Test
  public void screenArea() throws InterruptedException
  {
    Game game = new Game();

    game.setScreenSize(200, 300);
    int first = game.show().waitFor("draw", 0);

    // centred, translated and clipped; the borders black on the frame after the request only
    assertEquals("draw true 20,10 0,0,200,300", game.log.get(first));
    assertEquals("draw false 20,10 0,0,200,300", game.log.get(game.waitFor("draw", first + 1)));

    Image screen = Image.createImage(240, 320);
    game.paint(screen.getGraphics());
    int pixels[] = Phone.pixels(screen);

    assertArrayEquals(new int[] {0, 0xff0000, 0xff0000, 0, 0, 0}, new int[] {pixels[10 * 240 + 19], pixels[10 * 240 + 20], pixels[309 * 240 + 219], pixels[309 * 240 + 220], pixels[9 * 240 + 20], pixels[310 * 240 + 20]});

    int requested = game.log.size();
    game.requestRepaint();
    assertTrue(((String)game.log.get(game.waitFor("draw", requested))).startsWith("draw true"));
  }
}
