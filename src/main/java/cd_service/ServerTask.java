package cd_service;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * One network job on its own thread behind the ProgressCanvas. Jobs run one at a time, because
 * every ChatEngine request waits for its own reply on the one main socket. When the job ends the
 * canvas shows the next screen (the main screen unless the job chose another), and a failed job
 * then shows ChatEngine.errorMessage.
 *
 * Codes: 0 connect; 1 refresh contacts; 2 search contacts (text); 3 add a contact by phone
 * (text); 4 load contact id (0: mainScreen.contact) with its avatar, into target (AvatarForm) or
 * mode 7; 5 send the profile (index 1: from Settings2) or the pending avatar, then show target;
 * 6 remove contact id; 7 reload own folders; 8 open page offset index of folder id; 9 open
 * message id; (10 unused: messages are deleted through the MessageQueue); 11 empty (extra != 0) or
 * delete folder id; 12 save FolderEntry target and refresh list, cursor index; 13 comments of
 * message id; 14 chat rooms; 15 join room id named text; 16 topics; 17 posts of topic id; 18 post
 * text to topic id (a comment to message id in mode 11); 19 rate post (or comment) id with extra;
 * 20 members of topic id; 21 block (extra 0) or unblock (extra 2) contact id, kept in the locked
 * ids; 22 move message id to the folder whose id is text.
 */
public class ServerTask implements Runnable {

    /**
     * Every task thread holds this monitor for its whole run, so jobs never overlap on the main
     * socket. Java promises no order among waiting threads, so jobs need not run in the order they
     * were started.
     */
    static final Object LOCK = new Object();

    int code;
    long id;
    String text;
    Vector list;
    int index;
    int extra;
    Object target;
    Displayable next;

    /**
     * With start false the caller must call start() or run() itself.
     */
    public ServerTask(boolean start, int code, long id, String text, Vector list, int index, int extra, Object target) {
        this.code = code;
        this.id = id;
        this.text = text;
        this.list = list;
        this.index = index;
        this.extra = extra;
        this.target = target;
        if (start) start();
    }

    void start() {
        new Thread(this).start();
    }

    /**
     * An interrupt is swallowed, so the sleep may end early.
     */
    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    public void run() {
        synchronized (LOCK) {
            ProgressCanvas canvas = CDService.canvas;
            // a previous task's canvas may still be switching to its next screen
            for (int i = 0; i < 50 && canvas.timer != null; i++) pause(100);
            // Cleared so that an empty message after a failure means no reason was given and a
            // default text is used.
            ChatEngine.errorMessage = "";
            next = CDService.mainScreen;
            // With no icon, 0 is passed instead of its height.
            canvas.start(canvas.icon == null ? 0 : canvas.icon.getHeight(), next,
                MenuCanvas.t(code == 0 ? "CONNECTING" : "WAIT"), false, true);
            canvas.phase = ProgressCanvas.STATE_RUN;
            Display.getDisplay(CDService.app).setCurrent(canvas);
            boolean ok = false;
            try {
                // A thrown exception leaves ok false, and its text becomes the alert message.
                ok = job();
            } catch (Exception e) {
                e.printStackTrace();
                ChatEngine.errorMessage = e.toString();
            }
            // Set before STATE_DONE so the canvas switches to the screen the job chose.
            canvas.nextScreen = next;
            canvas.phase = ProgressCanvas.STATE_DONE;
            // Waits up to 50 × 100 ms = 5 s for the canvas timer to stop, then 100 ms more, so the
            // alert is shown after the switch. The alert is shown while LOCK is still held.
            for (int i = 0; i < 50 && canvas.timer != null; i++) pause(100);
            pause(100);
            if (!ok) {
                String s = ChatEngine.errorMessage;
                if (s == null || s.length() == 0)
                    s = MenuCanvas.t(code == 0 ? "NETERROR" : (ChatEngine.isConnected() ? "ERROR" : "MAKECONNECTION"));
                CDService.showAlert(MenuCanvas.t("ERROR"), s, null);
            }
        }
    }

    // Shows mode on the main screen, rebuilding it when it is shown already.
    static void show(int mode) {
        MenuCanvas m = CDService.mainScreen;
        if (m.screenMode == mode) m.restoreState();
        else m.showScreen(mode, 0);
    }

