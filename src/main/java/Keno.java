/*
 * Drives a MIDP Keno game. startApp shows splash screens while a background thread loads localized
 * strings, menu icons and the saved sound and balance settings. The implicit main menu then
 * dispatches, through commandAction, to the game canvas, a server-backed high-score list, score
 * submission, a chat login, a sound toggle, and help and about alerts. Several features depend on
 * whether a localized string exists: without "menu.scores" the balance is kept in a local record
 * store instead of being submitted, and without both sound strings sound is forced off. Network
 * calls go through NetUtil.fetchLines with up to three attempts off the UI thread, and the login
 * and logout steps share run, selected by pendingAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
* Main class for the Keno game.
*/
public class Keno extends MIDlet implements CommandListener, Runnable {
    /**
     * Loaded once in init and shared statically; throughout the class a null result from get is
     * treated as a disabled feature, e.g. no "menu.chat" means no chat entry.
     */
    static LocalizedStrings strings;

    /**
	* Application name.
	*/
    String title;

    /**
	* Application version.
	*/
    String version;

    /**
	* URL of the server.
	*/
    String serverUrl = "http://games.example/servlet/J2MEMultiplayerServlet";

    /**
	* Command to exit MIDlet.
	*/
    private Command exitCommand;

    /**
	* Command to select menu item.
	*/
    private Command selectCommand;

    /**
	* Command to login.
	*/
    private Command loginOkCommand;

    /**
	* Command to get back to main menu while in login form.
	*/
    private Command loginBackCommand;

    /**
	* Command to agree submit score form.
	*/
    private Command submitOkCommand;

    /**
	* Command to get back to main menu while in submit score.
	*/
    private Command submitCancelCommand;


    /**
	* Start game command.
	*/
    private Command startCommand;

    /**
	* Quit game command.
	*/
    private Command quitCommand;

    /**
	* Main application menu.
	*/
    List menu = new List("", List.IMPLICIT);

    /**
	* Main Keno panel.
	*/
    private KenoCanvas gameCanvas;

    /**
	* User name to submit score.
	*/
    private String userName;

    /**
	* Chat client.
	*/
    private ChatClient chat;

    /**
	* Paused screen. Used to restore after application pause.
	*/
    private Displayable pausedDisplayable;

    /**
	* Indicates whether application has started.
	*/
    boolean started = false;

    /**
	* Indicates whether application is partially started.
	*/
    boolean ready = false;

    /**
	* Indicates wether trial expired.   
	*/
    boolean trialExpired = false;

    /**
	* Background action to run: 1 completes login, 2 completes logout.
	*/
    private byte pendingAction;

    /**
	* Max symbols for user name.
	*/
    byte maxNameLength = 12;

    /**
     * Recreated each time the login form is built; commandAction reads it when loginOkCommand
     * fires.
     */
    private TextField loginField;

    /**
     * Recreated each time the submit form is built; commandAction reads it when submitOkCommand
     * fires.
     */
    private TextField submitField;

    /**
     * Set while submitScore runs, so that a second OK press, which starts another thread, returns
     * at once instead of sending the score twice.
     */
    private boolean submitting = false;

    /**
	* Constructs Application.
	*/
    public Keno() {
        // Created here rather than in init because init queries it for key names and loads its
        // sound and balance fields, and startApp assigns its background image before init runs.
        gameCanvas = new KenoCanvas(this);
    }

