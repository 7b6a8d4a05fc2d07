/*
 * Runs the game as a MIDlet: the first start builds one canvas, shows it and starts its thread;
 * later starts only reshow it, and pauses notify the canvas first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tennis2 extends MIDlet
{
  private TennisCanvas canvas;

  static
  {
    System.gc();
  }

  public void destroyApp(boolean unconditional)
  {
  }

  public void pauseApp()
  {
    // The canvas is null until startApp has run once.
    if (this.canvas != null)
      this.canvas.pauseOnHide();
    notifyPaused();
  }

  public void startApp()
  {
    if (this.canvas == null)
    {
      this.canvas = new TennisCanvas(this);
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startGameThread();
    }
    else
    {
      Display.getDisplay(this).setCurrent(this.canvas);
    }
  }
}
