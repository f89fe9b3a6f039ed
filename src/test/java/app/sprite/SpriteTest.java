package app.sprite;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 Jobs 8 and 9: sprite sheets and animations, from a bank made here.
*/
public class SpriteTest
{
  /** Red, green, blue and yellow: sheet frame 1 is red green over blue yellow. */
  private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00;

  private SpriteCanvas canvas;
  private Sprite sprites[];

  @Before
  public void loadBank() throws IOException
  {
    byte palette[] = {0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, 0};
    byte sheet[] = Phone.png(8, 2, palette, new byte[] {0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 3, 4, 0, 0, 0, 0});

    canvas = Phone.canvas();
    assertTrue(canvas.loadResourceTable(Phone.bank(false, new byte[][] {spriteSet(), sheet, animations(), animations()})));
    sprites = canvas.loadSprites(0);
  }

  /**
   Four frames of ten fields; fields 1, 2 and 6 two bytes wide, the others one.
  */
  private static byte[] spriteSet() throws IOException
  {
    short fields[][] = {{1, 3, 2, 0}, {2, -5, 0, 1}, {0, 2, 4, 6}, {0, 0, 0, 0}, {2, 2, 2, 2}, {2, 2, 2, 2}, {-300, 5, 6, 7}, {-1, 2, 3, 4}, {255, 255, 255, 255}, {0, 0, 0, 0}};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    for (int field = 0 ; field < 10 ; ++field)
    {
      for (int frame = 0 ; frame < 4 ; ++frame)
      {
        if (field == 1 || field == 2 || field == 6)
        {
          out.writeShort(fields[field][frame]);
        }
        else
        {
          out.writeByte(fields[field][frame]);
        }
      }
    }

    ByteArrayOutputStream set = new ByteArrayOutputStream();
    DataOutputStream header = new DataOutputStream(set);

    header.writeChar(1); // the sheet's resource id
    header.writeByte(0);
    header.writeShort(4 + bytes.size());
    header.writeChar((1 << 5) | (1 << 8) | (1 << 9) | (1 << 10) | (1 << 12) | (1 << 13) | (1 << 14));
    header.writeChar(4);
    bytes.writeTo(header);

    return set.toByteArray();
  }

  /**
   Three animations: 0 loops over moves (2, 0), (4, -2), (10, 0); 1 plays once, interpolating from (0, 0) to (8, 4);
   2 loops over frames of priority 0, 2, 1. Part set 0 is sprite 1; set 1 is sprite 1 mirrored at (10, 0) and upside down at (-10, 0).
  */
  private static byte[] animations()
  {
    return new byte[] {0, 0, 3, 3, 2, 3, -1, 1, -1,
      0, 0, 0, -1, 1, 0, 0, 1, -127, 65,
      0, 1, 0, 0, 1, 0, 1, 0, 2, 4, 10, 0, 8, 0, 0, 0, 0, -2, 0, 0, 4, 0, 0, 0,
      0, 2, 1, 2, 0x24, 1, 1, 1, 0, 10, -10, 0, 0, 0, 0, 0,
      0, 2, 100, 50};
  }

  private static int[] draw( Sprite sprite, int flip )
  {
    Image image = Image.createImage(20, 20);

    sprite.draw(image.getGraphics(), 10, 10, flip);

    return Phone.pixels(image);
  }

  @Test
  public void spriteSheet()
  {
    assertEquals(4, sprites.length);

    // frame 1 is drawn from (3, -5), the offset mirrored with the region
    int plain[] = draw(sprites[1], 0), mirrored[] = draw(sprites[1], 2), upsideDown[] = draw(sprites[1], 1);

    assertArrayEquals(new int[] {RED, GREEN, BLUE, YELLOW}, new int[] {plain[5 * 20 + 13], plain[5 * 20 + 14], plain[6 * 20 + 13], plain[6 * 20 + 14]});
    assertArrayEquals(new int[] {GREEN, RED, YELLOW, BLUE}, new int[] {mirrored[5 * 20 + 5], mirrored[5 * 20 + 6], mirrored[6 * 20 + 5], mirrored[6 * 20 + 6]});
    assertArrayEquals(new int[] {BLUE, YELLOW, RED, GREEN}, new int[] {upsideDown[13 * 20 + 13], upsideDown[13 * 20 + 14], upsideDown[14 * 20 + 13], upsideDown[14 * 20 + 14]});

    // packed sizes (offsetX << 8) + (offsetY & 255) become running offsets, once
    canvas.setFrames(sprites);
    canvas.setFrames(sprites);

    int expected[][] = {{-300, -1, 258}, {5, 2, 1277}, {6, 3, 1789}, {7, 4, 1790}};

    for (int i = 0 ; i < 4 ; ++i)
    {
      assertArrayEquals(expected[i], new int[] {sprites[i].offsetX, sprites[i].offsetY, sprites[i].baseX});
    }
  }

