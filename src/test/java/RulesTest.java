/*
 * Checks the helpers that need no emulator: NetUtil.replaceAll, LineReader, LocalizedStrings on
 * the game's real KenoStrings resource, and hit testing in PaintableCell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.junit.Test;

/**
 * The rules that the jobs rest on, outside the emulator.
 */
public class RulesTest {
    @Test
    public void replaceAllReplacesEachMatchOnceAndLeavesOddInputAlone() {
        assertEquals("a+b+c", NetUtil.replaceAll("a b c", " ", "+"));
        // Inserted text is not searched again, so "aba" becomes "aabaa" rather than growing
        // without end.
        assertEquals("aabaa", NetUtil.replaceAll("aba", "a", "aa"));
        // An empty search string leaves the input unchanged.
        assertEquals("abc", NetUtil.replaceAll("abc", "", "x"));
        assertEquals("abc", NetUtil.replaceAll("abc", "d", "x"));
        assertNull(NetUtil.replaceAll(null, "a", "b"));
    }

    @Test
    public void lineReaderDropsBothLineEnds() throws Exception {
        // Covers "\r\n", "\n", an empty line and a last line that has no line end.
        LineReader reader = new LineReader(new StringReader("a\r\nb\n\nc"));
        assertEquals("a", reader.readLine());
        assertEquals("b", reader.readLine());
        assertEquals("", reader.readLine());
        assertEquals("c", reader.readLine());
        assertNull(reader.readLine());
    }

    @Test
    public void localizedStringsPreferAlternativesAndAnswerNullForAbsentKeys() {
        LocalizedStrings plain = LocalizedStrings.load("KenoStrings", false);
        LocalizedStrings alternative = LocalizedStrings.load("KenoStrings", true);
        assertFalse(plain.get("help.text").contains("Send"));
        assertTrue(alternative.get("help.text").contains("Send"));
        assertEquals("Keno", alternative.get("title"));
        assertNull(plain.get("no.such.key"));
        // Checks that the text of a '#' comment line does not become a key.
        assertNull(plain.get("# Texts of the Keno game, UTF-8, one key"));
    }

    @Test
    public void cellContainsItsTopLeftEdgeButNotItsFarEdges() {
        PaintableCell cell = new PaintableCell(Integer.valueOf(1), (byte) 0, (byte) 0, false, null);
        cell.x = 10;
        cell.y = 20;
        cell.width = 5;
        cell.height = 4;
        // With x 10, y 20, width 5 and height 4 the cell covers x 10..14 and y 20..23, so the left
        // and top edges are inside while x 15 and y 24 are not.
        assertTrue(cell.contains(10, 20));
        assertTrue(cell.contains(14, 23));
        assertFalse(cell.contains(15, 20));
        assertFalse(cell.contains(10, 24));
        assertFalse(cell.contains(9, 20));
        assertFalse(cell.contains(10, 19));
    }
}
