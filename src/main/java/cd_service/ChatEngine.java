/*
 * Keeps the client's whole connection to the chat server as static state and wraps each server
 * request in a blocking write-then-read exchange over one socket. Requests are built as Message
 * objects of typed, keyed fields. writeBytes sends them, and readPacket answers with a packet
 * whose 12-byte header carries the total length. A failed write or empty read usually calls
 * disconnect, which resets the state to idle and closes the streams, while a reply of type 20
 * becomes errorMessage and errorCode through handleError. connect must run first: it logs in, keys
 * the shared cipher and only then sets the connected state that most requests check. Replies fill
 * shared vectors and currentUser, which other classes read.
 */
package cd_service;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class acts as a single shared session: the state fields below are
 * read and written by request methods and by screens in CDService without any locking.
 */
public class ChatEngine {
    /**
     * Sent as the only field of the first login packet in connect, encoded with the platform
     * default charset rather than UTF-8.
     */
    public static String loginName = "";
    /**
     * Used in connect to decrypt the server's challenge, so it must be set through setPassword
     * before connecting.
     */
    private static String password = "";
    /**
     * Filled only by handleError from an error reply (type 20); it starts each error at the
     * fallback text and its code at zero.
     */
    public static String errorMessage = "";
    public static String serverAddress = "";
    public static int errorCode = 0;
    /**
     * writeBytes sets this back to zero on every send; nothing in this class counts it up.
     */
    public static int idleTicks = 0;
    /**
     * Set from key 22 of a profile reply while parseContact walks it.
     */
    public static String latestVersion = "";

    /**
     * Values for connectionState: idle after disconnect, busy while connect is running, connected
     * after a full login, and closed after certain rejected logins.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_BUSY = 3;
    public static final int STATE_CLOSED = 4;

    public static final int FLAG_SYNC = 1;
    public static final int FLAG_FULL = 2;

    /**
     * Traffic counters grow in writeBytes, readPacket and openSocket; they are never reset here.
     */
    public static int bytesReceived = 0;
    public static int bytesSent = 0;
    /**
     * Sent as the page length in message and thread listing requests.
     */
    public static short pageSize = 10;
    /**
     * Raised while connect opens the socket and lowered once the socket is open.
     */
    public static boolean loggingIn = false;

    /**
     * history holds at most five recent Drafts (see addRecord); findRecord and updateStatus search
     * it before recentRecords.
     */
    public static Vector drafts = new Vector();
    public static Vector recentRecords = new Vector();
    /**
     * Replaced by fetchFolders with the current user's folders after login and after saveFolder;
     * the folder lookups search it.
     */
    public static Vector folders = new Vector();
    /**
     * parseContactList clears and refills contacts and pinnedContacts together, splitting entries
     * by flag bit 4.
     */
    public static Vector contacts = new Vector();
    public static Vector lockedIds = new Vector();
    public static Vector pinnedContacts = new Vector();

    /**
     * Filled at login by fetchTopics and searched by findTopic.
     */
    public static Vector topics = new Vector();
    /**
     * Rebuilt on each successful login from the server's profile reply; getContact returns this
     * object itself when asked for the user's own id.
     */
    public static Contact currentUser = new Contact();
    /**
     * Percentage shown during network work: readPacket sets it per byte received and connect sets
     * fixed steps of 20, 50, 70 and 100.
     */
    public static int progress;

    /**
     * Cleared at the start of each readPacket and checked after every body byte, so setting it
     * mid-read makes readPacket return null.
     */
    public static boolean cancelled;

    /**
     * Item total from the last message listing; commentCount is the total from the last thread
     * listing.
     */
    public static long folderTotal = 0;
    public static long commentCount = 0;

    public static Vector history = new Vector();
    /**
     * Keyed in connect with the key derived from the login challenge.
     */
    public static Cipher cipher = new Cipher();
    /**
     * The screen size and colour count are only reported to the server, joined into the
     * device-information field during login.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int colorCount = 0;

    public static String photoFormat = "";

    /**
     * Created at the end of a successful login and flagged as stopped by disconnect.
     */
    public static NetworkThread activeSession = null;

    static SocketConnection socket = null;
    static InputStream inputStream = null;
    static OutputStream outputStream = null;
    /**
     * Guards connect against re-entry: while busy, another connect call returns false at once.
     */
    static int connectionState = STATE_IDLE;
    /**
     * Key recovered from the login challenge; it is also handed to NetworkClient as its session
     * key.
     */
    static byte[] derivedKey = null;

    /**
     * Only stored; it takes effect at the next connect.
     */
    public static void setPassword(String newPassword) {
        password = newPassword;
    }

    public static String getPassword() {
        return password;
    }

