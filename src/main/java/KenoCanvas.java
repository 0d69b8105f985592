import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas
 */
public class KenoCanvas extends Canvas {

  /** The game parent screen */
  Keno game;

  /** Random number generator for card shuffle */
  private Random random;

  /** Flag indicating that the game is over */
  private boolean gameOver;

  /** Flag indicating that betting is open */
  private boolean betting = true;

  /** Flag toggling execution loop */
  private boolean hidden;

  /** Flag indicating whether the device reports a "PTT" key */
  private boolean hasPttKey = false;

  /** Flag indicating whether the sound is actually enabled or not */
  boolean sound = true;

  /** The gameboard's x position */
  private int gridX;

  /** The gameboard's y position */
  private int gridY;

  /** The gap between the gameboard's columns */
  private int columnGap;

  /** The header's width */
  private int headerWidth;

  /** The header's height */
  private int headerHeight;

  /** The vertical gap between the player's cells and the picks */
  private int pickGap;

  /** The canvas's buffer image */
  Image buffer;

  /** The digits image */
  Image digitsImage;

  /** The game's background image */
  Image backgroundImage;

  /** The "BET" image */
  Image betImage;

  /** the dollar sign image */
  Image dollarImage;

  /** the tumbler image */
  Image tumblerImage;

  /** the image to draw on free cells */
  Image freeSpaceImage;

  /** The overlay image */
  Image overlayImage;

  /** The "new round" image */
  Image newRoundImage;

  /** The menu prompts image */
  Image menuImage;

  /** The game message */
  private String message;

  /** Numbers repository */
  private Vector numbers;

  /** Player's card cells repository */
  private Vector playerCells;

  /** Player's choices repository */
  private Vector pickCells;

  /** the current balance */
  int balance;

  /** The current bet */
  int bet;

  /** the current round count */
  byte roundCount;

  /** How many numbers were picked */
  byte pickCount;

  /** How many numbers were hit */
  byte hitCount;

  /** the game menu bar height */
  byte bottomBarHeight;

  /** The digit's image width */
  byte digitWidth;

  /** The digit's image height */
  byte digitHeight;

  /** The width of each cell within the grid */
  byte cellWidth;

  /** The height of each cell within the grid */
  byte cellHeight;

  /** The spin index */
  byte spinIndex;

  /** The spin ticks */
  byte spinTicks;

  /** The selections cursor */
  byte cursor = 0;

  /** The timer */
  private Timer timer;


  /**
   * Constructor
   *
   * @param game the game parent screen
   */
  public KenoCanvas(Keno game) {
    this.game = game;
  }


