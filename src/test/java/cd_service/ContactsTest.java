/*
 * Drives contacts, presence and the user's own status through the main screen. Results are checked
 * against the stub server's World, read by user(id), and ChatEngine's contact list, read by
 * listed(id). Rows are found by contact id in the screen's data vector, so a test can place the
 * cursor before pressing a menu action. done waits for the wait screen to hand the display back
 * before the next step. The presence test opens Peer logins as Bob and Carol and checks both what
 * Alice's list shows and what Bob receives.
 */
package cd_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cd_stub.World;

/** Contacts, presence and my status, driven from the main screen against the stub server. */
public class ContactsTest {

    static World.User user(long id) {
        return Emulator.server.getWorld().users.get(id);
    }

    static Contact listed(long id) {
        return ChatEngine.findContact(id);
    }

    /** Waits until the ServerTask's wait screen has handed the display back to the main screen. */
    static void done() throws Exception {
        // Both conditions are needed, since the wait screen clears its timer just before it gives
        // up the display.
        Emulator.waitFor(() -> CDService.canvas.timer == null && Emulator.current() == CDService.mainScreen);
    }

    static void contacts() throws Exception {
        Emulator.login("79001112233", "alice1");
        done();
        Emulator.row("Contacts");
        // Leaves the contact list open in mode 5.
        Emulator.waitFor(() -> CDService.mainScreen.screenMode == 5);
    }

    /** Puts the cursor on the row of contact id. */
    static void select(long id) throws Exception {
        Emulator.waitFor(() -> rowOf(id) >= 0);
        // rowOf is read again after the wait, so the cursor gets the index from the list as it is
        // now.
        CDService.mainScreen.cursor = rowOf(id);
    }

