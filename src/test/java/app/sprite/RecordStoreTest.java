package app.sprite;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 Job 5: settings in record store "-9", and records of any size.
*/
public class RecordStoreTest
{
  @Test
  public void settings()
  {
    // missing: written with all on, and loaded
    SpriteCanvas canvas = Phone.canvas();
    canvas.persistSettings(false);

    assertArrayEquals(new byte[] {-1, -1, -1}, SpriteCanvas.readRecordStore(-9));
    assertTrue(canvas.musicOn);

    // saved back, and loaded by the next canvas
    canvas.musicOn = false;
    canvas.persistSettings(true);
    assertArrayEquals(new byte[] {0, 1, 1}, SpriteCanvas.readRecordStore(-9));

    SpriteCanvas next = Phone.canvas();
    next.musicOn = true;
    next.persistSettings(false);
    assertFalse(next.musicOn);
  }

  @Test
  public void recordRules() throws Exception
  {
    SpriteCanvas canvas = Phone.canvas();

    // over 354 KB: split over records, read back whole
    byte record[] = new byte[2 * 354 * 1024 + 100];

    for (int i = 0 ; i < record.length ; ++i)
    {
      record[i] = (byte)(i * 7);
    }

    assertTrue(SpriteCanvas.writeRecordStore(7, record));
    RecordStore store = RecordStore.openRecordStore("7", false);
    assertEquals(3, store.getNumRecords());
    store.closeRecordStore();
    assertArrayEquals(record, SpriteCanvas.readRecordStore(7));

    // null deletes it
    assertTrue(SpriteCanvas.writeRecordStore(7, null));
    assertNull(SpriteCanvas.readRecordStore(7));

    // damaged settings: rewritten with all on
    SpriteCanvas.writeRecordStore(-9, new byte[] {0, 0});
    canvas.persistSettings(false);
    assertArrayEquals(new byte[] {-1, -1, -1}, SpriteCanvas.readRecordStore(-9));
  }
}
