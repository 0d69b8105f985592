/*
 * Drives a started Keno through its menu, canvas keys and commands, using the helpers of
 * KenoTestSupport, and checks what each job leaves on screen, in fields or in record stores. Each
 * test first calls start(), which gives a fresh Keno in the same emulator, so record stores
 * written by one test persist into later tests unless a test removes them. Private fields are read
 * and commands are fired by reflection rather than through the emulator's input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The jobs of the game on the device, through Keno running in MicroEmulator.
 */
public class KenoTest extends KenoTestSupport {
    /** What a bet is multiplied by for ten picks, by hits; -1 loses the bet. */
    static final int[] PAY_TEN_PICKS = { -1, -1, -1, -1, 1, 4, 20, 122, 1000, 5000, 20000 };

    /**
     * Menu labels in display order, compared as English text.
     */
    static String[] entries() {
        String[] entries = new String[keno.menu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = keno.menu.getString(i);
        }
        return entries;
    }

    /**
     * Fails unless choosing the entry makes the game canvas the current screen.
     */
    static KenoCanvas newGame() throws Exception {
        select("menu.newGame");
        KenoCanvas canvas = (KenoCanvas) field(keno, "gameCanvas");
        assertSame(canvas, current());
        return canvas;
    }

    @Test
    public void startShowsSplashThenTrialNoticeAndMenu() throws Exception {
        start();
        // Asked for again, as the menu may cover the notice shown at start (see start()).
        keno.checkTrial();
        assertTrue(alert("trial.title").getString().contains("30 days left"));
        assertEquals(Arrays.asList("New Game", "High Scores", "Chat", "Sound Off", "Help", "About"), Arrays.asList(entries()));
    }

