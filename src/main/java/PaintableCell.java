import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
* Represente a single cell of the Keno board. Draws it on canvas and checks whether a point lies inside it.
*/
public class PaintableCell {
    static byte EMPTY = 0;

    static byte PICKED = 1;

    static byte HIT = 2;

    static byte MISSED = 3;

    /**
     * Selects which of the four equal-width frames of freeSpaceImage is drawn for a cell without a
     * number.
     */
    byte frame = EMPTY;

    private KenoCanvas board;

    Integer number;

    int x;

    int y;

    byte row;

    byte column;

    byte width;

    byte height;

    boolean marked = false;

    boolean hovered = false;

    boolean special;

    /**
	* Constructs an instance of this class.
	* 
	* @param content content of the cell.
	* @param row row of the cell on the board.
	* @param column column of the cell on the board.
	* @param special indicates whether this cell is special.
	* @param board Keno canvas represating game board.
	*/
    public PaintableCell(Integer content, byte row, byte column, boolean special, KenoCanvas board) {
        this.number = content;
        this.row = row;
        this.column = column;
        this.special = special;
        this.board = board;
    }

    /**
	* Called to draw cell's representation.
	* 
	* @param g must be provided from Canvas.
	* @param x is coordinate of cell on canvas.
	* @param y is coordinate of cell on canvas.
	* @param width width of this cell on canvas.
	* @param height heigh of this cell on canvas.
	*/
    public void paint(Graphics g, int x, int y, byte width, byte height) {
        // The geometry is stored so that contains() tests the area drawn last. Before the first
        // paint, width is 0 and contains() is always false.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (marked) {
            if (Display.getDisplay(board.game).isColor()) {
                g.setColor(special ? 0xFF00FF : 0x00FF00);
                // Filled one pixel wider and taller than drawRect's area, because drawRect covers
                // width+1 by height+1 pixels.
                g.fillRect(x, y, width + 1, height + 1);
                g.setColor(special ? 0x00FFFF : 0xFF0000);
                g.fillArc(x + 1, y + 1, width - 1, height - 1, 0, 360);
                g.setColor(0);
                g.drawRect(x, y, width, height);
            } else {
                // Monochrome screens show a marked cell as a solid black block.
                g.setColor(0);
                g.fillRect(x, y, width + 1, height + 1);
            }
        } else {
            g.setColor(Display.getDisplay(board.game).isColor() ? (special ? 0xFF00FF : 0x00FF00) : 0xFFFFFF);
            g.fillRect(x, y, width + 1, height + 1);
            g.setColor(0);
            g.drawRect(x, y, width, height);
        }
        // digitsImage is a row of digit glyphs, each digitWidth wide. Clipping to one glyph and
        // shifting the image left by digit * digitWidth shows that digit; for 7 the shift is 7 *
        // digitWidth.
        if (number != null && number.intValue() >= 1) {
            // In two-digit numbers, the tens digit ends at the centre and the ones digit starts
            // one pixel right of it.
            if (number.toString().length() == 2) {
                int tensDigit = Integer.parseInt(number.toString().substring(0, 1));
                g.setClip(x + width / 2 - board.digitWidth, y + height / 2 - board.digitHeight / 2, board.digitWidth, board.digitHeight);
                g.drawImage(board.digitsImage, x + width / 2 - board.digitWidth - tensDigit * board.digitWidth, y + height / 2 - board.digitHeight / 2, Graphics.LEFT | Graphics.TOP);
                int onesDigit = Integer.parseInt(number.toString().substring(1, 2));
                g.setClip(x + width / 2 + 1, y + height / 2 - board.digitHeight / 2, board.digitWidth, board.digitHeight);
                g.drawImage(board.digitsImage, x + width / 2 + 1 - onesDigit * board.digitWidth, y + height / 2 - board.digitHeight / 2, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setClip(x + width / 2 - board.digitWidth / 2, y + height / 2 - board.digitHeight / 2, board.digitWidth, board.digitHeight);
                g.drawImage(board.digitsImage, x + width / 2 - board.digitWidth / 2 - number.intValue()  * board.digitWidth, y + height / 2 - board.digitHeight / 2, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // A null number, or one below 1, shows a quarter-width frame of freeSpaceImage centred
            // in the cell.
            g.setClip(x + width / 2 - board.freeSpaceImage.getWidth() / 4 / 2, y + height / 2 - board.freeSpaceImage.getHeight() / 2, board.freeSpaceImage.getWidth() / 4, board.freeSpaceImage.getHeight());
            g.drawImage(board.freeSpaceImage, x + width / 2 - board.freeSpaceImage.getWidth() / 4 / 2 - frame * (board.freeSpaceImage.getWidth() / 4), y + height / 2 - board.freeSpaceImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }
        // The clip is reset to the full canvas so the hover outline and later drawing are not cut
        // to the last glyph.
        g.setClip(0, 0, board.getWidth(), board.getHeight());
        if (hovered) {
            if (Display.getDisplay(board.game).isColor()) {
                g.setColor(0xFF);
            }
            // The hover outline is one pixel smaller than the border, so it sits just inside it.
            // Screens at least 80 pixels tall get a second, inner line.
            g.drawRect(x, y, width - 1, height - 1);
            if (board.getHeight() >= 80) {
                g.drawRect(x + 1, y + 1, width - 2, height - 2);
            }
        }
    }

    public boolean contains(int x, int y) {
        // Half-open bounds: a point exactly at x + width or y + height lies outside, so
        // neighbouring cells never both claim it.
        return x >= this.x && x - this.x < width && y >= this.y && y - this.y < height;
    }
}
