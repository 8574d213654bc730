package cd_service;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import cd_stub.Frame;
import cd_stub.StubServer;

/**
 * Test helper: one stub server and one MIDlet in MicroEmulator (headless, memory RMS, the system
 * class loader so that tests see the MIDlet's classes), shared by every test of the JVM, and the
 * keys a user presses on the main screen.
 */
class Emulator {
    /**
     * Negative key codes, as keyPressed receives them for fire, the arrows and the two soft keys.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;
    static StubServer server;
    static int firstMode = -1;

    /**
     * Synchronized with the null check, so the JVM gets exactly one server and one MIDlet however
     * many tests call it.
     */
    static synchronized void start() throws Exception {
        if (server != null) return;
        server = new StubServer("stubs/users.txt", -1);
        server.start();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
            "--impl", "org.microemu.cldc.file.FileSystem", "cd_service.CDService"});
        // The MIDlet starts on its own threads; only this wait shows that its main screen is up.
        waitFor(() -> CDService.mainScreen != null && CDService.mainScreen.screenMode >= 0);
        firstMode = CDService.mainScreen.screenMode;
    }

    /** Starts if needed and logs in as phone/password through the login screen, or reconnects. */
    static void login(String phone, String password) throws Exception {
        start();
        MenuCanvas m = CDService.mainScreen;
        // Already connected as this phone: nothing is done, so every test can call login.
        if (ChatEngine.isConnected() && phone.equals(ChatEngine.loginName)) return;
        // In modes 17 and 29 the Phone and Password rows are on screen.
        if (m.screenMode == 17 || m.screenMode == 29) {
            row("Phone");
            enter(phone);
            row("Password");
            enter(password);
            row("Continue");
        } else {
            home();
            CDService.mainScreen.restoreState(); // the Connect row follows the connection state
            if (ChatEngine.isConnected()) row("Disconnect");
            ChatEngine.loginName = phone;
            ChatEngine.setPassword(password);
            row("Connect");
        }
        // connected once the push connection has passed its new-version check
        waitFor(() -> ChatEngine.isConnected() && NetworkClient.isConnected()
            && CDService.announcedVersion.equals(ChatEngine.latestVersion));
        home();
    }

    /** Back to the main menu. */
    static void home() throws Exception {
        idle();
        // At most 10 presses; if mode 0 is still not reached, the wait below times out.
        for (int i = 0; i < 10 && CDService.mainScreen.screenMode != 0; i++) {
            key(SOFT2);
        }
        waitFor(() -> CDService.mainScreen.screenMode == 0);
        // an alert or form left open is dismissed, as the user would
        if (current() != CDService.mainScreen) MenuCanvas.show(CDService.mainScreen);
        waitFor(() -> current() == CDService.mainScreen);
    }

    static void key(int code) {
        CDService.mainScreen.keyPressed(code);
    }

    /** Moves the cursor to the first row whose text holds label and presses fire. */
    static void row(String label) throws Exception {
        MenuCanvas m = CDService.mainScreen;
        waitFor(() -> rowIndex(label) >= 0);
        // The index is read again after the wait, since the rows may be rebuilt in the meantime.
        m.cursor = rowIndex(label);
        key(FIRE);
    }

    static int rowIndex(String label) {
        MenuCanvas m = CDService.mainScreen;
        for (int i = 0; i < m.menuItems.size(); i++) {
            ListItem it = (ListItem) m.menuItems.elementAt(i);
            // The first row containing label wins, so labels must be unique enough; callers add "
            // (" to folder names for this reason.
            if (it.text.indexOf(label) >= 0) return i;
            // a row of two lines (a contact: its name, then its status) holds text in its first line too
            if (it.items.size() > 1 && ((GroupInfo) it.items.elementAt(0)).text.indexOf(label) >= 0) return i;
        }
        return -1;
    }

    /** Opens the left soft key menu and runs the entry for action a. */
    static void menu(int a) throws Exception {
        MenuCanvas m = CDService.mainScreen;
        // The first SOFT1 opens the menu; the second runs the entry under menuCursor.
        key(SOFT1);
        for (int i = 0; i < m.menuActions.length; i++) {
            if (m.menuActions[i] == a) {
                m.menuCursor = i;
                key(SOFT1);
                return;
            }
        }
        // An action the mode does not offer fails at once instead of timing out.
        throw new AssertionError("no action " + a + " in mode " + m.screenMode);
    }

    /** Types text into the text box on screen and presses its OK command. */
    static void enter(String text) throws Exception {
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString(text);
        // A new OK command is passed; the box's own command object is not looked up.
        command(box, new Command("OK", Command.OK, 1));
        waitFor(() -> current() == CDService.mainScreen || !(current() instanceof TextBox));
    }

    /**
     * Presses the command labelled text of the screen shown; on a List whose entry is text, selects
     * that entry and presses the List's select command.
     */
    static void command(String text) throws Exception {
        Displayable d = current();
        Command c = null;
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < l.size(); i++) {
                if (l.getString(i).equals(text)) {
                    l.setSelectedIndex(i, true);
                    // MicroEmulator keeps the List's select command in a private field;
                    // SELECT_COMMAND is used when none is set.
                    java.lang.reflect.Field f = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
                    f.setAccessible(true);
                    c = f.get(l) != null ? (Command) f.get(l) : javax.microedition.lcdui.List.SELECT_COMMAND;
                }
            }
        }
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        // A command labelled text is used only when no List entry matched.
        for (Object o : (java.util.Vector) m.invoke(d)) {
            if (c == null && ((Command) o).getLabel().equals(text)) c = (Command) o;
        }
        if (c == null) throw new AssertionError("no command " + text + " on " + d);
        command(d, c);
    }

    interface Act {
        void run() throws Exception;
    }

    /** Runs a, then waits until the server has logged a new line holding logPart and no ServerTask is on screen. */
    static void served(String logPart, Act a) throws Exception {
        // The size is taken before a runs, so older log lines cannot satisfy the wait.
        int n = server.getLog().size();
        a.run();
        waitFor(() -> server.getLog().stream().skip(n).anyMatch(l -> l.contains(logPart)));
        idle();
    }

    /** Waits until no wait screen runs: its timer is cleared just before it hands the display on. */
    static void idle() throws Exception {
        waitFor(() -> CDService.canvas.timer == null && current() != CDService.canvas);
    }

    /** Waits for a screen of class c and returns it. */
    static <T> T screen(Class<T> c) throws Exception {
        waitFor(() -> c.isInstance(current()));
        return c.cast(current());
    }

    /** Presses a command of the given type (Command.OK, BACK, ...) on screen d. */
    static void command(Displayable d, int type) throws Exception {
        // Only the type is given; the label is empty.
        command(d, new Command("", type, 1));
    }

    /** Presses command c of screen d (to the listener d has) on the event thread, as a key would. */
    static void command(Displayable d, Command c) throws Exception {
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener) listener.invoke(d);
        // Runs on the event thread, as a real key press would; flush then waits for it.
        Display.getDisplay(CDService.app).callSerially(() -> l.commandAction(c, d));
        flush();
    }

    /** Waits until the event thread has run what was queued before. */
    static void flush() throws Exception {
        // An array so that the lambda can set the flag.
        boolean[] ran = {false};
        // callSerially runs in order, so once this runs, everything queued before it has run.
        Display.getDisplay(CDService.app).callSerially(() -> ran[0] = true);
        waitFor(() -> ran[0]);
    }

    /**
     * Owner l as MicroEmulator's soft keys meet it (off the event thread): the screen l hands back
     * comes only after the event thread has run what l queued.
     */
    static ResultListener slow(ResultListener l) {
        return (text, op) -> {
            Displayable next = l.onResult(text, op);
            try {
                flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return next;
        };
    }

    static Displayable current() {
        return Display.getDisplay(CDService.app).getCurrent();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 15 s; the failure names the screen shown at that moment.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + current());
            Thread.sleep(50);
        }
    }

    /**
     * A second login made by a test as a raw client of the stub server: main login 1 -> 2 -> 11, then
     * the push login 10; a reader thread keeps the push frames.
     */
    static class Peer {
        final Cipher cipher = new Cipher();
        /**
         * The reader thread adds frames while test threads iterate, so the list is copy-on-write.
         */
        final List<Frame> got = new CopyOnWriteArrayList<>();
        final Socket main, push;
        /**
         * Index just past the last notice presence() matched; notices are consumed in order.
         */
        int seen;

        Peer(String phone, String password, long id) throws Exception {
            main = new Socket("127.0.0.1", server.getPort());
            send(main, new Frame(1).str(0, phone));
            // The reply to frame 1 is read without a cipher; the password turns its record into
            // the key, and the key into the token.
            byte[] key = ChatEngine.decryptWithKey(Frame.read(main.getInputStream(), null).rec(0).data, password);
            byte[] token = ChatEngine.decryptWithKey(key, password);
            cipher.setKey(key);
            send(main, new Frame(2).add(0, 0, token));
            // Every later frame is read with the cipher keyed above.
            org.junit.Assert.assertEquals(11, Frame.read(main.getInputStream(), cipher).type);
            push = new Socket("127.0.0.1", server.getPort());
            send(push, new Frame(10).i64(0, id).add(0, 1, token));
            org.junit.Assert.assertEquals(10, Frame.read(push.getInputStream(), cipher).type);
            // Stores every push frame until the stream ends; an exception from close() ends the
            // thread silently.
            new Thread(() -> {
                try {
                    InputStream in = push.getInputStream();
                    for (Frame f; (f = Frame.read(in, cipher)) != null; ) got.add(f);
                } catch (Exception e) {}
            }).start();
        }

        void send(Socket s, Frame f) throws Exception {
            s.getOutputStream().write(f.toBytes(cipher));
        }

        /** The first push frame of this type with a record holding text, or null. */
        Frame frame(int type, String text) {
            for (Frame f : got) {
                for (Frame.Rec r : f.recs) if (f.type == type && r.str().contains(text)) return f;
            }
            return null;
        }

        void status(int code, String note) throws Exception {
            // Field 1 is the state code and field 2 the note, as in bob.status(18, "lunch").
            send(push, new Frame(42).i32(0, 0).i32(1, code).str(2, note));
        }

        /** Waits for a presence notice with this entry after the one the last call found. */
        void presence(String entry) throws Exception {
            waitFor(() -> {
                for (int i = seen; i < got.size(); i++) {
                    // A type 0 frame's field 2 holds the entry, written "state:id:note" by the
                    // tests.
                    if (got.get(i).type == 0 && got.get(i).str(2).equals(entry)) {
                        seen = i + 1;
                        return true;
                    }
                }
                return false;
            });
        }

        /** The contact list on the main connection (type 6): flags of the contact id. */
        long flagsOf(long id) throws Exception {
            send(main, new Frame(6));
            Frame f = Frame.read(main.getInputStream(), cipher);
            // Flags are read three records after the id record, hence the bound i + 3.
            for (int i = 0; i + 3 < f.recs.size(); i++) {
                if (f.recs.get(i).sub == 0 && f.recs.get(i).num() == id) return f.recs.get(i + 3).num();
            }
            return -1;
        }

        void close() throws Exception {
            // Closing push ends the reader thread.
            push.close();
            main.close();
        }
    }
}
