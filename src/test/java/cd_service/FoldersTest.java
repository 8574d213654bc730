package cd_service;

import static cd_service.Emulator.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.*;

import cd_stub.World;

public class FoldersTest {
    static World w() { return server.getWorld(); }

    static MenuCanvas m() { return CDService.mainScreen; }

    static World.Folder folder(long owner, int type, String name) {
        // The world is shared with the server's threads, so it is changed under its lock.
        synchronized (w()) { return w().addFolder(owner, type, name); }
    }

    /** A mail from Bob in folder f; atts: name, type, data of each attachment. */
    static World.Mail mail(World.Folder f, String subject, Object... atts) {
        World.Mail m = new World.Mail();
        m.senderId = 1002;
        m.time = System.currentTimeMillis();
        m.subject = subject;
        m.body = subject + " text";
        // Attachments come in triples; a count that is not a multiple of 3 throws.
        for (int i = 0; i < atts.length; i += 3) {
            World.Attachment a = new World.Attachment();
            a.name = (String) atts[i];
            a.type = (Integer) atts[i + 1];
            a.data = (byte[]) atts[i + 2];
            m.attachments.add(a);
        }
        synchronized (w()) { return w().store(m, f, World.M_UNREAD); }
    }

    /** The folder list fetched again, then the messages of folder name (if any). */
    static MenuCanvas open(String name) throws Exception {
        home();
        row("Folders");
        // Refreshing makes the client see folders and mail added straight to the world.
        served(" 15 folders of", () -> menu(MenuCanvas.A_REFRESH));
        // Folder rows read "name (...", so the " (" keeps a message row with the same word from
        // matching.
        if (name != null) served("messages of folder '" + name, () -> row(name + " ("));
        return m();
    }

    /** Picks the entry starting with label on the list on screen. */
    static void choose(String label) throws Exception {
        // "|" + label matches only an entry that starts with label.
        waitFor(() -> current() instanceof List && text(current()).contains("|" + label));
        List l = (List) current();
        // If several entries start with label, the last one stays selected.
        for (int i = 0; i < l.size(); i++) if (l.getString(i).startsWith(label)) l.setSelectedIndex(i, true);
        command(l, l instanceof SelectionList ? ((SelectionList) l).okCommand : new Command("", Command.OK, 1));
    }

    /** The entries of list o, or (o null) the lines of the main screen's rows. */
    static String text(Object o) {
        String s = "|";
        // Runs only for a List; when o is null the second loop reads the main screen's rows, and
        // for a List it loops over an empty Vector.
        for (int i = 0; o instanceof List && i < ((List) o).size(); i++) s += ((List) o).getString(i) + "|";
        for (Object r : o == null ? m().menuItems : new Vector()) {
            for (Object g : ((ListItem) r).items) s += ((GroupInfo) g).text + "|";
            s += ((ListItem) r).icon != null ? "[image]|" : "";
        }
        return s;
    }

    static long logged(int from, String part) {
        return server.getLog().stream().skip(from).filter(l -> l.contains(part)).count();
    }

    @Before
    public void alice() throws Exception {
        login("79001112233", "alice1");
    }

    @After
    public void back() throws Exception {
        // Both options are reset, so a test that turned them on does not change the next one.
        CDService.options.deleteChoice.setSelectedIndex(0, false);
        CDService.options.warnChoice.setSelectedIndex(0, false);
        home();
    }

    @Test
    public void folderListCountsAndPagesStopAtBothEnds() throws Exception {
        World.Folder f = folder(1001, World.PRIVATE, "Paged");
        for (int i = 0; i < 12; i++) mail(f, "m" + i);
        open("Paged");
        // 12 mails with 10 to a page: the first page reads 1-10/12.
        assertTrue(m().title.endsWith("1-10/12") && m().pageRows.size() == 10);
        served("from 10,", () -> menu(MenuCanvas.A_NEXT));
        // The second page holds the two oldest, m1 and m0, since the newest come first.
        assertTrue(m().title.endsWith("11-12/12") && text(null).contains("|m0|") && !text(null).contains("|m2|"));
        int n = server.getLog().size();
        // Next on the last page and Prev on the first send nothing; only the Prev between them is
        // logged, so the count is 1.
        menu(MenuCanvas.A_NEXT);
        served("from 0,", () -> menu(MenuCanvas.A_PREV));
        menu(MenuCanvas.A_PREV);
        // Gives any stray request time to reach the log before counting.
        Thread.sleep(300);
        assertEquals(1, logged(n, "messages of folder"));
        key(SOFT2);
        assertTrue(text(null).contains("Paged (12/12)"));
    }

