/*
 * Runs a MIDP game on its own thread, reads packed resources, and draws animated sprites, text and
 * gradients inside a 240x320 area. showNotify starts the thread once. run then loops: it handles
 * pending hide and show events, paces the frame time, calls the subclass's update, runs the
 * listener, and paints through drawFrame with the game area translated and clipped. The key
 * handlers fill volatile bit sets that updateInputState moves along once per frame. Resources come
 * from banks selected by the high bits of an id: sprite data is loaded with loadSprite, started in
 * a draw-state slot with initDrawState, stepped with advanceAnimation and drawn with
 * drawSpriteFrame.
 */
package app.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class SpriteCanvas extends GameCanvas implements Runnable
{
  /**
   * Indexed by key bit, holding the device key code for that bit; index 0 and unassigned entries
   * are 0, which setKeyBit never matches.
   */
  private static final byte keyCodeMap[];

  /**
   * Static, so it is shared by every instance; it is true only while fillVerticalGradient runs,
   * and it selects the strip direction inside fillGradient.
   */
  private static boolean vertical;
  /**
   * Decoded on the first gradient fill and kept for all later ones.
   */
  private static byte ditherTable[];

  public final Font defaultFont;
  private Font font;

  public MIDlet midlet;

  /**
   * pressedKeys is heldKeys plus keys still down; heldKeys holds the bits pressed since the
   * previous updateInputState; both are rebuilt only there.
   */
  private volatile int pressedKeys, heldKeys;
  /**
   * These are written by the key event handlers and consumed by updateInputState on the game
   * thread: presses since the last update, presses not yet released, and releases since the last
   * update.
   */
  private volatile int pressedNow, pendingKeys, releasedBits;

  /**
   * started is set when run begins; destroyed ends the loop; resizePending asks the next painted
   * frame to draw the borders; letterboxed is the copy of resizePending taken for the frame being
   * painted.
   */
  private volatile boolean started, destroyed, resizePending, letterboxed;

  /**
   * When set, each frame sleeps an extra 200 ms before update.
   */
  volatile boolean slowFrames;

  /**
   * The time of the last posted hide or show; a pending show is handled only once 750 ms have
   * passed since then.
   */
  private volatile long pauseTime;

  boolean musicOn;
  /**
   * While pausedByUser is set, musicOn is forced off and this field holds the music setting to
   * restore.
   */
  boolean resumeMusic;
  /**
   * Set by the first hide event and cleared in processStateChanges once the canvas has stayed
   * shown for 2000 ms.
   */
  boolean pausedByUser;

  private boolean firstOption, secondOption;
  private boolean settingsLoaded;

  /**
   * Eight shorts per slot: sprite index, sequence, frame, loops left, elapsed tween time, last x,
   * last y and key frame.
   */
  private short drawState[];

  private char charBuffer[];
  /**
   * One byte per resource of the loaded bank, read after the length list in loadResourceTable.
   */
  protected byte resourceTable[];
  /**
   * loadedBank is -1 when no table is loaded and 0 for a table read from a stream passed directly;
   * bankLengths holds each resource's byte length, and offsets are their running sums.
   */
  private int loadedBank, bankLengths[];

  private DataInputStream dataStream;
  /**
   * All resources of the loaded bank, laid end to end in the order of bankLengths.
   */
  private byte bankData[];
  /**
   * Filled by loadSprites with the inverted header flag bits; the first three enable field groups
   * and the later ones select two-byte fields.
   */
  private boolean bitFlags[];

  /**
   * Set by findChunkLength to the bytes read from the stream start up to the data of the PLTE
   * chunk.
   */
  private int headerSize;

  /**
   * -1 when nothing is pending, otherwise 1 (hide) or 2 (show); a later post replaces an earlier
   * one.
   */
  private volatile int pendingEvent;
  /**
   * The last of hide (1) or show (2) handled on the game thread; it starts at 2, so the first
   * pending event handles a hide.
   */
  private int handledEvent;
  private long lastTime, pauseLastTime;
  private int frameTime;
  private int minFrameTime;
  private int maxFrameTime;
  private boolean resetTiming;

  /**
   * Rows below are indexed by sprite index, the position of the id in spriteIds, so every append
   * and every compaction keeps them aligned.
   */
  private Sprite frames[];
  private short spriteIds[];
  /**
   * Per sequence: first frame offset in bits 16 and up, loop field in bits 10 to 15, frame count
   * in the low 10 bits.
   */
  private int animations[][];
  /**
   * Per frame: the low 6 bits index frameDurations and bits 6 and 7 give the key-frame priority.
   */
  private byte frameFlags[][];
  /**
   * Per frame: image index in bits 22 and up, signed x in bits 12 to 21, signed y in bits 2 to 11,
   * interpolation flags in the low 2 bits.
   */
  private int moveFlags[][];
  /**
   * Per part set: index of its first entry in frameBoxes and frameBoxData.
   */
  private char frameBoxStarts[][];
  /**
   * Per part set: first part index in bits 16 and up, box count in bits 8 to 15, part count in the
   * low 8 bits.
   */
  private int framePositions[][];
  /**
   * Per part: image index, x and y packed as in moveFlags, with the flip flags in the low 2 bits.
   */
  private int frameParts[][];
  private int frameBoxes[][];
  private char frameBoxData[][];
  private char frameDurations[][];

  /**
   * Set by frameIndex and read by drawSprite and computeBounds, so those two must be called after
   * frameIndex for the same draw state.
   */
  private int currentSprite;

  /**
   * Movement since the previous advanceAnimation call for the slot just advanced.
   */
  public int dx, dy;

  private byte stringBlock[];
  /**
   * Byte offsets into stringBlock, one per string plus one closing entry.
   */
  private char stringOffsets[];

  private int screenWidth, screenHeight;
  /**
   * Where the game area's top-left corner sits within 240x320; negative when the area is larger.
   */
  private int screenOffsetX, screenOffsetY;

  private Thread thread;

  private static Hashtable charMap = new Hashtable();

  /**
   * stop() is called whenever a hide or show is handled, run() once per frame after update, and
   * release() on destroy.
   */
  FrameListener listener;

  static
  {
    // map between lower- and upper-case versions of some non-ASCII characters
    charMap.put(new Character('\u00E7'), new Character('\u00C7'));
    charMap.put(new Character('\u00EA'), new Character('\u00CA'));
    charMap.put(new Character('\u00F1'), new Character('\u00D1'));

    // device key code for each key bit
    keyCodeMap = new byte[32];

    // Key bits 1 to 8, 15, 27 and 29 map to the device codes given here, and bits 3 and 10 to the
    // pound and star keys.
    keyCodeMap[1] = -1;
    keyCodeMap[2] = -3;
    keyCodeMap[3] = KEY_POUND;
    keyCodeMap[4] = -8;
    keyCodeMap[5] = -4;
    keyCodeMap[6] = -2;
    keyCodeMap[8] = -5;
    keyCodeMap[10] = KEY_STAR;
    keyCodeMap[15] = -11;

    // Bits 16 to 25 map to the digit keys, so bit 21 is the code of '5'.
    for (int i = 0 ; i < 10 ; ++i)
    {
      keyCodeMap[16 + i] = (byte)('0' + i);
    }

    keyCodeMap[27] = -6;
    keyCodeMap[29] = -7;
  }

  public SpriteCanvas( MIDlet m )
  {
    // Passing false keeps the key events coming, so keyPressed and keyReleased can record key
    // bits.
    super(false);

    defaultFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // -1 never equals a bank number, so the first bank request loads its table.
    loadedBank = -1;
    font = defaultFont;
    frameTime = 10;
    minFrameTime = 10;
    maxFrameTime = 100;
    pendingEvent = -1;
    handledEvent = 2;

    setFullScreenMode(true);

    midlet = m;

    // Non-positive sizes mean the full 240x320 area, giving zero offsets.
    setScreenSize(-1, -1);
  }

  /**
   Loads or saves the settings record.
  */
  final synchronized void persistSettings( boolean save )
  {
    // A save always writes; a load reads the store only once, and later loads do nothing.
    if (save || ! settingsLoaded)
    {
      if (save)
      {
        byte tempRecord[] = new byte[3];

        // During a user pause musicOn is forced off, so the setting to store is the one held in
        // resumeMusic.
        tempRecord[0] = (byte)((pausedByUser ? resumeMusic : musicOn) ? 1 : 0);
        tempRecord[1] = (byte)(firstOption ? 1 : 0);
        tempRecord[2] = (byte)(secondOption ? 1 : 0);

        writeRecordStore(-9, tempRecord);

        return;
      }
      else
      {
        settingsLoaded = true;

        byte tempRecord[] = readRecordStore(-9);

        // A missing record or one of the wrong size is replaced by three -1 bytes, which read back
        // as true for all three settings.
        if (tempRecord == null || tempRecord.length != 3)
        {
          tempRecord = new byte[] {-1, -1, -1};
          writeRecordStore(-9, tempRecord);
        }

        // Mirrors the save: a user pause keeps the loaded music setting in resumeMusic so that it
        // takes effect when the pause ends.
        if (pausedByUser)
        {
          resumeMusic = tempRecord[0] != 0;
        }
        else
        {
          musicOn = tempRecord[0] != 0;
        }

        firstOption = tempRecord[1] != 0;
        secondOption = tempRecord[2] != 0;
      }
    }
  }

  /**
   Keeps only the loaded sprites whose flag is set and discards the rest.
  */
  public final void compactSprites()
  {
    // first, count the sprites that are kept

    int n = 0;

    // A set flag is the top bit of the short, which makes the id negative.
    if (spriteIds != null)
    {
      for (int i = 0 ; i < spriteIds.length ; ++i)
      {
        if (spriteIds[i] < 0)
        {
          ++n;
        }
      }
    }

    if (n > 0)
    {
      char keptIndices[];
      short oldSpriteIds[];

      keptIndices = new char[n];
      oldSpriteIds = spriteIds;
      spriteIds = new short[n];

      // Kept ids are copied in their old order, and keptIndices records each one's old sprite
      // index for the row remapping.
      for (int i = 0, j = 0 ; i < oldSpriteIds.length ; ++i)
      {
        if (oldSpriteIds[i] < 0)
        {
          keptIndices[j] = (char)i;

          spriteIds[j++] = oldSpriteIds[i];
        }
      }

      // Each table is rebuilt from the same index list, so row i of every table still belongs to
      // spriteIds[i]; the kept ids keep their flag bit.
      int oldAnimations[][] = animations;
      animations = new int[n][];
      remapRows(oldAnimations, keptIndices, animations);
      oldAnimations = null;

      byte oldFrameFlags[][] = frameFlags;
      frameFlags = new byte[n][];
      remapRows(oldFrameFlags, keptIndices, frameFlags);
      oldFrameFlags = null;

      int oldMoveFlags[][] = moveFlags;
      moveFlags = new int[n][];
      remapRows(oldMoveFlags, keptIndices, moveFlags);
      oldMoveFlags = null;

      char oldFrameBoxStarts[][] = frameBoxStarts;
      frameBoxStarts = new char[n][];
      remapRows(oldFrameBoxStarts, keptIndices, frameBoxStarts);
      oldFrameBoxStarts = null;

      int oldFramePositions[][] = framePositions;
      framePositions = new int[n][];
      remapRows(oldFramePositions, keptIndices, framePositions);
      oldFramePositions = null;

      int oldFrameParts[][] = frameParts;
      frameParts = new int[n][];
      remapRows(oldFrameParts, keptIndices, frameParts);
      oldFrameParts = null;

      int oldFrameBoxes[][] = frameBoxes;
      frameBoxes = new int[n][];
      remapRows(oldFrameBoxes, keptIndices, frameBoxes);
      oldFrameBoxes = null;

      char oldFrameBoxData[][] = frameBoxData;
      frameBoxData = new char[n][];
      remapRows(oldFrameBoxData, keptIndices, frameBoxData);
      oldFrameBoxData = null;

      char oldFrameDurations[][] = frameDurations;
      frameDurations = new char[n][];
      remapRows(oldFrameDurations, keptIndices, frameDurations);
      oldFrameDurations = null;

      keptIndices = null;

      return;
    }

    // With no flagged sprite every table is dropped, draw states included.
    spriteIds = null;
    animations = null;
    frameFlags = null;
    moveFlags = null;
    frameBoxStarts = null;
    framePositions = null;
    frameParts = null;
    frameBoxes = null;
    frameBoxData = null;
    frameDurations = null;
    drawState = null;
  }

  /**
   Gets the width of a character.
  */
  public final int charWidth( char c )
  {
    // Uses the shared charBuffer, so the result is read before any other call reuses it.
    ensureCharBuffer(1);
    charBuffer[0] = c;
    return measureChars(charBuffer, 0, 1);
  }

  public static void drawRgbImage( Graphics g, int rgbData[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha )
  {
    drawRgbAligned(g, rgbData, offset, scanlength, x, y, width, height, processAlpha);
  }

  /**
   * Clears the translation and adds it to x and y, so drawRGB gets absolute coordinates at the
   * same screen position; the translation is restored afterwards.
   */
  public static void drawRgbAligned( Graphics g, int rgbData[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha )
  {
    int translateX = g.getTranslateX(), translateY = g.getTranslateY();

    g.translate(- translateX, - translateY);
    g.drawRGB(rgbData, offset, scanlength, x + translateX, y + translateY, width, height, processAlpha);
    g.translate(translateX, translateY);
  }

  public static void fillRectangle( Graphics g, int x, int y, int width, int height )
  {
    g.fillRect(x, y, width, height);
  }

  public static void fillTriangleShape( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 )
  {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Runs on the game thread once per loop pass and keeps the hide and show calls to
   * handleGameEvent on that thread.
   */
  private void processStateChanges()
  {
    while (pendingEvent != -1)
    {
      // Any pending event first makes sure a hide has been handled, so a show is always preceded
      // by a handled hide.
      if (handledEvent != 1)
      {
        if (listener != null)
        {
          listener.stop();
        }

        handleGameEvent(1);
        handledEvent = 1;
      }

      // A pending hide is finished by the step above.
      if (pendingEvent == 1)
      {
        pendingEvent = -1;
      }

      // show event pending - wait a little while the canvas stays shown, then handle it
      while (pendingEvent == 2 && isShown())
      {
        // Refreshed on every waiting pass, so the 2000 ms pause timeout below counts from the last
        // pass.
        pauseLastTime = System.currentTimeMillis();

        // With a show posted at time t, the show is handled on the first pass at or after t + 750
        // ms, checking every 250 ms.
        if ((int)(System.currentTimeMillis() - pauseTime) < 750)
        {
          try
          {
            Thread.sleep(250);
            Thread.yield();
          }
          catch (Exception e)
          {
            // dodgy pauses are better than no pauses
          }
        }
        else
        if (pendingEvent == 2)
        {
          // Checked again because the event thread may have posted a hide during the sleep.
          pendingEvent = -1;

          if (listener != null)
          {
            listener.stop();
          }

          handleGameEvent(2);

          handledEvent = 2;
        }
      }
    }

    // Once the canvas has been shown for more than 2000 ms after a user pause, the saved music
    // setting is restored and event 5 is passed to handleGameEvent.
    if (pausedByUser && handledEvent == 2 && (System.currentTimeMillis() - pauseLastTime) > 2000)
    {
      pausedByUser = false;
      musicOn = resumeMusic;

      handleGameEvent(5);
    }
  }

  private void paintFrame( Graphics g )
  {
    // Without graphics the frame is skipped and the borders are requested again for the next
    // frame.
    if (g == null)
    {
      resizePending = true;
      return;
    }

    // An area of exactly 240x320 needs neither translation nor borders.
    boolean adjustGraphics = ! (screenWidth == 240 && screenHeight == 320);

    if (adjustGraphics)
    {
      if (letterboxed)
      {
        // Rounds up, so the bottom strip covers the odd row: for a height of 301 the top border is
        // 9 rows, the bottom 10 rows start at 310, and the area spans rows 9 to 309.
        int borderHeight = (320 - screenHeight + 1) >>> 1;

        // The int form of setColor ignores the top byte, so this is black.
        g.setColor(0xFF000000);

        if (borderHeight > 0)
        {
          if (screenOffsetY > 0)
          {
            g.fillRect(0, 0, 240, screenOffsetY);
          }
          g.fillRect(0, 320 - borderHeight, 240, borderHeight);
        }

        int borderWidth = (240 - screenWidth + 1) >>> 1;

        if (borderWidth > 0)
        {
          if (screenOffsetX > 0)
          {
            g.fillRect(0, screenOffsetY, screenOffsetX, screenHeight);
          }
          g.fillRect(240 - borderWidth, screenOffsetY, borderWidth, screenHeight);
        }
      }

      g.translate(screenOffsetX, screenOffsetY);
    }

    // Clips to the game area after the translation, so drawFrame sees coordinates from 0,0 to the
    // screen size.
    clipToScreen(g);

    drawFrame(g);
  }

  private void setKeyBit( int keyCode, boolean set )
  {
    // Zero would match every unassigned table entry, so it is ignored, as are codes found nowhere
    // in the table.
    if (keyCode != 0)
    {
      for (int i = 1 ; i < keyCodeMap.length ; ++i)
      {
        if (keyCodeMap[i] == keyCode)
        {
          int bit = 1 << i;

          if (set)
          {
            // A press also cancels a release seen earlier in the same update interval, so press,
            // release and press again leaves the key down.
            pressedNow |= bit;
            pendingKeys |= bit;
            releasedBits &= ~bit;
          }
          else
          {
            // A release only marks the bit; updateInputState decides what it clears.
            releasedBits |= bit;
          }
        }
      }
    }
  }

  /**
   Draws the parts of a frame.
  */
  private void drawSprite( Graphics g, Sprite images[], int frameIndex, int x, int y, int flipFlags )
  {
    // The part set holds the start and count of its parts in frameParts.
    int
     datum = framePositions[currentSprite][frameIndex],
     startIndex = datum >>> 16, part, vx, vy;

    int setData[] = frameParts[currentSprite];

    int endIndex = startIndex + (datum & 255);

    while (startIndex < endIndex)
    {
      part = setData[startIndex++];

      // Sign-extends bits 12 to 21 as x and bits 2 to 11 as y.
      vx = (part << 10) >> 22;
      vy = (part << 20) >> 22;

      Sprite image = images[part >>> 22];
      image.offsetX += vx;
      image.offsetY += vy;
      // The part's flips are XORed with the caller's, so a part flipped horizontally inside a
      // flipped sprite is drawn unflipped; the image offsets are restored after drawing.
      image.draw(g, x, y, (part & 3) ^ flipFlags);
      image.offsetX -= vx;
      image.offsetY -= vy;
    }
  }

  /**
   Gets the width of a substring.
  */
  public final int measureChars( char chars[], int offset, int length )
  {
    return font.charsWidth(chars, offset, length);
  }

  /**
   * Walks the same parts as drawSprite and stores x, y, width and height relative to the draw
   * position in bounds.
   */
  private void computeBounds( Sprite images[], int frameIndex, int flipFlags, int bounds[] )
  {
    int
     datum = framePositions[currentSprite][frameIndex],
     startIndex = datum >>> 16, part, vx, vy, i;

    int setData[] = frameParts[currentSprite];

    int
     x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE,
     x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;

    int endIndex = startIndex + (datum & 255);

    while (startIndex < endIndex)
    {
      part = setData[startIndex++];

      i = (part & 3) ^ flipFlags;

      Sprite image = images[part >>> 22];

      vx = image.offsetX + ((part << 10) >> 22);

      // A horizontal flip mirrors the span about x = 0: offset 5 with width 10 covers 5 to 15 and
      // becomes -15 to -5.
      if ((i & 2) != 0)
      {
        vx = - (vx + image.width);
      }

      vy = image.offsetY + ((part << 20) >> 22);

      if ((i & 1) != 0)
      {
        vy = - (vy + image.height);
      }

      x1 = Math.min(x1, vx);
      y1 = Math.min(y1, vy);
      x2 = Math.max(x2, vx + image.width);
      y2 = Math.max(y2, vy + image.height);
    }

    bounds[0] = x1;
    bounds[1] = y1;
    bounds[2] = x2 - x1;
    bounds[3] = y2 - y1;
  }

  /**
   * Copies row references, so the new tables share their rows with the old ones.
   */
  private static void remapRows( int sourceRows[][], char indices[], int destinationRows[][] )
  {
    for (int i = 0 ; i < indices.length ; ++i)
    {
      destinationRows[i] = sourceRows[indices[i]];
    }
  }

  private static void remapRows( char sourceRows[][], char indices[], char destinationRows[][] )
  {
    for (int i = 0 ; i < indices.length ; ++i)
    {
      destinationRows[i] = sourceRows[indices[i]];
    }
  }

  private static void remapRows( byte sourceRows[][], char indices[], byte destinationRows[][] )
  {
    for (int i = 0 ; i < indices.length ; ++i)
    {
      destinationRows[i] = sourceRows[indices[i]];
    }
  }

  /**
   * Never shrinks: returns the same array when it is long enough, otherwise a copy padded with
   * zeros; null counts as empty.
   */
  private static short[] growShorts( short array[], int length )
  {
    if (array == null)
    {
      array = new short[0];
    }

    if (length > array.length)
    {
      short temp[];

      temp = new short[length];
      System.arraycopy(array, 0, temp, 0, array.length);
      array = temp;
    }

    return array;
  }

  /**
   * These helpers return a new outer array one row longer, ending with a fresh zeroed row of the
   * given length, so callers must assign the result.
   */
  private static char[][] appendCharRow( char array[][], int length )
  {
    if (array == null)
    {
      array = new char[0][];
    }

    char temp[][] = new char[array.length + 1][];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = new char[length];

    return temp;
  }

  private static byte[][] appendByteRow( byte array[][], int length )
  {
    if (array == null)
    {
      array = new byte[0][];
    }

    byte temp[][] = new byte[array.length + 1][];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = new byte[length];

    return temp;
  }

  private static int[][] appendIntRow( int array[][], int length )
  {
    if (array == null)
    {
      array = new int[0][];
    }

    int temp[][] = new int[array.length + 1][];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = new int[length];

    return temp;
  }

  private static short[] appendShort( short array[], short newValue )
  {
    if (array == null)
    {
      array = new short[0];
    }

    short temp[] = new short[array.length + 1];
    System.arraycopy(array, 0, temp, 0, array.length);
    temp[array.length] = newValue;

    return temp;
  }

  private int findChunkLength( DataInputStream s ) throws IOException
  {
    int length, type;

    s.skip(8); // skip the PNG signature
    headerSize = 8;

    while (true)
    {
      // PNG chunks start with a big-endian length and type; the data is followed by a 4-byte CRC,
      // which the skip below includes.
      length = s.readInt();
      type = s.readInt();

      headerSize += 8;

      // Stops at the palette chunk, with headerSize then pointing at its first data byte.
      if (0x504C5445 == type/*PLTE*/)
      {
        return length;
      }
      else
      if (0x49454E44 == type/*IEND*/)
      {
        // Reaching IEND means there is no palette chunk.
        return -1;
      }
      else
      {
        s.skip(length + 4);
        headerSize += length + 4;
      }
    }
  }

  private void swapPalette( byte image[], int offset, byte imageFlags[] )
  {
    if (imageFlags == null)
    {
      return;
    }

    // move to region where flags should be stored

    DataInputStream is = new DataInputStream(new ByteArrayInputStream(image, offset, image.length - offset));

    try
    {
      // Only the side effect on headerSize is used here.
      findChunkLength(is);

      byte tempByte;
      // offset now addresses the first palette byte inside image.
      offset += headerSize;

      // Swaps rather than copies, so a second call with the same arrays restores both; loadImage
      // relies on this.
      for (int i = 0 ; i < imageFlags.length ; ++i)
      {
        tempByte = image[offset];
        image[offset++] = imageFlags[i];
        imageFlags[i] = tempByte;
      }
    }
    catch (Exception e)
    {
      // swapping in the flags is only a compression technique, so don't barf if it goes wrong
    }
  }

  /**
   Gets the bounds of a draw state's current frame, offset by the given position.
  */
  public final void getSpriteBounds( Sprite images[], int drawIndex, int x, int y, int flipFlags, int bounds[] )
  {
    computeBounds(images, frameIndex(drawIndex), flipFlags, bounds);

    bounds[0] += x;
    bounds[1] += y;
  }

  /**
   Starts an animation of a loaded sprite in the given draw state slot.
  */
  public final void initDrawState( int di, int spriteId, int seq )
  {
    // find sprite index from ID
    int spriteIndex = 0;

    // The id must be loaded; the search ignores the flag bit and throws once it runs off the end
    // of spriteIds.
    while (spriteId != (spriteIds[spriteIndex] & 32767))
    {
      ++spriteIndex;
    }

    // Slot di takes shorts 8*di to 8*di+7, so slot 2 uses 16 to 23 and the array grows to at least
    // 24.
    di <<= 3;
    drawState = growShorts(drawState, di + 8);
    drawState[di++] = (short)spriteIndex;
    drawState[di++] = (short)seq;
    drawState[di++] = 0;
    // Sign-extends the 6-bit loop field: 3 gives three loops, while 63 gives -1, which never
    // counts down and so loops forever.
    drawState[di++] = (short)(animations[spriteIndex][seq] << 16 >> 26);
    drawState[di++] = 0;
    drawState[di++] = 0;
    drawState[di++] = 0;
    drawState[di] = 0;
  }

  /**
   Loads the animation data for a sprite.
  */
  public final void loadSprite( int spriteId )
  {
    // check whether sprite is loaded already; if so, do not load it again

    if (spriteIds != null)
    {
      for (int i = 0 ; i < spriteIds.length ; ++i)
      {
        if (spriteId == (spriteIds[i] & 32767))
        {
          return;
        }
      }
    }

    // sprite not already loaded, so proceed with loading it

    spriteIds = appendShort(spriteIds, (short)spriteId);

    int spriteIndex = spriteIds.length - 1;

    // open bank

    try
    {
      // The bank stream is stored in dataStream because readByte and readShort read from it.
      dataStream = openBankStream(spriteId);

      // The first byte of the sprite data is skipped.
      dataStream.read();

      // i is the number of sequences.
      int i = dataStream.readChar(), j, k;

      // set animation indices

      animations = appendIntRow(animations, i);
      int animIndices[] = animations[spriteIndex];

      // Each sequence gets its frame start and count, and j becomes the total frame count.
      j = readIndices(animIndices);

      for (k = 0 ; k < i ; ++k)
      {
        // The loop field goes into bits 10 to 15 above the 10-bit count.
        animIndices[k] |= (63 & readShort()) << 10;
      }

      // set the frame data

      frameFlags = appendByteRow(frameFlags, j);
      byte flags[] = frameFlags[spriteIndex];

      moveFlags = appendIntRow(moveFlags, j);
      int moves[] = moveFlags[spriteIndex];

      for (k = 0 ; k < j ; ++k)
      {
        // Escaped values can exceed 8 bits: the low byte becomes the frame flags and the higher
        // bits move into moves before readOffsets adds the image index and position.
        i = readByte();

        flags[k] = (byte)i;
        moves[k] = i >> 8;
      }

      readOffsets(moves);

      // set frame part indices

      char partSetCount = dataStream.readChar();

      frameBoxStarts = appendCharRow(frameBoxStarts, partSetCount);
      framePositions = appendIntRow(framePositions, partSetCount);

      // partCount is the total number of parts over all part sets.
      int partCount = readIndices(framePositions[spriteIndex]);

      frameParts = appendIntRow(frameParts, partCount);
      int parts[] = frameParts[spriteIndex];

      // flip flags are packed four to a byte
      for (int m = 0, bits = 0 ; m < partCount ; ++m)
      {
        // A byte of 0b11100100 yields flip values 3, 2, 1 and 0 for four parts in turn, taken from
        // the top bits down.
        if (bits == 0)
        {
          i = readByte();

          bits = 8;
        }

        bits -= 2;

        parts[m] = 3 & (i >> bits);
      }

      readOffsets(parts);

      // set box data

      k = 0;

      for (j = 0 ; j < partSetCount ; ++j)
      {
        int m = readByte();

        // The box count goes into bits 8 to 15, and k accumulates each set's start in the box
        // tables.
        framePositions[spriteIndex][j] |= m << 8;
        frameBoxStarts[spriteIndex][j] = (char)k;

        k += m;
      }

      frameBoxes = appendIntRow(frameBoxes, k);
      frameBoxData = appendCharRow(frameBoxData, k);

      int boxes[] = frameBoxes[spriteIndex];
      char boxData[] = frameBoxData[spriteIndex];

      // Box fields are stored as columns, one pass per field over all boxes; two signed values
      // fill bits 21 to 31 and 10 to 20, and a byte is ORed into the low bits.
      for (j = 0 ; j < k ; ++j)
      {
        boxes[j] = readShort() << 21;
      }

      for (j = 0 ; j < k ; ++j)
      {
        boxes[j] |= readShort() << 21 >>> 11;
      }

      for (j = 0 ; j < k ; ++j)
      {
        boxes[j] |= readByte();
      }

      for (j = 0 ; j < k ; ++j)
      {
        // Each box's second entry is one byte shifted up 6 bits with a second byte ORed in.
        boxData[j] = (char)(readByte() << 6);
      }

      for (j = 0 ; j < k ; ++j)
      {
        boxData[j] |= readByte();
      }

      // set frame durations

      char durationCount = dataStream.readChar();

      // Durations are measured in the same units as the time passed to advanceAnimation.
      frameDurations = appendCharRow(frameDurations, durationCount);

      for (j = 0 ; j < durationCount ; ++j)
      {
        frameDurations[spriteIndex][j] = (char)readByte();
      }
    }
    catch (Exception e)
    {
    }

    // Read errors above are swallowed and the id stays in spriteIds, so a later loadSprite call
    // for it returns at once.
    dataStream = null;
  }

  /**
   Sets or clears the flag of a loaded sprite.
  */
  public final void setSpriteFlag( int spriteId, boolean set )
  {
    // Same search as initDrawState: the id must be loaded.
    int spriteIndex = 0;

    while (spriteId != (spriteIds[spriteIndex] & 32767))
    {
      ++spriteIndex;
    }

    if (set)
    {
      // The top bit marks the sprite to be kept by compactSprites and does not affect id matching.
      spriteIds[spriteIndex] |= 1 << 15;
    }
    else
    {
      spriteIds[spriteIndex] &= (1 << 15) - 1;
    }
  }

  /**
   Draws the current frame of a draw state.
  */
  public final void drawSpriteFrame( Graphics g, Sprite images[], int drawIndex, int x, int y, int flipFlags )
  {
    drawSprite(g, images, frameIndex(drawIndex), x, y, flipFlags);
  }

  /**
   Advances a draw state's animation by the given time and stores the resulting movement in dx and dy.
   Returns false once the animation has finished.
  */
  public final boolean advanceAnimation( int i, int time )
  {
    // Requires a slot started by initDrawState.
    i <<= 3;

    int loops;

    // A loop count of zero means the animation has finished, with no movement.
    if ((loops = drawState[i + 3]) == 0)
    {
      dx = 0;
      dy = 0;

      return false;
    }

    short sprite = drawState[i];

    int frame = drawState[i + 2];
    // The stored tween is read as unsigned, and the new time is added before whole frames are
    // consumed.
    int tween = time + (drawState[i + 4] & 65535);
    int gx = drawState[i + 5];
    int gy = drawState[i + 6];

    int datum = animations[sprite][drawState[i + 1]];

    int frameOffset = datum >>> 16;
    int frameLength = datum & 1023;

    int keyFrame = frame;
    // When the frame has moved on from the stored key frame, later frames must match its priority
    // to take over; otherwise any frame may take over.
    int priority = frame != drawState[i + 7] ? (frameFlags[sprite][frameOffset + keyFrame] >> 6) & 3 : 0;

    char duration;

    // Whole durations are consumed: with durations 4 and 4 on frames 0 and 1 and 9 units to spend,
    // frame 2 is reached with 1 unit left.
    while (tween >= (duration = frameDurations[sprite][frameFlags[sprite][frameOffset + frame] & 63]))
    {
      tween -= duration;

      if (++frame == frameLength)
      {
        // When the last loop ends, the state stays on the final frame with a full tween, and loops
        // reaches zero.
        if (loops > 0 && --loops == 0)
        {
          --frame;
          tween = duration;
          break;
        }

        frame = 0;

        // Positions restart with each loop, so the last frame's offset is subtracted from the
        // previous position to keep dx and dy continuous.
        datum = moveFlags[sprite][frameOffset + (frameLength - 1)];

        gx -= (datum << 10) >> 22;
        gy -= (datum << 20) >> 22;
      }

      int framePriority;

      // Ties go to the later frame; the key frame is the one drawn and measured through
      // frameIndex.
      if ((framePriority = (frameFlags[sprite][frameOffset + frame] >> 6) & 3) >= priority)
      {
        priority = framePriority;
        keyFrame = frame;
      }
    }

    datum = moveFlags[sprite][frameOffset + frame];

    int currentX = (datum << 10) >> 22, currentY = (datum << 20) >> 22;

    // interpolate towards the next frame's position
    if ((datum & 3) > 0 && loops != 0 && (frame + 1 != frameLength || loops != 1))
    {
      int targetX, targetY, next;

      // When wrapping to frame 0, the target is the last frame's offset plus frame 0's, because
      // frame 0 counts from the restarted position.
      if (frame + 1 == frameLength)
      {
        int last = moveFlags[sprite][frameOffset + frame];

        targetX = (last << 10) >> 22;
        targetY = (last << 20) >> 22;

        next = 0;
      }
      else
      {
        targetX = targetY = 0;

        next = frame + 1;
      }

      int move = moveFlags[sprite][frameOffset + next];

      targetX += (move << 10) >> 22;
      targetY += (move << 20) >> 22;

      // t is a 12-bit fraction of the frame: tween 2 of duration 4 gives 2048, halfway to the
      // target.
      int t = (tween << 12) / duration;

      currentX += ((targetX - currentX) * t) >> 12;
      currentY += ((targetY - currentY) * t) >> 12;
    }

    // gx and gy hold the position from the previous call, so dx and dy are the movement since
    // then.
    dx = currentX - gx;
    dy = currentY - gy;

    drawState[i + 2] = (short)frame;
    drawState[i + 3] = (short)loops;
    drawState[i + 4] = (short)tween;
    drawState[i + 5] = (short)currentX;
    drawState[i + 6] = (short)currentY;
    drawState[i + 7] = (short)keyFrame;

    return loops != 0;
  }

  /**
   * With counts 3 and 2 the entries are (0 << 16) | 3 and (3 << 16) | 2, and the return value is
   * 5.
   */
  private int readIndices( int indices[] ) throws Exception
  {
    final int indexCount = indices.length;
    int n, nextIndex = 0;

    for (int i = 0 ; i < indexCount ; ++i)
    {
      n = readByte();
      indices[i] = (nextIndex << 16) | n;
      nextIndex += n;
    }

    return nextIndex;
  }

  /**
   UTF-8 string parsing.
  */
  private static String decodeUtf8( byte data[], int sourceOffset, int byteLength )
  {
    // Each char needs at least one byte, so byteLength chars are always enough.
    char u[] = new char[byteLength];
    int i = 0, j = 0, b2, b3;

    // Plain ASCII is copied without the switch until the first byte above 127.
    while (i < byteLength && (data[sourceOffset + i] & 255) <= 127)
    {
      u[j++] = (char)(data[sourceOffset + i] & 255);

      ++i;
    }

    while (i < byteLength)
    {
      switch ((data[sourceOffset + i] & 255) >> 4)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          ++i;
          u[j++] = (char)(data[sourceOffset + i - 1] & 255);
          break;
        // A two-byte sequence gives 5 bits from the lead byte and 6 from the next.
        case 12:
        case 13:
          i += 2;
          b2 = data[sourceOffset + i - 1];
          u[j++] = (char)((((data[sourceOffset + i - 2] & 255) & 0x1f) << 6) | (b2 & 0x3f));
          break;
        // A three-byte sequence gives 4 bits from the lead byte and 6 from each of the next two.
        case 14:
          i += 3;
          b2 = data[sourceOffset + i - 2];
          b3 = data[sourceOffset + i - 1];
          u[j++] = (char)(((((data[sourceOffset + i - 3] & 255) & 0x0f) << 12) | ((b2 & 0x3f) << 6)) | (b3 & 0x3f));
          break;
      }
    }

    return new String(u, 0, j);
  }

  /**
   Gets byte offset of a resource in the bank.
  */
  private int bankOffset( int i )
  {
    // Lengths 10, 20 and 5 give offset 30 for resource 2; the cost grows with the index.
    int offset = 0;

    while (--i >= 0)
    {
      offset += bankLengths[i];
    }

    return offset;
  }

  /**
   Reads the image index and the packed x and y offsets into each entry.
  */
  private void readOffsets( int indices[] ) throws Exception
  {
    // The stream holds three columns in turn: every image index, then every x, then every y.
    int k, count = indices.length;

    for (k = 0 ; k < count ; ++k)
    {
      indices[k] |= readByte() << 22;
    }

    for (k = 0 ; k < count ; ++k)
    {
      // The low 10 bits of the signed value land in bits 12 to 21.
      indices[k] |= (readShort() << 22) >>> 10;
    }

    for (k = 0 ; k < count ; ++k)
    {
      // The low 10 bits land in bits 2 to 11.
      indices[k] |= (readShort() << 22) >>> 20;
    }
  }

  /**
   Loads the resource bank holding the given resource, unless it is loaded already.
  */
  private void ensureBankLoaded( int bank )
  {
    // Ids carry the bank in bits 10 and up and the resource in the low 10 bits; id 2053 means bank
    // 2, resource 5.
    bank >>= 10;

    // Bank 0 uses whatever table is loaded, as does the bank already loaded.
    if (bank == 0 || bank == loadedBank)
    {
      return;
    }

    if (bank > 0)
    {
      try
      {
        // The bank is a class resource named by its decimal number, resolved relative to this
        // class's package.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("" + bank));

        loadResourceTable(stream);

        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    else
    {
      // A negative bank clears the table.
      loadResourceTable(null);
    }

    loadedBank = bank;
  }

  /**
   Gets the letterboxed flag.
  */
  public final boolean isLetterboxed()
  {
    return letterboxed;
  }

  /**
   Sets the clipping area to the screen dimensions.
  */
  public final void clipToScreen( Graphics g )
  {
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   Requests the borders to be redrawn with the next frame.
  */
  public final void requestRepaint()
  {
    resizePending = true;
  }

  /**
   Sets the screen size and centres the screen in the 240x320 area.
  */
  public final void setScreenSize( int width, int height )
  {
    resizePending = true;

    if (width <= 0)
    {
      width = 240;
    }

    if (height <= 0)
    {
      height = 320;
    }

    screenWidth = width;
    screenHeight = height;

    // For a width of 200 the offset is 40 >> 1 = 20; the increment makes negative differences
    // round towards zero, so 250 gives -9 >> 1 = -5.
    screenOffsetX = 240 - width;
    screenOffsetY = 320 - height;

    if (screenOffsetX < 0)
    {
      ++screenOffsetX;
    }
    if (screenOffsetY < 0)
    {
      ++screenOffsetY;
    }

    screenOffsetX >>= 1;
    screenOffsetY >>= 1;
  }

  private void ensureCharBuffer( int size )
  {
    if (charBuffer == null || charBuffer.length < size)
    {
      charBuffer = new char[size];
    }
  }

  public static byte[] readRecordStore( int recordId )
  {
    RecordStore rs = null;
    byte record[];

    try
    {
      // The store is named by the decimal id; a missing store throws here and the method returns
      // null.
      rs = RecordStore.openRecordStore(String.valueOf(recordId), false);

      int numRecords = rs.getNumRecords();
      int tempLength = 0;

      // All records are joined in id order, the inverse of the chunking in writeRecordStore.
      for (int i = 1 ; i <= numRecords ; ++i)
      {
        tempLength += rs.getRecordSize(i);
      }

      record = new byte[tempLength];

      tempLength = 0;

      for (int i = 1 ; i <= numRecords ; ++i)
      {
        tempLength += rs.getRecord(i, record, tempLength);
      }
    }
    catch (Throwable t)
    {
      record = null;
    }

    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Throwable t)
      {
      }
    }

    return record;
  }

  public static boolean writeRecordStore( int recordId, byte record[] )
  {
    String str = String.valueOf(recordId);

    RecordStore rs = null;
    boolean result = true;

    try
    {
      // An existing store of that name is deleted first, so the new one holds only this data.
      String records[] = RecordStore.listRecordStores();

      if (records != null)
      {
        for (int i = 0 ; i < records.length ; ++i)
        {
          if (str.equals(records[i]))
          {
            RecordStore.deleteRecordStore(str);
            break;
          }
        }
      }

      // A null record only deletes the store.
      if (record != null)
      {
        rs = RecordStore.openRecordStore(str, true);

        // Splits the data into records of at most 354 * 1024 bytes, rounding up, so 0 bytes gives
        // no records.
        int recordOffset = 0, tempLength, numRecords = (record.length + 354 * 1024 - 1) / (354 * 1024);

        for (int i = 1 ; i <= numRecords ; ++i)
        {
          tempLength = record.length - recordOffset;

          if (tempLength > 354 * 1024)
          {
            tempLength = 354 * 1024;
          }

          rs.addRecord(record, recordOffset, tempLength);

          recordOffset += tempLength;
        }
      }
    }
    catch (Throwable t)
    {
      result = false;
    }

    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Throwable t)
      {
      }
    }

    return result;
  }

  public static byte[] decodeBitString( String compressedString )
  {
    int i, j, k;
    byte map[];
    char c;

    // The first char gives the byte count; the next count chars give the bytes.
    i = compressedString.charAt(0);
    map = new byte[i];
    k = 0;

    for (j = 1 ; j < compressedString.length() ; ++j)
    {
      c = compressedString.charAt(j);

      if (j <= map.length)
      {
        map[j - 1] = (byte)c;
      }
      else
      {
        // the remaining characters carry the top bit of each byte, seven to a character
        i = 7;

        // Each later char supplies bit 7 for seven bytes in turn, taken from its bits 0 up to 6.
        while (i > 0 && k < map.length)
        {
          map[k++] |= (byte)((c << i) & 128);

          --i;
        }
      }
    }

    return map;
  }

  public final int stringWidth( String str )
  {
    return measureString(str, 0, str.length());
  }

  public final int getBaseline()
  {
    return font.getBaselinePosition();
  }

  /**
   Sets the sprite images; images still marked as unconverted get their packed sizes turned into running offsets.
  */
  public final void setFrames( Sprite images[] )
  {
    frames = images;

    // Needs at least four images; mode 255 on the fourth marks the set as unconverted, and
    // clearing it below keeps the conversion to one pass.
    if (frames == null || images[3].mode != 255)
    {
      return;
    }

    images[3].mode = 0;

    short offset = 0;

    for (int i = 0 ; i < images.length ; ++i)
    {
      Sprite image = images[i];

      // Each image's offsets pack a size as high and low bytes, which are summed into a running
      // short total.
      offset += (image.offsetX << 8) + (image.offsetY & 255);

      // Base values move into the offsets, and baseX receives the running total after this image.
      image.offsetX = image.baseX;
      image.offsetY = image.baseY;
      image.baseX = offset;
    }
  }

  public final int measureString( String str, int offset, int length )
  {
    // Copies into the shared charBuffer so the font can measure a char range.
    ensureCharBuffer(length);

    for (int i = 0 ; i < length ; ++i)
    {
      charBuffer[i] = str.charAt(offset + i);
    }

    return measureChars(charBuffer, 0, length);
  }

  /**
   Gets the time that the last frame was processed for.
  */
  public final int getFrameTime()
  {
    return frameTime;
  }

  /**
   Sets a flag, causing the next frame to be processed for the minimum frame time.
  */
  public final void resetFrameTiming()
  {
    // The next frame reports minFrameTime instead of the measured time.
    frameTime = minFrameTime;

    resetTiming = true;
  }

  /**
   Sets the maximum time that may be counted for a single frame.
  */
  public final void setMaxFrameTime( int maxFrameTime )
  {
    this.maxFrameTime = maxFrameTime;
  }

  public final byte[] readBankData( int i )
  {
    return extractBank(i);
  }

  public final void drawChars( Graphics g, char chars[], int offset, int length, int x, int y, int anchor )
  {
    // Converts the anchor to the top edge, with baseline taking precedence over bottom.
    if ((anchor & Graphics.BASELINE) != 0)
    {
      y -= getBaseline();
    }
    else
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= getFontHeight();
    }

    // HCENTER is bit 1, so it shifts by half the width; RIGHT shifts by the full width.
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
    {
      x -= measureChars(chars, offset, length) >> (anchor & 1);
    }

    g.setFont(font);
    // Text is always white in the current font.
    g.setColor(255, 255, 255);
    g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawString( Graphics g, String str, int x, int y, int anchor )
  {
    drawSubstring(g, str, 0, str.length(), x, y, anchor);
  }

  /**
   * Copies into the shared charBuffer, growing it when needed.
   */
  public final void drawString( Graphics g, StringBuffer buffer, int x, int y, int anchor )
  {
    int length = buffer.length();

    ensureCharBuffer(length);
    buffer.getChars(0, length, charBuffer, 0);

    drawChars(g, charBuffer, 0, length, x, y, anchor);
  }

  public final void drawSubstring( Graphics g, String str, int offset, int length, int x, int y, int anchor )
  {
    ensureCharBuffer(length);

    for (int i = 0 ; i < length ; ++i)
    {
      charBuffer[i] = str.charAt(offset + i);
    }

    drawChars(g, charBuffer, 0, length, x, y, anchor);
  }

  /**
   Fills a dithered gradient whose colour changes across the width.
  */
  public final void fillVerticalGradient( Graphics g, int x, int y, int width, int height, int startColour, int endColour )
  {
    // The flag is reset right after, so other gradients are unaffected.
    vertical = true;
    fillGradient(g, x, y, width, height, startColour, endColour);
    vertical = false;
  }

  public final void fillGradient( Graphics g, int x, int y, int width, int height, int startColour, int endColour )
  {
    // Colours keep 6 bits per channel; the lowest 2 bits of each interpolated value drive the
    // dithering.
    if (width == 0 || height == 0)
    {
      return;
    }

    // parse RGB intensities

    int
     r0 = (startColour >> 16) & 0xfc,
     g0 = (startColour >> 8) & 0xfc,
     b0 = startColour & 0xfc,
     r = ((endColour >> 16) & 0xfc) - r0,
     gg = ((endColour >> 8) & 0xfc) - g0,
     b = (endColour & 0xfc) - b0;

    // read ditherTable in for dithering if first call

    if (ditherTable == null)
    {
      // Decoded once and kept in a static field.
      ditherTable = decodeBitString( "\100\000\000\040\040\010\010\050\050\100\100\140\140\110\110\150\150\060\060\020\020\070\070\030\030\160\160\120\120\170\170\130\130\014\014\054\054\004\004\044\044\114\114\154\154\104\104\144\144\074\074\034\034\064\064\024\024\174\174\134\134\164\164\124\124\052\053\051\055\045\065\025\125\125\000" );
    }

    int stripLength, stripCount;

    // The colour runs along stripLength, and up to four strips across it hold the dither pattern.
    if (vertical)
    {
      stripLength = width;
      stripCount = height;
    }
    else
    {
      stripLength = height;
      stripCount = width;
    }

    int stripWidth = Math.min(4, stripCount);
    // One block at most four strips wide is built and then drawn repeatedly along the gradient.
    int rgbData[] = new int[stripWidth * stripLength];
    int tempValue;

    // produce each row/column at a time

    for (int k = 0 ; k < stripLength ; ++k)
    {
      // The divisor is at least 1, so a length of 1 does not divide by zero, and the last position
      // gets the end colour.
      tempValue = Math.max(1, stripLength - 1);

      int
       rVal = r0 + (r * k) / tempValue,
       gVal = g0 + (gg * k) / tempValue,
       bVal = b0 + (b * k) / tempValue;

      // dithering: the lower 2 bits decide how often the next step up is used

      int
       rPreserve = rVal & 3,
       gPreserve = gVal & 3,
       bPreserve = bVal & 3;

      // Each channel drops to a multiple of 4; the remainder decides how often the next step up is
      // used.
      int
       rBase = rVal - rPreserve,
       gBase = gVal - gPreserve,
       bBase = bVal - bPreserve;

      rPreserve <<= 6;
      gPreserve <<= 6;
      bPreserve <<= 6;

      for (int j = 0 ; j < stripWidth ; ++j)
      {
        // The table is read as 8 by 8 cells, with the position along the gradient repeating every
        // 8.
        tempValue = ditherTable[vertical ? (k & 7) + (j << 3) : j + ((k & 7) << 3)] & 255;

        // A remainder of 2 becomes 128, so the step up of 4 is used wherever the table entry is
        // below 128.
        int
         rOut = rBase + (rPreserve <= tempValue ? 0 : 4),
         gOut = gBase + (gPreserve <= tempValue ? 0 : 4),
         bOut = bBase + (bPreserve <= tempValue ? 0 : 4);

        // Channels are capped at 255 after the step up.
        rgbData[vertical ? j * stripLength + k : j + k * stripWidth] = 0xFF000000 | ((rOut > 255 ? 255 : rOut) << 16) | ((gOut > 255 ? 255 : gOut) << 8) | (bOut > 255 ? 255 : bOut);
      }
    }

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    // Clipping to the rectangle trims the last block when the strip count is not a multiple of
    // four.
    g.clipRect(x, y, width, height);

    // render the strips

    while (stripCount > 0)
    {
      if (vertical)
      {
        drawRgbAligned(g, rgbData, 0, stripLength, x, y, stripLength, stripWidth, false);
      }
      else
      {
        drawRgbAligned(g, rgbData, 0, stripWidth, x, y, stripWidth, stripLength, false);
      }

      stripCount -= stripWidth;

      if (vertical)
      {
        y += stripWidth;
      }
      else
      {
        x += stripWidth;
      }
    }

    // Restores the caller's clip.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   Gets the image index of a draw state's current frame and selects its sprite.
  */
  private int frameIndex( int i )
  {
    // Also sets currentSprite for the following drawSprite or computeBounds call.
    i <<= 3;

    currentSprite = drawState[i];

    short seq = drawState[i + 1];

    int index = (animations[currentSprite][seq] >>> 16) + drawState[i + 7];

    // The image index sits in bits 22 and up of the key frame's entry.
    return moveFlags[currentSprite][index] >>> 22;
  }

  private static int identityKey( int keyCode )
  {
    return keyCode;
  }

  /**
   Returns the bitmap of keys pressed this frame or still held.
  */
  public final int getPressedKeys()
  {
    return pressedKeys;
  }

  /**
   Returns the bitmap of keys pressed since the last update.
  */
  public final int getHeldKeys()
  {
    return heldKeys;
  }

  /**
   Returns a flag indicating that a key was pressed since the last update.
  */
  public final boolean isAnyHeld()
  {
    return heldKeys != 0;
  }

  protected void keyPressed( int keyCode )
  {
    keyCode = identityKey(keyCode);

    // Runs on the event thread; the bits are read on the game thread by updateInputState.
    setKeyBit(keyCode, true);

    super.keyPressed(keyCode);
  }

  protected void keyReleased( int keyCode )
  {
    keyCode = identityKey(keyCode);

    setKeyBit(keyCode, false);

    super.keyReleased(keyCode);
  }

  protected void keyRepeated( int keyCode )
  {
    super.keyRepeated(keyCode);
  }

  /**
   Clears all input flags.
  */
  public final void clearInputState()
  {
    pressedNow = 0;
    pendingKeys = 0;
    // Marking all current keys as released makes the next update drop them from pendingKeys.
    releasedBits |= pressedKeys;
    heldKeys = 0;
    pressedKeys = 0;
  }

  /**
   Moves all input keys one stage along the input chain.
  */
  public final void updateInputState()
  {
    // A key pressed and released between two updates appears in heldKeys and pressedKeys for one
    // update, then disappears.
    heldKeys = pressedNow;
    pressedNow = 0;

    // A release cancels only keys still pending, and pendingKeys keeps every key still held.
    releasedBits &= pendingKeys;
    pendingKeys &= ~releasedBits;

    // A key held down stays in pressedKeys on every update until its release.
    pressedKeys = heldKeys | pendingKeys;

    releasedBits = 0;
  }

  private int readByte() throws Exception
  {
    int b = dataStream.read();

    // 255 escapes to a 16-bit unsigned value: the bytes FF 01 2C give 300.
    if (b == 255)
    {
      b = dataStream.readChar();
    }

    return b;
  }

  private int readShort() throws Exception
  {
    int sb = dataStream.readByte();

    // -128 escapes to a signed 16-bit value; other bytes are signed.
    if (sb == -128)
    {
      sb = dataStream.readShort();
    }

    return sb;
  }

  /**
   Called when an event occurs (0 start, 1 hide, 2 show, 3 destroy). Overridable to incorporate support for other events.
  */
  public void handleGameEvent( int eventCode )
  {
    // Destroy acts only once; it releases the listener and then ends the MIDlet.
    if (eventCode == 3)
    {
      if (destroyed)
      {
        return;
      }

      destroyed = true;

      // free up resources

      if (listener != null)
      {
        listener.release();
      }

      midlet.notifyDestroyed();
    }

    // Start, hide and show redraw the borders, reset the timing and clear input.
    if (eventCode == 0 || eventCode == 1 || eventCode == 2)
    {
      resizePending = true;
      resetTiming = true;
      clearInputState();
    }
  }

  /**
   * Called once per shown frame, with the graphics translated to the game area and clipped to it.
   */
  public abstract void drawFrame( Graphics g );

  public final void postEvent( int eventCode )
  {
    if (destroyed)
    {
      return;
    }

    // Destroy is handled at once on the calling thread.
    if (eventCode == 3)
    {
      handleGameEvent(eventCode);
      return;
    }

    // Hide and show are ignored until run has begun and are handled later on the game thread; the
    // first show from showNotify comes before the thread starts.
    if (started && (eventCode == 1 || eventCode == 2))
    {
      // The first hide starts a user pause, saving the music setting and muting it.
      if (eventCode == 1 && ! pausedByUser)
      {
        pausedByUser = true;
        resumeMusic = musicOn;
        musicOn = false;
      }

      pendingEvent = eventCode;

      pauseTime = System.currentTimeMillis();
    }
  }

  public final boolean loadResourceTable( DataInputStream resourceStream )
  {
    // Clears the old table first, so a failed load leaves no stale data.
    bankLengths = null;
    resourceTable = null;
    bankData = null;

    if (resourceStream == null)
    {
      loadedBank = -1;
      return false;
    }

    // 0 marks a table given directly rather than chosen by bank number.
    loadedBank = 0;

    try
    {
      // each length takes 2 or 4 bytes
      int index, lengthSize = (1 + (resourceStream.read() & 1)) << 1;
      // The low bit of the first byte selects 4-byte lengths over 2-byte ones; count lengths
      // follow, then count table bytes, an int data size and the data itself.
      char count = resourceStream.readChar();
      byte rawData[] = new byte[lengthSize * count];

      resourceStream.readFully(rawData);

      bankLengths = new int[count];

      int i = 0, j;

      // Lengths are big-endian: the 2-byte pair 01 2C is 300.
      for (index = 0 ; index < count ; ++index)
      {
        for (j = lengthSize - 1 ; j >= 0 ; --j)
        {
          bankLengths[index] |= (0xff & rawData[i++]) << (j << 3) ;
        }
      }

      rawData = null;

      resourceTable = new byte[count];

      resourceStream.readFully(resourceTable);

      bankData = new byte[resourceStream.readInt()];

      resourceStream.readFully(bankData);

      return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  /**
   * Returns a copy of one resource, loading its bank when needed.
   */
  public final byte[] extractBank( int i )
  {
    ensureBankLoaded(i);

    i &= (1 << 10) - 1;

    byte data[] = new byte[bankLengths[i]];

    System.arraycopy(bankData, bankOffset(i), data, 0, data.length);

    return data;
  }

  public final Sprite[] loadSprites( int spriteSet, byte imageFlags[] )
  {
    try
    {
      // open bank

      DataInputStream stream = openBankStream(spriteSet);

      // The header holds the image resource id, one skipped byte, the bit data size plus 4, the
      // flags, and a frame count in the low 12 bits of the field count.
      char imageId = stream.readChar();
      stream.readByte();

      byte bitData[] = new byte[stream.readShort() - 4];

      char flags = stream.readChar();
      char fieldCount = stream.readChar();

      stream.readFully(bitData);

      if (bitFlags == null)
      {
        bitFlags = new boolean[17];
      }

      int frameCount = fieldCount & 4095;

      // A clear flag bit enables its entry.
      for (int j = 0 ; j < 16 ; ++j)
      {
        bitFlags[j] = ((flags >> j) & 1) == 0;
      }

      // count the field sizes

      int fieldIndex1 = 5, fieldIndex2 = 0;
      int fieldSizes[] = new int[10];

      // Group 0 has two fields and groups 1 and 2 have four each, giving ten; a disabled group's
      // fields are absent and read as 0.
      for (int j = 0 ; j < 3 ; ++j)
      {
        for (int k = 0 ; k < (j != 0 ? 4 : 2) ; ++k)
        {
          // Entries 5 to 14 choose two bytes over one for each enabled field.
          fieldSizes[fieldIndex2++] = bitFlags[j] ? (bitFlags[fieldIndex1++] ? 2 : 1) : 0;
        }
      }

      // load spritesheet

      Image image = loadImage(imageId, imageFlags);

      short bitFields[] = new short[10];

      Sprite images[] = new Sprite[frameCount];

      for (int imageIndex = 0 ; imageIndex < frameCount ; ++imageIndex)
      {
        images[imageIndex] = new Sprite(image);

        int byteIndex = 0;

        for (int fieldId = 0 ; fieldId < bitFields.length ; ++fieldId)
        {
          int fieldValue = 0;
          int fieldSize;

          // fieldSize is 0 for one byte and 1 for two, and acts as a shift.
          if ((fieldSize = fieldSizes[fieldId] - 1) >= 0)
          {
            // each field is stored for all frames in turn
            int position = byteIndex + (imageIndex << fieldSize);

            // Each field's block holds that field for every frame in turn: with three frames and
            // one-byte fields, field 1 of frame 1 is at 3 + 1 = 4.
            if (fieldSize == 0)
            {
              fieldValue = bitData[position];

              // Single-byte fields 0, 1, 6 and 7 stay signed, and the others are read unsigned.
              if (fieldId > 1 && fieldId != 6 && fieldId != 7)
              {
                fieldValue &= 255;
              }
            }
            else
            {
              fieldValue = ((bitData[position] & 255) << 8) | (bitData[position + 1] & 255);
            }

            // Moves past this field's block for all frames.
            byteIndex = position + ((frameCount - imageIndex) << fieldSize);
          }

          bitFields[fieldId] = (short)fieldValue;
        }

        images[imageIndex].setFields(bitFields);
      }

      return images;
    }
    catch (Exception e)
    {
    }

    return null;
  }

  public final Sprite[] loadSprites( int spriteSet )
  {
    return loadSprites(spriteSet, null);
  }

  public final Image loadImage( int id, byte imageFlags[] )
  {
    ensureBankLoaded(id);

    id &= (1 << 10) - 1;

    int offset = bankOffset(id);
    Image i;

    // Swaps the flag bytes into the palette before decoding and back afterwards, so bankData is
    // unchanged for later use; null flags skip both swaps.
    swapPalette(bankData, offset, imageFlags);

    i = Image.createImage(bankData, offset, bankLengths[id]);

    swapPalette(bankData, offset, imageFlags);

    return i;
  }

  public final Image loadImageFromBank( int i )
  {
    return loadImage(i, null);
  }

  public final DataInputStream openBankStream( int i )
  {
    ensureBankLoaded(i);

    i &= (1 << 10) - 1;

    // Reads straight from bankData, so the stream keeps reading the old array even after a later
    // bank load replaces it.
    return new DataInputStream(new ByteArrayInputStream(bankData, bankOffset(i), bankLengths[i]));
  }

  /**
   Thread loop.
  */
  public final void run()
  {
    // Sets started first, so hide and show posts are accepted from now on.
    started = true;

    handleGameEvent(0);

    long now;
    int tempTime;
    Graphics accessedGraphics;

    while (! destroyed)
    {
      processStateChanges();

      // While hidden, the loop only checks events every 100 ms, and timing is reset so the idle
      // time is not counted as a frame.
      if (! isShown())
      {
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {
        }

        resetTiming = true;
        Thread.yield();
        continue;
      }

      now = System.currentTimeMillis();

      if (resetTiming)
      {
        resetTiming = false;
        frameTime = minFrameTime;
      }
      else
      {
        // Elapsed time is capped at maxFrameTime, as is a negative value from a clock change.
        frameTime = (int)(now - lastTime);

        if (frameTime > maxFrameTime || frameTime < 0)
        {
          frameTime = maxFrameTime;
        }

        // A short frame sleeps the rest of minFrameTime, at least 10 ms, and counts as
        // minFrameTime: with a minimum of 10 and 4 ms elapsed it sleeps 10 ms.
        if (frameTime < minFrameTime)
        {
          tempTime = minFrameTime - frameTime;

          if (tempTime < 10)
          {
            tempTime = 10;
          }

          frameTime = minFrameTime;

          try
          {
            Thread.sleep(tempTime);
          }
          catch (Exception e)
          {
          }
        }
      }

      lastTime = now;

      if (slowFrames)
      {
        Thread.yield();

        try
        {
          Thread.sleep(200);
        }
        catch (Exception e)
        {
        }
      }

      // run the logic

      update();

      // update or the listener may destroy the canvas, so the loop stops before painting.
      if (destroyed)
      {
        break;
      }

      if (listener != null)
      {
        listener.run();
      }

      // give the listening threads a chance to run

      try
      {
        Thread.sleep(20);
      }
      catch (Exception e)
      {
      }

      if (destroyed)
      {
        break;
      }

      if (isShown())
      {
        // Latches the border request for this frame only, so borders are drawn once per request.
        letterboxed = resizePending;
        resizePending = false;

        accessedGraphics = getGraphics();
        paintFrame(accessedGraphics);

        flushGraphics();
      }

      // give other threads a chance to run

      Thread.yield();
    }
  }

  /**
   Posts a hide event.
  */
  public final void hideNotify()
  {
    postEvent(1);
  }

  /**
   Posts a show event and starts the game thread if it is not running yet.
  */
  public final void showNotify()
  {
    // The thread is created on the first show only.
    postEvent(2);

    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   Gets the font's height.
  */
  public final int getFontHeight()
  {
    return font.getHeight();
  }

  public final void loadStringTable( byte stringBlock[] )
  {
    this.stringBlock = null;
    stringOffsets = null;

    if (stringBlock == null)
    {
      return;
    }

    try
    {
      // The first two bytes give the string count; each string is then a two-byte length followed
      // by its UTF-8 bytes.
      stringOffsets = new char[((stringBlock[0] << 8) | (stringBlock[1] & 255)) + 1];
      this.stringBlock = stringBlock;

      // each string is preceded by its two-byte length

      int i = 0;
      char j = 2;
      int length;

      while (i < stringOffsets.length - 1)
      {
        // Offsets point past each length field: with lengths 3 and 1 they are 4, 9 and then 12.
        length = (stringBlock[j++] << 8) | (stringBlock[j++] & 255);

        stringOffsets[i++] = j;

        j += length;
      }

      // The extra 2 lets the last string's length come out right under the subtraction in
      // getString.
      stringOffsets[i] = (char)(j + 2);
    }
    catch (Exception e)
    {
    }
  }

  /**
   Decodes and returns the string at the given index.
  */
  public final String getString( int stringIndex )
  {
    char offset = stringOffsets[stringIndex];
    int byteLength = stringOffsets[stringIndex + 1] - offset;

    // A loaded table always starts at offset 4 or more, so the length field of the next string is
    // subtracted: in the example above, string 0 has 9 - 4 - 2 = 3 bytes.
    if (stringOffsets[0] != 0)
    {
      byteLength -= 2;
    }

    String s = null;

    try
    {
      s = decodeUtf8(stringBlock, offset, byteLength);
    }
    catch (Exception e)
    {
    }
  	return s;
  }

  /**
   Runs one frame of game logic.
  */
  public abstract void update();
}
