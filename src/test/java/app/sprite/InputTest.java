package app.sprite;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 Job 4: device key codes become key bits.
*/
public class InputTest
{
  private final SpriteCanvas canvas = Phone.canvas();

  @Test
  public void keyBits()
  {
    int codes[] = {-1, -3, '#', -8, -4, -2, -5, '*', -11, '0', '5', '9', -6, -7};
    int bits[] = {1, 2, 3, 4, 5, 6, 8, 10, 15, 16, 21, 25, 27, 29};

    for (int i = 0 ; i < codes.length ; ++i)
    {
      canvas.keyPressed(codes[i]);
      canvas.updateInputState();

      assertEquals("key " + codes[i], 1 << bits[i], canvas.getHeldKeys());
      assertEquals("key " + codes[i], 1 << bits[i], canvas.getPressedKeys());
      assertTrue(canvas.isAnyHeld());

      // still down at the next update: pressed, but not held
      canvas.updateInputState();
      assertEquals(1 << bits[i], canvas.getPressedKeys());
      assertFalse(canvas.isAnyHeld());

      canvas.keyReleased(codes[i]);
      canvas.updateInputState();
      assertEquals(0, canvas.getPressedKeys());
    }
  }

  @Test
  public void inputRules()
  {
    // pressed and released between two updates: counted for exactly one update
    canvas.keyPressed(-5);
    canvas.keyReleased(-5);
    canvas.updateInputState();
    assertEquals(1 << 8, canvas.getHeldKeys());
    assertEquals(1 << 8, canvas.getPressedKeys());
    canvas.updateInputState();
    assertEquals(0, canvas.getHeldKeys() | canvas.getPressedKeys());

    // an unknown key code sets nothing
    canvas.keyPressed(99);
    canvas.updateInputState();
    assertEquals(0, canvas.getHeldKeys() | canvas.getPressedKeys());

    // cleared: both bitmaps empty, and a key that is still down counts no longer
    canvas.keyPressed(-1);
    canvas.updateInputState();
    canvas.clearInputState();
    assertEquals(0, canvas.getHeldKeys() | canvas.getPressedKeys());
    canvas.updateInputState();
    assertEquals(0, canvas.getHeldKeys() | canvas.getPressedKeys());
  }
}