  @Test
  public void loopingAnimation()
  {
    canvas.loadSprite(2);
    canvas.initDrawState(0, 2, 0);

    int steps[][] = {{0, 2, 0}, {100, 2, -2}, {100, 6, 2}, {100, 2, 0}, {100, 2, -2}};

    for (int i = 0 ; i < steps.length ; ++i)
    {
      assertTrue(canvas.advanceAnimation(0, steps[i][0]));
      assertEquals("step " + i, steps[i][1] + "," + steps[i][2], canvas.dx + "," + canvas.dy);
    }

    // part set 1 at (50, 50): sprite 1 mirrored from (13, -5), and upside down from (-7, -5)
    Image image = Image.createImage(60, 60);
    int bounds[] = new int[4];

    canvas.drawSpriteFrame(image.getGraphics(), sprites, 0, 50, 50, 0);
    canvas.getSpriteBounds(sprites, 0, 50, 50, 0, bounds);

    int screen[] = Phone.pixels(image);

    assertArrayEquals(new int[] {GREEN, RED, YELLOW, BLUE}, new int[] {screen[45 * 60 + 35], screen[45 * 60 + 36], screen[46 * 60 + 35], screen[46 * 60 + 36]});
    assertArrayEquals(new int[] {BLUE, YELLOW, RED, GREEN}, new int[] {screen[53 * 60 + 43], screen[53 * 60 + 44], screen[54 * 60 + 43], screen[54 * 60 + 44]});
    assertArrayEquals(new int[] {35, 45, 10, 10}, bounds);
    assertEquals(3, sprites[1].offsetX);
    assertEquals(-5, sprites[1].offsetY);
  }

  @Test
  public void animationRules()
  {
    canvas.loadSprite(2);
    canvas.initDrawState(1, 2, 1);
    canvas.initDrawState(2, 2, 2);

    // halfway through an interpolated frame, halfway to the next frame's move
    assertTrue(canvas.advanceAnimation(1, 50));
    assertEquals("4,2", canvas.dx + "," + canvas.dy);
    assertTrue(canvas.advanceAnimation(1, 100));
    assertEquals("4,2", canvas.dx + "," + canvas.dy);

    // played once, it ends on its last frame, part set 1
    int bounds[] = new int[4];

    assertFalse(canvas.advanceAnimation(1, 100));
    assertEquals("0,0", canvas.dx + "," + canvas.dy);
    assertFalse(canvas.advanceAnimation(1, 100));
    canvas.getSpriteBounds(sprites, 1, 0, 0, 0, bounds);
    assertArrayEquals(new int[] {-15, -5, 10, 10}, bounds);

    // passing frames of priority 2 and 1 in one step keeps the first as the key frame: part set 1 is drawn
    assertTrue(canvas.advanceAnimation(2, 120));
    canvas.getSpriteBounds(sprites, 2, 0, 0, 0, bounds);
    assertArrayEquals(new int[] {-15, -5, 10, 10}, bounds);

    // flip flags of the draw mirror the parts again
    canvas.getSpriteBounds(sprites, 2, 0, 0, 2, bounds);
    assertArrayEquals(new int[] {5, -5, 10, 10}, bounds);
  }

  @Test
  public void compactSprites()
  {
    canvas.loadSprite(2);
    canvas.loadSprite(3);
    canvas.setSpriteFlag(3, true);
    canvas.compactSprites();

    canvas.initDrawState(0, 3, 0);
    assertTrue(canvas.advanceAnimation(0, 100));
    assertEquals("4,-2", canvas.dx + "," + canvas.dy);

    try
    {
      canvas.initDrawState(1, 2, 0);
      fail("sprite 2 was not flagged, so it is dropped");
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
    }

    canvas.setSpriteFlag(3, false);
    canvas.compactSprites();

    try
    {
      canvas.initDrawState(0, 3, 0);
      fail("no sprite was flagged, so none is kept");
    }
    catch (NullPointerException e)
    {
    }
  }
}