    static int rowOf(long id) {
        // The data vector lines up with the rows on screen, so the index found here serves as a
        // cursor.
        java.util.Vector v = CDService.mainScreen.data;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) instanceof Contact && ((Contact) v.elementAt(i)).id == id) return i;
        }
        return -1;
    }

    static boolean online(long id) {
        Contact c = listed(id);
        // The flag with value 8 is the online bit the presence test waits on.
        return c != null && (c.flags & 8) != 0;
    }

    /** Empties the list shown, refreshes it (or asks the push connection) and waits for the rows. */
    static void reload(boolean push) throws Exception {
        // Log lines before n are skipped, so a contact list logged by an earlier call cannot
        // satisfy the wait.
        int n = Emulator.server.getLog().size();
        // Emptying the list and rebuilding the screen first means the rows for 1002 and 1003 can
        // only come from this reload.
        ChatEngine.contacts.removeAllElements();
        CDService.mainScreen.build();
        // With push true the list is requested through NetworkClient; otherwise the Refresh menu
        // action is used.
        if (push) NetworkClient.requestContactList();
        else Emulator.menu(MenuCanvas.A_REFRESH);
        Emulator.waitFor(() -> rowOf(1002) >= 0 && rowOf(1003) >= 0
            && Emulator.server.getLog().subList(n, Emulator.server.getLog().size()).toString().contains("contact list"));
    }

    @Test
    public void contactListIsRefreshedPushedStoredAndShownAtTheNextStart() throws Exception {
        contacts();
        reload(false);
        reload(true);
        // the next start reads CONTACT_STORE back, every contact offline until the server says more
        listed(1002).flags |= 8;
        ChatEngine.contacts.removeAllElements();
        CDService.app.loadContactsAndGroups();
        assertEquals("79002223344", listed(1002).address);
        assertFalse(online(1002));
        // A last refresh restores the server's list for the later tests.
        reload(false);
        Emulator.home();
    }

    @Test
    public void openingAContactShowsItsProfileWithAvatar() throws Exception {
        contacts();
        select(1002);
        // Fire on the selected row opens that contact's profile in mode 7.
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> CDService.mainScreen.screenMode == 7);
        Contact c = CDService.mainScreen.contact;
        assertEquals(1002, c.id);
        assertEquals("Kazan", c.city);
        assertNotNull(c.avatar);
        // The city is shown as a row as well as being stored on the contact.
        assertTrue(Emulator.rowIndex("Kazan") >= 0);
        Emulator.home();
    }

    @Test
    public void searchAddAndRemoveChangeTheServerAndTheList() throws Exception {
        contacts();
        select(1003);
        // Removal is checked on both sides: gone from ChatEngine's list and from Alice's contacts
        // in the server's world.
        Emulator.menu(MenuCanvas.A_REMOVE);
        Emulator.waitFor(() -> listed(1003) == null && !user(1001).contacts.contains(1003L));
        done();
        Emulator.menu(MenuCanvas.A_SEARCH);
        Emulator.enter("carol");
        Emulator.waitFor(() -> CDService.mainScreen.screenMode == 6);
        // The search results replace ChatEngine.contacts, so the list holds only the one match.
        assertEquals(1, ChatEngine.contacts.size());
        assertTrue(rowOf(1003) >= 0);
        // back from the results lists the contacts again
        Emulator.key(Emulator.SOFT2);
        Emulator.waitFor(() -> CDService.mainScreen.screenMode == 5 && listed(1002) != null);
        done();
        // Carol stays out, because the list brought back is the server's, from which she was
        // removed.
        assertEquals(null, listed(1003));
        Emulator.menu(MenuCanvas.A_ADD);
        // Adding her by phone number brings 1003 back on both sides, leaving the data as the test
        // found it.
        Emulator.enter("79003334455");
        Emulator.waitFor(() -> listed(1003) != null && user(1001).contacts.contains(1003L));
        Emulator.home();
    }

    @Test
    public void blockAndUnblockFromTheContactScreenCountInTheBlockedFolder() throws Exception {
        contacts();
        // The folder of type 6 is the one whose totalCount is compared before and after the block.
        FolderEntry blocked = ChatEngine.findFolderByType(6);
        long before = blocked.totalCount;
        select(1002);
        Emulator.menu(MenuCanvas.A_BLOCK);
        Emulator.waitFor(() -> user(1001).blocked.contains(1002L) && CDService.app.isLocked(1002));
        done();
        assertEquals(before + 1, blocked.totalCount);
        select(1002);
        // While blocked, the same action is labelled Unblock, so pressing A_BLOCK again undoes it.
        assertEquals("Unblock", CDService.mainScreen.label(MenuCanvas.A_BLOCK));
        Emulator.menu(MenuCanvas.A_BLOCK);
        Emulator.waitFor(() -> !user(1001).blocked.contains(1002L) && !CDService.app.isLocked(1002));
        assertEquals(before, blocked.totalCount);
        Emulator.home();
    }

    @Test
    public void writingToAContactOpensTheComposerWithThatRecipient() throws Exception {
        contacts();
        select(1002);
        Emulator.menu(MenuCanvas.A_WRITE);
        Emulator.waitFor(() -> Emulator.current() instanceof MessageComposer);
        MessageComposer mc = (MessageComposer) Emulator.current();
        assertEquals(1002, ((Contact) mc.recipients.elementAt(0)).id);
        // Shows the main screen directly to leave the composer without sending.
        MenuCanvas.show(CDService.mainScreen);
        Emulator.home();
    }

    @Test
    public void myStatusGoesToTheServerIsKeptAndIsSentAgainAtLogin() throws Exception {
        Emulator.login("79001112233", "alice1");
        Emulator.row("My status");
        Emulator.row("Away");
        // Away appears on the server record as status 2.
        Emulator.waitFor(() -> user(1001).status == 2);
        Emulator.row("My status");
        Emulator.row("Status note");
        Emulator.enter("at lunch");
        // Adding a note changes the recorded status to 18 and stores the note.
        Emulator.waitFor(() -> user(1001).status == 18 && user(1001).note.equals("at lunch"));
        // the note is kept in the options store
        ChatEngine.currentUser.note = "";
        CDService.options.loadSettings();
        assertEquals("at lunch", ChatEngine.currentUser.note);
        // a new push login sends the status again
        synchronized (Emulator.server.getWorld()) {
            // Reset under the world lock, so only the next login can set status 18 again.
            user(1001).status = 0;
        }
        Emulator.row("Disconnect");
        Emulator.login("79001112233", "alice1");
        Emulator.waitFor(() -> user(1001).status == 18 && user(1001).note.equals("at lunch"));
        Emulator.row("My status");
        // Sets Online, status 1, again for the later tests.
        Emulator.row("Online");
        Emulator.waitFor(() -> user(1001).status == 1);
    }

    @Test
    public void presenceOfAnotherLoginComesAndGoesBothWays() throws Exception {
        contacts();
        Emulator.Peer bob = new Emulator.Peer("79002223344", "bob2", 1002);
        // online bit and state of an arrival; Bob's list shows Alice online
        Emulator.waitFor(() -> online(1002) && listed(1002).status == 1);
        // Bob's own main connection lists Alice with the online bit set.
        assertEquals(8, bob.flagsOf(1001) & 8);
        // state 18 carries the note
        bob.status(18, "lunch");
        Emulator.waitFor(() -> listed(1002).status == 18 && "lunch".equals(listed(1002).note)
            && Emulator.rowIndex("lunch") >= 0);
        bob.status(2, "");
        Emulator.waitFor(() -> listed(1002).status == 2);
        // state 18 without a note is skipped: the next notice (Carol's arrival) finds Bob still at 2
        bob.status(18, "");
        // Bob's push stream carries the notice of his note-less state 18, so it was sent before
        // Carol arrives.
        bob.presence("18:1002:");
        Emulator.Peer carol = new Emulator.Peer("79003334455", "carol3", 1003);
        Emulator.waitFor(() -> online(1003));
        assertEquals(2, listed(1002).status);
        // my status reaches the other client as presence
        Emulator.home();
        Emulator.row("My status");
        Emulator.row("Busy");
        // Alice's Busy reaches Bob as state 3 for id 1001.
        bob.presence("3:1001:");
        // departures: Bob and Carol leave, then Alice leaves and comes back, seen by Bob
        carol.close();
        Emulator.waitFor(() -> !online(1003) && listed(1003).status == 0);
        Emulator.home();
        Emulator.row("Disconnect");
        // Disconnecting reaches Bob as state 0. The new login then sends her kept Busy again as
        // state 3.
        bob.presence("0:1001:");
        Emulator.login("79001112233", "alice1");
        bob.presence("3:1001:");
        bob.close();
        // Bob closing clears his online bit in Alice's list.
        Emulator.waitFor(() -> !online(1002));
        Emulator.row("My status");
        Emulator.row("Online");
        Emulator.waitFor(() -> user(1001).status == 1);
    }
}
