package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 One frame of a sprite sheet: a region of the sheet image drawn from an offset.
*/
public class Sprite
{
  private final Image image;
  private int x, y;

  public int offsetX, offsetY;
  public int width, height;
  public int baseX, baseY;
  public int mode;

  public Sprite( Image image )
  {
    this.image = image;
  }

  /**
   Copies the frame's fields; fields 0, 1, 6 and 7 are signed, the others unsigned.
  */
  public void setFields( short fields[] )
  {
    offsetX = fields[0];
    offsetY = fields[1];
    x = fields[2] & 65535;
    y = fields[3] & 65535;
    width = fields[4] & 65535;
    height = fields[5] & 65535;
    baseX = fields[6];
    baseY = fields[7];
    mode = fields[8] & 65535;
  }

  /**
   Draws the region from the offset, flip bit 2 mirroring left-right and bit 1 top-bottom.
  */
  public void draw( Graphics g, int x, int y, int flip )
  {
    int drawX = offsetX, drawY = offsetY;

    if ((flip & 2) != 0)
    {
      drawX = - (drawX + width);
    }

    if ((flip & 1) != 0)
    {
      drawY = - (drawY + height);
    }

    // transforms 0 to 3 are no flip, top-bottom, left-right and both
    g.drawRegion(image, this.x, this.y, width, height, flip, x + drawX, y + drawY, Graphics.TOP | Graphics.LEFT);
  }
}
