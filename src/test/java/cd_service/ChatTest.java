/*
 * Tests the chat rooms of the shared main screen against the stub server. Each test logs in as
 * Alice through Emulator, joins a room from the room list and lets a raw Peer login as Bob push
 * frames. It then waits for the lines, arrows and participants to appear on the MenuCanvas. All
 * tests share the static CDService.mainScreen, so each one ends through done or clears its
 * conversations itself; otherwise the next test would find old tabs and participants.
 * rulesForIncomingLines calls NetworkThread.addMessage and processMessages directly, with no peer.
 */
package cd_service;

import static org.junit.Assert.*;

import org.junit.Test;

import cd_stub.Frame;

public class ChatTest {

    /**
     * Every helper and test reads this one static screen, and its state carries over from test to
     * test.
     */
    static MenuCanvas m() {
        return CDService.mainScreen;
    }

    /** The last line of g with this text, or null. */
    static UserInfo line(Group g, String text) {
        // Scans from the end so that, when a text repeats, the newest row is returned. Bob's join
        // and leave both add a "Bob" line, and the first test relies on getting the later one.
        for (int i = g.lines.size() - 1; i >= 0; i--) {
            if (((UserInfo) g.lines.elementAt(i)).text.equals(text)) return (UserInfo) g.lines.elementAt(i);
        }
        return null;
    }

    /** Alice joins a room from the main menu's room list; its conversation is shown. */
    static Group join(String room) throws Exception {
        // login returns at once while Alice's session is still connected, so consecutive tests
        // reuse one connection.
        Emulator.login("79001112233", "alice1");
        Emulator.home();
        Emulator.row("Chat rooms");
        // Waits for the display as well as the mode, so the next row is picked only when the main
        // screen is shown again.
        Emulator.waitFor(() -> m().screenMode == 26 && Emulator.current() == m());
        Emulator.row(room);
        Emulator.waitFor(() -> m().screenMode == 27 && Emulator.current() == m());
        // Callers keep this reference, and later assertions see the lines added to it.
        return m().currentConversation;
    }

    /** Bob leaves; once his leave line is in, Alice's conversations are dropped. */
    static void done(Emulator.Peer bob) throws Exception {
        bob.close();
        // Waiting for the participants to empty makes sure Bob's leave line is in before the tabs
        // are cleared, so it cannot reopen a tab in the next test.
        Emulator.waitFor(() -> m().participants.size() == 0);
        // Clears the tabs by hand so that the next test's join starts with no conversations.
        m().conversations.removeAllElements();
        m().currentConversation = null;
        Emulator.home();
    }

    @Test
    public void roomListJoinLeaveAndTheOtherUsersJoinAndLeaveLines() throws Exception {
        Group g = join("Music");
        // Music is the second entry of the room list and has id 2; the frames below address the
        // room by that id.
        assertEquals("Music", ((Group) m().rooms.elementAt(1)).name);
        assertEquals(2, g.id);
        Emulator.Peer bob = new Emulator.Peer("79002223344", "bob2", 1002);
        // Bob sends a type-37 frame for room 2. Alice's room then gets a "Bob" line with the green
        // arrow, and her list gets one participant.
        bob.send(bob.push, new Frame(37).i32(0, 2).i32(1, 0));
        Emulator.waitFor(() -> line(g, "Bob") != null && m().participants.size() == 1);
        assertSame(m().arrowGreenImage, line(g, "Bob").image);
        // Bob's push stream in turn receives a frame whose text holds Alice's id 1001 after a plus
        // sign.
        Emulator.waitFor(() -> bob.frame(37, "+1001:8:Alice") != null);
        // Holding the world's lock keeps the stub server from changing the room while its members
        // are read.
        synchronized (Emulator.server.getWorld()) {
            assertTrue(Emulator.server.getWorld().rooms.get(2).members.contains(1001L));
        }
        bob.close();
        Emulator.waitFor(() -> m().participants.size() == 0);
        // line now finds the newer "Bob" row added by his leaving, which carries the right arrow.
        assertSame(m().arrowRightImage, line(g, "Bob").image);
        // leaving: closing the tab drops the conversation
        Emulator.menu(MenuCanvas.A_CLOSE);
        assertFalse(m().conversations.contains(g));
        // The participants are already empty here, so done only tidies the screen.
        done(bob);
    }

