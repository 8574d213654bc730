package cd_service;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The main screen: a full-screen list of ListItem rows whose content depends on screenMode.
 * build() fills the rows of a mode, fire() acts on the selected row and act() runs the actions
 * of the left soft key menu. The left soft key opens that menu, the right soft key goes back.
 *
 * Modes: 0 main menu, 1 own folders, 2 drafts, 3 recent messages, 4 my status, 5 contacts,
 * 6 contact search results, 7 a contact's profile, 9 messages of a folder, 10 one message
 * (param 223: composer preview), 11 comments of a message, 12 topics, 13 posts of a topic,
 * 14 members of a topic, 15 new mail, 17 first run, 19 confirm, 20 sending, 21 new version,
 * 24 nine-recipient question, 26 chat rooms, 27 conversations with tabs, 28 participants,
 * 29 login missing, 30 private message notice.
 */
public class MenuCanvas extends Canvas implements ResultListener {

    static final int KEY_SOFT1 = -6;
    static final int KEY_SOFT2 = -7;

    // actions: the rows of mode 0 and the entries of the left soft key menu
    static final int A_CONNECT = 1, A_NEWMAIL = 2, A_FOLDERS = 3, A_WRITE = 4, A_DRAFTS = 5,
        A_RECENT = 6, A_CONTACTS = 7, A_ROOMS = 8, A_CHAT = 9, A_TOPICS = 10, A_STATUS = 11,
        A_PROFILE = 12, A_OPTIONS = 13, A_PASSWORD = 14, A_PHONE = 15, A_EXIT = 16, A_OPEN = 17,
        A_REFRESH = 18, A_NEWFOLDER = 19, A_EDITFOLDER = 20, A_BLOG = 21, A_EMPTY = 22,
        A_DELFOLDER = 23, A_FRIENDS = 24, A_NEXT = 25, A_PREV = 26, A_DELETE = 27, A_REPLY = 28,
        A_FORWARD = 29, A_COMMENTS = 30, A_SEND = 31, A_SEARCH = 32, A_ADD = 33, A_REMOVE = 34,
        A_PRIVATE = 35, A_POST = 36, A_RATE = 37, A_MEMBERS = 38, A_PARTICIPANTS = 39,
        A_CLOSE = 40, A_CLEAR = 41, A_BLOCK = 42, A_MOVE = 43;
    /**
     * Indexed by the A_ constants, so entry a is the text key of action a and index 0 has no
     * action. The order must stay in step with them.
     */
    static final String[] ACTION_KEYS = {"", "CONNECT", "NEWMAIL", "FOLDERS", "WRITENEWMSG",
        "DRAFTS", "RECENT", "CONTACTS", "ROOMS", "CONVERSATIONS", "TOPICS", "MYSTATUS", "ACCSET",
        "OPTIONS", "CHANGEPASS", "CHANGEPHONE", "EXIT", "OPEN", "REFRESH", "CREATEFOLDER",
        "EDITFOLDER", "BLOGPARAM", "EMPTYFOLDER", "DELFOLDER", "FRIENDSFOLDERS", "NEXTPAGE",
        "PREVPAGE", "DELETE", "REPLY", "FORWARD", "COMMENTS", "SEND", "SEARCH", "ADDCONTACT",
        "REMOVECONTACT", "PRIVATECHAT", "WRITEPOST", "RATE", "MEMBERS", "PARTICIPANTS", "CLOSE",
        "CLEAR", "BLOCK", "MOVE"};

    // what a text entered in a PhoneNumberBox (or a folder picked in FolderList) is for
    static final int IN_LOGIN = 1, IN_PASS = 2, IN_SEARCH = 3, IN_PHONE = 4, IN_NOTE = 5,
        IN_LINE = 6, IN_POST = 7, IN_FOLDER = 8, IN_MOVE = 9, IN_FORWARD = 10;

    // own status codes offered in mode 4; 18 carries the note currentUser.note
    static final int[] STATUS = {1, 2, 3, 18};

    // mode and rows
    int screenMode = -1;
    int screenParam = 0;
    boolean active = true;
    Vector menuItems = new Vector();    // selectable rows of the mode (the tabs in mode 27)
    Vector data = new Vector();         // the object of each row of menuItems
    /**
     * The same vector as menuItems, except in mode 27, where build gives it the chat lines of the
     * current tab.
     */
    Vector lines = menuItems;           // rows drawn in the body (the chat lines in mode 27)
    int cursor = 0;                     // selected row, or the tab in mode 27
    int folderRow = 0;                  // folder row a CreateFolderForm was opened for
    boolean scrolledUp = false;         // mode 27: scrolled up, new lines do not scroll down
    String title = "";
    Vector stack = new Vector();        // saved states {mode, param, cursor}

    // messages and folders
    Vector pageRows = new Vector();     // ItemInfo rows of the folder shown in mode 9
    Vector folders = new Vector();      // FolderEntry list shown in mode 1
    long currentFolderId = 0;           // folder of mode 9
    FolderEntry friendFolder;           // a friend's folder picked for mode 9 (none of ours)
    int pageOffset = 0;
    long pageTotal = 0;
    Draft message = new Draft();        // message shown in mode 10
    Vector thread = new Vector();       // ItemInfo rows of mode 11
    Vector previews = new Vector();     // composer previews (Draft), shown with mode 10 param 223
    Vector newMail = new Vector();      // new mail from the push connection (Draft)
    long lastMessageId = 0;
    long threadId = 0;                  // message whose comments mode 11 shows
    ResultListener listener;
    String confirmText = "";
    MessageComposer composer;
    String newVersionText = "";

    // contacts, topics, chat
    Contact contact = new Contact();    // contact of mode 7
    UserInfo topic = new UserInfo();    // topic of mode 13 (the fetchPosts query)
    Vector posts = new Vector();
    Vector pages = new Vector();        // query timestamps of the newer pages of mode 13
    Vector members = new Vector();
    Vector rooms = new Vector();
    Vector conversations = new Vector(); // Group: rooms and private chats
    Group currentConversation = null;
    Group noticeConversation = null;    // conversation of the notice in mode 30
    String noticeSender = "";
    String noticeText = "";
    Vector participants = new Vector(); // participants of the joined room (Contact)
    int blinkCounter = 0;
    int inputPurpose = 0;

    // look
    Image arrowBlueImage, arrowGreenImage, arrowRightImage, onlineImage, offlineImage;
    Image headerImage = null;
    int textColor = 0x000000;
    int defaultColor = 0x808080;        // system lines
    int chatColor = 0x000080;           // chat lines
    int joinColor = 0x008000;           // join lines
    int leaveColor = 0xA00000;          // leave lines
    VolumeControl ringVolume, ringVolumeAlt;
    int languageChanged = 0;            // 1 after the language choice changed
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // drawing state
    boolean needLayout = true;
    /**
     * One entry, so paint has a rowTop[0] before the first layout.
     */
    int[] rowTop = new int[1];
    int scrollY = 0;
    int bodyTop = 0, bodyHeight = 0, menuTop = 0;
    boolean menuOpen = false;
    int menuCursor = 0;
    int[] menuActions = new int[0];
    Timer timer = new Timer();

    public MenuCanvas() {
        setFullScreenMode(true);
        arrowBlueImage = icon(0x3060FF, false);
        arrowGreenImage = icon(0x00A000, false);
        arrowRightImage = icon(0xC00000, false);
        onlineImage = icon(0x00C000, true);
        offlineImage = icon(0xA0A0A0, true);
        ringVolume = volume();
        ringVolumeAlt = volume();
        // Runs every 250 ms on the timer thread. blinkCounter counts down in milliseconds and
        // idleTicks in ticks, so 240 ticks make one minute.
        timer.schedule(new TimerTask() {
            public void run() {
                if (blinkCounter > 0) {
                    blinkCounter -= 250;
                    if (active) repaint();
                }
                // every request resets idleTicks; a minute without one sends the keep-alive ping
                if (ChatEngine.isConnected() && ++ChatEngine.idleTicks >= 240) ChatEngine.sendPing();
            }
        }, 250, 250);
    }

//#region helpers

    static String t(String key) {
        // A key without a text is shown as the key itself.
        String s = CDService.lookupText(key);
        return s == null ? key : s;
    }

