/*
 * Exercises the jobs that reach the server: high scores, chat and the raw line fetch. The first
 * two run Keno against a MultiplayerServer on the loopback interface and check what Keno shows.
 * That server keeps its state for the whole JVM, so data from one test stays visible to later
 * ones. The last test runs its own echo server to check how NetUtil.fetchLines parses an answer
 * body.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs that talk to the game's server, through Keno in MicroEmulator and the stand-in server.
 */
public class NetworkTest extends KenoTestSupport {
    /**
     * Starts a game, forces its balance, quits into the submit form, puts the name into the form's
     * first item and sends the score.
     */
    static void submitScore(String name, int balance) throws Exception {
        select("menu.newGame");
        ((KenoCanvas) field(keno, "gameCanvas")).balance = balance;
        command(keno, "quitCommand");
        settle();
        ((TextField) ((Form) current()).get(0)).setString(name);
        command(keno, "submitOkCommand");
    }

    @Test
    public void scoresAreSubmittedAndListedBestFirst() throws Exception {
        startWithServer();
        select("menu.scores");
        // Expects an empty list, so it relies on no earlier test having submitted scores to this
        // server.
        assertEquals("No scores yet.", alert("scores.title").getString());
        submitScore("X", 150);
        // A one-letter name is refused with the validation error.
        assertEquals(Keno.strings.get("error.loginValidation"), alert("error.title").getString());
        submitScore("Alice", 150);
        waitFor(() -> current() == keno.menu);
        submitScore("Bob", 300);
        waitFor(() -> current() == keno.menu);
        select("menu.scores");
        // Best first: 300 comes before 150, and the entries are numbered from 1.
        assertEquals("1) Bob 300\n2) Alice 150\n", alert("scores.title").getString());

        // A server that never answers holds both fetches on their own threads, not the caller's,
        // until it goes away after 5 s and the error is shown.
        ServerSocket silent = new ServerSocket(0);
        keno.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + MultiplayerServer.PATH;
        // A daemon timer, so it cannot keep the JVM alive.
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                try {
                    silent.close();
                } catch (IOException e) {
                }
            }
        }, 5000);
        long started = System.currentTimeMillis();
        select("menu.scores");
        submitScore("Carol", 200);
        // Both calls must return in under 4 s, well before the close at 5 s.
        assertTrue(System.currentTimeMillis() - started < 4000);
        assertTrue(alert("error.title").getString().startsWith(Keno.strings.get("error.unableToConnect")));
    }

    @Test
    public void chatLogsInWarnsOfTakenNameExchangesMessagesAndLogsOut() throws Exception {
        startWithServer();
        // Ann is logged in directly first, so Keno's later login as Ann is granted Ann1.
        String[] ann = { keno.version, "Ann", keno.title };
        // c=l answers with the name granted; Ann is still free here.
        assertEquals("Ann", NetUtil.fetchLines(serverUrl, "c=l", ann).elementAt(0));
        select("menu.chat");
        TextField name = (TextField) ((Form) current()).get(0);
        name.setString("A");
        command(keno, "loginOkCommand");
        assertEquals(Keno.strings.get("error.loginValidation"), alert("error.title").getString());
        name.setString("Ann");
        command(keno, "loginOkCommand");
        String warning = "The name Ann is taken. You are logged in as Ann1.";
        waitFor(() -> current() instanceof Alert && warning.equals(((Alert) current()).getString()));

        ChatClient chat = (ChatClient) field(keno, "chat");
        // A message sent directly as Ann must reach Keno's chat through its polling.
        NetUtil.fetchLines(serverUrl, "c=cs", new String[] { keno.version, "Ann", keno.title, "hello" });
        StringItem shown = (StringItem) field(chat, "messagesItem");
        waitFor(() -> shown.getText().contains("Ann: hello"));
        ((TextField) field(chat, "messageField")).setString(" hi there ");
        chat.commandAction((Command) field(chat, "sendCommand"), chat.screen);
        // Read back as Ann, whose unread messages must include Keno's send under Ann1.
        waitFor(() -> NetUtil.fetchLines(serverUrl, "c=cr", ann).contains("Ann1: hi there"));

        chat.commandAction((Command) field(chat, "logoutCommand"), chat.screen);
        waitFor(() -> current() == keno.menu);
        // After logout the name Ann1 is free again, so a login as Ann1 is granted Ann1 itself.
        assertEquals("Ann1", NetUtil.fetchLines(serverUrl, "c=l", new String[] { keno.version, "Ann1", keno.title }).elementAt(0));
    }

    @Test
    public void fetchLinesStopsAtShortLinesAndSkipsHttpHeaders() throws Exception {
        start();
        // Answers with the query, '~' standing for a line end.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            // The query is URL-decoded and each '~' becomes '\n', so the query "ab~cd" comes back
            // as the body "ab\ncd".
            byte[] body = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8").replace('~', '\n').getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        String url = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
        try {
            // Expected: a line shorter than two characters ends the list, so "x" stops it before
            // "ef"; an empty line ends it too; a status line and headers up to the blank line are
            // skipped; and after them a short "0" ends the list at once.
            assertEquals(Arrays.asList("ab", "cd"), NetUtil.fetchLines(url, "ab~cd~x~ef", null));
            assertEquals(Arrays.asList("a b"), NetUtil.fetchLines(url, "a b~~cd", null));
            assertEquals(Arrays.asList("body"), NetUtil.fetchLines(url, "HTTP/1.0 200 OK~Server: x~~body", null));
            assertEquals(Collections.emptyList(), NetUtil.fetchLines(url, "HTTP/1.0 200 OK~~0~body", null));
        } finally {
            echo.stop(0);
        }
    }
}
