package app.sprite;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 Jobs 10 and 11: the string table and text in the canvas font.
*/
public class TextTest
{
  private final SpriteCanvas canvas = Phone.canvas();

  @Test
  public void stringTable()
  {
    // "A\u00e9\u20ac" (one, two and three UTF-8 bytes a character), "" and "Z"
    canvas.loadStringTable(new byte[] {0, 3, 0, 6, 'A', -61, -87, -30, -126, -84, 0, 0, 0, 1, 'Z'});

    assertEquals("A\u00e9\u20ac", canvas.getString(0));
    assertEquals("", canvas.getString(1));
    assertEquals("Z", canvas.getString(2));
  }

  /**
   The bounds of the pixels that the text leaves on black.
  */
  private static int[] drawn( SpriteCanvas canvas, String text, int anchor )
  {
    Image image = Image.createImage(200, 100);
    Graphics g = image.getGraphics();

    g.setColor(0);
    g.fillRect(0, 0, 200, 100);

    if (anchor == 0)
    {
      char chars[] = ("x" + text + "x").toCharArray();
      canvas.drawChars(g, chars, 1, text.length(), 100, 50, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      canvas.drawSubstring(g, "x" + text + "x", 1, text.length(), 100, 50, anchor);
    }

    int pixels[] = Phone.pixels(image), bounds[] = {200, 100, -1, -1};

    for (int i = 0 ; i < pixels.length ; ++i)
    {
      if (pixels[i] != 0)
      {
        bounds[0] = Math.min(bounds[0], i % 200);
        bounds[1] = Math.min(bounds[1], i / 200);
        bounds[2] = Math.max(bounds[2], i % 200 + 1);
        bounds[3] = Math.max(bounds[3], i / 200 + 1);
      }
    }

    return bounds;
  }

  @Test
  public void text()
  {
    String text = "WWW";
    int width = canvas.stringWidth(text), height = canvas.getFontHeight(), baseline = canvas.getBaseline();

    assertEquals(canvas.defaultFont.stringWidth(text), width);
    assertEquals(3 * canvas.charWidth('W'), canvas.measureString("xWWWx", 1, 3));

    // each anchor puts the text's box at (100, 50): left, centre or right; top, baseline or bottom (W sits on the baseline)
    int anchors[] = {0, Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.BASELINE | Graphics.RIGHT, Graphics.BOTTOM | Graphics.LEFT};
    int boxes[][] = {{100, 50}, {100, 50}, {100 - width / 2, 50}, {100 - width, 50 - baseline}, {100, 50 - height}};

    for (int i = 0 ; i < anchors.length ; ++i)
    {
      int bounds[] = drawn(canvas, text, anchors[i]);

      assertTrue("anchor " + anchors[i], bounds[0] >= boxes[i][0] && bounds[2] <= boxes[i][0] + width && bounds[2] > boxes[i][0] + width / 2);
      assertEquals("anchor " + anchors[i], boxes[i][1] + baseline, bounds[3]);
    }
  }
}