    // Splits text at newlines, then at spaces so that no line is wider than width.
    static String[] wrapText(Font f, int width, String text) {
        Vector v = new Vector();
        if (text == null) text = "";
        int start = 0;
        while (true) {
            int nl = text.indexOf('\n', start);
            String s = nl < 0 ? text.substring(start) : text.substring(start, nl);
            // A line of one character is never split, so a character wider than width still gets a
            // line of its own.
            while (s.length() > 1 && f.stringWidth(s) > width) {
                // cut ends as the number of characters that fit, at least 1, so each pass shortens
                // s.
                int cut = 1;
                while (cut < s.length() && f.substringWidth(s, 0, cut + 1) <= width) cut++;
                // The last space at or before cut. A space at 0 is not used, and without a space
                // the line is cut mid-word. The space itself is dropped: "hello world" with room
                // for 9 characters gives "hello" and "world".
                int sp = s.lastIndexOf(' ', cut);
                if (sp > 0) {
                    v.addElement(s.substring(0, sp));
                    s = s.substring(sp + 1);
                } else {
                    v.addElement(s.substring(0, cut));
                    s = s.substring(cut);
                }
            }
            // The rest, or the whole line if it fits. Empty text and a trailing newline each give
            // an empty line.
            v.addElement(s);
            if (nl < 0) break;
            start = nl + 1;
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    // A vertical gradient from topColor to bottomColor.
    Image createFadeImage(int w, int h, int topColor, int bottomColor) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        for (int y = 0; y < h; y++) {
            int r = mix(topColor >> 16 & 255, bottomColor >> 16 & 255, y, h);
            int gr = mix(topColor >> 8 & 255, bottomColor >> 8 & 255, y, h);
            int b = mix(topColor & 255, bottomColor & 255, y, h);
            g.setColor(r, gr, b);
            g.drawLine(0, y, w - 1, y);
        }
        return img;
    }

    static int mix(int a, int b, int y, int h) {
        // Linear from a at y = 0 to b at y = h - 1; an h below 2 would divide by zero. With a = 0,
        // b = 255 and h = 18, y = 17 gives 255.
        return h < 2 ? a : a + (b - a) * y / (h - 1);
    }

    // Scales an image down to the screen width less 10 pixels, keeping its proportions.
    Image scaleImage(Image src) {
        int w = src.getWidth(), h = src.getHeight();
        int tw = getWidth() - 10;
        // Only ever shrinks. An image already narrow enough, or any image on a screen under 11
        // pixels wide, is returned as the same object.
        if (tw < 1 || w <= tw) return src;
        // The proportions are kept: a 200x100 image on a 130-pixel screen becomes 120x60.
        int th = h * tw / w;
        if (th < 1) th = 1;
        int[] in = new int[w];
        int[] out = new int[tw * th];
        for (int y = 0; y < th; y++) {
            // Nearest neighbour: target row y reads source row y * h / th, and column x reads
            // source column x * w / tw.
            src.getRGB(in, 0, w, 0, y * h / th, w, 1);
            for (int x = 0; x < tw; x++) out[y * tw + x] = in[x * w / tw];
        }
        return Image.createRGBImage(out, tw, th, true);
    }

    static Image icon(int color, boolean dot) {
        // An 8x8 mark on white: a dot for presence, otherwise a right-pointing triangle.
        Image img = Image.createImage(8, 8);
        Graphics g = img.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 8, 8);
        g.setColor(color);
        if (dot) g.fillArc(1, 1, 6, 6, 0, 360);
        else g.fillTriangle(1, 0, 1, 7, 7, 4);
        return img;
    }

    // Manager.createPlayer gives no player under MicroEmulator, so a plain level holder stands in.
    static VolumeControl volume() {
        VolumeControl v = null;
        try {
            Player p = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            p.realize();
            v = (VolumeControl) p.getControl("VolumeControl");
        } catch (Throwable e) {}
        return v != null ? v : new Volume();
    }

    static class Volume implements VolumeControl {
        int level = 100;
        boolean muted = false;
        public void setMute(boolean mute) { muted = mute; }
        public boolean isMuted() { return muted; }
        /**
         * Clamped to 0..100, like a VolumeControl level.
         */
        public int setLevel(int l) { level = l < 0 ? 0 : (l > 100 ? 100 : l); return level; }
        public int getLevel() { return level; }
    }

    void beep(VolumeControl v, int note) {
        // Sound and vibration each have their own try, so a failure of one does not stop the
        // other.
        try {
            if (CDService.options.soundChoice.isSelected(0) && !v.isMuted())
                Manager.playTone(note, 200, v.getLevel());
        } catch (Throwable e) {}
        try {
            if (CDService.options.vibrationChoice.isSelected(0))
                Display.getDisplay(CDService.app).vibrate(300);
        } catch (Throwable e) {}
    }

    // A chat line arrived (loud: a line of a channel).
    void notifyAlert(boolean loud) {
        // Note numbers as Manager.playTone takes them, where 60 is middle C: 72 for a channel
        // line, 79 otherwise.
        beep(ringVolumeAlt, loud ? 72 : 79);
    }

    // 1: authorization notice, 2: new mail.
    void alertFor(int kind) {
        // Kind 1 plays note 64 and kind 2 plays note 68.
        beep(ringVolume, 60 + 4 * kind);
    }

    static String clock() {
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.MINUTE);
        // Minutes are padded, hours are not: 9:05 gives "(9:05)".
        return "(" + c.get(Calendar.HOUR_OF_DAY) + ":" + (m < 10 ? "0" : "") + m + ")";
    }

    static String time(long t) {
        return t == 0 ? "" : ChatEngine.formatTimestamp(t);
    }

    static String nameOf(long id) {
        String s = ChatEngine.getContact(id).name;
        // A contact without a name is shown by its id.
        return s == null || s.length() == 0 ? "" + id : s;
    }

    // Names for a comma list of contact ids.
    static String names(String ids) {
        String s = "";
        // n commas mean n + 1 ids, and an empty list gives "". A part that is not a number is
        // shown as it stands: "12,x" gives the name of 12 followed by ", x".
        int n = StringUtil.countOccurrences(ids, ",");
        for (int i = 0; i <= n && ids.length() > 0; i++) {
            String id = StringUtil.segmentAt(ids, ",", i);
            try {
                id = nameOf(Long.parseLong(id.trim()));
            } catch (Exception e) {}
            s += (i > 0 ? ", " : "") + id;
        }
        return s;
    }

    static String statusName(int code) {
        // Only codes in STATUS have a name; any other code gives "".
        for (int i = 0; i < STATUS.length; i++)
            if (STATUS[i] == code) return t("STATUS" + code);
        return "";
    }

    // The own status code; 0 (not chosen yet) counts as 1.
    static int myStatus() {
        return CDService.options == null || CDService.options.statusCode == 0 ? 1 : CDService.options.statusCode;
    }

    static void show(Displayable d) {
        Display.getDisplay(CDService.app).setCurrent(d);
    }

    static void error(String key) {
        CDService.showAlert(t("ERROR"), t(key), null);
    }

    Object sel() {
        // null on an empty list, so callers test before casting.
        if (cursor < 0 || cursor >= data.size()) return null;
        return data.elementAt(cursor);
    }

    // Adds a selectable row of one line.
    ListItem row(String text, Image img, int style, Object o) {
        ListItem it = new ListItem();
        it.addItem(text == null ? "" : text, img, style, false, 0, 0, -1);
        it.focusable = true;
        menuItems.addElement(it);
        data.addElement(o);
        return it;
    }

    // Adds a selectable row of a bold line and a plain one.
    ListItem row2(String a, String b, Image img, Object o) {
        ListItem it = row(a, img, Font.STYLE_BOLD, o);
        if (b != null && b.length() > 0) it.addItem(b, null, Font.STYLE_PLAIN, false, 0, 0, -1);
        return it;
    }

    void menuRow(int a, String text) {
        // The row keeps its action in index, because optional rows shift the positions in mode 0.
        row(text == null ? label(a) : text, null, Font.STYLE_PLAIN, null).index = a;
    }

    void field(String key, String value) {
        if (value != null && value.length() > 0) row(t(key) + ": " + value, null, Font.STYLE_PLAIN, null);
    }

    void contactRows(Vector v) {
        for (int i = 0; i < v.size(); i++) {
            Contact c = (Contact) v.elementAt(i);
            boolean online = (c.flags & 8) != 0;
            String s = online ? statusName(c.status) : t("OFFLINE");
            if (online && c.status == 18) s += ": " + c.note;
            if (CDService.app.isLocked(c.id)) s += " (" + t("BLOCKED") + ")";
            if (c.unreadCount > 0) s += " [" + c.unreadCount + "]";
            row2(c.name, s, online ? onlineImage : offlineImage, c);
        }
    }

    void messageRows(Vector v, boolean items) {
        for (int i = 0; i < v.size(); i++) {
            if (items) {
                ItemInfo e = (ItemInfo) v.elementAt(i);
                row2(e.id < 0 ? t("SENDING") : e.label + " " + time(e.time), e.text, null, e);
            } else {
                Draft d = (Draft) v.elementAt(i);
                String s = d.subject.length() > 0 ? d.subject : d.body;
                if (s.length() > 60) s = s.substring(0, 60) + "...";
                row2(t("FROM") + nameOf(d.senderId) + " " + time(d.sentTime), s, null, d);
            }
        }
        if (v.size() == 0) row(t("EMPTYLIST"), null, Font.STYLE_PLAIN, null);
    }

    ListItem chatRow(UserInfo r) {
        String s = r.text;
        if (r.author.length() > 0) s = r.author + ": " + s;
        if (r.title.length() > 0) s = r.title + " " + s;
        ListItem it = new ListItem();
        it.addItem(s, r.image, Font.STYLE_PLAIN, false, 0, r.color, 0);
        return it;
    }

    String label(int a) {
        if (a == A_CONNECT && ChatEngine.isConnected()) return t("DISCONNECT");
        // In mode 7 the labels refer to the shown profile, elsewhere to the selected row. BLOCK
        // turns into UNBLOCK for a contact already locked.
        Object o = screenMode == 7 ? contact : sel();
        if (a == A_BLOCK && o instanceof Contact && CDService.app.isLocked(((Contact) o).id)) return t("UNBLOCK");
        return t(ACTION_KEYS[a]);
    }

    void setLabel(String s) {
        title = s;
        repaint();
    }

    Draft currentMessage() {
        return message;
    }

    // Whether mode 13 has an older (or a newer) page: the header's range holds the ids of the
    // topic's oldest and newest posts, the rows after the header are newest first.
    boolean morePosts(boolean older) {
        if (posts.size() < 2) return false;
        UserInfo h = (UserInfo) posts.elementAt(0);
        UserInfo p = (UserInfo) (older ? posts.lastElement() : posts.elementAt(1));
        // A newer page also needs a non-empty pages, since only pages left through A_NEXT can be
        // returned to.
        return p.id != (older ? h.firstId : h.lastId) && (older || pages.size() > 0);
    }

//#endregion