    /**
	* Loads strings and settings and builds the main menu.
	*/
    private void init() {
    	// Devices whose key -14 is named Send or Enter get alternative strings.
    	boolean samsung = false;
    	// getKeyName may throw for a key code the device does not define, so any failure leaves
    	// the flag false and the default strings are used.
    	try {
    		samsung = "Send".equals(gameCanvas.getKeyName(-14) ) || "Enter".equals(gameCanvas.getKeyName(-14) );
    	} catch (Throwable e) {}
        // The flag chooses between the default and the alternative string set.
        strings = LocalizedStrings.load("KenoStrings", samsung);
        title = strings.get("title");
        version = getAppProperty("MIDlet-Version");
        // A Server-URL application property overrides the built-in server address.
        if (getAppProperty("Server-URL") != null)
            serverUrl = getAppProperty("Server-URL");
        // Each icon is loaded in its own try block, so a missing image only leaves that one menu
        // entry without an icon, passed as null to append.
        Image newGameImage = null;
        try {
            newGameImage = Image.createImage("/icon.png");
        } catch (Throwable t) {}
        Image highScoreImage = null;
        try {
            highScoreImage = Image.createImage("/icon_scores.png");
        } catch (Throwable t) {}
        Image multiplayerImage = null;
        try {
            multiplayerImage = Image.createImage("/icon_chat.png");
        } catch (Throwable t) {}
        Image soundImage = null;
        try {
            soundImage = Image.createImage("/icon_sound.png");
        } catch (Throwable t) {}
        Image helpImage = null;
        try {
            helpImage = Image.createImage("/icon_help.png");
        } catch (Throwable t) {}
        Image aboutImage = null;
        try {
            aboutImage = Image.createImage("/icon_about.png");
        } catch (Throwable t) {}
        exitCommand = new Command(strings.get("menu.exit"), Command.EXIT, 99);
        selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 3);
        quitCommand = new Command(strings.get("menu.quit"), Command.BACK, 4);
        startCommand = new Command(strings.get("menu.start"), Command.SCREEN, 5);
        RecordStore rs = null;
        try {
            // The sound store holds one record, a single byte that is 1 for on and 0 for off. On
            // first run the canvas's current default is written; later runs read record 1 back
            // into the canvas.
            rs = RecordStore.openRecordStore("sound", true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(new byte[]{ gameCanvas.sound ? (byte)1 : (byte)0 }, 0, 1);
            else {
                gameCanvas.sound = rs.getRecord(1)[0] == 1;
            }
        } catch(Throwable t) {
        } finally {
            // A failure while closing is ignored, and any failure while reading leaves the canvas
            // default in place.
            try {
                rs.closeRecordStore();
            } catch(Throwable t1) {}
        }
        // The balance is restored locally only when there is no high-score feature; the record
        // written by destroyApp holds a single int.
        if (strings.get("menu.scores") == null) {
            try {
                rs = RecordStore.openRecordStore("score", true);
                if (rs.getNumRecords() > 0) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                    DataInputStream dis = new DataInputStream(bais);
                    gameCanvas.balance = dis.readInt();
                    dis.close();
                }
            } catch(Throwable t) {
            } finally {
                try {
                    rs.closeRecordStore();
                } catch(Throwable t1) {}
            }
        }
        gameCanvas.setCommandListener(this);
        gameCanvas.addCommand(quitCommand);
        gameCanvas.addCommand(startCommand);
        menu.setTitle(strings.get("title"));
        menu.setCommandListener(this);
        menu.addCommand(selectCommand);
        menu.addCommand(exitCommand);
        // Entry order fixes the indices setSoundEnabled relies on: new game 0, scores 1, chat 2,
        // sound 3, with later entries shifting down when scores or chat is absent.
        menu.append(strings.get("menu.newGame"), newGameImage);
        if (strings.get("menu.scores") != null)
            menu.append(strings.get("menu.scores"), highScoreImage);
        if (strings.get("menu.chat") != null)
            menu.append(strings.get("menu.chat"), multiplayerImage);
        // The sound entry shows the action it would perform, e.g. the sound-off text while sound
        // is on, and commandAction matches that text to choose the toggle direction. Without both
        // strings there is no entry and sound stays disabled.
        if (strings.get("menu.soundOff") != null && strings.get("menu.soundOn") != null) {
            menu.append(gameCanvas.sound ? strings.get("menu.soundOff") : strings.get("menu.soundOn"), soundImage);
        } else {
            gameCanvas.sound = false;
        }
        menu.append(strings.get("menu.help"), helpImage);
        menu.append(strings.get("menu.about"), aboutImage);
        // Set last, only after every menu entry exists.
        ready = true;
    }

    /**
	* Called when application is ready to start.
	*/
    public void startApp() {
        // startApp is also called when resuming from pause; the started flag limits the splash
        // screens and init to the first call.
        if (started == false) {
            started = true;
            Image splashImage = null, splash2Image = null, backgroundImage = null;
            try {
                splashImage = Image.createImage("/splash_title.png");
            } catch (Exception e) {
            }
            try {
                backgroundImage = Image.createImage("/splash_bg.png");
            } catch (Throwable t) {
            }
            // The canvas receives the splash background as well, which is null if the image failed
            // to load.
            gameCanvas.backgroundImage = backgroundImage;
            try {
                splash2Image = Image.createImage("/splash2.png");
            } catch (Exception e) {
            }
            Displayable d = null;
            // Splash colors come from application properties parsed as base-16 strings, each with
            // a built-in default; the display's isColor picks the color or the black-and-white
            // value.
            int splash1Color = Integer.parseInt(getAppProperty("Splash1-BG-Color") != null ? getAppProperty("Splash1-BG-Color") : "3378D3", 16);
            int splash1BW = Integer.parseInt(getAppProperty("Splash1-BG-BW") != null ? getAppProperty("Splash1-BG-BW") : "ffffff", 16);
            int splash2Color = Integer.parseInt(getAppProperty("Splash2-BG") != null ? getAppProperty("Splash2-BG") : "0", 16);
            // Without splash2.png a single SplashCanvas is built over the menu; with it, a second
            // SplashCanvas built over the menu is passed in place of the menu, so the two splash
            // screens are nested.
            if (splash2Image == null)
                d = new SplashCanvas(menu, backgroundImage, splashImage, 2500, Display.getDisplay(this).isColor() ? splash1Color : splash1BW, this);
            else 
                d = new SplashCanvas(new SplashCanvas(menu, null, splash2Image, 2500, splash2Color, this), backgroundImage, splashImage, 2500, Display.getDisplay(this).isColor() ? splash1Color : splash1BW, this);
            // The splash is shown before init starts on its own thread, so loading strings, icons
            // and record stores does not hold up the first screen.
            Display.getDisplay(this).setCurrent(d);
            new Thread() {
                public void run() {
                    init();
                }
            }.start();
        } else {
            // On resume, the screen saved by pauseApp is restored, or the menu if none was saved;
            // clearing it afterwards sends a later resume without a pause to the menu.
            if (pausedDisplayable != null)
                Display.getDisplay(this).setCurrent(pausedDisplayable);
            else
                Display.getDisplay(this).setCurrent(menu);
            pausedDisplayable = null;
        }
    }

    /**
	* Called when application is paused. Stores paused screen to restore it from <code>startApp</code>.
	*/
    public void pauseApp() {
    	pausedDisplayable = Display.getDisplay(this).getCurrent();
    }

    /**
	* Called when application is destroyed. Stores current score to the record store.
	*/
    public void destroyApp(boolean unconditional) {
        if (chat != null)
            chat.stop();
        // Only a positive balance is saved, and only when the high-score feature is absent; record
        // 1 is added on the first save and overwritten after that, matching what init reads.
        if (strings.get("menu.scores") == null && gameCanvas.balance > 0) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("score", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(gameCanvas.balance);
                dos.close();
                byte bytes[] = baos.toByteArray();
                if (rs.getNumRecords() == 0)
                    rs.addRecord(bytes, 0, bytes.length);
                else 
                    rs.setRecord(1, bytes, 0, bytes.length);
            } catch(Throwable t) {
            } finally {
                try {
                    rs.closeRecordStore();
                } catch(Throwable t1) {}
            }
        }
    }

    /**
	* Called when command action occurred.
	*/
    public void commandAction(Command c, Displayable d) {
        // Menu entries are identified by their visible text compared against the localized
        // strings, so if two keys had equal text the first matching branch would run.
        if (d == menu && (c == List.SELECT_COMMAND || c == selectCommand)) {
            String selected = menu.getString(menu.getSelectedIndex());
            // After the trial expires the new-game entry does nothing, while the other entries
            // still work.
            if (selected.equals(strings.get("menu.newGame")) && !trialExpired) {
                gameCanvas.startGame();
                Display.getDisplay(this).setCurrent(gameCanvas);
            } else if (selected.equals(strings.get("menu.scores"))) {
                // The fetch runs on its own thread, so that the command callback returns at once.
                new Thread() {
                    public void run() {
                        showScores();
                    }
                }.start();
            } else if (selected.equals(strings.get("menu.chat"))) {
                // A fresh form and text field are built on every visit; the OK and back commands
                // are created once and reused, so commandAction can compare them by identity.
                Form loginForm = new Form(strings.get("login.title"));
                loginField = new TextField(strings.get("login.label"), null, maxNameLength, TextField.ANY);
                loginForm.append(loginField);
                loginForm.setCommandListener(this);
                if (loginOkCommand == null)
                    loginOkCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
                loginForm.addCommand(loginOkCommand);
                if (loginBackCommand == null)
                    loginBackCommand = new Command(strings.get("menu.back") , Command.BACK, 4);
                loginForm.addCommand(loginBackCommand);
                Display.getDisplay(this).setCurrent(loginForm);
            } else if (selected.equals(strings.get("menu.soundOff"))) {
                setSoundEnabled(false);
            } else if (selected.equals(strings.get("menu.soundOn"))) {
                setSoundEnabled(true);
            } else if (selected.equals(strings.get("menu.help"))) {
                showHelp();
            } else if (selected.equals(strings.get("menu.about"))) {
                showAbout();
            }
        } else if (c == loginOkCommand) {
            // A null text is treated as an empty name, which login then rejects.
            userName = loginField.getString() != null ? loginField.getString().trim() : "";
            login();
        } else if (c == loginBackCommand ||  c == submitCancelCommand ) {
            Display.getDisplay(this).setCurrent(menu);
        } else if (c == submitOkCommand) {
            userName = submitField.getString() != null ? submitField.getString().trim() : "";
            new Thread() {
                public void run() {
                    submitScore();
                }
            }.start();
        } else if (c == exitCommand) {
            // Exit saves state through destroyApp before notifyDestroyed, because the platform
            // does not call destroyApp after notifyDestroyed.
            destroyApp(false);
            notifyDestroyed();
        } else if (c == quitCommand) {
            // Quitting the game goes through showSubmitScoreForm, which falls back to the menu
            // when there is nothing to submit.
            showSubmitScoreForm();
        } else if (c == startCommand) {
            gameCanvas.placeBet();            
        }
    }

    /**
	* Asks for a name to submit the score with, or returns to the main menu.
	*/
    public void showSubmitScoreForm() {
        // The form is offered only when scores are server-backed and the balance is above 100;
        // e.g. a balance of exactly 100 goes straight back to the menu.
        if (strings.get("menu.scores") != null && gameCanvas.balance > 100) {
	    	Form submitForm = new Form(strings.get("submitscore.title"));
	    	submitField = new TextField(strings.get("submitscore.label"), null, maxNameLength, TextField.ANY);
	    	submitForm.append(submitField);
	        submitForm.setCommandListener(this);
	        if (submitOkCommand == null)
	    	    submitOkCommand = new Command(strings.get("menu.ok"), Command.OK, 1);
	    	submitForm.addCommand(submitOkCommand);
	        if (submitCancelCommand == null)
	    	    submitCancelCommand = new Command(strings.get("menu.cancel"), Command.CANCEL, 4);
	    	submitForm.addCommand(submitCancelCommand);
	    	Display.getDisplay(this).setCurrent(submitForm);
        } else {
            Display.getDisplay(this).setCurrent(menu);
        }
    	
    }

    /**
	* Shows high scores. Invoked from main menu.
	*/
    public void showScores() {
        try {
	        Vector scores = null;
	        // Up to three attempts are made: a success breaks out, and the third failure is
	        // rethrown to the outer handler, so scores is set whenever the loop finishes normally.
	        for (int i = 0; i < 3; i++) {
	            try {
		            scores = NetUtil.fetchLines(serverUrl, "c=s", new String[] { version, "", title });
		            break;
	            } catch (Throwable t) {
                    if (i == 2)
                        throw t;
	            }
	        }
            StringBuffer scoreBuffer = new StringBuffer();
            for (int i = 0; i < scores.size(); i++) {
                // Each server line becomes a numbered entry, e.g. two lines give "1) first" and
                // "2) second".
                scoreBuffer.append(i + 1).append(  ") " ).append(scores.elementAt(i).toString() ).append( '\n' );
            }
            if (scoreBuffer.length() == 0)
                scoreBuffer.append(strings.get("scores.noScores"));
            // Index 1 holds the scores entry's icon, and that entry exists whenever this method is
            // reached from the menu.
            Alert alert = new Alert(strings.get("scores.title"), scoreBuffer.toString(), menu.getImage(1), AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, menu);
        } catch (Throwable t) {
		    t.printStackTrace();
		    // Any failure, including the rethrown third attempt, is shown with the exception text
		    // appended, and the menu follows once the alert is dismissed.
		    Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
		    alert.setTimeout(Alert.FOREVER);
		    Display.getDisplay(this).setCurrent(alert, menu);
        }
    }

    /**
	* Set sound on or off, stores into RMS.
	*/
    private void setSoundEnabled(boolean enabled) {
        gameCanvas.sound = enabled;
        // The sound entry sits at index 3 and moves up one for each missing optional entry before
        // it; e.g. with chat but no scores it is at index 2.
        int idx = 3;
        if (strings.get("menu.scores") == null)
            idx--;
        if (strings.get("menu.chat") == null)
            idx--;
        // The text is flipped to the opposite action while the entry keeps its icon.
        menu.set(idx, enabled ? strings.get("menu.soundOff") : strings.get("menu.soundOn"), menu.getImage(idx));
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sound", true);
            // Overwrites record 1, which init creates on first run.
            rs.setRecord(1, new byte[]{ enabled ? (byte)1 : (byte)0 }, 0, 1);
        } catch(Throwable t) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch(Throwable t1) {}
        }
    }

    /**
	* Show help message, invoked from main menu.
	*/
    private void showHelp() {
        // The help text stores line breaks as the two characters backslash and n, which are
        // converted to real newlines here.
        NetUtil.showAlert(strings.get("menu.help"), NetUtil.replaceAll(strings.get("help.text"), "\\n", "\n"), Display.getDisplay(this));
    }

    /**
	* Show about message, invoked from main menu.
	*/
    private void showAbout() {
        StringBuffer sb = new StringBuffer(100);
        sb.append(strings.get("title"));
        sb.append("\nCopyright Sample\nGames,\nCorp. 2004");
        sb.append("\nwww.games.example");
        sb.append("\ninfo@games.example");
        // The version line is read from the MIDlet-Version property on every call.
        sb.append("\nversion ").append(getAppProperty("MIDlet-Version"));
        NetUtil.showAlert(strings.get("menu.about"), sb.toString(), Display.getDisplay(this));
    }


    /**
	* Submits score to the server. Invoked from Quit application command.
	*/
    private void submitScore() {
        if (submitting)
            return;
        submitting = true;
        try {
            // Names of 2 to maxNameLength characters are accepted; e.g. "A" gets the validation
            // alert and nothing is sent.
            if (userName.length() > 1 && userName.length() <= maxNameLength) {
	            for (int i = 0; i < 3; i++) {
                    try {
		                // The request carries version, name, title, a fixed "1" and the balance as
		                // a decimal string, using the same three-attempt pattern as showScores.
		                NetUtil.fetchLines(serverUrl, "c=ss", new String[] { version, userName, title, "1", Integer.toString(gameCanvas.balance) });
		                break;
                    } catch (Throwable t) {
	                    if (i == 2)
	                        throw t;
                    }
	            }
                // On success the menu is shown; after the third failure the catch below shows an
                // error alert that leads back to the menu.
                Display.getDisplay(this).setCurrent(menu);
            } else {
                NetUtil.showAlert(strings.get("error.title"), strings.get("error.loginValidation"), Display.getDisplay(this));
            }
        } catch (Throwable t) {
            Alert alert = new Alert(strings.get("error.title"), strings.get("error.unableToConnect") + ": " + t, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(alert, menu);
        }
        // Reset after the try and catch so that a later submission is possible after an error.
        submitting = false;
    }

    /**
	* Called to log in to chat.
	*/
    private void login() {
        // Same 2-to-maxNameLength length rule as score submission.
        if (userName.length() >= 2 && userName.length() <= maxNameLength) {
            // A progress form stays up while the server call runs on a separate thread.
            NetUtil.showForm(strings.get("login.title"), strings.get("login.progress"), Display.getDisplay(this));
            // The chat client is built on the first login and reused after that; its sizes come
            // from properties, falling back to 55 and 10 when a property is missing or not a
            // number.
            if (chat == null) {
                int msgLength = 55;
                try {
                    msgLength = Integer.parseInt(getAppProperty("Chat-Message-Max-Size"));
                } catch (Exception e) {
                }
                int bufferMax = 10;
                try {
                    bufferMax = Integer.parseInt(getAppProperty("Chat-Buffer-Max-Size"));
                } catch (Exception e) {
                }                
                chat = new ChatClient(this, serverUrl, msgLength, bufferMax, version);
            }
            chat.setUserName(userName);
            // Must be set before the thread starts, because run reads it to choose completeLogin.
            pendingAction = 1;
            new Thread(this).start();
        } else {
            NetUtil.showAlert(strings.get("error.title"), strings.get("error.loginValidation"), Display.getDisplay(this));
        }
    }

    /**
	* Called after login to perform remaining steps.
	*/
    private void completeLogin() {
        try {
	        Vector lines = null;
	        for (int i = 0; i < 3; i++) {
                try {
		            // The first line of the reply is taken as the name the server assigned.
		            lines = NetUtil.fetchLines(serverUrl, "c=l", new String[] { version, userName, title });
                    break;
                } catch (Throwable t) {
                    if (i == 2)
                        throw t;
                }
	        }
            String newName = lines.elementAt(0).toString();
            chat.open();
            // If the assigned name differs, it replaces userName, and the warning fills {0} with
            // the requested name and {1} with the assigned one; the alert then returns to the chat
            // screen.
            if (!userName.equals(newName)) {
                String warning = NetUtil.replaceAll(strings.get("error.uniqueName"), "{0}", userName);
                String warning2 = NetUtil.replaceAll(warning, "{1}", newName);
                userName = newName;
                chat.setUserName(userName);
                NetUtil.showAlert(strings.get("error.title"), warning2, Display.getDisplay(this), chat.screen);
            }
        } catch (Throwable t) {
            // On failure the menu is set first, then the error alert is shown over it.
            Display.getDisplay(this).setCurrent(menu);
            NetUtil.showAlert(strings.get("error.title"), strings.get("error.unableToConnect") + " " + t.getMessage(), Display.getDisplay(this));
        }
    }

    /**
	* Called to log out from chat.
	*/
    public void logout() {
        NetUtil.showForm(strings.get("logout.title"), strings.get("logout.progress"), Display.getDisplay(this));
        // Set before the thread starts, so that run chooses performLogout.
        pendingAction = 2;
        new Thread(this).start();
    }

    /**
	* Complete logging out for chat.
	*/
    private void performLogout() {
        try {
	        for (int i = 0; i < 3; i++) {
                try {
		            NetUtil.fetchLines(serverUrl, "c=lo", new String[] { version, userName, title });
                    break;
                } catch (Throwable t) {
                    if (i == 2)
                        throw t;
                }
	        }
            // The menu is shown whether or not the logout request succeeds.
            Display.getDisplay(this).setCurrent(menu);
        } catch (Throwable t) {
            Display.getDisplay(this).setCurrent(menu);
        }
    }

    /**
	* Runs login thread.
	*/
    public void run() {
        // One Runnable serves both background steps, and pendingAction, set by login or logout,
        // picks which one runs.
        if (pendingAction == 1)
            completeLogin();
        else if (pendingAction == 2) 
            performLogout();
    }

    /**
	* Shows the trial notice for the number of days given by the Trial-Expiration-Days property.
	*/
    public void checkTrial() {
    	// A missing or non-numeric Trial-Expiration-Days property makes parseInt throw, and then
    	// no notice is shown.
    	try {
    		showTrialNotice(Integer.parseInt(getAppProperty("Trial-Expiration-Days")));
    	} catch (Throwable t) {}
    }

    private void showTrialNotice(int days) {
        RecordStore rs = null;
        try {
        	// On the first call the current time is stored as the trial start in the "trial"
        	// record store; later calls read it back as a long.
        	long currentTime = System.currentTimeMillis();
	  	    long trialStarted = currentTime;
	        rs = RecordStore.openRecordStore("trial", true);
	    	if (rs.getNumRecords() > 0) {
	    		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
	    		trialStarted = dis.readLong();
	    		dis.close();
	    	} else {
	            ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);
	            dos.writeLong(trialStarted);
	            dos.close();
	            byte bytes[] = baos.toByteArray();
	            rs.addRecord(bytes, 0, bytes.length);
	    	}
	        // Elapsed whole days come from integer division of milliseconds; e.g. with days 30,
	        // 10.9 elapsed days give 30 - 10 = 20 left, and 31.5 elapsed days give -1, which is
	        // clamped to 0.
	        long daysLeft = (long)days - (long)((currentTime - trialStarted) / 1000 / 60 / 60 / 24);
	        if (daysLeft < 0L)
	        	daysLeft = 0L;
	        // Zero days left marks the trial expired, which blocks new games from the menu.
	        if (daysLeft < 1L)
	        	trialExpired = true;
	        Alert trialAlert = new Alert(strings.get("trial.title"), NetUtil.replaceAll(strings.get("trial.text"), "{0}", Long.toString(daysLeft)), null, AlertType.INFO);
	        // The notice is shown for 4500 ms, then the menu.
	        trialAlert.setTimeout(4500);
	        Display.getDisplay(this).setCurrent(trialAlert, menu);
        } catch(Throwable t) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch(Throwable t1) {}
        }    	
    }
}
