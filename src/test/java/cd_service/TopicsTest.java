/*
 * Tests of topics against the stub server: the topic list at login and from storage, opening a
 * topic, posting from a second client, rating, members, pages and search, and the post parser.
 * pagingTopic() builds one topic of twelve posts in the world on first use and caches its id in
 * paging, so every test that uses it sees the same posts. open() logs in, refreshes the topic list
 * and opens a topic in screen mode 13. request() acts as a second client, sending a frame over the
 * peer's main connection and reading one reply. post() finds a loaded post by its text.
 */
package cd_service;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import cd_stub.Frame;
import cd_stub.World;

public class TopicsTest {

    /**
     * The shared topic's id; it is 0 until pagingTopic first builds it.
     */
    static long paging;

    static MenuCanvas m() {
        return CDService.mainScreen;
    }

    /** Carol's topic in the stub's state: posts "Post 1" to "Post 12" by Bob; 12 blue, 11 and 10 pictures of kinds 14 and 7. */
    static synchronized long pagingTopic() {
        World w = Emulator.server.getWorld();
        synchronized (w) {
            // The check is made under both locks, so concurrent or repeated calls get the one
            // topic already built.
            if (paging != 0) return paging;
            World.Topic t = new World.Topic();
            t.id = w.newId();
            t.ownerId = 1003;
            t.name = "Paging";
            t.description = "Twelve posts";
            w.topics.put(t.id, t);
            for (int i = 1; i <= 12; i++) {
                World.Post p = new World.Post();
                p.authorId = 1002;
                p.text = "Post " + i;
                // Post 12 alone has a foreground colour, and posts 11 and 10 are kinds 14 and 7.
                // Every post carries a 20x10 picture.
                p.fg = i == 12 ? "0000FF" : "";
                p.kind = i == 11 ? 14 : i == 10 ? 7 : 1;
                p.image = World.png(20, 10, 0xFF0000);
                w.addPost(t, p, i);
            }
            return paging = t.id;
        }
    }

