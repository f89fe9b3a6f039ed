package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 The MIDlet the tests run in, and their helpers; start() has MicroEmulator's Headless host run a MIDlet in the test's JVM.
*/
public class Phone extends MIDlet
{
  /**
   Starts the host with the named MIDlet, unless it runs already, and returns the running MIDlet.
  */
  static synchronized MIDlet start( String midletClass )
  {
    if (MIDletBridge.getCurrentMIDlet() == null)
    {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", midletClass});
    }

    return MIDletBridge.getCurrentMIDlet();
  }

  /**
   A canvas with no game of its own, in a running host.
  */
  static SpriteCanvas canvas()
  {
    return new SpriteCanvas(start(Phone.class.getName()))
    {
      public void update()
      {
      }

      public void drawFrame( Graphics g )
      {
      }
    };
  }

  /**
   A resource table as loadResourceTable reads it: lengths of 2 or 4 bytes, a type byte each, then the data.
  */
  static DataInputStream bank( boolean wide, byte resources[][] ) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    out.write(wide ? 1 : 0);
    out.writeChar(resources.length);

    for (int i = 0 ; i < resources.length ; ++i)
    {
      if (wide)
      {
        out.writeInt(resources[i].length);
      }
      else
      {
        out.writeShort(resources[i].length);
      }
      data.write(resources[i]);
    }

    out.write(new byte[resources.length]);
    out.writeInt(data.size());
    data.writeTo(out);

    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  /**
   A PNG of palette indices, one byte a pixel.
  */
  static byte[] png( int width, int height, byte palette[], byte pixels[] ) throws IOException
  {
    ByteArrayOutputStream rows = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(rows);

    for (int y = 0 ; y < height ; ++y)
    {
      deflater.write(0);
      deflater.write(pixels, y * width, width);
    }
    deflater.close();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    out.write(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(out, "IHDR", new byte[] {0, 0, 0, (byte)width, 0, 0, 0, (byte)height, 8, 3, 0, 0, 0});
    chunk(out, "PLTE", palette);
    chunk(out, "IDAT", rows.toByteArray());
    chunk(out, "IEND", new byte[0]);

    return bytes.toByteArray();
  }

  /**
   The CRC that closes a PNG chunk.
  */
  static int crc( String type, byte data[] )
  {
    CRC32 crc = new CRC32();

    crc.update(type.getBytes());
    crc.update(data);

    return (int)crc.getValue();
  }

  private static void chunk( DataOutputStream out, String type, byte data[] ) throws IOException
  {
    out.writeInt(data.length);
    out.writeBytes(type);
    out.write(data);
    out.writeInt(crc(type, data));
  }

  /**
   The RGB values of an image, row by row.
  */
  static int[] pixels( Image image )
  {
    int width = image.getWidth(), rgb[] = new int[width * image.getHeight()];

    image.getRGB(rgb, 0, width, 0, 0, width, image.getHeight());

    for (int i = 0 ; i < rgb.length ; ++i)
    {
      rgb[i] &= 0xffffff;
    }

    return rgb;
  }

  protected void startApp()
  {
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp( boolean unconditional )
  {
  }
}
