/*
 * Holds the static state shared by the emulator tests: the current Keno and one MultiplayerServer,
 * started lazily and kept for the life of the JVM. start() boots or restarts the MIDlet and waits
 * past the splash. The other helpers act through Keno's commandAction, read private fields by
 * reflection, and wait through waitFor. Tests call start() or startWithServer() before anything
 * that reads keno.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs Keno in MicroEmulator's Headless host inside the test JVM and drives it as a user would.
 * The emulator and its memory record stores live as long as the JVM; each start is a new Keno.
 */
class KenoTestSupport {
    /**
     * Replaced by every start(); it is static, so tests running at the same time would share it.
     */
    static Keno keno;

    static MultiplayerServer server;

    static String serverUrl;

    /**
     * Starts Keno (again) from Keno.jad and dismisses the splash once the menu is built. The
     * trial notice may not be current then: MicroEmulator sets an Alert at once but queues other
     * screens, so the menu that the splash queues before the notice can cover it.
     */
    static Keno start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            // The first start boots the Headless emulator with memory record stores and the system
            // class loader, so that the cast to Keno below uses the test's own classes. Later
            // starts only reinitialize the MIDlet.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", "Keno.jad", "Keno" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        keno = (Keno) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() instanceof SplashCanvas);
        Displayable splash = current();
        ((SplashCanvas) splash).keyPressed(0);
        waitFor(() -> current() != splash);
        settle();
        return keno;
    }

    /** Waits until the screens queued so far have been shown. */
    static void settle() throws Exception {
        boolean[] done = new boolean[1];
        // callSerially runs after screen changes already pending on the event thread, so done
        // flips only once those are through; the one-element array lets the lambda set it.
        Display.getDisplay(keno).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Starts Keno pointed at the stand-in server, started on a free port when first needed. */
    static Keno startWithServer() throws Exception {
        if (server == null) {
            server = new MultiplayerServer();
            // Port 0 lets start() choose a free port, which the URL then embeds.
            serverUrl = "http://127.0.0.1:" + server.start(0) + MultiplayerServer.PATH;
        }
        // Set after every start, so the requests that a test then triggers go to the local server.
        start().serverUrl = serverUrl;
        return keno;
    }

    static Displayable current() {
        return Display.getDisplay(keno).getCurrent();
    }

    /** Chooses a main menu entry by its label. */
    static void select(String key) throws Exception {
        for (int i = 0; i < keno.menu.size(); i++) {
            // A key with no string matches no entry and ends in the AssertionError below.
            if (keno.menu.getString(i).equals(Keno.strings.get(key))) {
                keno.menu.setSelectedIndex(i, true);
                // Selects the entry, then fires SELECT_COMMAND as a List does on selection.
                keno.commandAction(List.SELECT_COMMAND, keno.menu);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + key);
    }

    /** Gives a command of the object, named by its field, to Keno's listener. */
    static void command(Object owner, String name) throws Exception {
        // The current screen is passed as the source, whatever screen owns the command.
        keno.commandAction((Command) field(owner, name), current());
    }

    /** Waits up to 30 s for the current screen to be an alert with the given title. */
    static Alert alert(String titleKey) throws Exception {
        waitFor(() -> current() instanceof Alert && Keno.strings.get(titleKey).equals(((Alert) current()).getTitle()));
        return (Alert) current();
    }

    /**
     * Polls every 50 ms for up to 30 s; an exception from the condition propagates at once and
     * fails the test.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out at " + current(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
