import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen displays an image for some time before showing the next screen
 */
public class SplashCanvas extends Canvas implements Runnable {

  /** The next screen to display */
  private Displayable nextScreen;

  /** The background image */
  private Image background;

  /** The splash image */
  private Image splashImage;

  /** The delay after which we should dismiss ourselves */
  private int delayMillis = -1;

  /** The solid color to draw behind the splash image */
  private int fillColor;

  /** The parent game */
  private Keno game;


  /**
   * Constructor
   */
  public SplashCanvas(
          Displayable nextScreen,
          Image background,
          Image splashImage,
          int delayMillis,
          int fillColor,
          Keno game) {
    this.nextScreen = nextScreen;
    this.background = background;
    this.splashImage = splashImage;
    this.delayMillis = delayMillis;
    this.game = game;
    this.fillColor = fillColor;
  }


  /**
   * Paints the splash screen
   */
  protected void paint(Graphics g) {
    // draw the background;
    if (background != null) {
      for (int i = 0; i < getWidth(); i += background.getWidth()) {
        for (int j = 0; j < getHeight(); j += background.getHeight()) {
          g.drawImage(background, i, j, Graphics.LEFT | Graphics.TOP);
        }
      }
    } else {
      g.setColor(fillColor);
      g.fillRect(0, 0, getWidth(), getHeight());
    }

    // draw the splash image
    boolean anchored = getHeight() > splashImage.getHeight();
    g.drawImage(splashImage, getWidth() / 2, anchored ? getHeight() / 2 : 0, Graphics.HCENTER | (anchored ? Graphics.VCENTER : Graphics.TOP));
  }


  /**
   * Handle a showNotify() event. We start the splash screen dismiss thread here
   */
  protected void showNotify() {
    if (delayMillis > 0) {
      new Thread(this).start();
    }
  }

  
  /** 
   * Tries to dismiss the splash screen, waiting for the game
   * to be ready.
   */
  private void dismiss() {
    // Setting delayMillis to -1 marks the screen as dismissed, so only the first of a key press, a
    // pointer press or the timer thread proceeds; the check and the mark are made under one lock.
    // A delay of 0 starts no thread, but it still allows manual dismissal.
    synchronized (this) {
      if (delayMillis != -1) {
        delayMillis = -1;
      } else {
        return;
      }
    }
    // Polls every 250 ms and shows the next screen only once the game is ready.
    while (!game.ready) {
      // Wait and hope
      try {
        Thread.currentThread().sleep(250);
      } catch (Throwable t) {
      }
    }
    Display.getDisplay(game).setCurrent(nextScreen);
    game.checkTrial();
  }


  /**
   * Dismisses on a new thread, because dismiss() waits for the game to be ready
   */
  protected void keyPressed(int keyCode) {
    new Thread() {
      public void run() {
        dismiss();
      }
    }.start();
  }


  protected void pointerPressed(int x, int y) {
    // A tap dismisses the screen the same way as a key press.
    keyPressed(0);
  }


  /**
   * Run method will wait for sometime and proceed with a next screen
   */
  public void run() {
    if (delayMillis > 0) {
      try {
        Thread.currentThread().sleep(delayMillis);
      } catch (Throwable t) {
      }
      // Checked again because a key or pointer press may have dismissed the screen during the
      // sleep.
      if (delayMillis > 0) {
        dismiss();
      }
    }
  }
} // end of class SplashCanvas.java