    @Test
    public void messageOpensWithItsPictureAndFileAndIsDeleted() throws Exception {
        World.Folder f = folder(1001, World.PRIVATE, "Pics");
        mail(f, "stays");
        World.Mail x = mail(f, "photo", "p.png", 10, World.png(16, 16, 0xFF0000), "notes.txt", 40, "hello".getBytes());
        open("Pics");
        FolderEntry pics = ChatEngine.findFolder(f.id), trash = ChatEngine.findFolderByType(4);
        long inTrash = trash.totalCount;
        // Opening the unread "photo" lowers the folder's unread count from 2 to 1.
        served("2 attachments", () -> key(FIRE));
        assertEquals(1, pics.unreadCount);
        // The attachment size is 5, the length of "hello".
        assertTrue(text(null), text(null).matches("\\|From: Bob\\|\\d+:\\d\\d .*\\|photo\\|photo text\\|\\|\\[image\\]\\|Attached file: notes.txt \\(5\\)\\|"));
        // the page is read again once the server has the deletion
        served("messages of folder 'Pics'", () -> menu(MenuCanvas.A_DELETE));
        assertEquals(w().folderOf(1001, World.TRASH).id, x.folderId);
        // Only the read "photo" left: the total drops to 1, unread stays 1, and trash gains one.
        assertTrue(pics.totalCount == 1 && pics.unreadCount == 1 && trash.totalCount == inTrash + 1);
        assertTrue(m().screenMode == 9 && text(null).contains("|stays|") && !text(null).contains("photo"));
    }

    @Test
    public void deleteFillsThePageAgainOrGoesBackOne() throws Exception {
        World.Folder f = folder(1001, World.PRIVATE, "Full");
        for (int i = 0; i < 12; i++) mail(f, "n" + i);
        open("Full");
        // Deleting from a full first page of 12 leaves 11; the page is filled back to 10.
        served("'Full' from 0, 11 in all", () -> menu(MenuCanvas.A_DELETE));
        assertTrue(m().title.endsWith("1-10/11") && m().pageRows.size() == 10);
        served("from 10,", () -> menu(MenuCanvas.A_NEXT));
        // The second page held only the last of 11; deleting it leaves it empty, so the first page
        // is read.
        served("'Full' from 0, 10 in all", () -> menu(MenuCanvas.A_DELETE));
        assertTrue(m().title.endsWith("1-10/10") && m().pageRows.size() == 10);
    }

    @Test
    public void deleteTakesAllIdsOutOfTheRecentStore() throws Exception {
        Draft d = new Draft();
        d.id = 777001;
        ChatEngine.addRecord(d, true);
        // the store is rewritten though the last id of the list is not cached
        served("delete messages 777001,777002", () -> ChatEngine.activeSession.queue.queue.addElement(new Element(9, "777001,777002", 2)));
        waitFor(() -> ChatEngine.activeSession.queue.queue.size() == 0);
        assertFalse(ChatEngine.history.contains(d) || ChatEngine.recentRecords.contains(d));
        Vector v = new Vector();
        // Read back from the record store, so the check covers what is stored and not only memory.
        CDService.app.loadRecords(CDService.MESSAGE_RECORD_STORE, v);
        for (Object o : v) assertNotEquals(777001, ((Draft) o).id);
    }

