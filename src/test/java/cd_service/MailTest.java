/*
 * End-to-end tests of composing and sending mail in the emulated client against the stub server's
 * world. Each test starts logged in as user 1001, and back() clears the first warn box, logs in
 * again and returns to the main menu, so a test that disconnects or changes options leaves the
 * next one in the same place. compose() drives the main menu to a fresh composer, last() reads the
 * newest mail of a user's folder from the shared World, and png() builds a one-picture attachment.
 * Sends are wrapped in served() with a summary string of recipients and attachments. Each test
 * then checks both the client's state (drafts, screen modes, folder counts) and the mail stored in
 * the world.
 */
package cd_service;

import static cd_service.Emulator.*;
import static cd_service.FoldersTest.*;
import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.*;

import cd_stub.World;

public class MailTest {
    /** A new message from the main menu with text and, unless null, the recipient ids. */
    static MessageComposer compose(String text, String ids) throws Exception {
        // home() comes first so that row("New message") finds its entry in the main menu and not
        // in whatever screen the last step left.
        home();
        row("New message");
        MessageComposer mc = screen(MessageComposer.class);
        mc.messageText.setString(text);
        // With null, the composer keeps no recipients, so the test can add them by command or send
        // to a number or a folder instead.
        if (ids != null) mc.setRecipients(ids);
        return mc;
    }

    /** The newest mail of the folder of type t of user u. */
    static World.Mail last(long u, int t) {
        // The world is shared with the stub server, so the read holds its lock, as other reads of
        // the world in these tests do.
        synchronized (w()) { return w().mailIn(w().folderOf(u, t).id).get(0); }
    }

    static Packet png() {
        // An 8x8 picture named p.png is put in the composer's pictures list, which gives a message
        // one attachment without the file browser.
        Packet p = new Packet();
        p.setData(World.png(8, 8, 0xFF), "p.png", 10);
        return p;
    }

    @Before
    public void alice() throws Exception {
        login("79001112233", "alice1");
    }

    @After
    public void back() throws Exception {
        // toANumberIsPushedAsNewMailAndToAFolderStored turns this box on. Logging in again
        // restores a connection that a test may have dropped with disconnect or a forced error.
        CDService.options.warnChoice.setSelectedIndex(0, false);
        login("79001112233", "alice1");
        home();
    }

    @Test
    public void newMessageWithAPictureFileIsPreviewedSentKeptAndOpened() throws Exception {
        // The picture goes under MicroEmulator's file system root "c/", so the file browser lists
        // it when the test chooses "c/" below.
        Path file = Paths.get(System.getProperty("user.home"), ".microemulator/filesystem/c/cdmail.png");
        Files.createDirectories(file.getParent());
        Files.write(file, World.png(24, 24, 0x00FF00));
        MessageComposer mc = compose("Hello both", null);
        command(mc, mc.addRecipientCommand);
        SelectionList sl = screen(SelectionList.class);
        // Selecting every contact gives two recipients, users 1002 and 1003, which the summary "to
        // 2 of 2" expects.
        command(sl, sl.selectAllCommand);
        command(sl, sl.okCommand);
        // two passes of the event thread: the composer shown twice was left with its focus at -2
        for (int i = 0; i < 2; i++) command(mc, new Command("", Command.ITEM, 1));
        // focusItemIndex is private in Form, so reflection reads it to check that focus was
        // restored to a real item.
        java.lang.reflect.Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        assertTrue(focus.getInt(mc) >= 0);
        command(mc, mc.attachFileCommand);
        choose("c/");
        choose("cdmail.png");
        // Attaching ends back in this same composer with exactly one file, and only then is the
        // preview meaningful.
        waitFor(() -> current() == mc && mc.files.size() == 1);
        MenuCanvas m = CDService.mainScreen;
        command(mc, mc.previewCommand);
        // The preview is drawn on the main canvas with screenParam 223: the text line, then an
        // "[image]" placeholder for the attachment.
        assertTrue(m.screenParam == 223 && text(null).equals("|Hello both||[image]|"));
        key(SOFT2);
        assertSame(mc, screen(MessageComposer.class));
        // With keep-in-sent chosen, the folder of type 3 should gain exactly one mail, which is
        // checked against kept below.
        mc.keepInSentOption.setSelectedIndex(0, true);
        FolderEntry sent = ChatEngine.findFolderByType(3);
        long kept = sent.totalCount;
        served("to 2 of 2, 1 attachments, kept in sent", () -> {
            command(mc, mc.sendCommand);
            // Mode 20 is asserted inside served(), while the send is still in progress.
            assertEquals(20, m.screenMode);
        });
        waitFor(() -> m.screenMode == 0 && sent.totalCount == kept + 1);
        // Each of the two recipients gets the same attachment name, so the file went to both and
        // not just the first.
        for (long u : new long[] {1002, 1003}) assertEquals("cdmail.png", last(u, World.INBOX).attachments.get(0).name);
        assertEquals("Hello both", last(1001, World.SENT).body);
        login("79002223344", "bob2");
        open("Inbox");
        // user 1002 opens the mail in their own inbox, and the summary "1 attachments" shows the
        // picture is fetched with it.
        served("1 attachments", () -> row("Hello both"));
        assertTrue(text(null).contains("Hello both||[image]|"));
    }

