/*
 * Static helpers for a MIDP application: they replace substrings, show an alert or form on a
 * Display, and fetch text lines over HTTP. fetchLines sends a POST body of writeUTF-encoded values
 * when values is given, and otherwise sends a GET with spaces in the query turned into '+'. It
 * then reads the response through LineReader, skipping a leading header block if one appears, and
 * collects lines until the stream ends or a line is empty or one character long.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class NetUtil {
    // 문자열 해당 부분을 교체한다.
    public static String replaceAll(String text, String target, String replacement) {

        // When any argument is null, text is returned as is, which may itself be null.
        if(text == null || target == null || replacement == null)
            return text;

        // An empty target must return here, because indexOf("") is 0 at every step and the loop
        // would never end.
        if(target.length() == 0 || text.indexOf(target) == -1)
            return text;

        // The initial capacity is only a hint, and the buffer grows when the replacement is longer
        // than the target.
        StringBuffer result = new StringBuffer(text.length());
        int i;
        while( (i = text.indexOf(target)) != -1 )
        {
            result.append(text.substring(0, i));
            result.append(replacement);
            // Cutting text past the match means the replacement is never searched again, e.g.
            // replaceAll("a b c", " ", "+") gives "a+b+c".
            text = text.substring(i + target.length());
        }

        result.append(text);
        return result.toString();
    }

    // 결과를 알락으로 보여준다. 메세지와 모드를 지정한다.
    public static void showAlert(String title, String message, Display display) {
        showAlert(title, message, display, null);
    }

    // 결과를 알락으로 보여준다. 메세지와 모드를 지정한다.
    public static void showAlert(String title, String message, Display display, Displayable next) {
        Alert alert = new Alert(title);
        // With FOREVER the alert stays until the user dismisses it, after which the display moves
        // to next if one was given.
        alert.setTimeout(Alert.FOREVER);
        alert.setString(message);
        if (next != null) {
            display.setCurrent(alert, next);
        }
        else {
            display.setCurrent(alert);
        }
    }

    public static void showForm(String title, String message, Display display) {
        Form form = new Form(title);
        form.append(message);
        display.setCurrent(form);
    }
    
    // 지정된 공통부분 이후 request에 대해서 여러개의 라인을 받아온다.
    public static Vector fetchLines(String url, String query, String[] values) throws IOException {
        Vector vecAnswer = new Vector(2);

        HttpConnection conn = null;
        LineReader reader = null;
        OutputStream os = null;
        try {
            // The POST branch appends the query to the URL unchanged, while only the GET branch
            // replaces spaces.
            if (values != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                for (int index = 0; index < values.length; index++) {
                    // Each writeUTF writes a two-byte length and then the string's bytes, so "ab"
                    // becomes 4 bytes and the strings can be read back in order.
                    dos.writeUTF(values[index]);
                }
                dos.close();
                byte[] temp = bos.toByteArray();
                conn = (HttpConnection) Connector.open(url + (query != null ? "?" + query : ""));
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Connection", "close");
                // Content-Length is taken from the finished buffer, so dos must be closed before
                // toByteArray for every byte to be counted.
                conn.setRequestProperty("Content-Length", Integer.toString(temp.length));
                os = conn.openOutputStream();
                os.write(temp);
                os.flush();
            }
            else {
                if (query != null) {
                    // For example, "q=a b" becomes "q=a+b".
                    query = NetUtil.replaceAll(query, " ", "+");
                }
                conn = (HttpConnection) Connector.open(url + (query != null ? "?" + query : ""));
                conn.setRequestMethod(HttpConnection.GET);
                conn.setRequestProperty("Connection", "close");
            }

            reader = new LineReader(new InputStreamReader(conn.openInputStream()));
            String temp = null;
            int count = 1; // 라인 스킵

            while (true) {
                temp = reader.readLine();
                if (temp == null) {
                    break;
                }
                // A one-character line stops reading, is not added, and the lines gathered so far
                // are returned.
                if (temp.length() == 1) {
                    break;
                }

                // 첫 줄이 HTTP 헤더이면 빈 줄까지 건너뛴다.
                if (count == 1) {
                    // When the first line starts with "HTTP", lines are skipped up to a blank one,
                    // and the line after it becomes the first data line; if that line is "0" it is
                    // treated as having no data.
                    if (temp.startsWith("HTTP")) {
                        while (true) {
                            temp = reader.readLine();
                            if (temp == null) {
                                break;
                            }
                            if (temp.length() == 0) {
                                temp = reader.readLine();
                                if ("0".equals(temp)) {
                                    temp = null;
                                    break;
                                }
                                else {
                                    break;
                                }
                            }
                        }
                    }
                }

                // An empty line, or the end of the stream after the header skip, ends the list.
                if (temp == null || temp.length() == 0) {
                    return vecAnswer;
                }
                else {
                    vecAnswer.addElement(temp);
                    // count only equals 1 before the first line is added, so the header check runs
                    // once.
                    count++;
                }
            }

            return vecAnswer;
        }
        finally {
            // Each close has its own try, so a null field (os is never opened for GET) or a failed
            // close does not stop the others, and any exception here is swallowed.
            try {
                os.close();
            }
            catch (Exception e) {
            }
            try {
                reader.close();
            }
            catch (Exception e) {
            }
            try {
                conn.close();
            }
            catch (Exception e) {
            }
        }
    }
}