    @Test
    public void commentsTakeARatingAndAComment() throws Exception {
        World.Mail x = mail(folder(1001, World.PRIVATE, "Talk"), "topic");
        World.Post c = new World.Post();
        synchronized (w()) {
            c.id = w().newId();
            c.authorId = 1002;
            c.text = "first!";
            x.comments.add(c);
            w().posts.put(c.id, c);
        }
        open("Talk");
        served("message " + x.id, () -> key(FIRE));
        served("comments of message", () -> menu(MenuCanvas.A_COMMENTS));
        m().cursor = rowIndex("first!");
        served("comments of message", () -> menu(MenuCanvas.A_RATE));
        // Alice's vote, stored under her id 1001.
        assertEquals(Integer.valueOf(1), c.votes.get(1001L));
        served("comments of message", () -> {
            menu(MenuCanvas.A_POST);
            enter("me too");
        });
        assertTrue(x.comments.get(1).text.equals("me too") && text(null).contains("|me too|"));
        key(SOFT2);
        assertTrue(text(null).contains("Comments: 2"));
    }

    /** Alice sends herself text, which the push connection brings back as new mail. */
    static Draft pushed(String text) throws Exception {
        Draft d = new Draft();
        d.recipients = "1001";
        d.body = text;
        served("9 message", () -> ChatEngine.activeSession.queue.queue.addElement(new Element(10, d)));
        // The client's own copy of the mail is returned, not d.
        waitFor(() -> m().newMail.size() > 0 && ((Draft) m().newMail.lastElement()).body.equals(text));
        return (Draft) m().newMail.lastElement();
    }

    @Test
    public void pushedNewMailCountsListsShowsAndIsReadOnce() throws Exception {
        mail(w().folderOf(1001, World.INBOX), "left unread");
        open("Inbox");
        FolderEntry inbox = ChatEngine.findFolderByType(1);
        long total = inbox.totalCount, unread = inbox.unreadCount, listed = m().pageTotal;
        // into the page open, then read from its row, so it is new mail no more
        CDService.options.warnChoice.setSelectedIndex(0, false);
        Draft a = pushed("push a");
        waitFor(() -> m().title.endsWith("/" + (listed + 1)));
        assertEquals(a.id, ((ItemInfo) m().pageRows.elementAt(0)).id);
        assertTrue(inbox.totalCount == total + 1 && inbox.unreadCount == unread + 1);
        served("message " + a.id + " '", () -> row("push a"));
        assertTrue(inbox.unreadCount == unread && !m().newMail.contains(a));
        key(SOFT2);
        // shown at once and read from the notice, then from its row in the page
        CDService.options.warnChoice.setSelectedIndex(0, true);
        Draft b = pushed("push b");
        waitFor(() -> m().screenMode == 15);
        m().cursor = m().data.indexOf(b);
        served("message " + b.id + " read", () -> key(FIRE));
        // Opening from the notice leads to mode 10 and marks the mail read on the server.
        assertTrue(m().screenMode == 10 && inbox.unreadCount == unread);
        assertEquals(0, w().mails.get(b.id).flags & World.M_UNREAD);
        key(SOFT2);
        key(SOFT2);
        served("message " + b.id + " '", () -> row("push b"));
        // Opening it again from its row does not lower the unread count a second time.
        assertEquals(unread, inbox.unreadCount);
    }

    @Test
    public void folderIsCreatedRenamedMadePublicAndShown() throws Exception {
        open(null);
        menu(MenuCanvas.A_NEWFOLDER);
        CreateFolderForm cf = screen(CreateFolderForm.class);
        cf.nameField.setString("Projects");
        served("create folder", () -> command(cf, Command.OK));
        m().cursor = rowIndex("Projects (0/0)");
        menu(MenuCanvas.A_EDITFOLDER);
        CreateFolderForm ef = screen(CreateFolderForm.class);
        ef.nameField.setString("Plans");
        // Index 1 makes the folder public, as the assert below checks.
        ef.typeGroup.setSelectedIndex(1, true);
        served("edit folder", () -> command(ef, Command.OK));
        m().cursor = rowIndex("Plans (0/0)");
        World.Folder f = w().folders.get(((FolderEntry) m().data.elementAt(m().cursor)).folderId);
        assertEquals(World.PUBLIC, f.type);
        menu(MenuCanvas.A_BLOG);
        FolderMoveForm fm = screen(FolderMoveForm.class);
        fm.visibilityGroup.setSelectedIndex(0, true);
        served("edit folder", () -> command(fm, Command.OK));
        // Visibility index 0 sets bit 2 of the server folder's flags.
        assertTrue(f.name.equals("Plans") && (f.flags & 2) != 0);
    }

