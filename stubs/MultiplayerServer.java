/*
 * Stand-in for the game's multiplayer server, which is not part of this project. It answers the
 * commands that Keno sends through NetUtil.fetchLines (high scores, score submission, chat login,
 * logout, send and read) and keeps everything in memory.
 *
 * Run: java stubs/MultiplayerServer.java PORT
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MultiplayerServer {
    /** Path that Server-URL points at. */
    static final String PATH = "/servlet/J2MEMultiplayerServlet";

    /** Scores by title, each an entry {name, score}. */
    private final Map<String, List<Object[]>> scores = new HashMap<>();

    /** Chat messages by title. */
    private final Map<String, List<String>> messages = new HashMap<>();

    /** Logged-in users by title, each with the count of messages already read. */
    private final Map<String, Map<String, Integer>> users = new HashMap<>();

    public static void main(String[] args) throws IOException {
        new MultiplayerServer().start(Integer.parseInt(args[0]));
        System.out.println("Multiplayer stand-in listening on port " + args[0]);
    }

    /** Starts listening on the loopback interface; port 0 picks a free port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String command = query != null && query.startsWith("c=") ? query.substring(2) : "";
        List<String> values = new ArrayList<>();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        try {
            while (true) {
                values.add(in.readUTF());
            }
        } catch (EOFException end) {
        }
        StringBuilder answer = new StringBuilder();
        answer(command, values, answer);
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Carries out one command; values are version, name, title and the command's own. */
    private synchronized void answer(String command, List<String> values, StringBuilder answer) {
        String name = values.get(1);
        String title = values.get(2);
        Map<String, Integer> loggedIn = users.computeIfAbsent(title, t -> new HashMap<>());
        List<String> chat = messages.computeIfAbsent(title, t -> new ArrayList<>());
        List<Object[]> best = scores.computeIfAbsent(title, t -> new ArrayList<>());
        switch (command) {
            case "s":
                best.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
                for (int i = 0; i < best.size() && i < 10; i++) {
                    answer.append(best.get(i)[0]).append(' ').append(best.get(i)[1]).append('\n');
                }
                break;
            case "ss":
                best.add(new Object[] { name, Integer.valueOf(values.get(4)) });
                break;
            case "l":
                String given = name;
                for (int i = 1; loggedIn.containsKey(given); i++) {
                    given = name + i;
                }
                loggedIn.put(given, chat.size());
                answer.append(given).append('\n');
                break;
            case "lo":
                loggedIn.remove(name);
                break;
            case "cs":
                chat.add(name + ": " + values.get(3));
                break;
            case "cr":
                Integer read = loggedIn.get(name);
                if (read == null)
                    break;
                for (int i = read; i < chat.size(); i++) {
                    answer.append(chat.get(i)).append('\n');
                }
                loggedIn.put(name, chat.size());
                break;
        }
    }
}
