package app.sprite;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/**
 Jobs 6 and 7: resource banks and the images in them.
*/
public class BankTest
{
  private final SpriteCanvas canvas = Phone.canvas();

  @Test
  public void resourceBank() throws IOException
  {
    byte resources[][] = {{1, 2, 3}, {}, {4, 5}};

    assertTrue(canvas.loadResourceTable(Phone.bank(false, resources)));
    assertArrayEquals(resources[0], canvas.extractBank(0));
    assertArrayEquals(resources[1], canvas.readBankData(1));

    DataInputStream stream = canvas.openBankStream(2);
    assertEquals(0x0405, stream.readShort());
    assertEquals(-1, stream.read());
  }

  @Test
  public void bankRules() throws IOException
  {
    // lengths of 4 bytes
    byte large[] = new byte[70000];
    large[69999] = 9;

    assertTrue(canvas.loadResourceTable(Phone.bank(true, new byte[][] {{1}, large, {2}})));
    assertArrayEquals(large, canvas.extractBank(1));
    assertArrayEquals(new byte[] {2}, canvas.extractBank(2));

    // bank 1 is read on demand from the resource file "1" beside the game's class: the example's string table
    canvas.loadStringTable(canvas.readBankData(1024 | 3));
    assertEquals("SpriteCanvas", canvas.getString(0));

    // a truncated table is refused: the last byte of its data is missing
    byte table[] = new byte[12];
    Phone.bank(false, new byte[][] {{1, 2, 3}}).readFully(table);

    assertFalse(canvas.loadResourceTable(new DataInputStream(new ByteArrayInputStream(table))));
  }

  @Test
  public void images() throws IOException
  {
    byte png[] = Phone.png(2, 1, new byte[] {-1, 0, 0, 0, 0, -1}, new byte[] {0, 1}), palette[] = {0, -1, 0, -1, -1, 0};
    int crc = Phone.crc("PLTE", palette);
    byte flags[] = {0, -1, 0, -1, -1, 0, (byte)(crc >> 24), (byte)(crc >> 16), (byte)(crc >> 8), (byte)crc};
    byte given[] = (byte[])flags.clone();

    assertTrue(canvas.loadResourceTable(Phone.bank(false, new byte[][] {png})));
    assertArrayEquals(new int[] {0xff0000, 0x0000ff}, Phone.pixels(canvas.loadImageFromBank(0)));

    // given flags, their palette is swapped in for the decode only
    assertArrayEquals(new int[] {0x00ff00, 0xffff00}, Phone.pixels(canvas.loadImage(0, flags)));
    assertArrayEquals(png, canvas.extractBank(0));
    assertArrayEquals(given, flags);
  }
}