    @Test
    public void aLineOfARoomWhoseTabIsClosedOpensItAgain() throws Exception {
        join("Music");
        // The Music tab is closed at once, leaving Alice with no conversation for room 2.
        Emulator.menu(MenuCanvas.A_CLOSE);
        Group lobby = join("Lobby");
        Emulator.Peer bob = new Emulator.Peer("79002223344", "bob2", 1002);
        // the server still sends the lines of a room whose tab was closed
        bob.send(bob.push, new Frame(39).i32(0, 2).str(1, "still music").str(2, "Music").i32(3, 0));
        // The line must show up in a conversation with id 2, recreated for it. Scanning every
        // conversation avoids relying on where the new tab sits.
        Emulator.waitFor(() -> {
            for (Object o : m().conversations) if (((Group) o).id == 2 && line((Group) o, "still music") != null) return true;
            return false;
        });
        // It must not be filed into the Lobby tab that is current.
        assertNull(line(lobby, "still music"));
        done(bob);
    }

    @Test
    public void twoUsersInARoomSeeEachOthersLines() throws Exception {
        Group g = join("Lobby");
        Emulator.Peer bob = new Emulator.Peer("79002223344", "bob2", 1002);
        // Room id 1 matches the "Lobby" name that Bob's own line carries further down.
        bob.send(bob.push, new Frame(37).i32(0, 1).i32(1, 0));
        Emulator.menu(MenuCanvas.A_SEND);
        Emulator.enter("hello bob");
        Emulator.waitFor(() -> bob.frame(39, "hello bob") != null);
        // Record 4 of Alice's outgoing frame holds the room id, 1.
        assertEquals(1, bob.frame(39, "hello bob").num(4));
        Emulator.waitFor(() -> line(g, "hello bob") != null);
        assertEquals("Alice", line(g, "hello bob").author);
        bob.send(bob.push, new Frame(39).i32(0, 1).str(1, "hi alice").str(2, "Lobby").i32(3, 0));
        Emulator.waitFor(() -> line(g, "hi alice") != null);
        assertEquals("Bob", line(g, "hi alice").author);
        done(bob);
    }

    @Test
    public void privateLinesBothWaysAndTheNoticeWithItsSound() throws Exception {
        // Chess club is addressed as room 3 in Bob's frame below.
        join("Chess club");
        Emulator.Peer bob = new Emulator.Peer("79002223344", "bob2", 1002);
        bob.send(bob.push, new Frame(37).i32(0, 3).i32(1, 0));
        Emulator.menu(MenuCanvas.A_PARTICIPANTS);
        Emulator.row("Bob");
        // Picking Bob from the participants opens a private conversation whose peerId is his id,
        // 1002.
        Group p = m().currentConversation;
        assertEquals(1002, p.peerId);
        Emulator.menu(MenuCanvas.A_SEND);
        Emulator.enter("just you");
        Emulator.waitFor(() -> bob.frame(39, "just you") != null);
        // Bit 0 of record 3 is set on this private line, just as the private line sent to Alice
        // below carries 1 in record 3.
        assertEquals(1, bob.frame(39, "just you").num(3) & 1);
        Emulator.home();
        final int[] beeps = {0};
        // Swaps in a Volume that counts how often its level is read, so the test can check that
        // the notice asked for a sound.
        m().ringVolumeAlt = new MenuCanvas.Volume() { public int getLevel() { beeps[0]++; return 0; } };
        // Addressed to Alice's id 1001 with an empty room name and 1 in record 3. Arriving while
        // she is on the main menu, it opens screen 30.
        bob.send(bob.push, new Frame(39).i32(0, 1001).str(1, "psst").str(2, "").i32(3, 1));
        Emulator.waitFor(() -> m().screenMode == 30);
        assertEquals("Bob", m().noticeSender);
        assertEquals("psst", m().noticeText);
        assertTrue(beeps[0] > 0);
        // The left soft key on the notice opens the private conversation p in mode 27.
        Emulator.key(Emulator.SOFT1);
        assertEquals(27, m().screenMode);
        assertSame(p, m().currentConversation);
        // Restores a plain Volume so later tests count no beeps.
        m().ringVolumeAlt = new MenuCanvas.Volume();
        done(bob);
    }

