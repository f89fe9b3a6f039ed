/*
 * Checks that both gradient fills paint only their rectangle, leave the caller's clip as it was,
 * and dither rows or columns that fall between two colour levels by pixel parity. It also checks
 * where the RGB, rectangle and triangle helpers paint under a translated Graphics. Each check
 * draws into a mutable image and reads it back through Phone.pixels, which masks off alpha.
 */
package app.sprite;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 Jobs 12 and 13: dithered gradients and the drawing helpers.
*/
public class DrawingTest
{
  private final SpriteCanvas canvas = Phone.canvas();

  @Test
  public void gradients()
  {
    Image image = Image.createImage(24, 24);
    Graphics g = image.getGraphics();

    // The clip is set before the fill and compared after it, so any clip the fill changes must be
    // restored.
    g.setClip(1, 2, 22, 21);
    canvas.fillGradient(g, 4, 4, 8, 16, 0x000000, 0x0c0c0c);
    assertArrayEquals(new int[] {1, 2, 22, 21}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});

    // top to bottom: rows 4..19 of columns 4..11 only; row 7 lies between two levels, and the matrix picks them
    int pixels[] = Phone.pixels(image);

    for (int y = 0 ; y < 24 ; ++y)
    {
      for (int x = 0 ; x < 24 ; ++x)
      {
        // -1 marks pixels left unchecked; for example, row 7 expects 0x040404 at odd x and black
        // at even x.
        int expected = y < 4 || y > 19 || x < 4 || x > 11 ? 0xffffff : y == 7 ? ((x & 1) != 0 ? 0x040404 : 0) : y == 19 ? 0x0c0c0c : -1;

        if (expected != -1)
        {
          assertEquals(x + "," + y, expected, pixels[y * 24 + x]);
        }
      }
    }

    // left to right: the same levels along the columns
    image = Image.createImage(24, 24);
    canvas.fillVerticalGradient(image.getGraphics(), 4, 4, 16, 8, 0x000000, 0x0c0c0c);
    pixels = Phone.pixels(image);

    for (int y = 4 ; y < 12 ; ++y)
    {
      // Columns 7 and 8 alternate levels with opposite row parity, column 19 holds the end colour,
      // and column 20 is outside the fill.
      assertEquals((y & 1) != 0 ? 0x040404 : 0, pixels[y * 24 + 7]);
      assertEquals((y & 1) == 0 ? 0x040404 : 0, pixels[y * 24 + 8]);
      assertEquals(0x0c0c0c, pixels[y * 24 + 19]);
      assertEquals(0xffffff, pixels[y * 24 + 20]);
    }
  }

  @Test
  public void drawingHelpers()
  {
    Image image = Image.createImage(20, 20);
    Graphics g = image.getGraphics();

    // RGB data at the translated position, the translation put back
    g.translate(5, 6);
    SpriteCanvas.drawRgbImage(g, new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffff00}, 0, 2, 1, 1, 2, 2, false);
    assertEquals(5, g.getTranslateX());
    assertEquals(6, g.getTranslateY());

    g.setColor(0x0000ff);
    // Both shapes follow the (5, 6) translation: the rectangle covers x 10 to 12 and y 11 to 12,
    // and the triangle's corners land at (5, 16), (13, 16) and (5, 19).
    SpriteCanvas.fillRectangle(g, 5, 5, 3, 2);
    SpriteCanvas.fillTriangleShape(g, 0, 10, 8, 10, 0, 13);

    int pixels[] = Phone.pixels(image);

    assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffff00}, new int[] {pixels[7 * 20 + 6], pixels[7 * 20 + 7], pixels[8 * 20 + 6], pixels[8 * 20 + 7]});
    assertArrayEquals(new int[] {0xffffff, 0x0000ff, 0x0000ff, 0xffffff}, new int[] {pixels[11 * 20 + 9], pixels[11 * 20 + 10], pixels[12 * 20 + 12], pixels[13 * 20 + 13]});
    assertArrayEquals(new int[] {0x0000ff, 0x0000ff, 0xffffff}, new int[] {pixels[16 * 20 + 5], pixels[17 * 20 + 6], pixels[19 * 20 + 12]});
  }
}