    @Test
    public void composerFromAContactAsReplyAndAsForward() throws Exception {
        home();
        row("Contacts");
        // The cursor is put on contact 1002's row so that A_WRITE addresses the composer to that
        // contact.
        m().cursor = m().data.indexOf(ChatEngine.getContact(1002));
        menu(MenuCanvas.A_WRITE);
        MessageComposer cc = screen(MessageComposer.class);
        assertEquals("Bob", cc.recipientsItem.getText());
        command(cc, Command.BACK);
        // mail() stores a mail with one picture attachment in user 1001's inbox, so that it can be
        // replied to and forwarded.
        World.Mail x = mail(w().folderOf(1001, World.INBOX), "fwd me", "p.png", 10, World.png(8, 8, 0xFF));
        open("Inbox");
        // Opening the row fetches that exact message id from the server.
        served("message " + x.id, () -> row("fwd me"));
        menu(MenuCanvas.A_REPLY);
        MessageComposer rc = screen(MessageComposer.class);
        rc.messageText.setString("thanks");
        assertEquals("Bob", rc.recipientsItem.getText());
        served("mail 'thanks' to 1 of 1", () -> command(rc, rc.sendCommand));
        assertEquals("thanks", last(1002, World.INBOX).body);
        // After the reply is sent, the client returns to mode 10, where A_FORWARD is taken.
        waitFor(() -> m().screenMode == 10);
        menu(MenuCanvas.A_FORWARD);
        waitFor(() -> text(current()).contains("|Carol"));
        SelectionList sl = (SelectionList) current();
        // As in toBob, the list's OK is handled from the test thread with a slow() navigator, and
        // flush() runs before current() is read.
        sl.navigator = slow(m());
        // Only rows starting with "Carol" stay selected, so the forward has one recipient, user
        // 1003.
        for (int i = 0; i < sl.size(); i++) sl.setSelectedIndex(i, sl.getString(i).startsWith("Carol"));
        sl.commandAction(sl.okCommand, sl);
        flush();
        MessageComposer fc = (MessageComposer) current();
        // Forwarding builds a new composer; it does not reuse the reply's.
        assertNotSame(rc, fc);
        served("mail 'fwd me text' to 1 of 1, 1 attachments", () -> command(fc, fc.sendCommand));
        World.Mail f = last(1003, World.INBOX);
        // The delivered mail carries the M_FORWARDED bit, and the composer is in forward mode.
        assertTrue(fc.mode == MessageComposer.MODE_FORWARD && (f.flags & World.M_FORWARDED) != 0);
    }

    @Test
    public void toANumberIsPushedAsNewMailAndToAFolderStored() throws Exception {
        // A private folder is created for user 1001 so that sendToFolderCommand has a target to
        // choose.
        World.Folder posts = folder(1001, World.PRIVATE, "Posts");
        open(null);
        CDService.options.warnChoice.setSelectedIndex(0, true);
        MessageComposer mc = compose("note to self", null);
        command(mc, mc.sendToNumberCommand);
        // Sending to user 1001's own number makes the mail come back as new mail; "9 message" is
        // the expected summary.
        served("9 message", () -> enter("79001112233"));
        waitFor(() -> m().screenMode == 15);
        // The pushed mail arrives at the end of the newMail list as a Draft carrying the sent
        // text.
        assertEquals("note to self", ((Draft) m().newMail.lastElement()).body);
        MessageComposer fc = compose("into the folder", null);
        command(fc, fc.sendToFolderCommand);
        served("mail 'into the folder' to 1 of 1", () -> choose("Posts"));
        // The stored mail's body shows that choosing "Posts" put the mail in that folder.
        assertEquals("into the folder", w().mailIn(posts.id).get(0).body);
    }