  /**
   * Loads the images
   */
  private void loadImages() {
    try {
      // getKeyName throws IllegalArgumentException for a code the device does not know, hence the
      // catch.
      hasPttKey = "PTT".equals(getKeyName(-50));
    } catch (Throwable e) {
    }
    // Each image load swallows its own failure, so one missing resource does not stop the rest.
    // digitsImage, betImage, dollarImage and tumblerImage are read below without null checks, so
    // they must load.
    try {
      digitsImage = Image.createImage(getWidth() < 115 ?
              (Display.getDisplay(game).isColor() ? "/digits_sm.png" : "/digits_sm_bw.png") :
              "/digits.png");
    } catch (Throwable e) {
    }
    try {
      betImage = Image.createImage("/bet.png");
    } catch (Throwable e) {
    }
    try {
      dollarImage = Image.createImage("/dollar.png");
    } catch (Throwable e) {
    }
    try {
      tumblerImage = Image.createImage(getWidth() < 115 ? "/tumbler_sm.png" : "/tumbler.png");
    } catch (Throwable e) {
    }
    try {
      freeSpaceImage = Image.createImage(getWidth() < 115 ? "/free_space_sm.png" : "/free_space.png");
    } catch (Throwable e) {
    }
    try {
      newRoundImage = Image.createImage("/newround.png");
    } catch (Throwable e) {
    }
    if (getHeight() > 75) {
      try {
        menuImage = Image.createImage("/menu.png");
      } catch (Exception e) {
      }
    }

    // Check for the width and height of various components
    bottomBarHeight = (byte) (hasPttKey ? 12 : 1);
    if (menuImage != null) {
      bottomBarHeight = (byte) Math.max(bottomBarHeight, menuImage.getHeight());
    }
    // The digits image is a strip of ten equal glyphs, so one glyph is a tenth of its width. A
    // cell fits two digits plus 4 px, e.g. 6 px glyphs give 16 px cells.
    digitWidth = (byte) (digitsImage.getWidth() / 10);
    digitHeight = (byte) digitsImage.getHeight();
    cellWidth = (byte) (digitWidth * 2 + 4);
    cellHeight = (byte) (digitHeight + 2);
    if (getWidth() > 159 && getHeight() > 140) {
      // We have some extra space. Have a higher gameboard
      cellWidth += 8;
      cellHeight += 6;
    }
    computeHeaderSize();

    // Adjust the header component sizes on small screens
    if (headerWidth > getWidth() || getHeight() < 90) {
      try {
        betImage = Image.createImage("/bet_sm.png");
      } catch (Throwable e) {
      }
      try {
        dollarImage = Image.createImage("/dollar_sm.png");
      } catch (Throwable e) {
      }
      computeHeaderSize();
    }

    columnGap = 5;
    if (getWidth() < 121) {
      columnGap = 1;
    } else if (getWidth() < 135) {
      columnGap = 2;
    }

    // center the grid horizontally
    int totalWidth = tumblerImage.getWidth() / 4 + columnGap + cellWidth * 5;
    gridX = getWidth() / 2 - totalWidth / 2;
    // When the grid is wider than the screen, the gap shrinks by the overshoot but not below 1.
    // For example, gridX -2 with a gap of 5 gives a gap of 2 and gridX 1.
    if (gridX < 1) {
      columnGap = Math.max(1, columnGap - (1 - gridX));
      gridX = 1;
    }

    // center the grid vertically
    pickGap = getHeight() < 80 ? 0 : 5;
    int gridHeight = cellHeight * (getHeight() < 80 ? 5 : 6) + pickGap;
    gridY = (getHeight() - bottomBarHeight + headerHeight) / 2 - gridHeight / 2;

    // Create the numbers repository
    numbers = new Vector(80);
    for (int i = 1; i < 81; i++) {
      numbers.addElement(new Integer(i));
    }

    // Create the player's empty card repository. Fill it later with numbers.
    playerCells = new Vector(20);

    // Twenty card cells, five per row: i = 7 passes 1 and 2.
    for (byte i = 0; i < 20; i++) {
      playerCells.addElement(new PaintableCell(new Integer(0), (byte) (i / 5), (byte) (i % 5), false, this));
    }

    // Create the picks repository
    pickCells = new Vector(10);

    for (byte i = 0; i < 5; i++) {
      pickCells.addElement(new PaintableCell(new Integer(0), (byte) 0, i, true, this));
    }
    // pickCells therefore holds 5 or 10 cells, depending on screen height.
    if (getHeight() >= 80) {
      for (byte i = 5; i < 10; i++) {
        pickCells.addElement(new PaintableCell(new Integer(0), (byte) 1, (byte) (i - 5), true, this));
      }
    }

    ((PaintableCell) pickCells.elementAt(cursor)).hovered = true;
  }


  /**
   * Computes the header size
   */
  private void computeHeaderSize() {
    // Reserves room for five balance digits and three bet digits. For example, a 20 px dollar
    // sign, 6 px digits and an 18 px BET image give 20+5+30+2+18+5+18 = 98.
    headerWidth = dollarImage.getWidth() + 5 + 5 * digitWidth + 2 + betImage.getWidth() + 5 + 3 * digitWidth;
    headerHeight = Math.max(digitHeight, Math.max(dollarImage.getHeight(), betImage.getHeight())) + 2;
  }


  /**
   * When hidden, we stop the execution loop.
   */
  protected void hideNotify() {
    // While hidden, both timer tasks and all key and pointer input are ignored.
    hidden = true;
  }


  /**
   * When un-hidden, we re-start the execution loop.
   */
  protected void showNotify() {
    hidden = false;
  }