    @Test
    public void trialStartedLongAgoExpiresAndNewGameDoesNothing() throws Exception {
        start();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The 31L keeps the product in long arithmetic; as an int, 31 × 86,400,000 =
            // 2,678,400,000 would overflow.
            new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
            // With false, the store must already exist; the first start() above is relied on to
            // have created it.
            RecordStore rs = RecordStore.openRecordStore("trial", false);
            rs.setRecord(1, bytes.toByteArray(), 0, 8);
            rs.closeRecordStore();
            // Restarting makes Keno read the backdated trial start from record 1.
            start();
            select("menu.newGame");
            assertFalse(current() instanceof KenoCanvas);
            keno.checkTrial();
            assertTrue(alert("trial.title").getString().contains(" 0 days left"));
        } finally {
            // Deleted so that later tests, which share the emulator's memory stores, begin a fresh
            // trial.
            RecordStore.deleteRecordStore("trial");
        }
    }

    @Test
    public void roundsPayByTheTableUntilGameOver() throws Exception {
        start();
        final KenoCanvas canvas = newGame();
        assertEquals(100, canvas.balance);
        assertEquals(10, canvas.bet);
        // Star lowers the bet and pound raises it in steps of 10 within 10..100. From 10, star
        // keeps 10 and twelve presses of pound stop at 100.
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(10, canvas.bet);
        for (int i = 0; i < 12; i++) {
            canvas.keyPressed(Canvas.KEY_POUND);
        }
        assertEquals(100, canvas.bet);
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(90, canvas.bet);

        final Vector cards = (Vector) field(canvas, "playerCells");
        Vector picks = (Vector) field(canvas, "pickCells");
        // Everything is bet each round, so the game ends with the first round that loses.
        for (int round = 0; canvas.balance > 0; round++) {
            assertTrue("still no game over", round < 10);
            // Key 0 is expected to fill all ten picks with distinct, nonzero numbers.
            canvas.keyPressed(Canvas.KEY_NUM0);
            Set picked = new HashSet();
            for (int i = 0; i < picks.size(); i++) {
                picked.add(((PaintableCell) picks.elementAt(i)).number);
            }
            assertEquals(10, picked.size());
            assertFalse(picked.contains(Integer.valueOf(0)));
            while (canvas.bet < canvas.balance) {
                canvas.keyPressed(Canvas.KEY_POUND);
            }
            int balance = canvas.balance, bet = canvas.bet;

            command(keno, "startCommand");
            // Waits until twenty numbers are drawn, then 300 ms more so the payout is applied.
            waitFor(() -> canvas.spinIndex >= 20);
            Thread.sleep(300);
            Set drawn = new HashSet();
            int hits = 0, marked = 0;
            for (int i = 0; i < cards.size(); i++) {
                PaintableCell card = (PaintableCell) cards.elementAt(i);
                drawn.add(card.number);
                hits += picked.contains(card.number) ? 1 : 0;
                marked += card.marked ? 1 : 0;
                assertTrue(card.number.intValue() >= 1 && card.number.intValue() <= 80);
            }
            assertEquals(20, drawn.size());
            assertEquals(hits, marked);
            // For example, balance 100, bet 100 and 5 hits give 100 + 4 × 100 = 500.
            assertEquals(balance + PAY_TEN_PICKS[hits] * bet, canvas.balance);
            // The next round starts only once the drawn cells are cleared back to 0.
            waitFor(() -> ((PaintableCell) cards.elementAt(0)).number.intValue() == 0);
        }
        waitFor(() -> "GAME OVER".equals(field(canvas, "message")));
    }

    @Test
    public void pickKeysWrapAndSkipTakenNumbers() throws Exception {
        start();
        KenoCanvas canvas = newGame();
        Vector picks = (Vector) field(canvas, "pickCells");
        PaintableCell first = (PaintableCell) picks.elementAt(0);
        // As the expectations trace, 2 and 8 step the current pick up and down with wrapping, 6
        // and 4 move between picks, and 5 clears the pick.
        canvas.keyPressed(Canvas.KEY_NUM8);
        assertEquals(80, first.number.intValue());
        canvas.keyPressed(Canvas.KEY_NUM2);
        assertEquals(1, first.number.intValue());
        canvas.keyPressed(Canvas.KEY_NUM6);
        canvas.keyPressed(Canvas.KEY_NUM2);
        // Up from 0 would give 1, but the first pick already holds 1, so the second pick gets 2.
        assertEquals(2, ((PaintableCell) picks.elementAt(1)).number.intValue());
        canvas.keyPressed(Canvas.KEY_NUM4);
        // 0 is taken by the other empty picks, so down from 1 wraps to 80.
        canvas.keyPressed(Canvas.KEY_NUM8);
        assertEquals(80, first.number.intValue());
        canvas.keyPressed(Canvas.KEY_NUM5);
        assertEquals(0, first.number.intValue());
    }

    @Test
    public void soundChoiceFlipsAndIsReadBackAtNextStart() throws Exception {
        start();
        // The choice is expected to survive the restart, and the canvas's sound flag is expected
        // to follow it.
        select("menu.soundOff");
        assertEquals("Sound On", entries()[3]);
        start();
        assertEquals("Sound On", entries()[3]);
        assertFalse(((KenoCanvas) field(keno, "gameCanvas")).sound);
        select("menu.soundOn");
        assertEquals("Sound Off", entries()[3]);
    }

    @Test
    public void helpAndAboutShowTheirAlerts() throws Exception {
        start();
        select("menu.help");
        Alert help = alert("menu.help");
        // The help text must hold real line breaks, not a backslash followed by n.
        assertTrue(help.getString().contains("\n"));
        assertFalse(help.getString().contains("\\n"));
        select("menu.about");
        assertTrue(alert("menu.about").getString().endsWith("version 1.0.0"));
    }

    @Test
    public void balanceIsKeptOnTheDeviceWithoutScoresServer() throws Exception {
        // Strings without menu.scores, found before the game's own on the class path.
        File strings = new File(new File(KenoTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "KenoStrings.properties");
        String text = new String(Files.readAllBytes(new File("src/main/resources/KenoStrings.properties").toPath()), "UTF-8");
        // (?m) makes ^ and $ match at each line, so only the menu.scores line is blanked; the
        // empty line that remains has no '=' and is skipped by LocalizedStrings.
        Files.write(strings.toPath(), text.replaceAll("(?m)^menu\\.scores=.*$", "").getBytes("UTF-8"));
        try {
            start();
            assertEquals(Arrays.asList("New Game", "Chat", "Sound Off", "Help", "About"), Arrays.asList(entries()));
            newGame().balance = 250;
            // The exit command must end the MIDlet; the balance of 250 set before it is expected
            // back after the next start.
            command(keno, "exitCommand");
            assertNotEquals(keno, org.microemu.MIDletBridge.getCurrentMIDlet());
            start();
            assertEquals(250, newGame().balance);
        } finally {
            // Removed so that later tests load the real strings again.
            strings.delete();
        }
    }

    @Test
    public void resumeShowsTheScreenThatWasCurrentAtPause() throws Exception {
        start();
        KenoCanvas canvas = newGame();
        keno.pauseApp();
        // The screen is switched to the menu between pause and resume; resuming is expected to
        // bring back the canvas.
        Display.getDisplay(keno).setCurrent(keno.menu);
        keno.startApp();
        assertSame(canvas, current());
    }
}
