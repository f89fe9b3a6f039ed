package app.sprite;

import static org.junit.Assert.*;

import java.util.Collections;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 Job 2: the host hides and shows the canvas again, then the game quits.
*/
public class PauseTest
{
  @Test
  public void pauseResumeQuit() throws InterruptedException
  {
    GameLoopTest.Game game = new GameLoopTest.Game();

    game.musicOn = true;
    game.show();

    // hidden: listener stopped, event 1, music flag saved and off
    int hidden = game.log.size();
    Display.getDisplay(game.midlet).setCurrent(new Form("away"));
    int event1 = game.waitFor("event 1", hidden);

    assertEquals("stop", game.log.get(event1 - 1));
    assertEquals("event 1 false", game.log.get(event1));
    assertTrue(game.resumeMusic);

    // shown: event 2 after about 750 ms, event 5 about 2 s later with the music flag back
    long shown = System.currentTimeMillis();
    Display.getDisplay(game.midlet).setCurrent(game);
    int event2 = game.waitFor("event 2", event1);

    assertEquals("stop", game.log.get(event2 - 1));
    assertEquals("event 2 false", game.log.get(event2));
    assertTrue(game.eventTimes[2] - shown >= 750 && game.eventTimes[2] - shown < 1500);
    assertFalse(game.musicOn);
    assertEquals("update 10", game.log.get(game.waitFor("update", event2)));

    assertEquals("event 5 true", game.log.get(game.waitFor("event 5", event2)));
    assertTrue(game.eventTimes[5] - game.eventTimes[2] >= 1900 && game.eventTimes[5] - game.eventTimes[2] < 3000);

    // quit: listener released and the MIDlet destroyed, once
    game.postEvent(3);
    game.postEvent(3);

    int quit = game.waitFor("release", event2);
    assertEquals("event 3 true", game.log.get(quit - 1));
    assertEquals(1, Collections.frequency(game.log, "release"));
    assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