    @Test
    public void rulesForIncomingLines() throws Exception {
        Emulator.login("79001112233", "alice1");
        // Each assertion follows its addMessage call with no wait, so this test relies on the
        // screen being updated before the call returns.
        NetworkThread nt = ChatEngine.activeSession;
        MenuCanvas m = m();
        Group g = m.channel(777, "Rules");
        // emote (type2 4) and red (8) lines have no author; "+" and "-" pick arrow and colour
        nt.addMessage(1002, "waves", 4, 777, 0, false);
        nt.addMessage(1002, "shouts", 8, 777, 0, false);
        nt.addMessage(1002, "+Bob", 4, 777, 0, false);
        nt.addMessage(1002, "-Bob", 0, 0, 0, true);
        assertEquals("", line(g, "waves").author);
        assertEquals(m.defaultColor, line(g, "waves").color);
        assertEquals(0xFF0000, line(g, "shouts").color);
        // Rows 2 and 3 are the "+Bob" and "-Bob" lines, stored as plain "Bob".
        UserInfo join = (UserInfo) g.lines.elementAt(2), leave = (UserInfo) g.lines.elementAt(3);
        assertEquals("Bob", join.text);
        assertSame(m.arrowGreenImage, join.image);
        assertEquals(m.joinColor, join.color);
        assertSame(m.arrowRightImage, leave.image);
        assertEquals(m.leaveColor, leave.color);
        // a room line outside the chat screens blinks; a private one opens the notice, but not in 27 or 28
        m.blinkCounter = 0;
        nt.addMessage(1002, "room line", 0, 777, 0, false);
        assertEquals(0, m.screenMode);
        assertTrue(m.blinkCounter > 0);
        // Opening g puts the screen in mode 27, where a private line must not replace it with the
        // notice.
        m.openConversation(g);
        nt.addMessage(1002, "in chat", 1, 0, 0, false);
        assertEquals(27, m.screenMode);
        m.showScreen(28, 0);
        nt.addMessage(1002, "in participants", 1, 0, 0, false);
        assertEquals(28, m.screenMode);
        Emulator.home();
        nt.addMessage(1002, "outside", 1, 0, 0, false);
        assertEquals(30, m.screenMode);
        // at most 100 rows; the oldest go first
        for (int i = 0; i < 105; i++) nt.addMessage(1002, "n" + i, 4, 777, 0, false);
        assertEquals("n5", ((UserInfo) g.lines.elementAt(0)).text);
        assertEquals(100, g.lines.size());
        // two lines in one frame keep their own fields
        Message msg = new Message();
        for (int i = 0; i < 2; i++) {
            msg.addField(3, 0, ChatEngine.longToBytes(i));
            msg.addField(3, 1, ChatEngine.longToBytes(1002));
            msg.addField(0, 2, ("line" + i).getBytes("UTF-8"));
            msg.addField(3, 4, ChatEngine.longToBytes(777));
        }
        nt.processMessages(msg);
        assertEquals("Bob", line(g, "line1").author);
        // Clears the tabs by hand, as done does in the room tests.
        m.conversations.removeAllElements();
        m.currentConversation = null;
        Emulator.home();
    }
}
