/*
 * Tests connecting from the main menu and its failures: a wrong password, an unreachable server, a
 * wait cancelled with key 0 and a changed password. The tests change static ChatEngine state
 * (password, server address, connection), so each puts it back before it ends. The @After login
 * then reconnects as Alice for the next test.
 */
package cd_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;

public class ConnectTest {

    /**
     * Runs after every test, because several leave the client disconnected.
     */
    @After
    public void backAsAlice() throws Exception {
        Emulator.login("79001112233", "alice1");
    }

    // Disconnects, then connects from the main menu with the given password.
    static void connectWith(String password) throws Exception {
        Emulator.login("79001112233", "alice1");
        Emulator.row("Disconnect");
        // Waits until both the main and push connections are down, so the Connect row that follows
        // starts a new login.
        Emulator.waitFor(() -> !ChatEngine.isConnected() && !NetworkClient.isConnected());
        // The password goes straight into ChatEngine, bypassing the login screen.
        ChatEngine.setPassword(password);
        Emulator.row("Connect");
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        connectWith("wrong");
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        // The alert shows ChatEngine.errorMessage unchanged, and the text must not be empty.
        assertEquals(ChatEngine.errorMessage, ((Alert) Emulator.current()).getString());
        assertTrue(ChatEngine.errorMessage.length() > 0);
        assertFalse(ChatEngine.isConnected());
    }

    @Test
    public void serverThatIsDownShowsTheClientsAlert() throws Exception {
        connectWith("alice1");
        Emulator.waitFor(() -> ChatEngine.isConnected());
        Emulator.row("Disconnect");
        Emulator.waitFor(() -> !ChatEngine.isConnected());
        // No server listens on port 1 of localhost, so the connection fails and the alert shows
        // the client's own NETERROR text.
        ChatEngine.serverAddress = "socket://localhost:1";
        Emulator.row("Connect");
        Emulator.waitFor(() -> Emulator.current() instanceof Alert);
        assertEquals(MenuCanvas.t("NETERROR"), ((Alert) Emulator.current()).getString());
        assertFalse(ChatEngine.isConnected());
        // Puts back the configured address that the other tests connect to.
        ChatEngine.serverAddress = CDService.lookupText("MAINSERVER");
    }

    @Test
    public void key0CancelsAWaitThatRanTenSecondsAndStopsItsTimer() throws Exception {
        Emulator.login("79001112233", "alice1");
        Emulator.row("Contacts");
        ProgressCanvas canvas = CDService.canvas;
        // the server holds its reply
        synchronized (Emulator.server.getWorld()) {
            Emulator.menu(MenuCanvas.A_REFRESH);
            // Key 0 is pressed only after the wait screen's timer has ticked more than 50 times.
            Emulator.waitFor(() -> canvas.timer != null && canvas.ticks > 50);
            canvas.keyPressed(Canvas.KEY_NUM0);
            // The timer must be gone at once, while the world is still locked and no reply has
            // come.
            assertNull(canvas.timer);
        }
        // Once the lock is released, the cancel has left the client disconnected.
        assertFalse(ChatEngine.isConnected());
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginUses() throws Exception {
        Emulator.login("79001112233", "alice1");
        Emulator.row("Change password");
        Emulator.waitFor(() -> Emulator.current() instanceof ChangePasswordForm);
        ChangePasswordForm form = (ChangePasswordForm) Emulator.current();
        form.newPassField.setString("alice9");
        form.confirmField.setString("alice9");
        // Emulator.command runs the OK on the event thread and waits for it.
        Emulator.command(form, new Command("OK", Command.OK, 1));
        // one more pass of the event thread: the alert stays over the screen shown again
        Emulator.command(form, new Command("", Command.ITEM, 1));
        assertEquals(CDService.lookupText("PASSCHANGED"), ((Alert) Emulator.current()).getString());
        // The stored password is the one connectWith uses below.
        assertEquals("alice9", ChatEngine.getPassword());
        connectWith("alice9");
        Emulator.waitFor(() -> ChatEngine.isConnected());
        // and back, so that the other tests log in as before
        Emulator.home();
        Emulator.row("Change password");
        Emulator.waitFor(() -> Emulator.current() instanceof ChangePasswordForm);
        form = (ChangePasswordForm) Emulator.current();
        form.newPassField.setString("alice1");
        form.confirmField.setString("alice1");
        // Here commandAction runs directly on the test thread, so the password check needs no
        // wait.
        form.commandAction(new Command("OK", Command.OK, 1), form);
        assertEquals("alice1", ChatEngine.getPassword());
    }
}