    @Test
    public void folderNameInUseIsRefusedButNotItsOwn() throws Exception {
        folder(1001, World.PRIVATE, "Notes");
        open(null);
        int n = server.getLog().size();
        menu(MenuCanvas.A_NEWFOLDER);
        CreateFolderForm cf = screen(CreateFolderForm.class);
        cf.nameField.setString("Notes");
        // The name is already used, so an alert shows and no request is sent.
        command(cf, Command.OK);
        screen(Alert.class);
        m().cursor = rowIndex("Notes (");
        menu(MenuCanvas.A_EDITFOLDER);
        CreateFolderForm ef = screen(CreateFolderForm.class);
        served("edit folder", () -> command(ef, Command.OK));
        // Only the edit is logged: the refused create sent nothing, and a folder keeping its own
        // name is accepted.
        assertEquals(1, logged(n, " 14 "));
    }

    @Test
    public void folderIsEmptiedOrDeleted() throws Exception {
        World.Folder f = folder(1001, World.PRIVATE, "Old");
        World.Mail a = mail(f, "a");
        open(null);
        FolderEntry trash = ChatEngine.findFolderByType(4);
        long inTrash = trash.totalCount;
        m().cursor = rowIndex("Old (");
        served("empty folder", () -> menu(MenuCanvas.A_EMPTY));
        assertTrue(a.folderId == w().folderOf(1001, World.TRASH).id && trash.totalCount == inTrash + 1);
        World.Mail b = mail(f, "b");
        // With the delete option on, emptying removes the mail instead of moving it, so the trash
        // count stays the same.
        CDService.options.deleteChoice.setSelectedIndex(0, true);
        served("empty folder", () -> menu(MenuCanvas.A_EMPTY));
        assertTrue(!w().mails.containsKey(b.id) && trash.totalCount == inTrash + 1);
        served("delete folder", () -> menu(MenuCanvas.A_DELFOLDER));
        assertFalse(w().folders.containsKey(f.id) || text(null).contains("Old ("));
    }

    @Test
    public void friendsFoldersHideOthersAndOpen() throws Exception {
        folder(1001, World.PRIVATE, "Mine");
        // A read-only public folder must not appear in any friends' list.
        folder(1002, World.PUBLIC, "BobShut").flags = FolderEntry.ATTR_READONLY;
        mail(folder(1002, World.PUBLIC, "BobOpen"), "bob post");
        open(null);
        menu(MenuCanvas.A_FRIENDS);
        String root = text(screen(FolderList.class));
        choose("CD Service");
        String all = text(current());
        command(current(), Command.BACK);
        command(current(), Command.BACK);
        // The root lists Alice's own folder but none of her system folders.
        assertTrue(root, root.contains("|Mine|") && !root.matches(".*(Inbox|Sent|Trash|Blocked).*"));
        assertTrue(all, all.contains("|BobOpen (Bob)|") && !all.contains("BobShut"));
        menu(MenuCanvas.A_FRIENDS);
        choose("Friends' folders");
        choose("Bob");
        assertFalse(text(current()).contains("BobShut"));
        served("messages of folder 'BobOpen'", () -> choose("BobOpen"));
        assertTrue(m().screenMode == 9 && text(null).contains("|bob post|") && m().title.equals("BobOpen 1-1/1"));
        // none of Alice's folders counts a delete the server does not make
        FolderEntry trash = ChatEngine.findFolderByType(4);
        long inTrash = trash.totalCount;
        served("messages of folder 'BobOpen'", () -> menu(MenuCanvas.A_DELETE));
        assertEquals(inTrash, trash.totalCount);
    }

    @Test
    public void messageMovesToAFolder() throws Exception {
        World.Folder to = folder(1001, World.PRIVATE, "MoveTo");
        World.Mail x = mail(folder(1001, World.PRIVATE, "MoveFrom"), "moving");
        open("MoveFrom");
        menu(MenuCanvas.A_MOVE);
        served("move message " + x.id, () -> choose("MoveTo"));
        // The page is empty after its only message leaves.
        assertTrue(x.folderId == to.id && m().pageRows.size() == 0);
    }
}