    @Test
    public void draftIsSavedSurvivesRestartIsEditedSentOrDeleted() throws Exception {
        // Drafts are kept across tests, so counts are checked relative to the number found at the
        // start.
        int n = ChatEngine.drafts.size();
        for (String text : new String[] {"draft one", "draft gone"}) {
            MessageComposer mc = compose(text, "1002");
            // BACK from a composer with a recipient leads to mode 19, where SOFT1 keeps the text
            // as a draft; two passes make the count n+2.
            command(mc, Command.BACK);
            assertEquals(19, m().screenMode);
            key(SOFT1);
        }
        // Reloading from the record stores acts as a restart, so the row label proves that both
        // drafts survived it.
        CDService.app.loadDraftsAndMessages();
        home();
        row("Drafts (" + (n + 2));
        m().cursor = rowIndex("draft gone");
        menu(MenuCanvas.A_DELETE);
        row("draft one");
        MessageComposer ec = screen(MessageComposer.class);
        assertEquals("Bob", ec.recipientsItem.getText());
        ec.messageText.setString("draft two");
        // Saving an edited draft replaces it in place: slot n holds the new text, and the count
        // stays n+1.
        command(ec, ec.saveDraftCommand);
        CDService.app.loadDraftsAndMessages();
        assertEquals("draft two", ((Draft) ChatEngine.drafts.elementAt(n)).body);
        assertEquals(n + 1, ChatEngine.drafts.size());
        m().restoreState();
        m().cursor = rowIndex("draft two");
        served("mail 'draft two' to 1 of 1", () -> menu(MenuCanvas.A_SEND));
        CDService.app.loadDraftsAndMessages();
        // Sending a draft from the list removes it, bringing the count back to n.
        assertEquals(n, ChatEngine.drafts.size());
    }

    @Test
    public void draftWithoutRecipientsAsksForThemAndASentDraftLeavesDrafts() throws Exception {
        int n = ChatEngine.drafts.size();
        MessageComposer mc = compose("nobody yet", null);
        command(mc, Command.BACK);
        key(SOFT1);
        home();
        row("Drafts");
        row("nobody yet");
        MessageComposer ec = screen(MessageComposer.class);
        command(ec, ec.sendCommand);
        // With no recipients, sending shows the ADDRECP alert instead of sending.
        assertEquals(MenuCanvas.t("ADDRECP"), screen(Alert.class).getString());
        command(current(), Alert.DISMISS_COMMAND);
        ec.setRecipients("1002");
        served("mail 'nobody yet' to 1 of 1", () -> command(ec, ec.sendCommand));
        CDService.app.loadDraftsAndMessages();
        // Once recipients are set, the draft that was sent no longer counts among the drafts.
        assertEquals(n, ChatEngine.drafts.size());
        Draft d = new Draft();
        d.body = "from the list";
        CDService.app.saveDraft(d, -1);
        home();
        row("Drafts");
        m().cursor = rowIndex("from the list");
        menu(MenuCanvas.A_SEND);
        assertEquals(MenuCanvas.t("ADDRECP"), screen(Alert.class).getString());
        // From the drafts list, a recipient-less draft also raises the alert, and it stays in the
        // drafts while the screen is in mode 2.
        assertTrue(m().screenMode == 2 && ChatEngine.drafts.contains(d));
    }

    @Test
    public void refusedRecipientsAlertReturnsToTheMainScreen() throws Exception {
        MessageComposer mc = compose("to nobody", null);
        // The number entered below is unknown to the server, so the summary expects 0 of 1
        // recipients accepted.
        command(mc, mc.sendToNumberCommand);
        // the sending alert is asked for and the refusal comes while the event thread is busy
        served("to 0 of 1", () -> {
            enter("79990001122");
            Display.getDisplay(CDService.app).callSerially(() -> {
                try {
                    // A Runnable can't throw, so exceptions from waitFor or sleep are dropped
                    // inside it.
                    waitFor(() -> ChatEngine.errorMessage.startsWith("Unknown recipient"));
                    Thread.sleep(100);
                } catch (Exception e) {}
            });
        });
        waitFor(() -> current() instanceof Alert && ((Alert) current()).getString().startsWith("Unknown recipient"));
        command(current(), Alert.DISMISS_COMMAND);
        waitFor(() -> current() == m());
        // After 1.5 s the main screen must still be shown, so no later alert or screen replaced it
        // once the refusal was dismissed.
        Thread.sleep(1500);
        assertSame(m(), current());
    }

    /** Sends mc to Bob's number; the box's OK comes off the event thread, as a soft key's does. */
    static void toBob(MessageComposer mc) throws Exception {
        command(mc, mc.sendToNumberCommand);
        PhoneNumberBox box = screen(PhoneNumberBox.class);
        // The box's owner is wrapped in slow(), and its OK is called directly instead of through
        // the command() helper.
        box.owner = slow(box.owner);
        box.setString("79002223344");
        box.commandAction(new Command("", Command.OK, 1), box);
    }