  /**
   * Starts a game
   */
  public void startGame() {
    // Load images
    if (digitsImage == null) {
      // Images and cells are built only on the first game; later games only reset state.
      loadImages();
    }

    // Reset all parameters
    this.gameOver = false;
    this.betting = true;
    this.hidden = false;
    this.message = null;
    this.overlayImage = null;
    this.roundCount = 0;
    this.bet = 10;

    // With a "menu.scores" string present, the balance always restarts at 100. Otherwise it
    // carries over and is refilled only when zero or below.
    if (Keno.strings.get("menu.scores") == null) {
      if (balance <= 0) {
        balance = 100;
      }
    } else {
      balance = 100;
    }

    for (int i = 0; i < playerCells.size(); i++) {
      PaintableCell cell = (PaintableCell) playerCells.elementAt(i);
      cell.number = new Integer(0);
      cell.marked = false;
    }
    for (int i = 0; i < pickCells.size(); i++) {
      PaintableCell cell = (PaintableCell) pickCells.elementAt(i);
      cell.marked = false;
    }
    repaint();

    // Play the "start game" sound
    new Thread() {
      public void run() {
        try {
          Thread.currentThread().sleep(500);
        } catch (Throwable t) {
        }
        playInfoSound();
        showOverlay(newRoundImage);
      }
    }.start();
  }


