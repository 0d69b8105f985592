/*
 * Runs a chat screen whose messages come from polling the server. The constructor builds a Form
 * that holds the message text and an input field, plus Send and Logout commands. open() shows the
 * form and starts a reader thread, and run() then asks for new lines with c=cr every POLL_SECONDS
 * seconds, appends them to a bounded buffer and redraws the whole text. Each send runs on a thread
 * of its own with c=cs. The reader field is also the stop flag: stop() clears it, and a polling
 * loop ends once it no longer finds its own thread there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
* Chat screen. Sends the user's messages to the server and shows the messages of the title's chat.
*/
public class ChatClient implements CommandListener, Runnable {
    /**
	* Seconds between two requests for new messages.
	*/
    static final int POLL_SECONDS = 3;

    /**
	* Chat screen.
	*/
    Form screen;

    /**
	* Parent application.
	*/
    private Keno midlet;

    /**
	* URL of the server.
	*/
    private String serverUrl;

    /**
	* Max number of messages shown.
	*/
    private int maxBufferSize;

    /**
	* Application version, sent with every request.
	*/
    private String version;

    /**
	* Name of the logged-in user.
	*/
    private String userName;

    /**
	* Last messages, oldest first.
	*/
    private Vector messages = new Vector();

    /**
	* Shows the messages.
	*/
    private StringItem messagesItem = new StringItem(null, "");

    /**
	* Text of the message to send.
	*/
    private TextField messageField;

    /**
     * OK-type command that sends the field's text; commandAction tells it apart from the other
     * command by identity.
     */
    private Command sendCommand;

    /**
     * BACK-type command that stops polling and then hands over to midlet.logout().
     */
    private Command logoutCommand;

    /**
	* Thread reading new messages; null when stopped.
	*/
    private Thread reader;

    /**
	* Constructs the chat client and its screen.
	*/
    public ChatClient(Keno midlet, String serverUrl, int maxMessageSize, int maxBufferSize, String version) {
        this.midlet = midlet;
        this.serverUrl = serverUrl;
        // Bounds the buffer in run(); a value of 0 or less empties the buffer after every poll, so
        // nothing is shown.
        this.maxBufferSize = maxBufferSize;
        this.version = version;
        screen = new Form(Keno.strings.get("menu.chat"));
        // maxMessageSize becomes the field's character limit.
        messageField = new TextField(Keno.strings.get("chat.label"), null, maxMessageSize, TextField.ANY);
        screen.append(messagesItem);
        screen.append(messageField);
        sendCommand = new Command(Keno.strings.get("chat.send"), Command.OK, 1);
        logoutCommand = new Command(Keno.strings.get("logout.title"), Command.BACK, 4);
        screen.addCommand(sendCommand);
        screen.addCommand(logoutCommand);
        screen.setCommandListener(this);
    }

    /**
     * Sent with every read and send request; the value is read at request time, not copied at
     * open.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
	* Shows the chat screen and starts reading new messages.
	*/
    public void open() {
        Display.getDisplay(midlet).setCurrent(screen);
        // The change of screen may be carried out later; an alert shown next must come after it.
        for (int i = 0; i < 20 && !screen.isShown(); i++) {
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
            }
        }
        // The wait above gives up after 20 tries of 50 ms, about one second, and the reader starts
        // either way. Calling open twice replaces reader, so the older thread finds another thread
        // there and ends.
        reader = new Thread(this);
        reader.start();
    }

    /**
	* Stops reading new messages.
	*/
    public void stop() {
        // The thread is not interrupted; it notices at its next check, after the current request
        // or a sleep of up to POLL_SECONDS seconds.
        reader = null;
    }

    /**
	* Asks the server for new messages every few seconds until stopped.
	*/
    public void run() {
        Thread thread = Thread.currentThread();
        // A thread keeps polling only while reader still names it, so a thread left over from an
        // earlier open ends instead of polling alongside the new one.
        while (reader == thread) {
            try {
                Vector lines = NetUtil.fetchLines(serverUrl, "c=cr", new String[] { version, userName, midlet.title });
                // Checked again after the request, which may be slow, so that lines fetched after
                // stop() are dropped rather than shown.
                if (reader != thread)
                    break;
                for (int i = 0; i < lines.size(); i++) {
                    messages.addElement(lines.elementAt(i));
                }
                // Only the last maxBufferSize messages are kept.
                while (messages.size() > maxBufferSize) {
                    messages.removeElementAt(0);
                }
                // The whole text is rebuilt on every poll, one message per line; with
                // maxBufferSize 2 and messages a, b, c the text shown is "b\nc\n".
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < messages.size(); i++) {
                    text.append(messages.elementAt(i).toString()).append('\n');
                }
                messagesItem.setText(text.toString());
            } catch (Throwable t) {
                // The next request tries again.
            }
            // The sleep also follows a failure, so a server that is down is asked again every
            // POLL_SECONDS seconds rather than in a tight loop.
            try {
                Thread.sleep(POLL_SECONDS * 1000);
            } catch (Throwable t) {
            }
        }
    }

    /**
	* Called when command action occurred.
	*/
    public void commandAction(Command c, Displayable d) {
        if (c == sendCommand) {
            // Null text counts as empty, and surrounding spaces are dropped, so " hi " is sent as
            // "hi".
            final String text = messageField.getString() != null ? messageField.getString().trim() : "";
            // The field is cleared before the emptiness check, so a blank entry is wiped as well.
            messageField.setString("");
            if (text.length() == 0)
                return;
            // Each message gets its own thread so the network call never blocks the command
            // callback; two quick sends may therefore reach the server in either order.
            new Thread() {
                public void run() {
                    try {
                        NetUtil.fetchLines(serverUrl, "c=cs", new String[] { version, userName, midlet.title, text });
                    } catch (Throwable t) {
                        // A failed send is not kept for retry; the alert returns to the chat
                        // screen.
                        NetUtil.showAlert(Keno.strings.get("error.title"), Keno.strings.get("error.unableToConnect"), Display.getDisplay(midlet), screen);
                    }
                }
            }.start();
        } else if (c == logoutCommand) {
            // Polling is stopped first; a request already under way is discarded by the check that
            // follows fetchLines.
            stop();
            midlet.logout();
        }
    }
}