//#region modes

    void showScreen(int mode, int param) {
        menuOpen = false;
        // The main menu is the root, so showing it drops all saved states.
        if (mode == 0) stack.setSize(0);
        else if (mode != screenMode && screenMode >= 0 && screenMode != 17 && screenMode != 29) {
            stack.addElement(new int[] {screenMode, screenParam, cursor});
            // At most 20 states are saved; the oldest is dropped first.
            if (stack.size() > 20) stack.removeElementAt(0);
        }
        if (mode == 24) {
            // The composer is taken before this canvas replaces it on the display, so NO can show
            // it again.
            Displayable d = Display.getDisplay(CDService.app).getCurrent();
            if (d instanceof MessageComposer) composer = (MessageComposer) d;
        }
        if (mode == 27) blinkCounter = 0;
        screenMode = mode;
        screenParam = param;
        // In mode 27 the parameter is the tab index and is kept as the cursor.
        cursor = mode == 27 ? param : 0;
        scrollY = 0;
        scrolledUp = false;
        build();
        // Row 0 of these modes is text, and row 1 is the first answer: the phone field in 17 and
        // 29, YES in 19 and 24.
        if (mode == 17 || mode == 29 || mode == 19 || mode == 24) cursor = 1;
    }

    // Back to the previous mode, with its cursor.
    void popState() {
        menuOpen = false;
        if (stack.size() == 0) {
            showScreen(0, 0);
            return;
        }
        int[] s = (int[]) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        screenMode = s[0];
        screenParam = s[1];
        // Restored before build, which clamps it if the mode now has fewer rows.
        cursor = s[2];
        scrollY = 0;
        scrolledUp = false;
        build();
    }

    // Rebuilds and repaints the current mode; the sending screen (20) is left instead.
    void restoreState() {
        if (screenMode == 20) popState();
        else build();
    }

    // Called after presence or contact list changes; refreshes the modes NetworkThread does not.
    void refreshItems() {
        if (screenMode == 0 || screenMode == 7 || screenMode == 28) restoreState();
    }

    /**
     * Shares the lock with paint, so paint never draws a half-built list.
     */
    synchronized void build() {
        menuItems = new Vector();
        data = new Vector();
        lines = menuItems;
        switch (screenMode) {
            case 0: {
                title = ChatEngine.isConnected() ? t("ONLINEAS") + ChatEngine.currentUser.name : t("OFFLINE");
                // Online means bit 0x08 of flags, counted over pinned and plain contacts alike.
                int online = 0, all = ChatEngine.contacts.size() + ChatEngine.pinnedContacts.size();
                for (int i = 0; i < ChatEngine.contacts.size(); i++)
                    if ((((Contact) ChatEngine.contacts.elementAt(i)).flags & 8) != 0) online++;
                for (int i = 0; i < ChatEngine.pinnedContacts.size(); i++)
                    if ((((Contact) ChatEngine.pinnedContacts.elementAt(i)).flags & 8) != 0) online++;
                if (newMail.size() > 0) menuRow(A_NEWMAIL, t("NEWMAIL") + " (" + newMail.size() + ")");
                menuRow(A_FOLDERS, null);
                menuRow(A_WRITE, null);
                menuRow(A_DRAFTS, t("DRAFTS") + " (" + ChatEngine.drafts.size() + ")");
                menuRow(A_RECENT, null);
                menuRow(A_CONTACTS, t("CONTACTS") + " (" + online + "/" + all + ")");
                menuRow(A_ROOMS, null);
                if (conversations.size() > 0) menuRow(A_CHAT, t("CONVERSATIONS") + " (" + conversations.size() + ")");
                menuRow(A_TOPICS, null);
                menuRow(A_STATUS, t("MYSTATUS") + ": " + statusName(myStatus())
                    + (myStatus() == 18 ? ": " + ChatEngine.currentUser.note : ""));
                menuRow(A_PROFILE, null);
                menuRow(A_OPTIONS, null);
                menuRow(A_PASSWORD, null);
                menuRow(A_PHONE, null);
                menuRow(A_CONNECT, null);
                menuRow(A_EXIT, null);
                // the traffic counted by the network code: received, sent, and in all (kept over runs)
                if (CDService.options != null && CDService.options.showStatistics)
                    row(t("TRAFFIC") + ": " + ChatEngine.bytesReceived + "/" + ChatEngine.bytesSent + "/"
                        + CDService.trafficBytes, null, Font.STYLE_PLAIN, null);
                break;
            }
            case 1:
                title = t("FOLDERS");
                for (int i = 0; i < folders.size(); i++) {
                    FolderEntry f = (FolderEntry) folders.elementAt(i);
                    // The folder's unread and total counts.
                    row(f.name + " (" + f.unreadCount + "/" + f.totalCount + ")", f.icon, Font.STYLE_PLAIN, f);
                }
                if (folders.size() == 0) row(t("NOFOLDERS"), null, Font.STYLE_PLAIN, null);
                break;
            case 2:
                title = t("DRAFTS");
                for (int i = 0; i < ChatEngine.drafts.size(); i++) {
                    Draft d = (Draft) ChatEngine.drafts.elementAt(i);
                    row2(t("TO") + names(d.target), d.body, null, d);
                }
                if (ChatEngine.drafts.size() == 0) row(t("EMPTYLIST"), null, Font.STYLE_PLAIN, null);
                break;
            case 3:
                title = t("RECENT");
                messageRows(ChatEngine.recentRecords, false);
                break;
            case 4:
                title = t("MYSTATUS");
                for (int i = 0; i < STATUS.length; i++) {
                    String s = statusName(STATUS[i]);
                    if (STATUS[i] == 18) s += ": " + ChatEngine.currentUser.note;
                    // The Integer code is the row's data for fire; the green arrow marks the
                    // current status.
                    row(s, STATUS[i] == myStatus() ? arrowGreenImage : null, Font.STYLE_PLAIN, new Integer(STATUS[i]));
                }
                break;
            case 5:
            case 6:
                title = t(screenMode == 5 ? "CONTACTS" : "SEARCHRES");
                // Pinned contacts come first in both modes.
                contactRows(ChatEngine.pinnedContacts);
                contactRows(ChatEngine.contacts);
                if (menuItems.size() == 0) row(t("NOCONTACTS"), null, Font.STYLE_PLAIN, null);
                break;
            case 7: {
                Contact c = contact;
                // Presence comes from the contact list record, the other fields from the loaded
                // profile.
                Contact known = ChatEngine.getContact(c.id);
                title = t("PROFILE");
                if (c.avatar != null) row("", scaleImage(c.avatar), Font.STYLE_PLAIN, null);
                row(c.name, (known.flags & 8) != 0 ? onlineImage : offlineImage, Font.STYLE_BOLD, null);
                if ((known.flags & 8) != 0)
                    field("STATUS", statusName(known.status) + (known.status == 18 ? ": " + known.note : ""));
                field("PHONE", c.address);
                field("NAME", c.firstName);
                field("LASTNAME", c.lastName);
                if (c.age > 0) field("AGE", "" + c.age);
                field("CITY", c.city);
                field("COUNTRY", c.country);
                field("REGION", c.region);
                field("ADDITTEXT", c.about);
                field("POSITION", c.occupation);
                field("HOBBIES", c.hobbies);
                field("STATUSTEXT", c.statusText);
                if (c.loadState == 2) row(t("NETERROR"), null, Font.STYLE_PLAIN, null);
                break;
            }
            case 9: {
                FolderEntry f = ChatEngine.findFolder(currentFolderId);
                // A friend's folder is not in our list, so the entry picked in FolderList is used
                // when its id matches.
                if (friendFolder != null && friendFolder.folderId == currentFolderId) f = friendFolder;
                // With pageOffset 10, 10 rows and pageTotal 57 the title reads "name 11-20/57"; an
                // empty page at offset 0 reads "0-0/57".
                title = (f.name.length() > 0 ? f.name : t("FOLDERS")) + " "
                    + (pageRows.size() == 0 ? 0 : pageOffset + 1) + "-" + (pageOffset + pageRows.size()) + "/" + pageTotal;
                messageRows(pageRows, true);
                break;
            }
            case 10: {
                Draft d = message;
                // The newest preview; with none left, message is shown.
                if (screenParam == 223 && previews.size() > 0) d = (Draft) previews.lastElement();
                title = t(screenParam == 223 ? "PREVIEW" : "MESSAGE");
                if (d.senderId != 0) row(t("FROM") + nameOf(d.senderId), null, Font.STYLE_BOLD, null);
                if (d.sentTime != 0) row(time(d.sentTime), null, Font.STYLE_PLAIN, null);
                if (d.subject.length() > 0) row(d.subject, null, Font.STYLE_BOLD, null);
                row(d.body, null, Font.STYLE_PLAIN, null);
                // A positive status is shown as the comment count, but never in the preview.
                if (d.status > 0 && screenParam != 223) row(t("COMMENTS") + ": " + d.status, null, Font.STYLE_PLAIN, null);
                for (int i = 0; i < d.attachments.size(); i++) {
                    Packet p = (Packet) d.attachments.elementAt(i);
                    Image img = null;
                    int size = p.data == null ? 0 : p.data.length;
                    try {
                        // PNG and JPEG attachments are shown as pictures. One that fails to decode
                        // falls back to a file row with its size in bytes.
                        if (p.type == Packet.TYPE_PNG || p.type == Packet.TYPE_JPEG) img = scaleImage(Image.createImage(p.data, 0, size));
                    } catch (Exception e) {}
                    if (img != null) row("", img, Font.STYLE_PLAIN, p);
                    else row(t("ATTACHEDFILE") + ": " + p.name + " (" + size + ")", null, Font.STYLE_PLAIN, p);
                }
                break;
            }
            case 11:
                title = t("COMMENTS");
                messageRows(thread, true);
                break;
            case 12:
                title = t("TOPICS");
                for (int i = 0; i < ChatEngine.topics.size(); i++) {
                    Contact c = (Contact) ChatEngine.topics.elementAt(i);
                    row2(c.name, time(c.time), null, c);
                }
                if (ChatEngine.topics.size() == 0) row(t("EMPTYLIST"), null, Font.STYLE_PLAIN, null);
                break;
            case 13:
                title = topic.title;
                for (int i = 0; i < posts.size(); i++) {
                    UserInfo p = (UserInfo) posts.elementAt(i);
                    ListItem it;
                    // Type 222 is the topic header row, with the topic's counts and < or > where a
                    // newer or older page exists.
                    if (p.type == 222) {
                        it = row2(p.text, t("ONLINECOUNT") + p.onlineCount + ", " + t("POSTS") + p.total
                            + (morePosts(false) ? " <" : "") + (morePosts(true) ? " >" : ""), null, p);
                    } else {
                        it = row2(p.author + " [" + p.authorLevel + "] " + time(p.timestamp), p.text, null, p);
                        // Scaled in place on every build. scaleImage hands back an image that is
                        // already narrow enough, so it is not shrunk twice.
                        if (p.image != null) p.image = scaleImage(p.image);
                    }
                    // layoutRows and drawRow read the post's type, colors and image through the
                    // decoration.
                    it.decoration = p;
                }
                break;
            case 14:
                title = t("MEMBERS");
                for (int i = 0; i < members.size(); i++) {
                    Contact c = (Contact) members.elementAt(i);
                    row(c.name, (c.flags & 8) != 0 ? onlineImage : offlineImage, Font.STYLE_PLAIN, c);
                }
                break;
            case 15:
                title = t("NEWMAIL");
                messageRows(newMail, false);
                break;
            case 17:
            case 29: {
                title = t(screenMode == 17 ? "FIRSTRUN" : "LOGINNEEDED");
                String stars = "";
                // One star per password character; the password itself is never shown.
                for (int i = ChatEngine.getPassword().length(); i > 0; i--) stars += "*";
                row(t("ENTERLOGIN"), null, Font.STYLE_PLAIN, null);
                row(t("PHONE") + ": " + ChatEngine.loginName, null, Font.STYLE_PLAIN, new Integer(IN_LOGIN));
                row(t("PASSWORD") + ": " + stars, null, Font.STYLE_PLAIN, new Integer(IN_PASS));
                // Data 0 is no input purpose, so fire goes on to login for this row.
                row(t("CONTINUE"), null, Font.STYLE_BOLD, new Integer(0));
                break;
            }
            case 19:
            case 24:
                title = t("CONFIRM");
                // Row 0 is the question, row 1 YES, row 2 NO. fire and pointer taps go by that
                // order.
                row(screenMode == 19 ? confirmText : t("MANYRECIP"), null, Font.STYLE_PLAIN, null);
                row(t("YES"), null, Font.STYLE_BOLD, null);
                row(t("NO"), null, Font.STYLE_BOLD, null);
                break;
            case 20:
                title = t("SENDING");
                row(t("SENDING"), null, Font.STYLE_PLAIN, null);
                break;
            case 21:
                title = t("NEWVERSION");
                row(newVersionText, null, Font.STYLE_PLAIN, null);
                break;
            case 26:
                title = t("ROOMS");
                for (int i = 0; i < rooms.size(); i++) {
                    Group r = (Group) rooms.elementAt(i);
                    row(r.name + " (" + r.userCount + ")", null, Font.STYLE_PLAIN, r);
                }
                if (rooms.size() == 0) row(t("EMPTYLIST"), null, Font.STYLE_PLAIN, null);
                break;
            case 27:
                title = t("CONVERSATIONS");
                for (int i = 0; i < conversations.size(); i++) {
                    Group g = (Group) conversations.elementAt(i);
                    ListItem tab = new ListItem();
                    // A tab without a name shows the peer id of a private chat, otherwise the room
                    // id.
                    tab.text = g.name.length() > 0 ? g.name : "" + (g.peerId != 0 ? g.peerId : g.id);
                    menuItems.addElement(tab);
                    data.addElement(g);
                }
                // Clamped before currentConversation is picked, so closing the last tab moves the
                // view to the one before.
                if (cursor >= conversations.size()) cursor = conversations.size() - 1;
                if (cursor < 0) cursor = 0;
                lines = new Vector();
                if (conversations.size() > 0) {
                    currentConversation = (Group) conversations.elementAt(cursor);
                    for (int i = 0; i < currentConversation.lines.size(); i++)
                        lines.addElement(chatRow((UserInfo) currentConversation.lines.elementAt(i)));
                }
                break;
            case 28:
                title = t("PARTICIPANTS");
                for (int i = 0; i < participants.size(); i++) {
                    Contact c = (Contact) participants.elementAt(i);
                    row(c.name, arrowGreenImage, Font.STYLE_PLAIN, c);
                }
                if (participants.size() == 0) row(t("EMPTYLIST"), null, Font.STYLE_PLAIN, null);
                break;
            case 30:
                title = t("PRIVATECHAT");
                row(t("PRIVMSGFROM") + noticeSender, null, Font.STYLE_BOLD, null);
                row(noticeText, null, Font.STYLE_PLAIN, null);
                break;
            default:
                break;
        }
        // An empty list leaves cursor at 0.
        if (cursor >= menuItems.size()) cursor = menuItems.size() - 1;
        if (cursor < 0) cursor = 0;
        // The rows are measured again on the next paint.
        needLayout = true;
        repaint();
    }

    // Modes whose rows are picked with a cursor; the others scroll.
    boolean cursorMode() {
        switch (screenMode) {
            // These modes scroll with the keys instead of moving a cursor.
            case 7: case 10: case 20: case 21: case 27: case 30:
                return false;
        }
        return true;
    }

    // Entries of the left soft key menu of each mode.
    int[] actions() {
        switch (screenMode) {
            case 0: return new int[] {A_CONNECT, A_EXIT};
            case 1: return new int[] {A_OPEN, A_NEWFOLDER, A_EDITFOLDER, A_BLOG, A_EMPTY, A_DELFOLDER, A_FRIENDS, A_REFRESH};
            case 2: return new int[] {A_OPEN, A_SEND, A_DELETE};
            // Only new mail (15) can be cleared.
            case 3: case 15: return screenMode == 15 ? new int[] {A_OPEN, A_CLEAR} : new int[] {A_OPEN};
            case 11: return new int[] {A_POST, A_RATE, A_REFRESH};
            case 5: return new int[] {A_OPEN, A_WRITE, A_PRIVATE, A_SEARCH, A_ADD, A_REMOVE, A_BLOCK, A_REFRESH};
            case 6: return new int[] {A_OPEN, A_ADD, A_WRITE, A_BLOCK};
            case 7: return new int[] {A_WRITE, A_PRIVATE, A_ADD, A_REMOVE, A_BLOCK};
            case 9: return new int[] {A_OPEN, A_REPLY, A_DELETE, A_MOVE, A_COMMENTS, A_NEXT, A_PREV, A_WRITE, A_REFRESH};
            // The composer preview has no menu, so the left soft key is blank.
            case 10: return screenParam == 223 ? new int[0] : new int[] {A_REPLY, A_FORWARD, A_DELETE, A_MOVE, A_COMMENTS};
            case 12: return new int[] {A_OPEN, A_REFRESH};
            case 13: return new int[] {A_POST, A_RATE, A_MEMBERS, A_NEXT, A_PREV, A_SEARCH, A_REFRESH};
            case 14: return new int[] {A_OPEN, A_WRITE, A_PRIVATE};
            case 17: case 29: return new int[] {A_EXIT};
            case 26: return new int[] {A_OPEN, A_REFRESH, A_CHAT};
            case 27: return new int[] {A_SEND, A_PARTICIPANTS, A_CLOSE, A_ROOMS};
            case 28: return new int[] {A_PRIVATE, A_WRITE};
        }
        return new int[0];
    }

    String leftLabel() {
        if (menuOpen) return t("OK");
        switch (screenMode) {
            case 19: case 24: return t("YES");
            case 21: return t("OK");
            case 30: return t("OPEN");
        }
        return actions().length > 0 ? t("MENU") : "";
    }

    String rightLabel() {
        if (menuOpen) return t("CANCEL");
        switch (screenMode) {
            // The main menu and the first run have nothing to go back to.
            case 0: case 17: return "";
            case 19: return t("NO");
            case 30: return t("CLOSE");
        }
        return t("BACK");
    }