    /** Opens topic id from the main menu's topic list (refreshed first). */
    static void open(long id) throws Exception {
        Emulator.login("79001112233", "alice1");
        Emulator.home();
        Emulator.row("Topics");
        Emulator.menu(MenuCanvas.A_REFRESH);
        // The cursor is moved only once the refreshed list holds the topic, so indexOf can't
        // return -1.
        Emulator.waitFor(() -> Emulator.current() == m() && ChatEngine.findTopic(id).id == id);
        m().cursor = ChatEngine.topics.indexOf(ChatEngine.findTopic(id));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> m().screenMode == 13 && Emulator.current() == m() && m().topic.id == id);
    }

    /** Bob's request on his main connection and its reply. */
    static Frame request(Emulator.Peer bob, Frame f) throws Exception {
        bob.send(bob.main, f);
        // The next frame read from that stream, decrypted with the peer's cipher, is taken as the
        // reply to this request.
        return Frame.read(bob.main.getInputStream(), bob.cipher);
    }

    /** The post of mode 13 with this text, or null. */
    static UserInfo post(String text) {
        for (int i = 0; i < m().posts.size(); i++) {
            // This is a linear search of mode 13's posts; it returns the first post with equal
            // text.
            if (((UserInfo) m().posts.elementAt(i)).text.equals(text)) return (UserInfo) m().posts.elementAt(i);
        }
        return null;
    }

    @Test
    public void topicListComesAtLoginAndIsShownAtTheNextStartBeforeConnecting() throws Exception {
        Emulator.login("79001112233", "alice1");
        assertEquals("Welcome", ChatEngine.findTopic(2001).name);
        ChatEngine.disconnect();
        // The list is emptied and reloaded from storage while disconnected, so the topics shown
        // come from what the login saved.
        ChatEngine.topics.removeAllElements();
        CDService.app.loadContactsAndGroups();
        Emulator.home();
        Emulator.row("Topics");
        assertEquals(12, m().screenMode);
        assertEquals("Photos", ((Contact) m().data.elementAt(1)).name);
        // Logging in again reconnects, since the test disconnected.
        Emulator.login("79001112233", "alice1");
    }

    @Test
    public void openTopicShowsItsHeaderAndAPicturePost() throws Exception {
        open(2002);
        UserInfo h = (UserInfo) m().posts.elementAt(0), pic = post("Sunset at the river");
        // posts[0] is the topic header, type 222, whose text is the topic's description.
        assertEquals(222, h.type);
        assertEquals("Pictures from our phones", h.text);
        assertEquals(7, pic.type);
        assertNotNull(pic.image);
        assertEquals(0xFFF5D0, pic.backgroundColor);
        // The row of a post keeps the post itself as its decoration.
        assertSame(pic, ((ListItem) m().menuItems.elementAt(m().posts.indexOf(pic))).decoration);
        Emulator.home();
    }

    @Test
    public void aPostWrittenInOneClientAppearsInTheOther() throws Exception {
        Emulator.Peer bob = new Emulator.Peer("79002223344", "bob2", 1002);
        // Bob posts through a raw frame of type 35 (topic 2001, text, 0), and the server must
        // answer with type 30.
        assertEquals(30, request(bob, new Frame(35).i64(0, 2001).str(1, "from bob").i32(2, 0)).type);
        open(2001);
        assertEquals("Bob", post("from bob").author);
        // Another user's post shows background -123321, while the user's own post below gets
        // 0xFFF5D0.
        assertEquals(-123321, post("from bob").backgroundColor);
        Emulator.menu(MenuCanvas.A_POST);
        Emulator.enter("from alice");
        Emulator.waitFor(() -> post("from alice") != null);
        assertEquals("Alice", post("from alice").author);
        assertEquals(0xFFF5D0, post("from alice").backgroundColor);
        Frame f = request(bob, new Frame(33).i64(0, 2001).i64(1, 0));
        // A type-33 listing asked as Bob holds the new post, with its text and author joined by
        // "*_^_*" in record 5.
        assertTrue(f.recs.get(5).str().contains("*_^_*from alice*_^_*Alice*_^_*"));
        bob.close();
        Emulator.home();
    }

    @Test
    public void rateAPost() throws Exception {
        open(pagingTopic());
        UserInfo p = post("Post 12");
        m().cursor = m().posts.indexOf(p);
        Emulator.menu(MenuCanvas.A_RATE);
        // Rating is done once the world's post records a vote of 1 from user 1001.
        Emulator.waitFor(() -> {
            synchronized (Emulator.server.getWorld()) {
                return Integer.valueOf(1).equals(Emulator.server.getWorld().posts.get(p.id).votes.get(1001L));
            }
        });
        Emulator.home();
    }

    @Test
    public void topicMembers() throws Exception {
        open(2001);
        Emulator.menu(MenuCanvas.A_MEMBERS);
        Emulator.waitFor(() -> m().screenMode == 14 && Emulator.rowIndex("Alice") >= 0 && Emulator.rowIndex("Carol") >= 0);
        Emulator.home();
    }

    @Test
    public void olderAndNewerPagesAndTags() throws Exception {
        open(pagingTopic());
        // The first page is the header plus ten posts (11), and its header row ends in "12 >".
        assertEquals(11, m().posts.size());
        assertTrue(((ListItem) m().menuItems.elementAt(0)).text.endsWith("12 >"));
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor(() -> post("Post 1") != null && Emulator.current() == m());
        // The older page is the header plus the last two posts, 2 and 1 (3), and its header row
        // ends in "12 <".
        assertEquals(3, m().posts.size());
        assertTrue(((ListItem) m().menuItems.elementAt(0)).text.endsWith("12 <"));
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor(() -> post("Post 12") != null && Emulator.current() == m());
        Emulator.menu(MenuCanvas.A_SEARCH);
        Emulator.enter("Post 1");
        Emulator.waitFor(() -> m().posts.size() == 5 && Emulator.current() == m());
        // Searching "Post 1" matches posts 1, 10, 11 and 12: header plus 4 makes 5, with the
        // header's total 4.
        assertEquals(4, ((UserInfo) m().posts.elementAt(0)).total);
        // an empty search shows every post again
        Emulator.menu(MenuCanvas.A_SEARCH);
        Emulator.enter("");
        Emulator.waitFor(() -> m().posts.size() == 11 && Emulator.current() == m());
        Emulator.home();
    }

    @Test
    public void postParsingRules() throws Exception {
        UserInfo q = new UserInfo();
        q.id = pagingTopic();
        Vector v = new Vector();
        Emulator.login("79001112233", "alice1");
        // The fetch runs on the test thread while it holds ServerTask.LOCK.
        synchronized (ServerTask.LOCK) {
            assertTrue(ChatEngine.fetchPosts(q, v));
        }
        UserInfo h = (UserInfo) v.elementAt(0), p12 = (UserInfo) v.elementAt(1);
        // Posts come newest first after the header, so v[1] is post 12 and the header's lastId is
        // its id.
        assertEquals(12, h.total);
        assertEquals(p12.id, h.lastId);
        // colours given or empty
        assertEquals(0x0000FF, p12.color);
        // Post 12 gives no background, so it gets -123321.
        assertEquals(-123321, p12.backgroundColor);
        // picture posts (14 and 7) take the next record; the post after them parses
        assertEquals(14, ((UserInfo) v.elementAt(2)).type);
        assertEquals(20, ((UserInfo) v.elementAt(2)).image.getWidth());
        assertNotNull(((UserInfo) v.elementAt(3)).image);
        assertEquals("Post 9", ((UserInfo) v.elementAt(4)).text);
        // Post 9 has an empty colour, so it takes the main screen's text colour.
        assertEquals(m().textColor, ((UserInfo) v.elementAt(4)).color);
        // One header plus ten posts gives 11 elements.
        assertEquals(11, v.size());
    }
}
