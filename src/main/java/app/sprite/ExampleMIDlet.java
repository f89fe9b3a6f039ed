package app.sprite;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 The example of how a game uses the engine: an animated sprite from bank 1 that the arrow keys move.
*/
public class ExampleMIDlet extends MIDlet
{
  private Game game;

  protected void startApp()
  {
    if (game == null)
    {
      game = new Game(this);
    }

    Display.getDisplay(this).setCurrent(game);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp( boolean unconditional )
  {
  }

  /**
   The example game; bank 1 holds the sheet image, the sprite set, the animation and the string table.
  */
  static class Game extends SpriteCanvas
  {
    private final Sprite sheet[];

    int x = 120, y = 160;

    Game( MIDlet m )
    {
      super(m);

      sheet = loadSprites(1024 | 1);
      loadSprite(1024 | 2);
      loadStringTable(readBankData(1024 | 3));
      initDrawState(0, 1024 | 2, 0);
    }

    public void update()
    {
      updateInputState();

      int keys = getPressedKeys();

      x += 2 * (((keys >> 5) & 1) - ((keys >> 2) & 1));
      y += 2 * (((keys >> 6) & 1) - ((keys >> 1) & 1));

      if ((getHeldKeys() & (1 << 8)) != 0)
      {
        initDrawState(0, 1024 | 2, 0);
      }

      if ((getHeldKeys() & (1 << 29)) != 0)
      {
        postEvent(3);
        return;
      }

      advanceAnimation(0, getFrameTime());

      x += dx;
      y += dy;
    }

    public void drawFrame( Graphics g )
    {
      fillGradient(g, 0, 0, 240, 320, 0x102040, 0x80c0f0);
      drawSpriteFrame(g, sheet, 0, x, y, 0);
      drawString(g, getString(0), 120, 300, Graphics.HCENTER | Graphics.BASELINE);
    }
  }
}