//#endregion

//#region drawing

    void layoutRows(Graphics g) {
        g.setFont(font);
        // Leaves 2 pixels of margin on each side.
        int w = getWidth() - 4;
        int n = lines.size();
        // n + 1 entries: rowTop[i + 1] - rowTop[i] is the height of row i, and rowTop[n] is the
        // total.
        rowTop = new int[n + 1];
        int y = 0;
        for (int i = 0; i < n; i++) {
            ListItem it = (ListItem) lines.elementAt(i);
            UserInfo d = it.decoration;
            it.layout(g, w);
            // decoration kinds ListItem does not measure are measured as plain text
            if (it.height == 0 && d != null && d.type != 555) {
                it.decoration = null;
                it.layout(g, w);
                it.decoration = d;
            }
            // A decoration image goes below the text with a 2-pixel gap.
            if (d != null && d.image != null) it.height += d.image.getHeight() + 2;
            rowTop[i] = y;
            y += it.height;
        }
        rowTop[n] = y;
        needLayout = false;
    }

    int tabWidth(int i) {
        if (i < 0 || i >= menuItems.size()) return 0;
        return font.stringWidth(((ListItem) menuItems.elementAt(i)).text) + 8;
    }

    void drawRow(Graphics g, ListItem it, int y, boolean selected) {
        int w = getWidth();
        UserInfo d = it.decoration;
        // The selection wins over the header fill and over a row's own background.
        if (selected) {
            g.setColor(0xC8DCFF);
            g.fillRect(0, y, w, it.height);
        } else if (d != null && d.type == 222) {
            g.setColor(0xE0E8F0);
            g.fillRect(0, y, w, it.height);
        } else if (d != null && d.backgroundColor != -123321) {
            g.setColor(d.backgroundColor);
            g.fillRect(0, y, w, it.height);
        }
        int fh = font.getHeight();
        int yy = y;
        for (int i = 0; i < it.items.size(); i++) {
            GroupInfo gi = (GroupInfo) it.items.elementAt(i);
            if (gi.height == 0) continue;
            int x = 2;
            if (gi.icon != null) {
                g.drawImage(gi.icon, x, yy, Graphics.TOP | Graphics.LEFT);
                x += gi.icon.getWidth() + 2;
            }
            g.setFont(Font.getFont(font.getFace(), gi.style, font.getSize()));
            // A color of 0 counts as unset and gives way to the decoration's color, then to
            // textColor.
            g.setColor(gi.color != 0 ? gi.color : (d != null ? d.color : textColor));
            // The wrapped lines from layout if there are any, otherwise the text on one line.
            String[] v = gi.lines != null ? gi.lines : new String[] {gi.text};
            for (int j = 0; j < v.length; j++) g.drawString(v[j], x, yy + j * fh, Graphics.TOP | Graphics.LEFT);
            yy += gi.height;
        }
        g.setFont(font);
        // Drawn below the last text item, where layoutRows made room for it.
        if (d != null && d.image != null) g.drawImage(d.image, 2, yy, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void paint(Graphics g) {
        try {
            int w = getWidth(), h = getHeight();
            g.setClip(0, 0, w, h);
            g.setFont(font);
            int fh = font.getHeight();
            int head = fh + 2;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            if (needLayout) layoutRows(g);
            // The header row, plus a tab row in mode 27. The soft key bar at the bottom is as high
            // as the header.
            bodyTop = head + (screenMode == 27 ? fh + 2 : 0);
            bodyHeight = h - bodyTop - head;
            int total = rowTop[lines.size()];
            if (cursorMode() && cursor < lines.size()) {
                // Bottom first, then top, so a row taller than the body shows from its top.
                if (rowTop[cursor + 1] - scrollY > bodyHeight) scrollY = rowTop[cursor + 1] - bodyHeight;
                if (rowTop[cursor] < scrollY) scrollY = rowTop[cursor];
            } else if (screenMode == 27 && !scrolledUp) {
                // Mode 27 follows the newest line until it is scrolled up.
                scrollY = total - bodyHeight;
            }
            // This also keeps a list shorter than the body at scroll 0.
            if (scrollY > total - bodyHeight) scrollY = total - bodyHeight;
            if (scrollY < 0) scrollY = 0;
            g.setClip(0, bodyTop, w, bodyHeight);
            for (int i = 0; i < lines.size(); i++) {
                int y = bodyTop + rowTop[i] - scrollY;
                // Rows wholly above or below the body are skipped.
                if (y + rowTop[i + 1] - rowTop[i] < bodyTop || y > bodyTop + bodyHeight) continue;
                // Only the selectable list of a cursor mode shows a selection, never the chat
                // lines.
                drawRow(g, (ListItem) lines.elementAt(i), y, lines == menuItems && cursorMode() && i == cursor);
            }
            g.setClip(0, 0, w, h);
            // header: title, blinking chat marker, connection dot
            if (headerImage == null) {
                try {
                    headerImage = createFadeImage(w, head, Integer.parseInt(t("HEADTOP"), 16),
                        Integer.parseInt(t("HEADBOTTOM"), 16));
                } catch (Exception e) {}
            }
            g.setClip(0, 0, w, head);
            g.setColor(0x2A5A96);
            g.fillRect(0, 0, w, head);
            if (headerImage != null) g.drawImage(headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
            // Blinks while blinkCounter is positive: lit in the 250 ms steps where blinkCounter /
            // 250 is even.
            if (blinkCounter > 0 && (blinkCounter / 250) % 2 == 0) {
                g.setColor(0xFFFF00);
                g.fillRect(w - 20, 3, 6, head - 6);
            }
            g.setColor(ChatEngine.isConnected() ? 0x00FF00 : 0x808080);
            g.fillArc(w - 10, (head - 6) / 2, 6, 6, 0, 360);
            // tabs of mode 27
            if (screenMode == 27) {
                // first moves left while the earlier tab still fits in the width, so the tabs from
                // first up to the current one are drawn.
                int first = cursor, width = tabWidth(cursor);
                while (first > 0 && width + tabWidth(first - 1) <= w) width += tabWidth(--first);
                g.setColor(0xE0E0E0);
                g.fillRect(0, head, w, fh + 2);
                for (int i = first, x = 0; i >= 0 && i < menuItems.size() && x < w; i++) {
                    String s = ((ListItem) menuItems.elementAt(i)).text;
                    int tw = tabWidth(i);
                    g.setColor(i == cursor ? 0xFFFFFF : 0xC0C0C0);
                    g.fillRect(x, head + 1, tw - 2, fh);
                    g.setColor(0);
                    g.drawString(s, x + 3, head + 1, Graphics.TOP | Graphics.LEFT);
                    x += tw;
                }
            }
            // soft keys
            g.setColor(0xE0E0E0);
            g.fillRect(0, h - head, w, head);
            g.setColor(0);
            g.drawString(leftLabel(), 2, h - head + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(rightLabel(), w - 2, h - head + 1, Graphics.TOP | Graphics.RIGHT);
            // left soft key menu
            if (menuOpen) {
                int mw = 0;
                for (int i = 0; i < menuActions.length; i++) mw = Math.max(mw, font.stringWidth(label(menuActions[i])));
                mw += 10;
                int mh = menuActions.length * fh + 4;
                // pointerPressed maps taps on the menu using the menuTop set here.
                menuTop = h - head - mh + 2;
                g.setColor(0xF4F4F4);
                g.fillRect(0, menuTop - 2, mw, mh);
                g.setColor(0x404040);
                g.drawRect(0, menuTop - 2, mw - 1, mh - 1);
                for (int i = 0; i < menuActions.length; i++) {
                    if (i == menuCursor) {
                        g.setColor(0xC8DCFF);
                        g.fillRect(1, menuTop + i * fh, mw - 2, fh);
                    }
                    g.setColor(0);
                    g.drawString(label(menuActions[i]), 5, menuTop + i * fh, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showNotify() {
        active = true;
        // the main menu's rows (the traffic among them) are read again each time it is shown
        if (screenMode == 0) build();
        // The language notice is shown once per change.
        if (languageChanged == 1) {
            languageChanged = 0;
            CDService.showAlert(t("OPTIONS"), t("LANGRESTART"), null);
        }
    }

    protected void hideNotify() {
        active = false;
    }

//#endregion

//#region keys

    protected void keyPressed(int key) {
        int ga = 0;
        // Soft keys skip getGameAction, so their codes never count as FIRE or a direction. Other
        // keys that are not game keys may throw and then count as none.
        if (key != KEY_SOFT1 && key != KEY_SOFT2) {
            try {
                ga = getGameAction(key);
            } catch (Exception e) {}
        }
        if (menuOpen) {
            int n = menuActions.length;
            if (key == KEY_SOFT1 || ga == FIRE) {
                menuOpen = false;
                // The menu is closed before act, so an action that shows another screen or reopens
                // the menu is not undone.
                act(menuActions[menuCursor]);
            } else if (key == KEY_SOFT2) {
                menuOpen = false;
            } else if (ga == UP) {
                // Wraps around. n is never 0 here, since the menu only opens when there are
                // actions.
                menuCursor = (menuCursor + n - 1) % n;
            } else if (ga == DOWN) {
                menuCursor = (menuCursor + 1) % n;
            }
            repaint();
            return;
        }
        if (key == KEY_SOFT1) leftSoft();
        else if (key == KEY_SOFT2) rightSoft();
        else if (ga == UP || ga == DOWN) move(ga == UP ? -1 : 1);
        else if (ga == LEFT || ga == RIGHT) side(ga == LEFT ? -1 : 1);
        else if (ga == FIRE) fire();
        repaint();
    }

    protected void keyRepeated(int key) {
        try {
            int ga = getGameAction(key);
            // Only up and down repeat while held.
            if (ga == UP || ga == DOWN) keyPressed(key);
        } catch (Exception e) {}
    }

    protected void pointerPressed(int x, int y) {
        int h = getHeight(), fh = font.getHeight();
        // The bottom bar: its left half is the left soft key, its right half the right one.
        if (y >= h - fh - 2) {
            keyPressed(x < getWidth() / 2 ? KEY_SOFT1 : KEY_SOFT2);
        } else if (menuOpen) {
            // A tap on a menu entry selects and runs it; a tap elsewhere closes the menu.
            int i = (y - menuTop) / fh;
            if (y >= menuTop && i < menuActions.length) {
                menuCursor = i;
                keyPressed(KEY_SOFT1);
            } else {
                menuOpen = false;
                repaint();
            }
        } else if (screenMode == 27 && y < bodyTop) {
            // A tap in the header or the tab row moves to the next tab.
            side(1);
        } else if (cursorMode() && y >= bodyTop) {
            int yy = y - bodyTop + scrollY;
            for (int i = 0; i < rowTop.length - 1; i++) {
                if (yy >= rowTop[i] && yy < rowTop[i + 1]) {
                    // A tap on the selected row opens it; a tap on another row only selects it.
                    if (i == cursor) fire();
                    else cursor = i;
                    break;
                }
            }
            repaint();
        }
    }

    void move(int d) {
        if (cursorMode()) {
            cursor += d;
            if (cursor >= menuItems.size()) cursor = menuItems.size() - 1;
            if (cursor < 0) cursor = 0;
            return;
        }
        // Scrolling modes move two text lines per press; paint keeps scrollY in range.
        scrollY += d * font.getHeight() * 2;
        // scrolledUp stays true while the view does not reach the last chat line, so new lines do
        // not pull it down.
        if (screenMode == 27) scrolledUp = scrollY + bodyHeight < rowTop[rowTop.length - 1];
    }

    void side(int d) {
        // Left and right page through modes 9 and 13, switch tabs in 27, and move five rows
        // elsewhere.
        if (screenMode == 9 || screenMode == 13) act(d > 0 ? A_NEXT : A_PREV);
        else if (screenMode == 27 && conversations.size() > 0) {
            // Wraps in both directions.
            cursor = (cursor + d + conversations.size()) % conversations.size();
            scrolledUp = false;
            build();
        } else move(d * 5);
    }

    void leftSoft() {
        switch (screenMode) {
            case 19: confirm(true); return;
            case 24: manyRecipients(true); return;
            case 21: popState(); return;
            case 30: openNotice(); return;
        }
        menuActions = actions();
        if (menuActions.length > 0) {
            menuOpen = true;
            menuCursor = 0;
        }
    }

    void rightSoft() {
        switch (screenMode) {
            case 0: case 17: return;
            case 19: confirm(false); return;
            // NO goes back and shows the composer the question came from.
            case 24: popState(); if (composer != null) show(composer); return;
            case 29: showScreen(0, 0); return;
            case 6:
                popState();
                // Going back from search results sends the same request as the refresh of mode 5.
                if (ChatEngine.isConnected()) new ServerTask(true, 1, 0L, "", null, 0, 0, null);
                return;
            case 10:
                if (screenParam == 223) {
                    // Leaving the preview drops it and tells the listener BACK. The listener is
                    // cleared first, so it cannot be told twice.
                    if (previews.size() > 0) previews.removeElementAt(previews.size() - 1);
                    ResultListener l = listener;
                    listener = null;
                    popState();
                    if (l != null) show(l.onResult("", Command.BACK));
                    return;
                }
                break;
        }
        popState();
    }

    // Acts on the selected row of the mode.
    void fire() {
        Object o = sel();
        switch (screenMode) {
            case 0:
                // The row's index is the action, not its position.
                if (cursor < menuItems.size()) act(((ListItem) menuItems.elementAt(cursor)).index);
                return;
            case 1:
                if (o != null) new ServerTask(true, 8, ((FolderEntry) o).folderId, "", null, 0, 0, null);
                return;
            case 2:
                if (o != null) editDraft((Draft) o);
                return;
            case 3:
            case 15:
                if (o != null) {
                    // new mail is shown from its pushed record: tell the server it has been read
                    if (newMail.removeElement(o) && NetworkClient.sendMailStatus(((Draft) o).id, 1)) {
                        FolderEntry f = ChatEngine.findFolder(((Draft) o).folderId);
                        if (f.unreadCount > 0) f.unreadCount--;
                        // and its row in the page shown is read too
                        for (int i = 0; i < pageRows.size(); i++)
                            if (((ItemInfo) pageRows.elementAt(i)).id == ((Draft) o).id)
                                ((ItemInfo) pageRows.elementAt(i)).flags &= ~ItemInfo.FLAG_UNREAD;
                    }
                    message = (Draft) o;
                    showScreen(10, 0);
                }
                return;
            case 4:
                if (o != null) {
                    int code = ((Integer) o).intValue();
                    if (code == 18) ask(IN_NOTE, "STATUS18", ChatEngine.currentUser.note, TextField.ANY);
                    else setStatus(code);
                }
                return;
            case 5: case 6: case 14:
                if (o != null) new ServerTask(true, 4, ((Contact) o).id, "", null, 0, 0, null);
                return;
            case 9:
                // Rows with a negative id are still being sent and cannot be opened.
                if (o != null && ((ItemInfo) o).id > 0)
                    new ServerTask(true, 9, ((ItemInfo) o).id, "", null, 0, 0, o);
                return;
            case 12:
                if (o != null) {
                    Contact c = (Contact) o;
                    // A new topic starts at its newest page with no older pages kept.
                    topic = new UserInfo();
                    topic.id = c.id;
                    topic.title = c.name;
                    pages.removeAllElements();
                    new ServerTask(true, 17, c.id, "", null, 0, 0, null);
                }
                return;
            case 17: case 29:
                if (o == null) return;
                switch (((Integer) o).intValue()) {
                    case IN_LOGIN: ask(IN_LOGIN, "PHONE", ChatEngine.loginName, TextField.PHONENUMBER); return;
                    case IN_PASS: ask(IN_PASS, "PASSWORD", ChatEngine.getPassword(), TextField.PASSWORD); return;
                }
                // Row data 0 (CONTINUE), or any value other than the two inputs, logs in.
                login();
                return;
            case 19:
                // Row 0 is the question and does nothing.
                if (cursor > 0) confirm(cursor == 1);
                return;
            case 24:
                if (cursor > 0) manyRecipients(cursor == 1);
                return;
            case 20: case 21:
                popState();
                return;
            case 26:
                if (o != null) new ServerTask(true, 15, ((Group) o).id, ((Group) o).name, null, 0, 0, null);
                return;
            case 27:
                act(A_SEND);
                return;
            case 28:
                act(A_PRIVATE);
                return;
            case 30:
                openNotice();
                return;
        }
        // Other modes open the left soft key menu.
        leftSoft();
    }

    void act(int a) {
        Object o = sel();
        // The topic rows of mode 12 are Contact records too, but are not contacts to act on.
        Contact c = screenMode == 7 ? contact : (o instanceof Contact && screenMode != 12 ? (Contact) o : null);
        FolderEntry f = o instanceof FolderEntry ? (FolderEntry) o : null;
        // 2 sets the for-good bit of a delete when the option is on.
        int fullDelete = CDService.options != null && CDService.options.deleteChoice.isSelected(0) ? 2 : 0;
        switch (a) {
            case A_CONNECT:
                if (ChatEngine.isConnected()) {
                    ChatEngine.disconnect();
                    restoreState();
                } else {
                    new ServerTask(true, 0, 0L, "", null, 0, 0, null);
                }
                break;
            case A_NEWMAIL: showScreen(15, 0); break;
            case A_FOLDERS:
                folders.removeAllElements();
                // A copy, so mode 1 keeps its rows until it is opened again.
                for (int i = 0; i < ChatEngine.folders.size(); i++) folders.addElement(ChatEngine.folders.elementAt(i));
                showScreen(1, 0);
                break;
            case A_WRITE: write(c == null ? 0L : c.id); break;
            case A_DRAFTS: showScreen(2, 0); break;
            case A_RECENT: showScreen(3, 0); break;
            case A_CONTACTS: showScreen(5, 0); break;
            case A_ROOMS: new ServerTask(true, 14, 0L, "", null, 0, 0, null); break;
            case A_CHAT:
                if (conversations.size() > 0) openConversation(currentConversation != null
                    && conversations.contains(currentConversation) ? currentConversation : (Group) conversations.elementAt(0));
                break;
            case A_TOPICS: showScreen(12, 0); break;
            case A_STATUS: showScreen(4, 0); break;
            case A_PROFILE:
                CDService.profileForm.previousScreen = this;
                show(CDService.profileForm);
                break;
            case A_OPTIONS:
                CDService.options.parent = this;
                show(CDService.options);
                break;
            case A_PASSWORD:
                if (!ChatEngine.isConnected()) {
                    error("MAKECONNECTION");
                } else {
                    ChangePasswordForm p = new ChangePasswordForm();
                    p.previousScreen = this;
                    show(p);
                }
                break;
            case A_PHONE: {
                AboutScreen p = new AboutScreen();
                p.previousScreen = this;
                show(p);
                break;
            }
            case A_EXIT:
                // Stops the blinking and the keep-alive pings before shutting down.
                timer.cancel();
                CDService.shutdown();
                break;
            case A_OPEN: fire(); break;
            case A_REFRESH:
                switch (screenMode) {
                    case 1: new ServerTask(true, 7, 0L, "", null, 0, 0, null); break;
                    case 5: new ServerTask(true, 1, 0L, "", null, 0, 0, null); break;
                    case 9: new ServerTask(true, 8, currentFolderId, "", null, pageOffset, 0, null); break;
                    case 12: new ServerTask(true, 16, 0L, "", null, 0, 0, null); break;
                    case 11: new ServerTask(true, 13, threadId, "", null, 0, 0, null); break;
                    case 13: new ServerTask(true, 17, topic.id, "", null, 0, 0, null); break;
                    case 26: new ServerTask(true, 14, 0L, "", null, 0, 0, null); break;
                }
                break;
            case A_NEWFOLDER:
                // A new folder's row comes after the last one.
                folderRow = folders.size();
                show(new CreateFolderForm());
                break;
            case A_EDITFOLDER:
                if (f != null) {
                    CreateFolderForm cf = new CreateFolderForm();
                    cf.populate(f.name, f.description, f.attributes, f.folderType, f.folderId);
                    folderRow = cursor;
                    show(cf);
                }
                break;
            case A_BLOG:
                if (f != null) {
                    FolderMoveForm fm = new FolderMoveForm();
                    fm.bindParams(f);
                    fm.previousScreen = this;
                    show(fm);
                }
                break;
            case A_EMPTY:
            case A_DELFOLDER:
                // Emptying sends flags 1 plus the for-good bit; deleting the folder sends 0.
                if (f != null) new ServerTask(true, 11, f.folderId, "", null, cursor, a == A_EMPTY ? 1 | fullDelete : 0, null);
                break;
            case A_FRIENDS:
            case A_MOVE: {
                FolderList fl = new FolderList();
                fl.parentScreen = this;
                inputPurpose = a == A_MOVE ? IN_MOVE : IN_FOLDER;
                show(fl);
                break;
            }
            case A_NEXT:
            case A_PREV: {
                // With pageSize 10, offset 20 and total 25, next would be 30, which is not below
                // 25, so nothing is fetched; previous fetches offset 10.
                int off = pageOffset + (a == A_NEXT ? ChatEngine.pageSize : -ChatEngine.pageSize);
                if (screenMode == 9 && (a == A_NEXT ? off < pageTotal : pageOffset > 0))
                    new ServerTask(true, 8, currentFolderId, "", null, off < 0 ? 0 : off, 0, null);
                if (screenMode == 13 && morePosts(a == A_NEXT)) {
                    if (a == A_NEXT) {
                        // posts older than the page's oldest one (the header's timestamp)
                        pages.addElement(new Long(topic.timestamp));
                        topic.timestamp = ((UserInfo) posts.elementAt(0)).timestamp;
                    } else {
                        // Back to the newer page, using the query timestamp saved when it was
                        // left.
                        topic.timestamp = ((Long) pages.lastElement()).longValue();
                        pages.removeElementAt(pages.size() - 1);
                    }
                    new ServerTask(true, 17, topic.id, "", null, 0, 0, null);
                }
                break;
            }
            case A_DELETE:
                if (screenMode == 2 && o != null) {
                    ChatEngine.drafts.removeElement(o);
                    // The store is rewritten from the draft list after the removal.
                    CDService.app.rewriteStore(CDService.DRAFT_RECORD_STORE, ChatEngine.drafts);
                    restoreState();
                } else if (screenMode == 10 && message.id != 0) {
                    deleteMessage(message.id, fullDelete);
                } else if (o instanceof ItemInfo && ((ItemInfo) o).id > 0) {
                    deleteMessage(((ItemInfo) o).id, fullDelete);
                }
                break;
            case A_REPLY:
                if (screenMode == 10) reply(message.senderId);
                else if (o instanceof ItemInfo) reply(((ItemInfo) o).senderId);
                break;
            case A_FORWARD: {
                // the recipients come back as a comma list of ids through onResult
                SelectionList sl = new SelectionList();
                sl.navigator = this;
                inputPurpose = IN_FORWARD;
                show(sl);
                break;
            }
            case A_COMMENTS: {
                long id = screenMode == 10 ? message.id : (o instanceof ItemInfo ? ((ItemInfo) o).id : 0);
                if (id > 0) new ServerTask(true, 13, id, "", null, 0, 0, null);
                break;
            }
            case A_SEND:
                if (screenMode == 2 && o != null) sendDraft((Draft) o);
                else if (screenMode == 27 && currentConversation != null) ask(IN_LINE, "MSGTEXT", "", TextField.ANY);
                break;
            case A_SEARCH: ask(IN_SEARCH, "SEARCH", "", TextField.ANY); break;
            case A_ADD:
                if (screenMode == 5) ask(IN_PHONE, "ENTERPHONENUM", "", TextField.PHONENUMBER);
                else if (c != null) new ServerTask(true, 3, c.id, "" + c.id, null, 0, 0, null);
                break;
            case A_REMOVE:
                if (c != null) new ServerTask(true, 6, c.id, "", null, 0, 0, null);
                break;
            case A_BLOCK:
                // flags 2 when the contact is already locked, otherwise 0.
                if (c != null) new ServerTask(true, 21, c.id, "", null, 0, CDService.app.isLocked(c.id) ? 2 : 0, null);
                break;
            case A_PRIVATE:
                // There is no private chat with oneself.
                if (c != null && c.id != ChatEngine.currentUser.id) {
                    // Type2 1 finds or makes the private chat; a new one takes the contact's name.
                    Group g = getConversation(c.id, 1);
                    if (g.name.length() == 0) g.name = c.name;
                    openConversation(g);
                }
                break;
            case A_POST: ask(IN_POST, "WRITEPOST", "", TextField.ANY); break;
            case A_RATE:
                // The topic header row cannot be rated.
                if (o instanceof UserInfo && ((UserInfo) o).type != 222) new ServerTask(true, 19, ((UserInfo) o).id, "", null, 0, 1, null);
                else if (o instanceof ItemInfo) new ServerTask(true, 19, ((ItemInfo) o).id, "", null, 0, 1, null);
                break;
            case A_MEMBERS: new ServerTask(true, 20, topic.id, "", null, 0, 0, null); break;
            case A_PARTICIPANTS: showScreen(28, 0); break;
            case A_CLOSE:
                if (currentConversation != null) {
                    conversations.removeElement(currentConversation);
                    currentConversation = null;
                    // Closing the last tab leaves the mode.
                    if (conversations.size() == 0) popState();
                    else build();
                }
                break;
            case A_CLEAR:
                newMail.removeAllElements();
                popState();
                break;
        }
    }

//#endregion

//#region jobs

    // Opens a PhoneNumberBox whose text comes back through onResult.
    void ask(int purpose, String key, String text, int constraints) {
        PhoneNumberBox box = new PhoneNumberBox();
        box.setTitle(t(key));
        box.setConstraints(constraints);
        // Free text is limited to 1000 characters.
        if (constraints == TextField.ANY) box.setMaxSize(1000);
        try {
            // setString throws when the text breaks the box's constraints or size, for example
            // letters in a PHONENUMBER box; the box then starts empty.
            box.setString(text);
        } catch (Exception e) {}
        box.owner = this;
        inputPurpose = purpose;
        show(box);
    }

    public Displayable onResult(String text, int operation) {
        int purpose = inputPurpose;
        // Cleared first, so a second result for the same box is not acted on.
        inputPurpose = 0;
        // Anything other than OK changes nothing.
        if (operation != Command.OK) return this;
        ServerTask task = null;
        switch (purpose) {
            case IN_LOGIN: ChatEngine.loginName = text; restoreState(); break;
            case IN_PASS: ChatEngine.setPassword(text); restoreState(); break;
            case IN_SEARCH:
                if (screenMode != 13) {
                    // Tasks here are made with false and started below.
                    task = new ServerTask(false, 2, 0L, text, null, 0, 0, null);
                    break;
                }
                // posts of the topic holding the text, newest first; an empty text shows them all
                topic.tags.removeAllElements();
                if (text.trim().length() > 0) topic.tags.addElement(text.trim());
                topic.timestamp = 0;
                pages.removeAllElements();
                task = new ServerTask(false, 17, topic.id, "", null, 0, 0, null);
                break;
            case IN_PHONE: task = new ServerTask(false, 3, 0L, text, null, 0, 0, null); break;
            case IN_NOTE: ChatEngine.currentUser.note = text; setStatus(18); break;
            case IN_LINE: sendLine(text); break;
            case IN_POST:
                // the new post is on the newest page
                topic.timestamp = 0;
                pages.removeAllElements();
                task = new ServerTask(false, 18, screenMode == 11 ? threadId : topic.id, text, null, 0, 0, null);
                break;
            // An empty list forwards nothing; otherwise the composer becomes the next screen.
            case IN_FORWARD: if (text.length() > 0) return forward(message, text); break;
            case IN_MOVE:
                long id = screenMode == 10 ? message.id : (sel() instanceof ItemInfo ? ((ItemInfo) sel()).id : 0);
                if (id > 0) task = new ServerTask(false, 22, id, text, null, 0, 0, null);
                break;
            case IN_FOLDER:
                try {
                    // A text that is not a number leaves task null, so nothing is fetched.
                    task = new ServerTask(false, 8, Long.parseLong(text), "", null, 0, 0, null);
                    FolderList fl = (FolderList) Display.getDisplay(CDService.app).getCurrent();
                    // The picked entry is read from FolderList while it is still the current
                    // screen.
                    friendFolder = (FolderEntry) fl.items.elementAt(fl.getSelectedIndex());
                } catch (Exception e) {}
                break;
        }
        // the task is started after the box has handed the display back to this screen
        if (task != null) {
            final ServerTask t = task;
            Display.getDisplay(CDService.app).callSerially(new Runnable() {
                public void run() {
                    t.start();
                }
            });
        }
        return this;
    }

    // Saves phone and password as records 2 and 3 of the account store and goes on.
    void login() {
        CDService.storeName = CDService.ACCOUNT_RECORD_STORE;
        CDService.openOrCreateStore();
        try {
            while (CDService.recordStore.getNumRecords() < 3) CDService.appendStringRecord("");
        } catch (Exception e) {}
        CDService.writeStringRecord(ChatEngine.loginName, 2);
        CDService.writeStringRecord(ChatEngine.getPassword(), 3);
        CDService.closeStore();
        boolean missing = ChatEngine.loginName.length() == 0 || ChatEngine.getPassword().length() == 0;
        if (screenMode == 17) {
            // The first run saves whether the login is missing, then loads resources on another
            // thread behind the splash.
            CDService.app.loginMissing = missing;
            show(new SplashCanvas());
            new Thread(new Runnable() {
                public void run() {
                    CDService.app.loadResources();
                }
            }).start();
        } else if (missing) {
            error("ENTERLOGIN");
        } else {
            showScreen(0, 0);
            new ServerTask(true, 0, 0L, "", null, 0, 0, null);
        }
    }

    void confirm(boolean yes) {
        ResultListener l = listener;
        listener = null;
        popState();
        // The listener's screen is shown first, then the mode beneath is rebuilt.
        if (l != null) show(l.onResult("", yes ? Command.OK : Command.BACK));
        restoreState();
    }

    void manyRecipients(boolean keep) {
        popState();
        if (composer != null) composer.requestSend(keep);
    }

    // saveSettings keeps the note of code 18 (options record 23); the code itself has no record.
    void setStatus(int code) {
        CDService.options.statusCode = code;
        CDService.options.saveSettings();
        ChatEngine.currentUser.status = (short) code;
        // Queued only when there is a session; offline, the code is only saved.
        if (ChatEngine.activeSession != null) ChatEngine.activeSession.queueStatus(0, code);
        // From the status list, goes back to where it was opened.
        if (screenMode == 4) popState();
        else restoreState();
    }

    void write(long id) {
        MessageComposer mc = new MessageComposer();
        mc.returnScreen = this;
        if (id == 0) {
            mc.setMode(MessageComposer.MODE_NEW);
        } else if (!mc.openWithRecipient("", "", id, null, "", MessageComposer.MODE_NEW)) {
            error("NETERROR");
            return;
        }
        composer = mc;
        show(mc);
    }

    // A reply goes to the sender's address (MODE_REPLY), shown by name.
    void reply(long id) {
        MessageComposer mc = new MessageComposer();
        mc.returnScreen = this;
        mc.openWithRecipient("", "", id, null, nameOf(id), MessageComposer.MODE_REPLY);
        composer = mc;
        show(mc);
    }

    // A forward (MODE_FORWARD, flag 2) of the text and attachments of d to the comma list ids: its
    // composer, which SelectionList makes current as the next screen.
    Displayable forward(Draft d, String ids) {
        MessageComposer mc = new MessageComposer();
        mc.returnScreen = this;
        mc.openWithRecipient(d.body, "", 0L, null, names(ids), MessageComposer.MODE_FORWARD);
        mc.recipientNumber = ids;
        for (int i = 0; i < d.attachments.size(); i++) mc.pictures.addElement(d.attachments.elementAt(i));
        composer = mc;
        return mc;
    }

    void editDraft(Draft d) {
        MessageComposer mc = new MessageComposer();
        mc.returnScreen = this;
        mc.openWithRecipient(d.body, "", 0L, null, "", MessageComposer.MODE_NEW);
        try {
            mc.setRecipients(d.target);
        } catch (Exception e) {
            mc.recipients.removeAllElements();
        }
        mc.refreshRecipients();
        // no recipient number: a draft without recipients asks for them
        mc.recipientNumber = "";
        // The draft's place in the list, -1 when it is not in it.
        mc.messageIndex = ChatEngine.drafts.indexOf(d);
        for (int i = 0; i < d.attachments.size(); i++) mc.pictures.addElement(d.attachments.elementAt(i));
        composer = mc;
        show(mc);
    }

    void sendDraft(Draft d) {
        // Both a target and a session are needed; nothing leaves the draft list until both hold.
        if (d.target.length() == 0) {
            error("ADDRECP");
            return;
        }
        if (ChatEngine.activeSession == null) {
            error("MAKECONNECTION");
            return;
        }
        d.recipients = d.target;
        // Queued, then dropped from the drafts and the store, before the sending screen.
        ChatEngine.activeSession.queue.queue.addElement(new Element(Element.TYPE_MAIL, d));
        ChatEngine.drafts.removeElement(d);
        CDService.app.rewriteStore(CDService.DRAFT_RECORD_STORE, ChatEngine.drafts);
        showScreen(20, 0);
    }

    // Deletes a message with the push connection's type 31 (MessageQueue kind 9; flags bit 2:
    // for good, else into the trash) and drops its row at once.
    void deleteMessage(long id, int flags) {
        if (ChatEngine.activeSession == null) {
            error("MAKECONNECTION");
            return;
        }
        ChatEngine.activeSession.queue.queue.addElement(new Element(Element.TYPE_DELETE, "" + id, flags));
        int unread = 0;
        for (int i = pageRows.size() - 1; i >= 0; i--)
            if (((ItemInfo) pageRows.elementAt(i)).id == id) {
                unread = ((ItemInfo) pageRows.elementAt(i)).flags & ItemInfo.FLAG_UNREAD;
                pageRows.removeElementAt(i);
            }
        if (pageTotal > 0) pageTotal--;
        // the page left empty gives way to the one before; MessageQueue reads the page again
        if (pageRows.size() == 0 && pageOffset > 0) pageOffset -= ChatEngine.pageSize;
        FolderEntry f = ChatEngine.findFolder(screenMode == 10 ? message.folderId : currentFolderId);
        if (f.totalCount > 0) f.totalCount--;
        if (f.unreadCount > 0) f.unreadCount -= unread;
        // the server moves it into the trash, unless it goes for good or was there, or is in a
        // friend's folder (none of ours: findFolder hands back a new entry)
        FolderEntry trash = ChatEngine.findFolderByType(FolderEntry.KIND_TRASH);
        if ((flags & 2) == 0 && trash != null && trash != f && ChatEngine.folders.contains(f)) {
            trash.totalCount++;
            trash.unreadCount += unread;
        }
        if (screenMode == 10) popState();
        else restoreState();
    }

    // Queues a chat line (MessageQueue kind 12, sent as type 39): target id (room, or peer of a
    // private chat), text, target name, type2 (1: private). Room lines come back from the server;
    // a private line is shown at once.
    void sendLine(String text) {
        Group g = currentConversation;
        if (g == null) return;
        if (ChatEngine.activeSession == null) {
            error("MAKECONNECTION");
            return;
        }
        boolean peer = g.peerId != 0;
        // A private line goes to the peer id, a room line to the room id.
        ChatEngine.activeSession.queue.queue.addElement(
            new Element(peer ? (int) g.peerId : g.id, text, g.name, peer ? 1 : 0));
        if (!peer) return;
        UserInfo r = new UserInfo();
        r.id = ChatEngine.currentUser.id;
        r.author = ChatEngine.currentUser.name;
        r.title = clock();
        r.text = text;
        r.color = chatColor;
        // The own private line is echoed with the clock as title and the blue arrow.
        r.image = arrowBlueImage;
        g.lines.addElement(r);
        scrolledUp = false;
        restoreState();
    }

    // The conversation for a chat line: a channel whose id is id; else, with bit 1 of type2 (a
    // private line), the private chat with peer id; else the tab of room id, opened again when it
    // was closed; else the current channel.
    Group getConversation(long id, int type2) {
        Group g;
        for (int i = 0; i < conversations.size(); i++) {
            g = (Group) conversations.elementAt(i);
            // A channel matches only a nonzero id.
            if (g.peerId == 0 && id != 0 && g.id == id) return g;
        }
        if ((type2 & 1) != 0) {
            for (int i = 0; i < conversations.size(); i++) {
                g = (Group) conversations.elementAt(i);
                if (g.peerId == id) return g;
            }
            g = new Group();
            // A new private chat has no name; A_PRIVATE gives it the contact's name.
            g.peerId = id;
            conversations.addElement(g);
            return g;
        }
        for (int i = 0; i < rooms.size(); i++) {
            g = (Group) rooms.elementAt(i);
            if (id != 0 && g.id == id) {
                // A room from the list is added as a tab when a line arrives for it.
                conversations.addElement(g);
                return g;
            }
        }
        if (currentConversation != null && currentConversation.peerId == 0 && conversations.contains(currentConversation))
            return currentConversation;
        for (int i = 0; i < conversations.size(); i++) {
            g = (Group) conversations.elementAt(i);
            if (g.peerId == 0) return g;
        }
        // With no channel at all, a new one named CHAT with this id is made.
        g = new Group();
        g.name = t("CHAT");
        g.id = (int) id;
        conversations.addElement(g);
        return g;
    }

    boolean hasConversation(long id) {
        for (int i = 0; i < conversations.size(); i++)
            if (id != 0 && ((Group) conversations.elementAt(i)).peerId == id) return true;
        return false;
    }

    void openConversation(Group g) {
        if (!conversations.contains(g)) conversations.addElement(g);
        currentConversation = g;
        // The tab index becomes the cursor of mode 27.
        showScreen(27, conversations.indexOf(g));
    }

    // The conversation of room id, made current before joining so that the room's user list
    // and lines land in it.
    Group channel(int id, String name) {
        Group g = null;
        for (int i = 0; i < conversations.size(); i++) {
            Group c = (Group) conversations.elementAt(i);
            if (c.peerId == 0 && c.id == id) g = c;
        }
        if (g == null) {
            g = new Group();
            g.name = name;
            g.id = id;
            conversations.addElement(g);
        }
        currentConversation = g;
        // The old participants belong to the previous room.
        participants.removeAllElements();
        return g;
    }

    // After joinRoom: the join on the push connection (answered with the user list), then the tab.
    void openChannel(Group g) {
        // Without a session only the tab is opened.
        if (ChatEngine.activeSession != null) ChatEngine.activeSession.queue.queue.addElement(new Element(Element.TYPE_JOIN, g));
        openConversation(g);
    }

    void openNotice() {
        Group g = noticeConversation;
        popState();
        if (g != null) openConversation(g);
    }

//#endregion
}