    /**
     * Never throws: a decoding failure prints the exception and yields an empty string, so parsers
     * continue with an empty field.
     */
    public static String decodeUtf8(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.getMessage());
            return "";
        }
    }

    /**
     * Copies the key's UTF-8 bytes into a zero-filled 32-byte buffer, so shorter keys are padded
     * with zeros; a key longer than 32 bytes makes arraycopy throw an index exception, which is
     * not caught here. A fresh Cipher is used, leaving the shared one untouched.
     */
    public static byte[] encryptWithKey(byte[] data, String key) {
        Cipher cipher = new Cipher();
        byte[] keyBytes = new byte[32];
        try {
            System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, key.getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
        }
        cipher.setKey(keyBytes);
        return cipher.encrypt(data);
    }

    /**
     * Mirrors encryptWithKey with the same 32-byte zero-padded key and a fresh Cipher, but calls
     * decrypt; connect uses it for both steps of the login handshake.
     */
    public static byte[] decryptWithKey(byte[] data, String key) {
        Cipher cipher = new Cipher();
        byte[] keyBytes = new byte[32];
        try {
            System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, key.getBytes("UTF-8").length);
        } catch (UnsupportedEncodingException e) {
        }
        cipher.setKey(keyBytes);
        return cipher.decrypt(data);
    }

    /**
     * Little-endian: the low byte comes first, so 0x0102 becomes {0x02, 0x01}.
     */
    static byte[] shortToBytes(short i) {
        byte[] result = new byte[2];
        for (int j = 0; j < result.length; j++) {
            result[j] = (byte) (i >> (8 * j));
        }
        return result;
    }

    /**
     * Little-endian over four bytes: 258 (0x00000102) becomes {0x02, 0x01, 0x00, 0x00}.
     */
    static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        for (int j = 0; j < result.length; j++) {
            result[j] = (byte) (i >> (8 * j));
        }
        return result;
    }

    /**
     * Little-endian over eight bytes, matching bytesToLong.
     */
    static byte[] longToBytes(long l) {
        byte[] result = new byte[8];
        for (int j = 0; j < 8; j++) {
            result[j] = (byte) (l >> (8 * j));
        }
        return result;
    }

    /**
     * Reads the first two bytes little-endian. Java bytes are signed, so a negative byte is lifted
     * by 256 before shifting: {0xFF, 0x00} gives 255, not -1. Fewer than two bytes throws an index
     * exception.
     */
    static short bytesToShort(byte[] b) {
        int val = 0;
        for (int i = 0; i < 2; i++) {
            int bVal = b[i];
            if (bVal < 0) {
                bVal = 256 + b[i];
            }
            val += bVal << (8 * i);
        }
        return (short) val;
    }

    /**
     * Same lifting over four bytes; the last shift can move a high byte into the sign bit, so
     * {0x00,0x00,0x00,0x80} yields a negative int. Needs at least four bytes.
     */
    static int bytesToInt(byte[] b) {
        int val = 0;
        for (int i = 0; i < 4; i++) {
            int bVal = b[i];
            if (bVal < 0) {
                bVal = 256 + b[i];
            }
            val += bVal << (8 * i);
        }
        return val;
    }

    /**
     * Same decoding over eight bytes into a long; the array must hold at least eight bytes or
     * indexing throws.
     */
    static long bytesToLong(byte[] b) {
        long val = 0;
        for (int i = 0; i < 8; i++) {
            long bVal = b[i];
            if (bVal < 0) {
                bVal = 256 + b[i];
            }
            val += bVal << (8 * i);
        }
        return val;
    }

    /**
     * Parses "day.month.year", for example "5.3.2009" into 5 March 2009, onto the current time of
     * day. A missing dot or a non-number throws, which parseContact swallows per field.
     */
    static Date parseDate(String text) {
        Calendar calendar = Calendar.getInstance();
        int i = text.indexOf(".");
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(0, i)));
        text = text.substring(i + 1);
        i = text.indexOf(".");
        // Calendar months count from zero, hence the minus one.
        calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(0, i)) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(i + 1)));
        return calendar.getTime();
    }

    /**
     * Builds "dd.mm.yyyy" for the profile's birth date; a null date yields an empty string.
     */
    static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String s = calendar.get(Calendar.DAY_OF_MONTH) + ".";
        // A one-digit day gives a two-character string such as "5.", which is padded to "05.".
        if (s.length() < 3) {
            s = "0" + s;
        }
        // t is only measured: when the month has one digit a "0" is appended before the month is
        // added, so March becomes "03".
        String t = (calendar.get(Calendar.MONTH) + 1) + ".";
        if (t.length() < 3) {
            s += "0";
        }
        int year = calendar.get(Calendar.YEAR);
        if (year > 2010) {
            year -= 100;
        }
        return s + (calendar.get(Calendar.MONTH) + 1) + "." + year;
    }

    /**
     * Looks in history first, then recentRecords, and returns the first Draft with that id, or
     * null.
     */
    static Draft findRecord(long id) {
        for (int i = 0; i < history.size(); i++) {
            Draft r = (Draft) history.elementAt(i);
            if (id == r.id) {
                return r;
            }
        }
        for (int i = 0; i < recentRecords.size(); i++) {
            Draft r = (Draft) recentRecords.elementAt(i);
            if (id == r.id) {
                return r;
            }
        }
        return null;
    }

    /**
     * Pushes a new status to every in-memory copy of an item: the message open on the main screen,
     * its row in the page list, and the matching Draft in history and recentRecords. At most one
     * match per list is changed.
     */
    static void updateStatus(long id, int status) {
        try {
            // Wrapped because the main screen or its current message may be absent; a failure here
            // must not stop the list updates below.
            if (CDService.mainScreen.currentMessage().id == id) {
                CDService.mainScreen.currentMessage().status = status;
            }
        } catch (Exception ex) {
        }
        try {
            for (int i = 0; i < CDService.mainScreen.pageRows.size(); i++) {
                ItemInfo item = (ItemInfo) CDService.mainScreen.pageRows.elementAt(i);
                if (item.id == id) {
                    item.status = status;
                    break;
                }
            }
        } catch (Exception ex) {
        }
        for (int i = 0; i < history.size(); i++) {
            Draft r = (Draft) history.elementAt(i);
            if (id == r.id) {
                r.status = status;
                break;
            }
        }
        for (int i = 0; i < recentRecords.size(); i++) {
            Draft r = (Draft) recentRecords.elementAt(i);
            if (id == r.id) {
                r.status = status;
                break;
            }
        }
    }

    /**
     * Drops the first matching Draft from history, then returns whatever the app's stored-message
     * removal reports; the history removal does not affect the result.
     */
    static boolean removeRecord(long id) {
        for (int i = 0; i < history.size(); i++) {
            Draft r = (Draft) history.elementAt(i);
            if (r.id == id) {
                history.removeElementAt(i);
                break;
            }
        }
        return CDService.app.removeMessage(id);
    }

    /**
     * Records whose flags have bit 0x80 or 0x100 set are neither kept nor saved.
     */
    static void addRecord(Draft r, boolean save) {
        if ((r.flags & 0x180) > 0) {
            return;
        }
        // Trims from the oldest end down to four before adding, so history never exceeds five:
        // with five entries one is removed and the new one makes five again.
        while (history.size() > 4) {
            history.removeElementAt(0);
        }
        history.addElement(r);
        if (save) {
            CDService.app.saveMessage(r);
        }
    }

    /**
     * Treats time as milliseconds since the epoch, as Date.setTime does.
     */
    static String formatTimestamp(long time) {
        Date d = new Date();
        d.setTime(time);
        return formatDateTime(d);
    }

    /**
     * Builds "H:mm dd.mm.yyyy", for example "15:07 05.03.2009"; the hour is not zero-padded. A
     * null date yields an empty string.
     */
    static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String s = calendar.get(Calendar.DAY_OF_MONTH) + ".";
        if (s.length() < 3) {
            s = "0" + s;
        }
        String t = (calendar.get(Calendar.MONTH) + 1) + ".";
        if (t.length() < 3) {
            s += "0";
        }
        String minute = calendar.get(Calendar.MINUTE) + "";
        if (minute.length() < 2) {
            minute = "0" + minute;
        }
        // HOUR is on the 12-hour clock, so the AM_PM field rebuilds a 24-hour value: 3 PM arrives
        // as hour 3 with PM set and becomes 15.
        int hour = calendar.get(Calendar.HOUR);
        if (calendar.get(Calendar.AM_PM) > 0) {
            if (hour != 12) {
                hour += 12;
            }
        } else {
            if (hour == 12) {
                hour = 0;
            }
        }
        return hour + ":" + minute + " " + s + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
    }

    public static boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    /**
     * Sends a type-12 request carrying only key 5 with the new password. Any reply other than type
     * 30, or any I/O failure, ends in disconnect and false.
     */
    public static boolean sendPassword(String password) {
        if (!isConnected()) {
            return false;
        }

        Message msg = new Message();
        msg.type = 12;
        try {
            msg.addField(0, 5, password.getBytes("UTF-8"));

            if (!writeBytes(msg.toBytes())) {
                disconnect();
                return false;
            }

            byte[] bytes = readPacket(true);
            if (bytes == null) {
                disconnect();
                return false;
            }

            msg.parse(bytes);
            if (msg.type == 30) {
                return true;
            }
            disconnect();
            return false;
        } catch (UnsupportedEncodingException ex) {
            disconnect();
            return false;
        }
    }

    /**
     * Counts how often ch occurs; for example "a,b,c" with ',' gives 2.
     */
    public static int countChar(String text, char ch) {
        int count = 0;
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ch) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sends a type-18 request with the comma-separated names, the flags and an optional target. On
     * success the blocked folder's total is adjusted locally instead of refetched.
     */
    public static boolean blockContacts(String names, int flags, String target) {
        if (!isConnected()) {
            return false;
        }

        Message msg = new Message();
        msg.type = 18;
        try {
            msg.addField(0, 0, names.getBytes("UTF-8"));
            msg.addField(1, 1, intToBytes(flags));

            // The target field is added only when non-empty, so the server sees two or three
            // fields.
            if (target != null && target.compareTo("") != 0) {
                msg.addField(0, 2, target.getBytes("UTF-8"));
            }
        } catch (Exception ex) {
        }

        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }

        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }

        // If no blocked folder exists, findFolderByType returns a fresh entry and the count change
        // is lost.
        FolderEntry entry = findFolderByType(FolderEntry.KIND_BLOCKED);
        // One more name than commas: "a,b,c" counts as 3. Flag bit 2 clear adds them to the total,
        // set subtracts them.
        if ((flags & 2) == 0) {
            entry.totalCount += countChar(names, ',') + 1;
        } else {
            entry.totalCount -= countChar(names, ',') + 1;
        }

        return true;
    }

    /**
     * Sends a type-16 request for the folder id, then mirrors the result locally: with flags zero
     * the folder is removed from the list, otherwise its counts are cleared.
     */
    public static boolean clearFolder(long id, int flags) {
        if (!isConnected()) {
            return false;
        }

        Message msg = new Message();
        msg.type = 16;
        try {
            msg.addField(3, 0, longToBytes(id));
            msg.addField(1, 1, intToBytes(flags));
        } catch (Exception ex) {
        }

        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }

        if (flags == 0) {
            for (int i = 0; i < folders.size(); i++) {
                FolderEntry entry = (FolderEntry) folders.elementAt(i);
                if (entry.folderId == id) {
                    folders.removeElementAt(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < folders.size(); i++) {
                FolderEntry entry = (FolderEntry) folders.elementAt(i);
                if (entry.folderId == id) {
                    // Unless flag bit 2 is set, the cleared counts move to the trash folder,
                    // except when the cleared folder is the trash itself, which would only double
                    // them.
                    if ((flags & 2) == 0) {
                        FolderEntry e = findFolderByType(FolderEntry.KIND_TRASH);
                        if (id != e.folderId) {
                            e.totalCount += entry.totalCount;
                            e.unreadCount += entry.unreadCount;
                        }
                    }
                    entry.totalCount = 0;
                    entry.unreadCount = 0;
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Appends a Draft's outgoing fields to msg: recipients, address, body and subject as text,
     * attachment count as a short, flags as an int. Each attachment then adds a name under key 0
     * and its data under key 1, using the attachment's own type as the field kind.
     */
    public static void writeRecord(Message msg, Draft r) {
        try {
            msg.addField(0, 0, r.recipients.getBytes("UTF-8"));
            msg.addField(0, 1, r.address.getBytes("UTF-8"));
            msg.addField(0, 2, r.body.getBytes("UTF-8"));
            msg.addField(0, 3, r.subject.getBytes("UTF-8"));

            msg.addField(2, 4, shortToBytes((short) r.attachments.size()));

            msg.addField(1, 5, intToBytes(r.flags));

            for (int i = 0; i < r.attachments.size(); i++) {
                Packet p = (Packet) r.attachments.elementAt(i);
                msg.addField(0, 0, p.name.getBytes("UTF-8"));
                msg.addField(p.type, 1, p.data);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds contacts and pinnedContacts from a type-6 reply; other types leave both lists
     * untouched.
     */
    public static void parseContactList(Message msgData) {
        if (msgData.type != 6) {
            return;
        }
        // When connected, the serialized reply is also passed to CDService.swapStoreData before
        // the lists are rebuilt.
        if (isConnected()) {
            CDService.swapStoreData(msgData.serialize(false), true);
        }

        pinnedContacts.setSize(0);
        contacts.setSize(0);
        // Records form groups: a key-0 chunk holds a contact id and starts the group, and
        // following chunks with non-zero keys fill its fields until the next key-0 chunk. Parsing
        // stops at the first chunk that is not key 0 where a group should begin.
        for (int i = 0; i < msgData.records.size();) {
            Contact contact = new Contact();
            Chunk r = (Chunk) msgData.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            contact.id = bytesToLong(r.data);
            i++;
            for (; i < msgData.records.size(); i++) {
                r = (Chunk) msgData.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            contact.name = decodeUtf8(r.data);
                            break;
                        case 2:
                            contact.address = decodeUtf8(r.data);
                            break;
                        case 3:
                            contact.flags = bytesToInt(r.data);
                            break;
                        case 4:
                            contact.unreadCount = bytesToInt(r.data);
                            break;
                        case 5:
                            contact.time = bytesToLong(r.data);
                            break;
                        case 6:
                            contact.status = bytesToShort(r.data);
                            break;
                        case 7:
                            contact.note = decodeUtf8(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            // Flag bit 4 puts a contact into pinnedContacts instead of contacts, so each contact
            // lands in exactly one list.
            if ((contact.flags & 4) > 0) {
                pinnedContacts.addElement(contact);
            } else {
                contacts.addElement(contact);
            }
        }
    }

    /**
     * Requests the topic list with type 40; the reply must echo type 40, anything else goes to
     * handleError. The response vector is emptied first, so it is empty on every failure.
     */
    public static boolean fetchTopics(int flags, Vector response) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 40;

        msg.addField(1, 0, intToBytes(flags));

        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 40) {
            handleError(msg);
            return false;
        }
        parseTopics(msg, response);

        return true;
    }

    /**
     * Sends a type-41 action with folder id, address, message id and text; any reply other than an
     * error counts as success. A null address or text stops encoding at that field, silently.
     */
    public static boolean sendMessageAction(int action, long folderId, String address, long messageId, String text) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 41;
        try {
            msg.addField(1, 0, intToBytes(action));
            msg.addField(3, 1, longToBytes(folderId));
            msg.addField(0, 2, address.getBytes("UTF-8"));
            msg.addField(3, 3, longToBytes(messageId));
            msg.addField(0, 4, text.getBytes("UTF-8"));
        } catch (Exception ex) {
        }

        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }
        return true;
    }

    /**
     * Returns a new blank Contact when no topic matches, never null.
     */
    static Contact findTopic(long id) {
        for (int i = 0; i < topics.size(); i++) {
            Contact item = (Contact) topics.elementAt(i);
            if (item.id == id) {
                return item;
            }
        }
        return new Contact();
    }

    /**
     * Fills response with topics using the same id-then-fields grouping as parseContactList,
     * taking only name (key 1) and time (key 2). When connected, the serialized reply goes to
     * swapStoreData with false.
     */
    public static void parseTopics(Message msgData, Vector response) {
        response.setSize(0);
        if (isConnected()) {
            CDService.swapStoreData(msgData.serialize(false), false);
        }

        for (int i = 0; i < msgData.records.size();) {
            Contact item = new Contact();
            Chunk r = (Chunk) msgData.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            item.id = bytesToLong(r.data);
            i++;
            for (; i < msgData.records.size(); i++) {
                r = (Chunk) msgData.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            item.name = decodeUtf8(r.data);
                            break;
                        case 2:
                            item.time = bytesToLong(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            response.addElement(item);
        }
    }

    /**
     * Requests the members of an item with type 32; the reply must echo 32. Each member gets its
     * id, name and flags through the usual grouping.
     */
    public static boolean fetchMembers(long id, Vector response) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 32;
        msg.addField(3, 0, longToBytes(id));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 32) {
            handleError(msg);
            return false;
        }
        for (int i = 0; i < msg.records.size();) {
            Contact item = new Contact();
            Chunk r = (Chunk) msg.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            item.id = bytesToLong(r.data);
            i++;
            for (; i < msg.records.size(); i++) {
                r = (Chunk) msg.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            item.name = decodeUtf8(r.data);
                            break;
                        case 2:
                            item.flags = bytesToInt(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            response.addElement(item);
        }
        return true;
    }

    /**
     * Requests the contact list with type 6 and rebuilds both contact lists from a type-6 reply.
     */
    public static boolean refreshContacts() {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 6;
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 6) {
            handleError(msg);
            return false;
        }
        parseContactList(msg);
        return true;
    }

    /**
     * Requests posts with type 33 for the query's id and timestamp, adding each tag as a text
     * field. The first response element is a header built from fixed record positions 0 to 4,
     * followed by one element per post.
     */
    public static boolean fetchPosts(UserInfo query, Vector response) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 33;
        msg.addField(3, 0, longToBytes(query.id));
        msg.addField(3, 1, longToBytes(query.timestamp));
        for (int i = 0; i < query.tags.size(); i++) {
            try {
                msg.addField(0, 0, ((String) query.tags.elementAt(i)).getBytes("UTF-8"));
            } catch (Exception ex) {
            }
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }
        // The header is marked with type 222 so callers can tell it from posts.
        UserInfo header = new UserInfo();
        try {
            header.id = bytesToLong(((Chunk) msg.records.elementAt(0)).data);
            header.type = 222;
            // -123321 marks "no background colour"
            header.backgroundColor = -123321;
            header.color = CDService.mainScreen.textColor;
            header.timestamp = bytesToLong(((Chunk) msg.records.elementAt(1)).data);
            header.onlineCount = bytesToInt(((Chunk) msg.records.elementAt(2)).data);
            header.text = decodeUtf8(((Chunk) msg.records.elementAt(3)).data);
            // Record 4 is "first:last:total", for example "100:120:57" giving firstId 100, lastId
            // 120 and total 57.
            String range = decodeUtf8(((Chunk) msg.records.elementAt(4)).data);
            header.firstId = Long.parseLong(StringUtil.segmentAt(range, ":", 0));
            header.lastId = Long.parseLong(StringUtil.segmentAt(range, ":", 1));
            header.total = Integer.parseInt(StringUtil.segmentAt(range, ":", 2));
            response.addElement(header);
            // Post records start at index 5; only text records (kind 0) become posts, and any
            // other kind is skipped with a log line.
            for (int i = 5; i < msg.records.size(); i++) {
                Chunk r = (Chunk) msg.records.elementAt(i);
                if (r.kind != 0) {
                    System.out.println("There is some strange packet with type: " + r.kind);
                } else {
                    UserInfo post = new UserInfo();
                    post.text = decodeUtf8(r.data);
                    // Each post packs its fields into one string separated by "*_^_*": 0 id, 1
                    // timestamp, 2 type, 3 text, 4 author, 5 level, 6 author flags, 7 background
                    // colour, 8 text colour.
                    post.type = Short.parseShort(StringUtil.segmentAt(post.text, "*_^_*", 2));
                    String textColor = StringUtil.segmentAt(post.text, "*_^_*", 8);
                    if (textColor.compareTo("") == 0) {
                        post.color = CDService.mainScreen.textColor;
                    } else {
                        // Colours are hexadecimal: "ff0000" gives 0xFF0000. An empty field falls
                        // back to the screen's text colour.
                        post.color = Integer.parseInt(textColor, 16);
                    }
                    String backgroundColor = StringUtil.segmentAt(post.text, "*_^_*", 7);
                    if (backgroundColor.compareTo("") == 0) {
                        post.backgroundColor = -123321;
                    } else {
                        post.backgroundColor = Integer.parseInt(backgroundColor, 16);
                    }
                    post.authorFlags = Integer.parseInt(StringUtil.segmentAt(post.text, "*_^_*", 6));
                    post.authorLevel = Integer.parseInt(StringUtil.segmentAt(post.text, "*_^_*", 5));
                    post.id = Long.parseLong(StringUtil.segmentAt(post.text, "*_^_*", 0));
                    post.timestamp = Long.parseLong(StringUtil.segmentAt(post.text, "*_^_*", 1));
                    post.author = StringUtil.segmentAt(post.text, "*_^_*", 4);
                    post.text = StringUtil.segmentAt(post.text, "*_^_*", 3);
                    if (post.type == 7 || post.type == 14) {
                        // the image follows as the next record
                        i++;
                        // Advancing i here also keeps the outer loop from parsing the image record
                        // as a post; a missing image record throws into the catch below.
                        Chunk imageChunk = (Chunk) msg.records.elementAt(i);
                        post.image = Image.createImage(imageChunk.data, 0, imageChunk.data.length);
                    }
                    response.addElement(post);
                }
            }
        } catch (Exception ex) {
            // A parse failure ends all further parsing, yet the method still returns true with
            // whatever elements were added before it.
            ex.printStackTrace();
            System.out.println(ex.getMessage());
        }
        return true;
    }

    /**
     * Sends a type-12 profile update. Without pending avatar data it sends every profile form
     * field; with avatar data it sends only the image under key 6, using avatarType as its kind.
     * Success is a type-30 reply.
     */
    public static boolean saveProfile() {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 12;
        try {
            if (currentUser.avatarData == null) {
                msg.addField(0, 0, CDService.profileForm.screenNameField.getString().getBytes("UTF-8"));
                msg.addField(0, 9, CDService.profileForm.nameField.getString().getBytes("UTF-8"));
                msg.addField(0, 10, CDService.profileForm.lastNameField.getString().getBytes("UTF-8"));
                msg.addField(2, 17, shortToBytes((short) CDService.profileForm.sexGroup.getSelectedIndex()));
                // The birth date goes as "dd.mm.yyyy" text from formatDate, encoded with the
                // default charset.
                msg.addField(0, 11, formatDate(CDService.profileForm.birthDateField.getDate()).getBytes());
                msg.addField(0, 14, CDService.profileForm.cityField.getString().getBytes("UTF-8"));
                msg.addField(0, 15, CDService.profileForm.countryField.getString().getBytes("UTF-8"));
                msg.addField(0, 16, CDService.profileForm.regionField.getString().getBytes("UTF-8"));
                msg.addField(0, 18, CDService.profileForm.addTextField.getString().getBytes("UTF-8"));
                msg.addField(0, 19, CDService.profileForm.positionField.getString().getBytes("UTF-8"));
                msg.addField(0, 20, CDService.profileForm.hobbiesField.getString().getBytes("UTF-8"));
                msg.addField(0, 23, CDService.profileForm.statusTextField.getString().getBytes("UTF-8"));
                // Builds the privacy bit mask that updateProfileForm decodes: 1 hide me, 2 public,
                // 4 the eat-meat option, 8 mass messages, 0x10 hide contacts, 0x20 don't inform.
                int options = 0;
                if (CDService.profileForm.hideMeGroup.isSelected(0)) {
                    options = 1;
                }
                if (CDService.profileForm.publicManGroup.isSelected(0)) {
                    options |= 2;
                }
                if (CDService.profileForm.eatMeatGroup.isSelected(0)) {
                    options |= 4;
                }
                if (CDService.profileForm.massMsgGroup.isSelected(0)) {
                    options |= 8;
                }
                if (CDService.profileForm.hideContactsGroup.isSelected(0)) {
                    options |= 0x10;
                }
                if (CDService.profileForm.dontInformGroup.isSelected(0)) {
                    options |= 0x20;
                }
                msg.addField(1, 24, intToBytes(options));
                msg.addField(0, 25, CDService.profileForm.signatureField.getString().getBytes("UTF-8"));
            } else {
                msg.addField(currentUser.avatarType, 6, currentUser.avatarData);
            }
            if (!writeBytes(msg.toBytes())) {
                disconnect();
                return false;
            }
            byte[] bytes = readPacket(true);
            if (bytes == null) {
                disconnect();
                return false;
            }
            msg.parse(bytes);
        } catch (UnsupportedEncodingException ex) {
            disconnect();
            return false;
        }
        // The pending avatar is dropped whether or not the server accepted it, so a later call
        // sends the text fields again.
        currentUser.avatarData = null;
        handleError(msg);
        return msg.type == 30;
    }

    /**
     * Acts only on type-20 replies: it resets to a generic message and code 0, then takes text
     * records (kind 0) as the message and int records (kind 1) as the code. With several of one
     * kind, the last wins.
     */
    static void handleError(Message msg) {
        if (msg.type == 20) {
            try {
                errorMessage = "unexpected error";
                errorCode = 0;
                for (int i = 0; i < msg.records.size(); i++) {
                    Chunk r = (Chunk) msg.records.elementAt(i);
                    switch (r.kind) {
                        case 0:
                            errorMessage = decodeUtf8(r.data);
                            break;
                        case 1:
                            errorCode = bytesToInt(r.data);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                errorMessage = "unexpected error";
            }
        }
    }

    /**
     * Sends a type-17 search. A type-6 reply replaces both contact lists with the results, so the
     * user's own contact list is overwritten until the next refresh.
     */
    public static boolean searchContacts(String text) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 17;
        try {
            msg.addField(0, 0, text.getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        parseContactList(msg);
        handleError(msg);
        return msg.type == 6;
    }

    /**
     * Sends a type-5 request with names, flags and an optional target; a type-6 reply replaces
     * both contact lists, as in searchContacts.
     */
    public static boolean requestContact(String names, int flags, String target) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 5;
        try {
            msg.addField(0, 0, names.getBytes("UTF-8"));
            msg.addField(1, 1, intToBytes(flags));
            if (target != null && target.compareTo("") != 0) {
                msg.addField(0, 2, target.getBytes("UTF-8"));
            }
        } catch (Exception ex) {
            System.out.print("Chem is right.");
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        parseContactList(msg);
        handleError(msg);
        return msg.type == 6;
    }

    /**
     * Sends a type-35 post for the given id; success is a type-30 reply, and any error text lands
     * in errorMessage.
     */
    public static boolean sendPost(long id, String text, int flags) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 35;
        try {
            msg.addField(3, 0, longToBytes(id));
            msg.addField(0, 1, text.getBytes("UTF-8"));
            msg.addField(1, 2, intToBytes(flags));
        } catch (Exception ex) {
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        handleError(msg);
        return msg.type == 30;
    }

    /**
     * Sends a type-36 rating with the post id and value; success is a type-30 reply.
     */
    public static boolean ratePost(long id, int value) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 36;
        try {
            msg.addField(3, 0, longToBytes(id));
            msg.addField(1, 1, intToBytes(value));
        } catch (Exception ex) {
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        handleError(msg);
        return msg.type == 30;
    }

    /**
     * True for the user's own id or any id in either contact list.
     */
    static boolean isKnownContact(Contact contact) {
        if (currentUser.id == contact.id) {
            return true;
        }
        for (int i = 0; i < contacts.size(); i++) {
            if (((Contact) contacts.elementAt(i)).id == contact.id) {
                return true;
            }
        }
        for (int i = 0; i < pinnedContacts.size(); i++) {
            if (((Contact) pinnedContacts.elementAt(i)).id == contact.id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies profile fields into contact from the best local source: the current user, then
     * contacts, then pinnedContacts. Only when none match does it fetch from the server. An id of
     * 0 is left untouched.
     */
    static void fillContact(Contact contact) {
        if (contact.id == 0L) {
            return;
        }
        if (currentUser.id == contact.id) {
            contact.presence = currentUser.presence;
            contact.hobbies = currentUser.hobbies;
            contact.avatar = currentUser.avatar;
            contact.birthDate = currentUser.birthDate;
            contact.mood = currentUser.mood;
            contact.city = currentUser.city;
            contact.about = currentUser.about;
            contact.flags = currentUser.flags;
            contact.country = currentUser.country;
            contact.level = currentUser.level;
            contact.lastName = currentUser.lastName;
            contact.address = currentUser.address;
            contact.occupation = currentUser.occupation;
            contact.name = currentUser.name;
            // For the user's own entry the status comes from the app's options, not from
            // currentUser.
            contact.status = (short) CDService.options.statusCode;
            return;
        }
        for (int i = 0; i < contacts.size(); i++) {
            Contact known = (Contact) contacts.elementAt(i);
            if (known.id == contact.id) {
                contact.presence = known.presence;
                contact.hobbies = known.hobbies;
                contact.avatar = known.avatar;
                contact.birthDate = known.birthDate;
                contact.mood = known.mood;
                contact.city = known.city;
                contact.about = known.about;
                contact.flags = known.flags;
                contact.country = known.country;
                contact.level = known.level;
                contact.lastName = known.lastName;
                contact.address = known.address;
                contact.occupation = known.occupation;
                contact.name = known.name;
                contact.status = known.status;
                return;
            }
        }
        for (int i = 0; i < pinnedContacts.size(); i++) {
            Contact known = (Contact) pinnedContacts.elementAt(i);
            if (known.id == contact.id) {
                contact.presence = known.presence;
                contact.hobbies = known.hobbies;
                contact.avatar = known.avatar;
                contact.birthDate = known.birthDate;
                contact.mood = known.mood;
                contact.city = known.city;
                contact.about = known.about;
                contact.flags = known.flags;
                contact.country = known.country;
                contact.level = known.level;
                contact.lastName = known.lastName;
                contact.address = known.address;
                contact.occupation = known.occupation;
                contact.name = known.name;
                return;
            }
        }
        // Load state 1 is set before the blocking fetch; parseContact sets 2 if the server answers
        // with an error.
        contact.loadState = 1;
        loadContact(contact);
    }

    /**
     * Sends a type-14 save with the folder's id, type, name, attributes and description. Success
     * is any non-error reply.
     */
    static boolean saveFolder(FolderEntry entry) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 14;
        msg.records.setSize(0);
        try {
            msg.addField(3, 0, longToBytes(entry.folderId));
            msg.addField(2, 1, shortToBytes(entry.folderType));
            msg.addField(0, 2, entry.name.getBytes("UTF-8"));
            msg.addField(1, 3, intToBytes(entry.attributes));
            msg.addField(0, 4, entry.description.getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }
        // After a save the local folder list is rebuilt from the server, replacing the folders
        // vector's contents.
        fetchFolders(currentUser.id, folders);
        return true;
    }

    /**
     * Sends a type-31 invite; the int flags are widened and written as an 8-byte long field.
     */
    static boolean sendInvite(String address, int flags) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 31;
        msg.records.setSize(0);
        try {
            msg.addField(0, 0, address.getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        msg.addField(3, 1, longToBytes(flags));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }
        return true;
    }

    /**
     * Sends a type-8 message with address, text and flags; success is any non-error reply.
     */
    static boolean sendMessage(String address, String text, int flags) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 8;
        msg.records.setSize(0);
        try {
            msg.addField(0, 0, address.getBytes("UTF-8"));
            msg.addField(0, 1, text.getBytes("UTF-8"));
        } catch (Exception ex) {
        }
        msg.addField(1, 2, intToBytes(flags));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            // A read that returned null because the user cancelled keeps the connection open; any
            // other empty read disconnects.
            if (!cancelled) {
                disconnect();
            }
            return false;
        }
        msg.parse(bytes);
        if (msg.type == 20) {
            handleError(msg);
            return false;
        }
        return true;
    }

    static boolean isContact(long id) {
        for (int i = 0; i < contacts.size(); i++) {
            if (((Contact) contacts.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    static boolean isPinned(long id) {
        for (int i = 0; i < pinnedContacts.size(); i++) {
            if (((Contact) pinnedContacts.elementAt(i)).id == id) {
                return true;
            }
        }
        return false;
    }

    static Contact findPinned(long id) {
        for (int i = 0; i < pinnedContacts.size(); i++) {
            Contact contact = (Contact) pinnedContacts.elementAt(i);
            if (contact.id == id) {
                return contact;
            }
        }
        return null;
    }

    static Contact findContact(long id) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.id == id) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Never returns null: the user's own id gives currentUser, then pinned and ordinary contacts
     * are searched, and otherwise a new blank Contact is returned that is not added to any list.
     */
    static Contact getContact(long id) {
        if (id == currentUser.id) {
            return currentUser;
        }
        Contact contact = findPinned(id);
        if (contact == null) {
            contact = findContact(id);
            if (contact == null) {
                contact = new Contact();
            }
        }
        return contact;
    }

    static boolean isInLists(long id) {
        if (!isContact(id) && !isPinned(id)) {
            return false;
        }
        return true;
    }

    /**
     * Sends a type-11 profile request for contact.id and parses the reply into contact. It skips
     * the isConnected check, so on a closed connection the write fails and disconnects.
     */
    static boolean loadContact(Contact contact) {
        Message msg = new Message();
        msg.type = 11;
        msg.records.setSize(0);
        msg.addField(3, 0, longToBytes(contact.id));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            if (!cancelled) {
                disconnect();
            }
            return false;
        }
        msg.parse(bytes);
        // handleError runs before parsing so errorMessage is set even though parseContact only
        // marks an error reply as failed.
        handleError(msg);
        parseContact(msg, contact, contact.id);
        return msg.type != 20;
    }

    /**
     * Sends an empty type-30 packet and reads nothing back; a failed write has already
     * disconnected inside writeBytes.
     */
    public static boolean sendPing() {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 30;
        if (!writeBytes(msg.toBytes())) {
            return false;
        }
        return true;
    }

    /**
     * Runs the login handshake. Reopening while connected drops the old link first, and a call
     * while busy is refused. The method blocks through several round trips before returning.
     */
    public static boolean connect() {
        switch (connectionState) {
            case STATE_CONNECTED:
                disconnect();
                break;
            case STATE_BUSY:
                return false;
            default:
                break;
        }
        // Set before any network step so a second caller sees busy and returns false.
        connectionState = STATE_BUSY;
        loggingIn = true;
        if (!openSocket()) {
            connectionState = STATE_IDLE;
            return false;
        }
        loggingIn = false;
        errorCode = 0;
        progress = 0;
        Message msg = new Message();
        msg.type = 1;
        msg.addField(0, 0, loginName.getBytes());
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        // The first reply must be type 2: either a redirect or the login challenge.
        if (msg.type != 2) {
            disconnect();
            return false;
        }
        if (msg.records.size() > 1) {
            // the server sent another address to connect to
            disconnect();
            // disconnect resets serverAddress to the main server, so the redirect address must be
            // assigned after it. The recursive connect then starts again from the idle state with
            // the new address.
            serverAddress = decodeUtf8(((Chunk) msg.records.elementAt(1)).data);
            connect();
            return isConnected();
        }
        // The challenge is the first record and must be 32 bytes, otherwise the login is dropped.
        Chunk challenge = (Chunk) msg.records.elementAt(0);
        if (challenge.data.length == 32 && msg.type != 0) {
            progress = 20;
            // The challenge is decrypted with the password to get the session key, which then keys
            // the shared cipher.
            derivedKey = decryptWithKey(challenge.data, password);
            cipher.setKey(derivedKey);
            // The token answered to the server is the session key decrypted once more with the
            // password; NetworkClient receives both the key and the token.
            byte[] token = decryptWithKey(derivedKey, password);
            NetworkClient.sessionKey = derivedKey;
            NetworkClient.authToken = token;
            Message reply = new Message();
            reply.type = 2;
            reply.addField(0, 0, token);
            if (!writeBytes(reply.toBytes())) {
                disconnect();
                return false;
            }
            byte[] replyBytes = readPacket(true);
            if (replyBytes == null) {
                disconnect();
                return false;
            }
            progress = 50;
            reply.parse(replyBytes);
            // A reply other than type 11 means the login was refused: the error is recorded and
            // the state is left as closed.
            if (reply.type != 11) {
                disconnect();
                handleError(reply);
                connectionState = STATE_CLOSED;
                return false;
            }
            // The note field is the only part of the old currentUser kept across logins;
            // everything else is replaced from the reply.
            String note = currentUser.note;
            currentUser = new Contact();
            currentUser.note = note;
            parseContact(reply, currentUser, 0L);
            updateProfileForm();
            // The same Message is reused as a type-4 device report, with its fields cleared first.
            reply.type = 4;
            reply.records.setSize(0);
            Runtime runtime = Runtime.getRuntime();
            String encodings = System.getProperty("video.snapshot.encodings");
            if (encodings == null) {
                encodings = "";
            }
            String platform = System.getProperty("microedition.platform");
            if (platform == null) {
                platform = "";
            }
            if (CDService.appVersion.compareTo("") == 0) {
                CDService.appVersion = "1.0";
            }
            // Device details are joined by ":::": width, height, colour count, snapshot encodings,
            // platform, total and free memory, spare text, app version and the VERNAME text.
            // Missing system properties become empty strings so the field positions stay fixed.
            reply.addField(0, 0, (screenWidth + ":::" + screenHeight + ":::" + colorCount + ":::" + encodings + ":::"
                    + platform + ":::" + runtime.totalMemory() + ":::" + runtime.freeMemory() + ":::"
                    + CDService.spareText + ":::" + CDService.appVersion + ":::"
                    + CDService.lookupText("VERNAME")).getBytes());
            if (!writeBytes(reply.toBytes())) {
                disconnect();
                return false;
            }
            progress = 70;
            byte[] infoBytes = readPacket(true);
            if (infoBytes == null) {
                disconnect();
                return false;
            }
            reply.parse(infoBytes);
            if (reply.type != 30) {
                disconnect();
                connectionState = STATE_CLOSED;
                return false;
            }
            progress = 100;
            // The connected state must be set before the two fetches below, because both return at
            // once when not connected.
            connectionState = STATE_CONNECTED;
            fetchFolders(currentUser.id, folders);
            progress = 0;
            fetchTopics(0, topics);
            // The background session is created with the user's id and the same token sent in the
            // handshake.
            activeSession = new NetworkThread(true, currentUser.id, token);
            return true;
        }
        disconnect();
        return false;
    }

    /**
     * An id of zero or below fails with an empty response. For the user's own id, the cached
     * folder objects are copied into response with no network call; any other id is fetched.
     */
    static boolean loadFolders(long id, Vector response) {
        response.setSize(0);
        if (id <= 0L) {
            return false;
        }
        if (id == currentUser.id) {
            for (int i = 0; i < folders.size(); i++) {
                response.addElement(folders.elementAt(i));
            }
            return true;
        }
        return fetchFolders(id, response);
    }

    /**
     * Requests folders of a user with type 15; the reply must echo type 15.
     */
    static boolean fetchFolders(long id, Vector response) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 15;
        msg.addField(3, 0, longToBytes(id));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        handleError(msg);
        if (msg.type != 15) {
            handleError(msg);
            return false;
        }
        // Uses the id-then-fields grouping: key 0 is the folder id and keys 1 to 8 fill type,
        // name, attributes, description, parent, icon, total and unread counts. A bad icon image
        // is skipped without losing the folder.
        for (int i = 0; i < msg.records.size();) {
            FolderEntry entry = new FolderEntry();
            Chunk r = (Chunk) msg.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            entry.folderId = bytesToLong(r.data);
            i++;
            for (; i < msg.records.size(); i++) {
                r = (Chunk) msg.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            entry.folderType = bytesToShort(r.data);
                            break;
                        case 2:
                            entry.name = decodeUtf8(r.data);
                            break;
                        case 3:
                            entry.attributes = bytesToInt(r.data);
                            break;
                        case 4:
                            entry.description = decodeUtf8(r.data);
                            break;
                        case 5:
                            entry.parentId = bytesToLong(r.data);
                            break;
                        case 6:
                            entry.icon = Image.createImage(r.data, 0, r.data.length);
                            break;
                        case 7:
                            entry.totalCount = bytesToLong(r.data);
                            break;
                        case 8:
                            entry.unreadCount = bytesToLong(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            response.addElement(entry);
        }
        return true;
    }

    /**
     * Searches the session's folders, then the main screen's folder list. A miss returns a fresh
     * entry, so writes to the result are then lost.
     */
    static FolderEntry findFolder(long id) {
        for (int i = 0; i < folders.size(); i++) {
            FolderEntry entry = (FolderEntry) folders.elementAt(i);
            if (entry.folderId == id) {
                return entry;
            }
        }
        for (int i = 0; i < CDService.mainScreen.folders.size(); i++) {
            try {
                FolderEntry entry = (FolderEntry) CDService.mainScreen.folders.elementAt(i);
                if (entry.folderId != id) {
                    continue;
                }
                return entry;
            } catch (Exception ex) {
            }
        }
        return new FolderEntry();
    }

    /**
     * A miss returns a fresh entry, as findFolder does.
     */
    static FolderEntry findFolderByType(int type) {
        for (int i = 0; i < folders.size(); i++) {
            FolderEntry entry = (FolderEntry) folders.elementAt(i);
            if (entry.folderType == type) {
                return entry;
            }
        }
        return new FolderEntry();
    }

    /**
     * Fills a Draft from a full message reply: record fields come first, then attachments.
     */
    static void readRecord(Message msg, Draft r) {
        try {
            int i;
            for (i = 0; i < msg.records.size(); i++) {
                Chunk chunk = (Chunk) msg.records.elementAt(i);
                // The Draft id is a key-0 long (kind 3), while attachment names are key-0 text, so
                // the first key-0 chunk of another kind ends the record fields.
                if (chunk.subKind == 0 && chunk.kind != 3) {
                    break;
                }
                switch (chunk.subKind) {
                    case 0:
                        r.id = bytesToLong(chunk.data);
                        break;
                    case 1:
                        r.senderId = bytesToLong(chunk.data);
                        break;
                    case 2:
                        r.recipientId = bytesToLong(chunk.data);
                        break;
                    case 3:
                        r.body = decodeUtf8(chunk.data);
                        break;
                    case 4:
                        r.subject = decodeUtf8(chunk.data);
                        break;
                    case 5:
                        r.priority = bytesToShort(chunk.data);
                        break;
                    case 6:
                        r.flags = bytesToInt(chunk.data);
                        break;
                    case 7:
                        r.sentTime = bytesToLong(chunk.data);
                        break;
                    case 8:
                        r.readTime = bytesToLong(chunk.data);
                        break;
                    case 9:
                        r.target = decodeUtf8(chunk.data);
                        break;
                    case 10:
                        r.status = bytesToInt(chunk.data);
                        break;
                    case 11:
                        r.folderId = bytesToLong(chunk.data);
                        break;
                    default:
                        break;
                }
            }
            // the rest are pairs of attachment name and attachment data
            r.attachments.setSize(0);
            // Steps by two over name/data pairs; an unpaired trailing name throws into the catch,
            // keeping the attachments already added.
            for (; i < msg.records.size(); i += 2) {
                Chunk nameChunk = (Chunk) msg.records.elementAt(i);
                Chunk dataChunk = (Chunk) msg.records.elementAt(i + 1);
                Packet p = new Packet();
                p.setData(dataChunk.data, decodeUtf8(nameChunk.data), dataChunk.kind);
                r.attachments.addElement(p);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes a Draft's full field set under keys 0 to 10, matching the keys readRecord reads back,
     * followed by name/data pairs for each attachment.
     */
    static void writeFullRecord(Message msg, Draft r) {
        try {
            msg.addField(3, 0, longToBytes(r.id));
            msg.addField(3, 1, longToBytes(r.senderId));
            msg.addField(3, 2, longToBytes(r.recipientId));
            msg.addField(0, 3, r.body.getBytes("UTF-8"));
            msg.addField(0, 4, r.subject.getBytes("UTF-8"));
            msg.addField(0, 5, shortToBytes(r.priority));
            msg.addField(1, 6, intToBytes(r.flags));
            msg.addField(3, 7, longToBytes(r.sentTime));
            msg.addField(3, 8, longToBytes(r.readTime));
            // The target field is left out when empty.
            if (r.target.compareTo("") != 0) {
                msg.addField(0, 9, r.target.getBytes("UTF-8"));
            }
            msg.addField(1, 10, intToBytes(r.status));
            for (int i = 0; i < r.attachments.size(); i++) {
                Packet p = (Packet) r.attachments.elementAt(i);
                msg.addField(0, 0, p.name.getBytes("UTF-8"));
                msg.addField(p.type, 1, p.data);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Requests one record with type 9 and reads the reply into r.
     */
    static boolean fetchRecord(long id, Draft r) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 9;
        msg.addField(3, 0, longToBytes(id));
        msg.addField(1, 1, intToBytes(1));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            // A cancelled read still disconnects but reports true, so callers treat a user cancel
            // as not being an error.
            if (cancelled) {
                return true;
            }
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 9) {
            handleError(msg);
            return false;
        }
        readRecord(msg, r);
        return true;
    }

    /**
     * Lists a folder page from the start, with no starting item id.
     */
    static boolean fetchMessages(long folderId, int offset, int flags, Vector response) {
        return fetchMessagesFrom(folderId, offset, flags, response, 0L);
    }

    /**
     * Requests a page of a folder with type 13: folder id, page size, offset, flags and an
     * optional starting id.
     */
    static boolean fetchMessagesFrom(long folderId, int offset, int flags, Vector response, long fromId) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 13;
        msg.addField(3, 0, longToBytes(folderId));
        msg.addField(2, 1, shortToBytes(pageSize));
        msg.addField(1, 2, intToBytes(offset));
        msg.addField(1, 3, intToBytes(flags));
        if (fromId != 0L) {
            msg.addField(3, 4, longToBytes(fromId));
        }
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 13) {
            handleError(msg);
            return false;
        }
        // Record 0 holds the folder's total item count; record 1 is skipped and items start at
        // index 2.
        Chunk first = (Chunk) msg.records.elementAt(0);
        int i = 2;
        folderTotal = bytesToLong(first.data);
        // The cached folder total is refreshed only on a plain listing, with no starting id and
        // flag bit 2 clear.
        if (fromId == 0L && (flags & 2) == 0) {
            findFolder(folderId).totalCount = folderTotal;
        }
        while (i < msg.records.size()) {
            ItemInfo item = new ItemInfo();
            Chunk r = (Chunk) msg.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            item.id = bytesToLong(r.data);
            i++;
            for (; i < msg.records.size(); i++) {
                r = (Chunk) msg.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            item.senderId = bytesToLong(r.data);
                            break;
                        case 2:
                            item.time = bytesToLong(r.data);
                            break;
                        case 3:
                            item.label = decodeUtf8(r.data);
                            break;
                        case 4:
                            item.text = decodeUtf8(r.data);
                            break;
                        case 5:
                            item.priority = bytesToShort(r.data);
                            break;
                        case 6:
                            item.flags = bytesToInt(r.data);
                            break;
                        case 7:
                            item.size = bytesToLong(r.data);
                            break;
                        case 8:
                            item.readTime = bytesToLong(r.data);
                            break;
                        case 9:
                            item.status = bytesToInt(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            // Every listed item's status is also pushed into local copies of the same message.
            updateStatus(item.id, item.status);
            response.addElement(item);
        }
        return true;
    }

    /**
     * Requests rooms with type 38; room ids are decoded as 4-byte ints, unlike the long ids
     * elsewhere.
     */
    static boolean fetchRooms(int flags, Vector response) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 38;
        msg.addField(1, 0, intToBytes(flags));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 38) {
            handleError(msg);
            return false;
        }
        int i = 0;
        while (i < msg.records.size()) {
            Group room = new Group();
            Chunk r = (Chunk) msg.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            room.id = bytesToInt(r.data);
            i++;
            for (; i < msg.records.size(); i++) {
                r = (Chunk) msg.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            room.name = decodeUtf8(r.data);
                            break;
                        case 2:
                            room.userCount = bytesToInt(r.data);
                            break;
                        case 3:
                            room.flags = bytesToInt(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            response.addElement(room);
        }
        return true;
    }

    /**
     * Sends a type-37 join with room id and flags; only a type-30 reply counts as success.
     */
    static boolean joinRoom(int roomId, int flags) {
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 37;
        msg.addField(1, 0, intToBytes(roomId));
        msg.addField(1, 1, intToBytes(flags));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 30) {
            handleError(msg);
            return false;
        }
        return true;
    }

    /**
     * Requests a page of comments for item id with type 34, using the same paging fields as
     * message listings.
     */
    static boolean fetchThread(long id, int offset, int flags, Vector response) {
        response.setSize(0);
        if (!isConnected()) {
            return false;
        }
        Message msg = new Message();
        msg.type = 34;
        msg.addField(3, 0, longToBytes(id));
        msg.addField(2, 1, shortToBytes(pageSize));
        msg.addField(1, 2, intToBytes(offset));
        msg.addField(1, 3, intToBytes(flags));
        if (!writeBytes(msg.toBytes())) {
            disconnect();
            return false;
        }
        byte[] bytes = readPacket(true);
        if (bytes == null) {
            disconnect();
            return false;
        }
        msg.parse(bytes);
        if (msg.type != 34) {
            handleError(msg);
            return false;
        }
        Chunk first = (Chunk) msg.records.elementAt(0);
        int i = 2;
        commentCount = bytesToLong(first.data);
        // The comment total from record 0 is stored as the status of the item with this id in all
        // local copies.
        updateStatus(id, (int) commentCount);
        while (i < msg.records.size()) {
            ItemInfo item = new ItemInfo();
            Chunk r = (Chunk) msg.records.elementAt(i);
            if (r.subKind != 0) {
                break;
            }
            item.id = bytesToLong(r.data);
            i++;
            for (; i < msg.records.size(); i++) {
                r = (Chunk) msg.records.elementAt(i);
                if (r.subKind == 0) {
                    break;
                }
                try {
                    switch (r.subKind) {
                        case 1:
                            item.senderId = bytesToLong(r.data);
                            break;
                        case 2:
                            item.text = decodeUtf8(r.data);
                            break;
                        case 3:
                            item.time = bytesToLong(r.data);
                            break;
                        case 4:
                            item.label = decodeUtf8(r.data);
                            break;
                        case 5:
                            item.flags = bytesToInt(r.data);
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
            }
            response.addElement(item);
        }
        return true;
    }

    /**
     * Copies currentUser into the profile form and decodes privacyFlags into the six option groups
     * using the bits saveProfile builds.
     */
    static void updateProfileForm() {
        try {
            CDService.profileForm.screenNameField.setString(currentUser.name);
            CDService.profileForm.phoneItem.setText(currentUser.address);
            CDService.profileForm.nameField.setString(currentUser.firstName);
            CDService.profileForm.lastNameField.setString(currentUser.lastName);
            CDService.profileForm.messageCount = currentUser.messageCount;
            CDService.profileForm.friendCount = currentUser.friendCount;
            CDService.profileForm.cityField.setString(currentUser.city);
            CDService.profileForm.countryField.setString(currentUser.country);
            CDService.profileForm.regionField.setString(currentUser.region);
            CDService.profileForm.addTextField.setString(currentUser.about);
            CDService.profileForm.positionField.setString(currentUser.occupation);
            CDService.profileForm.hobbiesField.setString(currentUser.hobbies);
            CDService.profileForm.statusTextField.setString(currentUser.statusText);
            CDService.profileForm.signatureField.setString(currentUser.signature);
            CDService.profileForm.sexGroup.setSelectedIndex(currentUser.genderIndex, true);
            CDService.profileForm.birthDateField.setDate(currentUser.birthDate);
            CDService.profileForm.memInfoItem.setText(CDService.profileForm.messageCount + "/" + CDService.profileForm.friendCount);
            if ((currentUser.privacyFlags & 1) > 0) {
                CDService.profileForm.hideMeFlag = 1;
                CDService.profileForm.hideMeGroup.setSelectedIndex(0, true);
            } else {
                CDService.profileForm.hideMeFlag = 0;
                CDService.profileForm.hideMeGroup.setSelectedIndex(0, false);
            }
            if ((currentUser.privacyFlags & 2) > 0) {
                CDService.profileForm.publicManFlag = 1;
                CDService.profileForm.publicManGroup.setSelectedIndex(0, true);
            } else {
                CDService.profileForm.publicManFlag = 0;
                CDService.profileForm.publicManGroup.setSelectedIndex(0, false);
            }
            if ((currentUser.privacyFlags & 4) > 0) {
                CDService.profileForm.eatMeatFlag = 1;
                CDService.profileForm.eatMeatGroup.setSelectedIndex(0, true);
            } else {
                CDService.profileForm.eatMeatFlag = 0;
                CDService.profileForm.eatMeatGroup.setSelectedIndex(0, false);
            }
            if ((currentUser.privacyFlags & 8) > 0) {
                CDService.profileForm.massMsgFlag = 1;
                CDService.profileForm.massMsgGroup.setSelectedIndex(0, true);
            } else {
                CDService.profileForm.massMsgFlag = 0;
                CDService.profileForm.massMsgGroup.setSelectedIndex(0, false);
            }
            if ((currentUser.privacyFlags & 0x10) > 0) {
                CDService.profileForm.hideContactsFlag = 1;
                CDService.profileForm.hideContactsGroup.setSelectedIndex(0, true);
            } else {
                CDService.profileForm.hideContactsFlag = 0;
                CDService.profileForm.hideContactsGroup.setSelectedIndex(0, false);
            }
            if ((currentUser.privacyFlags & 0x20) > 0) {
                CDService.profileForm.dontInformFlag = 1;
                CDService.profileForm.dontInformGroup.setSelectedIndex(0, true);
            } else {
                CDService.profileForm.dontInformFlag = 0;
                CDService.profileForm.dontInformGroup.setSelectedIndex(0, false);
            }
        } catch (Exception ex) {
        }
        // Runs outside the try, so it executes even when filling the form failed partway.
        CDService.profileForm.saveProfile();
    }

    /**
     * An error reply (type 20) only sets load state 2 and leaves the contact's fields unchanged.
     */
    static void parseContact(Message msg, Contact contact, long id) {
        if (msg.type == 20) {
            contact.loadState = 2;
            return;
        }
        // The id is set from the caller first; a key-21 record can override it, which is how a
        // login reply with id 0 gets the real user id.
        contact.id = id;
        // Decoded values persist across records, so a key reads whichever value of its type was
        // decoded last.
        String text = "";
        long longValue = 0L;
        short shortValue = 0;
        int intValue = 0;
        Image image = null;
        for (int i = 0; i < msg.records.size(); i++) {
            try {
                Chunk r = (Chunk) msg.records.elementAt(i);
                // the value is decoded by its type, then stored by its key
                switch (r.kind) {
                    case 0:
                        text = decodeUtf8(r.data);
                        break;
                    case 1:
                        intValue = bytesToInt(r.data);
                        break;
                    case 2:
                        shortValue = bytesToShort(r.data);
                        break;
                    case 3:
                        longValue = bytesToLong(r.data);
                        break;
                    case 10:
                    case 11:
                        image = Image.createImage(r.data, 0, r.data.length);
                        break;
                    default:
                        break;
                }
                // For example a long record under key 12 sets messageCount, while a text record
                // under key 12 would store a stale or zero long.
                switch (r.subKind) {
                    case 0:
                        contact.name = text;
                        break;
                    case 1:
                        contact.address = text;
                        break;
                    case 2:
                        contact.age = shortValue;
                        break;
                    case 3:
                        contact.presence = shortValue;
                        break;
                    case 4:
                        contact.registeredDate = parseDate(text);
                        break;
                    case 6:
                        contact.avatar = image;
                        break;
                    case 7:
                        contact.level = shortValue;
                        break;
                    case 8:
                        contact.mood = shortValue;
                        break;
                    case 9:
                        contact.firstName = text;
                        break;
                    case 10:
                        contact.lastName = text;
                        break;
                    case 11:
                        contact.birthDate = parseDate(text);
                        break;
                    case 12:
                        contact.messageCount = longValue;
                        break;
                    case 13:
                        contact.friendCount = longValue;
                        break;
                    case 14:
                        contact.city = text;
                        break;
                    case 15:
                        contact.country = text;
                        break;
                    case 16:
                        contact.region = text;
                        break;
                    case 17:
                        contact.genderIndex = shortValue;
                        break;
                    case 18:
                        contact.about = text;
                        break;
                    case 19:
                        contact.occupation = text;
                        break;
                    case 20:
                        contact.hobbies = text;
                        break;
                    case 21:
                        contact.id = longValue;
                        break;
                    case 22:
                        // Key 22 updates the static latestVersion rather than the contact,
                        // decoding the record's own data directly.
                        latestVersion = decodeUtf8(r.data);
                        break;
                    case 23:
                        contact.statusText = text;
                        break;
                    case 24:
                        contact.privacyFlags = intValue;
                        break;
                    case 25:
                        contact.signature = text;
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens the socket to serverAddress with timeouts enabled, then both streams; any failure
     * returns false.
     */
    public static boolean openSocket() {
        boolean opened = false;
        try {
            socket = (SocketConnection) Connector.open(serverAddress, Connector.READ_WRITE, true);
            socket.setSocketOption(SocketConnection.LINGER, 20);
            inputStream = socket.openInputStream();
            outputStream = socket.openOutputStream();
            opened = true;
            // A fixed amount of traffic is counted for each opened socket.
            bytesReceived += 100;
            CDService.trafficBytes += 200L;
            bytesSent += 100;
        } catch (Exception ex) {
        }
        return opened;
    }

    /**
     * Returns to the idle state and closes everything: the background session, the NetworkClient
     * link, both streams and the socket. The server address is reset to the main server.
     */
    public static void disconnect() {
        connectionState = STATE_IDLE;
        if (activeSession != null) {
            activeSession.stopped = true;
        }
        activeSession = null;
        if (NetworkClient.isConnected()) {
            NetworkClient.close();
        }
        serverAddress = CDService.lookupText("MAINSERVER");
        // Each close has its own try, so a failure on one stream does not leave the others open.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * False once the stream is closed or null, because available then throws.
     */
    public static boolean isAlive() {
        try {
            return inputStream.available() >= 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Sends the whole buffer and flushes. Traffic is counted before the write, so a failed write
     * is still counted. Any exception disconnects and returns false.
     */
    public static boolean writeBytes(byte[] data) {
        try {
            idleTicks = 0;
            bytesSent += data.length;
            CDService.trafficBytes += data.length;
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (Exception ex) {
            disconnect();
            return false;
        }
    }

    /**
     * Returns null when the write fails; otherwise it blocks until a full packet arrives or the
     * read fails.
     */
    public static byte[] sendAndReceive(byte[] data) {
        byte[] response = null;
        if (writeBytes(data)) {
            response = readPacket(true);
        }
        return response;
    }

    /**
     * Reads one whole packet, header included. With wait false it returns null at once when
     * nothing is buffered instead of blocking.
     */
    public static byte[] readPacket(boolean wait) {
        // Cleared here so a cancel from an earlier read cannot abort this one.
        cancelled = false;
        byte[] lengthBytes = new byte[4];
        byte[] header = new byte[12];
        if (isConnected()) {
            progress = 0;
        }
        byte[] packet;
        try {
            if (!wait && inputStream.available() == 0) {
                return null;
            }
            for (int i = 0; i < header.length; i++) {
                int read = inputStream.read();
                if (read == -1) {
                    return null;
                }
                header[i] = (byte) read;
            }
            // the whole packet length is stored at offset 6 of the 12-byte header
            for (int i = 0; i < lengthBytes.length; i++) {
                lengthBytes[i] = header[6 + i];
            }
            // The four length bytes are little-endian, as in bytesToInt.
            int length = bytesToInt(lengthBytes);
            // A length below the 12 header bytes, or above the runtime's total memory, is refused
            // and disconnects before any large allocation.
            if (length < header.length || length > Runtime.getRuntime().totalMemory()) {
                disconnect();
                return null;
            }
            // Failing to allocate the packet buffer also disconnects rather than crashing.
            try {
                packet = new byte[length];
            } catch (OutOfMemoryError err) {
                disconnect();
                return null;
            }
            for (int i = 0; i < header.length; i++) {
                packet[i] = header[i];
            }
            // The body is read one byte at a time after the copied header; end of stream shows an
            // alert and returns null without disconnecting.
            for (int i = 12; i < length; i++) {
                int read = inputStream.read();
                if (read == -1) {
                    CDService.showAlert("-1 error", "", null);
                    return null;
                }
                packet[i] = (byte) read;
                if (isConnected()) {
                    // Progress is the share received so far: with length 200, byte 100 gives 50.
                    progress = i * 100 / length;
                }
                // A cancel returns null without disconnecting; callers such as sendMessage check
                // cancelled to decide whether to disconnect.
                if (cancelled) {
                    return null;
                }
            }
        } catch (Exception ex) {
            disconnect();
            return null;
        }
        // Only complete packets are counted as received traffic.
        bytesReceived += packet.length;
        CDService.trafficBytes += packet.length;
        return packet;
    }

}