  /**
   * Starts a new round
   */
  public void placeBet() {
    // sanity check: ensure we're still betting
    if (!betting) {
      return;
    }

    // First, get the picked numbers
    pickCount = 0;
    for (int i = 0; i < pickCells.size(); i++) {
      if (((PaintableCell) pickCells.elementAt(i)).number.intValue() > 0) {
        pickCount++;
      }
    }
    if (pickCount < 1) {
      // No picks?
      return;
    }
    // A loss can leave the balance below the bet, so the bet never exceeds the balance.
    if (bet > balance) {
      bet = balance;
    }

    // Redraw the numbers
    shuffle(numbers);
    // The card shows zeroed cells until the timer fills them one by one.
    for (int i = 0; i < playerCells.size(); i++) {
      ((PaintableCell) playerCells.elementAt(i)).number = new Integer(0);
    }

    // Next, put down the tumbler
    roundCount++;
    spinIndex = 0;
    spinTicks = 0;
    hitCount = 0;
    // Once betting is false, both timer tasks act on their next tick, and key and pointer input is
    // ignored.
    betting = false;

    // The Timer is created once and reused across rounds, and both tasks idle while betting is
    // true. endGame cancels it and clears the field, so the first bet of the next game schedules
    // fresh tasks. java.util.Timer runs both tasks on one thread, so the sleeps in the draw task
    // also pause the tumbler.
    if (timer == null) {
      timer = new Timer();

      // The animation timer, redrawing the tumbling numbers and selecting new numbers for each round
      timer.schedule(new TimerTask() {
        public void run() {
          if (gameOver || hidden || betting) {
            return;
          }

          // spinIndex runs from 0 to 19 and indexes both the card cell and the drawn number.
          PaintableCell cell = (PaintableCell) playerCells.elementAt(spinIndex);

          // "tumble" the cell
          for (byte k = PaintableCell.PICKED; k < PaintableCell.MISSED + 1; k++) {
            cell.frame = k;
            // First, visual indication
            repaint();
            serviceRepaints();
          }

          // Now, pick a random number
          cell.frame = PaintableCell.EMPTY;
          // The draw is the first 20 entries of the list shuffled in placeBet, so one round never
          // draws the same number twice.
          cell.number = (Integer) numbers.elementAt(spinIndex);

          // Find out if the number is one of the player's choices
          for (int j = 0; j < pickCells.size(); j++) {
            PaintableCell pick = (PaintableCell) pickCells.elementAt(j);
            if (cell.number.equals(pick.number)) {
              // Yes, found one
              playConfirmSound();
              pick.marked = true;
              cell.marked = true;
              hitCount++;
              // Picks hold distinct numbers, so at most one pick can match a drawn number, and the
              // break keeps a hit from being counted twice.
              break;
            }
          }

          // Give some visual feedback
          repaint();
          serviceRepaints();
          spinIndex++;

          // Twenty cells get one drawn number each, one per tick. Reopening betting right away
          // makes both timer tasks return early until the next bet, so the card stops changing
          // while the result is settled.
          if (spinIndex >= 20) {
            // Calculate how much we've won.
            betting = true;
            int multiplier = -1;
            if (pickCount == 1) {
              if (hitCount == 1)
                multiplier = 3;
            } else if (pickCount == 2) {
              if (hitCount == 1)
                multiplier = 1;
              else if (hitCount == 2)
                multiplier = 9;
            } else if (pickCount == 3) {
              if (hitCount == 2)
                multiplier = 4;
              else if (hitCount == 3)
                multiplier = 28;
            } else if (pickCount == 4) {
              if (hitCount == 2)
                multiplier = 2;
              else if (hitCount == 3)
                multiplier = 7;
              else if (hitCount == 4)
                multiplier = 71;
            } else if (pickCount == 5) {
              if (hitCount == 2)
                multiplier = 1;
              else if (hitCount == 3)
                multiplier = 13;
              else if (hitCount == 4)
                multiplier = 16;
              else if (hitCount == 5)
                multiplier = 360;
            } else if (pickCount == 6) {
              if (hitCount == 3)
                multiplier = 3;
              else if (hitCount == 4)
                multiplier = 10;
              else if (hitCount == 5)
                multiplier = 46;
              else if (hitCount == 6)
                multiplier = 1000;
            } else if (pickCount == 7) {
              if (hitCount == 3)
                multiplier = 1;
              else if (hitCount == 4)
                multiplier = 4;
              else if (hitCount == 5)
                multiplier = 21;
              else if (hitCount == 6)
                multiplier = 320;
              else if (hitCount == 7)
                multiplier = 6000;
            } else if (pickCount == 8) {
              if (hitCount == 4)
                multiplier = 2;
              else if (hitCount == 5)
                multiplier = 15;
              else if (hitCount == 6)
                multiplier = 106;
              else if (hitCount == 7)
                multiplier = 1200;
              else if (hitCount == 8)
                multiplier = 15000;
            } else if (pickCount == 9) {
              if (hitCount == 4)
                multiplier = 1;
              else if (hitCount == 5)
                multiplier = 6;
              else if (hitCount == 6)
                multiplier = 45;
              else if (hitCount == 7)
                multiplier = 355;
              else if (hitCount == 8)
                multiplier = 4800;
              else if (hitCount == 9)
                multiplier = 18000;
            } else if (pickCount == 10) {
              if (hitCount == 4)
                multiplier = 1;
              else if (hitCount == 5)
                multiplier = 4;
              else if (hitCount == 6)
                multiplier = 20;
              else if (hitCount == 7)
                multiplier = 122;
              else if (hitCount == 8)
                multiplier = 1000;
              else if (hitCount == 9)
                multiplier = 5000;
              else if (hitCount == 10)
                multiplier = 20000;
            }

            // multiplier stays -1 when the pick/hit pair has no table entry, so the bet is lost.
            // For example, 4 picks with 3 hits on a bet of 10 add 70, while 4 picks with 1 hit
            // subtract 10.
            balance += multiplier * bet;

            repaint();
            serviceRepaints();
            // The finished card stays on screen for two seconds before it is cleared.
            try {
              Thread.currentThread().sleep(2000);
            } catch (Throwable t) {
            }

            // reset the player's card
            for (int i = 0; i < playerCells.size(); i++) {
              PaintableCell pick = (PaintableCell) playerCells.elementAt(i);
              pick.number = new Integer(0);
              pick.marked = false;
            }
            for (int i = 0; i < pickCells.size(); i++) {
              PaintableCell pick = (PaintableCell) pickCells.elementAt(i);
              pick.marked = false;
            }

            // A balance of zero or below ends the game; otherwise the next round's overlay is
            // shown.
            if (balance <= 0) {
              endGame();
            } else {
              playInfoSound();

              showOverlay(newRoundImage);
            }
          }
          repaint();
          serviceRepaints();
        }
      }, 0, 1000);

      // The "tumbling" timer
      timer.schedule(new TimerTask() {
        public void run() {
          if (gameOver || hidden || betting) {
            return;
          }
          spinTicks++;
          repaint();
          serviceRepaints();
        }
      }, 0, 400);
    }

    repaint();
  }


  /**
   * Plays the info alarm sound
   */
  private void playInfoSound() {
    if (sound) {
      try {
        AlertType.INFO.playSound(Display.getDisplay(game));
      } catch (Throwable t) {
      }
    }
  }


  /**
   * Plays the warning alarm sound
   */
  private void playWarningSound() {
    if (sound) {
      try {
        AlertType.WARNING.playSound(Display.getDisplay(game));
      } catch (Throwable t) {
      }
    }
  }