    @Test
    public void sentToANumberLeavesTheComposerOrOfflineStaysInIt() throws Exception {
        MessageComposer mc = compose("online", null);
        served("mail 'online' to 1 of 1", () -> toBob(mc));
        waitFor(() -> current() == m());
        ChatEngine.disconnect();
        MessageComposer oc = compose("offline", null);
        toBob(oc);
        Alert a = screen(Alert.class);
        // flush() runs before the check, so a pending screen change could not have replaced the
        // alert afterwards.
        flush();
        assertTrue(current() == a && a.getString().equals(MenuCanvas.t("NEEDTOCONNECT")));
        command(a, Alert.DISMISS_COMMAND);
        // Dismissing the need-to-connect alert returns to the offline composer, so its text is not
        // lost.
        waitFor(() -> current() == oc);
    }

    @Test
    public void recentMessagesKeepTheLastFiveAndOpen() throws Exception {
        for (int i = 0; i < 6; i++) {
            Draft d = new Draft();
            d.id = 888000 + i;
            d.body = "recent " + i;
            // Six records are written with ids 888000 to 888005.
            ChatEngine.addRecord(d, true);
        }
        Vector v = new Vector();
        CDService.app.loadRecords(CDService.MESSAGE_RECORD_STORE, v);
        // Of six records only five are kept, and "recent 0" is the one left out, so the first kept
        // element is "recent 1".
        assertTrue(v.size() == 5 && ((Draft) v.elementAt(0)).body.equals("recent 1"));
        home();
        row("Recent messages");
        assertEquals(5, m().menuItems.size());
        row("recent 5");
        assertTrue(m().screenMode == 10 && text(null).contains("recent 5"));
    }

    @Test
    public void recipientListsParseAndTenWithAttachmentsAsk() throws Exception {
        MessageComposer mc = compose("to nine", "1002,1003");
        assertEquals("Bob, Carol", mc.recipientsItem.getText());
        assertThrows(NumberFormatException.class, () -> mc.setRecipients("1002,x"));
        // Nine entries with repeats still give two recipients ("to 2 of 2") and no prompt, even
        // with a picture attached.
        mc.setRecipients("1002,1003,1002,1003,1002,1003,1002,1003,1002");
        mc.pictures.addElement(png());
        served("mail 'to nine' to 2 of 2", () -> command(mc, mc.sendCommand));
        MessageComposer tc = compose("to ten", "1002,1003,1002,1003,1002,1003,1002,1003,1002,1003");
        tc.pictures.addElement(png());
        command(tc, tc.sendCommand);
        // Ten entries plus an attachment stop the send at mode 24. SOFT1 answers it, and the
        // queued Draft then has bit 4 set.
        assertEquals(24, m().screenMode);
        key(SOFT1);
        Draft q = (Draft) ((Element) ChatEngine.activeSession.queue.queue.lastElement()).payload;
        assertEquals(4, q.flags & 4);
        // The empty action lets served() wait for the queued "to ten" send, which SOFT1 released.
        served("mail 'to ten' to 2 of 2", () -> { });
    }

    @Test
    public void refusedMailIsKeptAsDraftOn400AndDroppedOn402() throws Exception {
        for (int code : new int[] {400, 402}) {
            int drafts = ChatEngine.drafts.size();
            // mailBlock makes the server refuse user 1001's mail with that code; it is reset to 0
            // after each pass.
            w().users.get(1001L).mailBlock = code;
            // the push socket is dropped under its reader, which closes and logs in again itself:
            // closing NetworkClient from this thread raced the reader's new connection
            waitFor(() -> NetworkClient.isConnected());
            NetworkClient.connection.close();
            // The reconnect brings the block code into ChatEngine.errorCode before the send, so
            // the send meets the refusal.
            waitFor(() -> ChatEngine.errorCode == code);
            MessageComposer mc = compose("blocked " + code, "1002");
            command(mc, mc.sendCommand);
            // The queue is drained once the refused send has been handled. The draft count then
            // differs by one for 400 and by none for 402.
            waitFor(() -> ChatEngine.activeSession.queue.queue.size() == 0);
            w().users.get(1001L).mailBlock = 0;
            waitFor(() -> NetworkClient.isConnected());
            assertEquals(drafts + (code == 400 ? 1 : 0), ChatEngine.drafts.size());
        }
        // errorCode is cleared so that the last code, 402, is not seen by later tests.
        ChatEngine.errorCode = 0;
    }
}