    boolean job() {
        MenuCanvas m = CDService.mainScreen;
        Contact me = ChatEngine.currentUser;
        switch (code) {
            case 0:
                if (!ChatEngine.connect()) return false;
                m.restoreState();
                return true;
            case 1:
                if (!ChatEngine.refreshContacts()) return false;
                show(5);
                return true;
            case 2:
                if (!ChatEngine.searchContacts(text)) return false;
                show(6);
                return true;
            case 3:
                if (!ChatEngine.requestContact(text, 0, "")) return false;
                if (m.screenMode == 6 || m.screenMode == 7) m.popState();
                show(5);
                return true;
            case 4: {
                // A nonzero id replaces the contact with a new one that has only that id. With id
                // 0 the contact already on the main screen is reloaded.
                if (id != 0) {
                    m.contact = new Contact();
                    m.contact.id = id;
                }
                Contact c = m.contact;
                boolean ok = true;
                // The user's own card is filled from local data without a request.
                if (c.id == me.id) ChatEngine.fillContact(c);
                else ok = ChatEngine.loadContact(c);
                // An AvatarForm target is refreshed and shown even when the load failed.
                if (target instanceof AvatarForm) {
                    ((AvatarForm) target).refreshAvatar();
                    next = (Displayable) target;
                } else if (ok) {
                    show(7);
                }
                return ok;
            }
            case 5: {
                boolean ok = ChatEngine.saveProfile();
                // The form keeps its values only after the server has accepted them.
                if (ok && index == 1) CDService.profileForm.saveProfile();
                if (target instanceof Displayable) next = (Displayable) target;
                else if (index == 1) next = ok ? CDService.profileForm.previousScreen : CDService.profileForm;
                if (next == null) next = m;
                return ok;
            }
            case 6:
                if (!ChatEngine.requestContact("" + id, 2, "")) return false;
                if (m.screenMode == 7) m.popState();
                show(5);
                return true;
            case 7:
                if (!ChatEngine.fetchFolders(me.id, ChatEngine.folders)) return false;
                ChatEngine.loadFolders(me.id, m.folders);
                show(1);
                return true;
            case 8:
                // The folder, offset and total change only after a good fetch, so a failed page
                // keeps the old one.
                if (!ChatEngine.fetchMessages(id, index, 0, m.pageRows)) return false;
                m.currentFolderId = id;
                m.pageOffset = index;
                m.pageTotal = ChatEngine.folderTotal;
                show(9);
                return true;
            case 9: {
                Draft d = new Draft();
                if (!ChatEngine.fetchRecord(id, d)) return false;
                // the server has marked the mail read: its row (flags bit 1: unread) and the new
                // mail it came in as are told, and its folder once
                boolean unread = false;
                if (target instanceof ItemInfo && (((ItemInfo) target).flags & ItemInfo.FLAG_UNREAD) != 0) {
                    ((ItemInfo) target).flags &= ~ItemInfo.FLAG_UNREAD;
                    unread = true;
                }
                // Walks backwards so that removing an entry skips none. Every duplicate of the id
                // goes.
                for (int i = m.newMail.size() - 1; i >= 0; i--) {
                    if (((Draft) m.newMail.elementAt(i)).id == id) {
                        m.newMail.removeElementAt(i);
                        unread = true;
                    }
                }
                FolderEntry f = ChatEngine.findFolder(m.currentFolderId);
                // Decremented at most once per open and never below 0.
                if (unread && f.unreadCount > 0) f.unreadCount--;
                m.message = d;
                show(10);
                return true;
            }
            case 11:
                if (!ChatEngine.clearFolder(id, extra)) return false;
                ChatEngine.loadFolders(me.id, m.folders);
                show(1);
                // The cursor is set after show(1), and restoreState then rebuilds the list at that
                // row.
                m.cursor = index;
                m.restoreState();
                return true;
            case 12: {
                boolean ok = ChatEngine.saveFolder((FolderEntry) target);
                Vector v = list != null ? list : m.folders;
                // Reloaded even when the save failed, so the list shows the stored folders. A
                // failed save still shows the alert.
                ChatEngine.loadFolders(me.id, v);
                show(1);
                m.cursor = index;
                m.restoreState();
                return ok;
            }
            case 13:
                m.threadId = id;
                if (!ChatEngine.fetchThread(id, 0, 0, m.thread)) return false;
                show(11);
                return true;
            case 14:
                if (!ChatEngine.fetchRooms(0, m.rooms)) return false;
                show(26);
                return true;
            case 15: {
                Group g = m.channel((int) id, text);
                if (!ChatEngine.joinRoom((int) id, 0)) {
                    // A room that failed to join and has no lines is dropped, so no empty tab
                    // remains. A conversation that already has lines is kept.
                    if (g.lines.size() == 0) m.conversations.removeElement(g);
                    return false;
                }
                m.openChannel(g);
                return true;
            }
            case 16:
                if (!ChatEngine.fetchTopics(0, ChatEngine.topics)) return false;
                show(12);
                return true;
            case 17:
                m.topic.id = id;
                if (!ChatEngine.fetchPosts(m.topic, m.posts)) return false;
                show(13);
                return true;
            case 18:
                if (!ChatEngine.sendPost(id, text, 0)) return false;
                // In mode 11, id is the message being commented on, so its thread is reloaded
                // instead of the topic.
                if (m.screenMode == 11) {
                    if (!ChatEngine.fetchThread(id, 0, 0, m.thread)) return false;
                    show(11);
                    return true;
                }
                if (!ChatEngine.fetchPosts(m.topic, m.posts)) return false;
                show(13);
                return true;
            case 19:
                if (!ChatEngine.ratePost(id, extra)) return false;
                // The rating is already stored, so a failed reload does not turn the job into a
                // failure.
                if (m.screenMode == 11) ChatEngine.fetchThread(m.threadId, 0, 0, m.thread);
                else ChatEngine.fetchPosts(m.topic, m.posts);
                show(m.screenMode == 11 ? 11 : 13);
                return true;
            case 20:
                if (!ChatEngine.fetchMembers(id, m.members)) return false;
                show(14);
                return true;
            case 21:
                if (!ChatEngine.blockContacts("" + id, extra, "")) return false;
                // extra 0 means locked. The local list is touched only when it differs.
                if (CDService.app.isLocked(id) != (extra == 0)) CDService.app.updateLockedId(id, extra == 0);
                m.restoreState();
                return true;
            case 22:
                // text must be a decimal folder id. Otherwise parseLong throws, and run shows that
                // exception.
                if (!ChatEngine.sendMessageAction(1, Long.parseLong(text), "", id, "")) return false;
                ChatEngine.findFolder(Long.parseLong(text)).totalCount++;
                if (m.screenMode == 10) m.popState();
                // Outside the message list the page is not reloaded.
                if (m.screenMode != 9) return true;
                if (!ChatEngine.fetchMessages(m.currentFolderId, m.pageOffset, 0, m.pageRows)) return false;
                m.pageTotal = ChatEngine.folderTotal;
                show(9);
                return true;
        }
        // Code 10 and unknown codes fail with the default message.
        return false;
    }
}