  /**
   * Plays the confirmation sound
   */
  private void playConfirmSound() {
    if (sound) {
      try {
        AlertType.CONFIRMATION.playSound(Display.getDisplay(game));
      } catch (Throwable t) {
      }
    }
  }


  /**
   * Redraws the game scene
   */
  public void paint(Graphics g) {
    // Initialize the buffer image
    if (buffer == null) {
      // Created once at canvas size. The scene is drawn off-screen and copied in one call.
      buffer = Image.createImage(getWidth(), getHeight());
    }

    // Draw the background
    Graphics bg = buffer.getGraphics();

    if (Display.getDisplay(game).isColor()) {
      if (backgroundImage != null) {
        for (int i = 0; i < getWidth(); i += backgroundImage.getWidth()) {
          for (int j = 0; j < getHeight(); j += backgroundImage.getHeight()) {
            bg.drawImage(backgroundImage, i, j, Graphics.TOP | Graphics.LEFT);
          }
        }
      } else {
        bg.setColor(0x00ff00);
        bg.fillRect(0, 0, getWidth(), getHeight());
      }
    } else {
      bg.setColor(0xffffff);
      bg.fillRect(0, 0, getWidth(), getHeight());
    }

    // Draw the game scene
    drawScene(bg);

    // Finally, draw a border to differentiate between foreground and background
    if (Display.getDisplay(game).isColor()) {
      bg.setColor(0x000000);
      bg.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    }

    // Dump out our buffer
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }


  /**
   * Paints the Keno game scene components
   */
  private void drawScene(Graphics g) {
    if (menuImage != null) {
      // The menu image holds two prompts side by side. Its left half goes to the bottom-left
      // corner and its right half to the bottom-right, each by clipping to half its width.
      g.setClip(1, getHeight() - bottomBarHeight, menuImage.getWidth() / 2, menuImage.getHeight());
      g.drawImage(menuImage, 1, getHeight() - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
      g.setClip(getWidth() - menuImage.getWidth() / 2 - 1, getHeight() - bottomBarHeight, menuImage.getWidth() / 2, menuImage.getHeight());
      g.drawImage(menuImage, getWidth() - menuImage.getWidth() - 1, getHeight() - bottomBarHeight, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, getWidth(), getHeight());
    }

    // Draw a light-blue rectangle behind the bet
    if (Display.getDisplay(game).isColor()) {
      g.setColor(0x40ffff);
      g.fillRect(1, 1, getWidth() - 2, headerHeight);
    }

    // Draw the dollar sign
    g.drawImage(dollarImage, 2, 2, Graphics.TOP | Graphics.LEFT);

    // Draw the numbers as images
    String digits = Integer.toString(balance);
    for (int i = 0; i < digits.length(); i++) {
      int digit = digits.charAt(i) - '0';
      // The clip exposes one glyph slot, and the strip is shifted left by digit * digitWidth. For
      // example, digit 3 with 6 px glyphs draws the strip 18 px to the left. Slots are digitWidth
      // + 1 apart.
      g.setClip(dollarImage.getWidth() + 6 + i * (digitWidth + 1), 2, digitWidth, digitHeight);
      g.drawImage(digitsImage, dollarImage.getWidth() + 6 + i * (digitWidth + 1) - digit * digitWidth, 2, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, getWidth(), getHeight());

    // Draw the "BET" image
    g.drawImage(betImage, dollarImage.getWidth() + 6 + 5 * (digitWidth + 1) + 2, 2, Graphics.TOP | Graphics.LEFT);
    digits = Integer.toString(bet);
    for (int i = 0; i < digits.length(); i++) {
      int digit = digits.charAt(i) - '0';
      // Bet digits start after room for five balance digits and the BET image.
      g.setClip(dollarImage.getWidth() + 6 + 5 * (digitWidth + 1) + 2 + betImage.getWidth() + 5 + i * (digitWidth + 1), 2, digitWidth, digitHeight);
      g.drawImage(digitsImage, dollarImage.getWidth() + 6 + 5 * (digitWidth + 1) + 2 + betImage.getWidth() + 5 + i * (digitWidth + 1) - digit * digitWidth, 2, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, getWidth(), getHeight());

    // draw the items list separator
    g.setColor(0x000000);
    g.drawLine(0, headerHeight + 1, getWidth(), headerHeight + 1);

    // Draw the tumbler
    g.setClip(gridX, (getHeight() - bottomBarHeight + headerHeight) / 2 - tumblerImage.getHeight() / 2, tumblerImage.getWidth() / 4, tumblerImage.getHeight());
    // spinTicks % 4 selects the visible frame, e.g. tick 6 shows the third frame.
    g.drawImage(tumblerImage, gridX - (spinTicks % 4) * tumblerImage.getWidth() / 4, (getHeight() - bottomBarHeight + headerHeight) / 2 - tumblerImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, getWidth(), getHeight());

    // Draw the player's numbers first...
    for (int i = 0; playerCells != null && i < playerCells.size(); i++) {
      PaintableCell cell = (PaintableCell) playerCells.elementAt(i);
      cell.paint(
              g,
              gridX + tumblerImage.getWidth() / 4 + columnGap + cellWidth * cell.column,
              gridY + cellHeight * cell.row,
              cellWidth,
              cellHeight
      );
    }

    // and the selected numbers...
    for (int i = 0; pickCells != null && i < pickCells.size(); i++) {
      PaintableCell cell = (PaintableCell) pickCells.elementAt(i);
      // Picks sit below the four card rows, after pickGap.
      cell.paint(
              g,
              gridX + tumblerImage.getWidth() / 4 + columnGap + cellWidth * cell.column,
              gridY + cellHeight * 4 + pickGap + cellHeight * cell.row,
              cellWidth,
              cellHeight);
    }

    // Show the "GAME OVER" string
    if (message != null) {
      // Draw a shaded box and place the message in the middle
      g.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int breadth = g.getFont().stringWidth(message);
      g.setColor(0x202020);
      // The dark box sits 2 px right of and below the white one, leaving a shadow edge.
      g.fillRoundRect(getWidth() / 2 - breadth / 2 - 1, (getHeight() - bottomBarHeight + headerHeight) / 2 - g.getFont().getHeight() / 2 - 1, breadth + 6, g.getFont().getHeight() + 6, 4, 4);
      g.setColor(0xffffff);
      g.fillRoundRect(getWidth() / 2 - breadth / 2 - 3, (getHeight() - bottomBarHeight + headerHeight) / 2 - g.getFont().getHeight() / 2 - 3, breadth + 6, g.getFont().getHeight() + 6, 4, 4);
      g.setColor(0x000000);
      g.drawString(message, getWidth() / 2, (getHeight() - bottomBarHeight + headerHeight) / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // Draw the overlay image
    if (overlayImage != null) {
      g.drawImage(overlayImage, getWidth() / 2, (getHeight() - bottomBarHeight + headerHeight) / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
  }


  /**
   * Displays an overlay image for a certain number of seconds
   *
   * @param overlay the image to display
   */
  private void showOverlay(Image overlay) {
    // Blocks the calling thread for 2.5 s while the image shows, and input handlers ignore input
    // while overlayImage is set.
    overlayImage = overlay;
    repaint();
    serviceRepaints();
    try {
      Thread.currentThread().sleep(2500);
    } catch (Throwable t) {
    }
    overlayImage = null;
    repaint();
    serviceRepaints();
  }


  /**
   * The stylus handler
   */
  protected void pointerPressed(int x, int y) {
    // sanity check
    if (gameOver || message != null || overlayImage != null || !betting || hidden) {
      return;
    }

    // Find out which cell numbers we've touched
    for (byte i = 0; i < pickCells.size(); i++) {
      PaintableCell cell = (PaintableCell) pickCells.elementAt(i);
      if (cell.contains(x, y)) {
        // Found it
        ((PaintableCell) pickCells.elementAt(cursor)).hovered = false;
        cell.hovered = true;
        cursor = i;
        break;
      }
    }
    repaint();
  }


  /**
   * The key handler
   */
  protected void keyPressed(int keyCode) {
    // sanity check
    if (gameOver || message != null || overlayImage != null || !betting || hidden) {
      return;
    }

    if (keyCode == KEY_POUND) {
      // The bet rises in steps of 10 only while it stays within the balance.
      if (bet + 10 <= balance) {
        bet += 10;
      }
    } else if (keyCode == KEY_STAR) {
      // The bet never drops below 10.
      if (bet > 10) {
        bet -= 10;
      }
    } else if (keyCode == KEY_NUM0) {
      quickPick();
    } else if (getGameAction(keyCode) == Canvas.UP || keyCode == KEY_NUM2) {
      // Each time we hit up, increase the current digit.
      PaintableCell cell;
      // Up moves to the next number not used by another pick, wrapping from 80 to 1.
      do {
        cell = (PaintableCell) pickCells.elementAt(cursor);
        cell.number = new Integer(cell.number.intValue() + 1);
        if (cell.number.intValue() > 80) {
          cell.number = new Integer(1);
        }
      } while (isNumberTaken(cell, cell.number));
    } else if (getGameAction(keyCode) == Canvas.DOWN || keyCode == KEY_NUM8) {
      // Each time we hit down, decrease the current digit.
      PaintableCell cell;
      // Down wraps below 0 to 80. Zero is skipped when another pick is also zero, since
      // isNumberTaken compares zeros too.
      do {
        cell = (PaintableCell) pickCells.elementAt(cursor);
        cell.number = new Integer(cell.number.intValue() - 1);
        if (cell.number.intValue() < 0) {
          cell.number = new Integer(80);
        }
      } while (isNumberTaken(cell, cell.number));
    } else if (getGameAction(keyCode) == Canvas.LEFT || keyCode == KEY_NUM4) {
      // When the player hit the left arrow, we should go a cell down
      if (cursor > 0) {
        ((PaintableCell) pickCells.elementAt(cursor)).hovered = false;
        ((PaintableCell) pickCells.elementAt(--cursor)).hovered = true;
      }
    } else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == KEY_NUM6) {
      // When the player hits the right arrow, we should go one cell up
      if (cursor < pickCells.size() - 1) {
        ((PaintableCell) pickCells.elementAt(cursor)).hovered = false;
        ((PaintableCell) pickCells.elementAt(++cursor)).hovered = true;
      }
    } else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == KEY_NUM5) {
      // Reset the value for the selected cell
      ((PaintableCell) pickCells.elementAt(cursor)).number = new Integer(0);
    }
    repaint();
    serviceRepaints();
  }


  /**
   * Finds out whether the specified number has been taken on this card or not
   *
   * @param cell   the cell we're marking
   * @param number the number, or discriminator, we're making sure is unique
   * @return boolean
   */
  private boolean isNumberTaken(PaintableCell cell, Integer number) {
    for (int i = 0; i < pickCells.size(); i++) {
      // The cell itself is skipped by identity, while numbers compare by value.
      if (pickCells.elementAt(i) == cell) {
        continue;
      }
      if (((PaintableCell) pickCells.elementAt(i)).number.equals(number)) {
        // Found it
        return true;
      }
    }
    return false;
  }


  /**
   * Ends the game and shows the game over message
   */
  private void endGame() {
    gameOver = true;
    timer.cancel();
    timer = null;
    if (sound) {
      playWarningSound();
    }
    message = Keno.strings.get("gameover.title");
    repaint();
    serviceRepaints();
  }


  /**
   * Quick Pick: Randomly selects the numbers
   */
  protected void quickPick() {
    // Taking the first entries of a fresh shuffle gives every pick a distinct number.
    if (!gameOver && betting && !hidden) {
      shuffle(numbers);
      for (byte i = 0; i < pickCells.size(); i++) {
        PaintableCell pick = (PaintableCell) pickCells.elementAt(i);
        pick.number = (Integer) numbers.elementAt(i);
      }
      repaint();
    }
  }

  
  /**
   * Shuffles the specified collection.
   *
   * @param v the collection to shuffle
   */
  public void shuffle(Vector v) {
    if (random == null) {
      random = new Random();
    }
    int count = v.size();
    // Each pass swaps the last unshuffled slot with a random index at or before it, then shrinks
    // the range. A vector of 0 or 1 elements is left unchanged.
    while (count > 1) {
      int idx = Math.abs(random.nextInt()) % count;
      Object t = v.elementAt(count - 1);
      v.setElementAt(v.elementAt(idx), count - 1);
      v.setElementAt(t, idx);
      count--;
    }
  }

} // end of class KenoCanvas.java
