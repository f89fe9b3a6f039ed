package app.sprite;

/**
 Called by the canvas's game thread; the game that subclasses SpriteCanvas hands one in.
*/
public interface FrameListener
{
  /**
   Runs once a frame, giving the listening threads a chance to run.
  */
  void run();

  /**
   Called when the canvas is hidden or shown again.
  */
  void stop();

  /**
   Frees up resources when the canvas is destroyed.
  */
  void release();
}
