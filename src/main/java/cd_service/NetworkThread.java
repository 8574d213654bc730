/*
 * Receives messages from the server on its own thread and applies them to shared screen and engine
 * state: chat lines, participants, mail records, contact presence, contact lists and errors. The
 * constructor can start the thread at once; run waits two seconds, makes this object the
 * MessageQueue handler, may show a new-version screen, then blocks in serviceLoop. serviceLoop
 * logs in until connected, then reads one message at a time and dispatches by type to
 * processMessages, handleUserList, parseResponse and ChatEngine parsers. Most of what it changes
 * lives in static fields of CDService.mainScreen, CDService.options and ChatEngine, which this
 * thread writes directly.
 */
package cd_service;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

///////////////////////////////
// receive messages from server
///////////////////////////////
public class NetworkThread implements Runnable {
    /**
     * Byte array passed to the constructor as data; the reference is stored as given, not copied.
     */
    byte[] token;
    /**
     * Set to 0 by the constructor and raised by one each time serviceLoop finds the client
     * connected and enters its read loop.
     */
    int attempts;
    /**
     * Id passed to the constructor.
     */
    public long userId;
    /**
     * Checked by serviceLoop only before each login-and-read round, so setting it takes effect
     * after the current connection's read loop ends.
     */
    boolean stopped = false;
    /**
     * run makes this object the queue's handler before starting the queue's thread; queueStatus
     * appends status elements to the queue's vector.
     */
    MessageQueue queue = new MessageQueue();

    /**
     * Passing startNow as false leaves the thread idle until start() is called.
     */
    public NetworkThread(boolean startNow, long id, byte[] data) {
        token = data;
        userId = id;
        attempts = 0;
        if (startNow) {
            this.start();
        }
    }

    /**
     * Each chunk's subKind picks the field it fills: 0 the integer code, 1 message, 2 name, 3
     * extra, 4 data, the strings decoded as UTF-8. Other subKinds are ignored, fields without a
     * chunk keep their ServerResponse defaults, and a repeated subKind overwrites the earlier
     * value.
     */
    ServerResponse parseResponse(Message msg) {
        ServerResponse response = new ServerResponse();
        for (int i = 0; i < msg.records.size(); i++) {
            Chunk chunk = (Chunk)msg.records.elementAt(i);
            switch (chunk.subKind) {
                // The code is a bit set that serviceLoop tests: 4 mail ids, 2 and 0x10 contact
                // list, 0x40 presence, 0x20 alert text.
                case 0: response.code = ChatEngine.bytesToInt(chunk.data); break;
                case 1:
                    try {
                        response.message = new String(chunk.data, "UTF-8");
                    } catch (Exception e) {
                        // A decoding failure leaves an empty message instead of ending the parse.
                        response.message = "";
                    }
                    break;
                case 2:
                    try {
                        response.name = new String(chunk.data, "UTF-8");
                    } catch (Exception e) {
                        response.message = "";
                    }
                    break;
                case 3:
                    try {
                        response.extra = new String(chunk.data, "UTF-8");
                    } catch (Exception e) { }
                    break;
                case 4:
                    try {
                        response.data = new String(chunk.data, "UTF-8");
                    } catch (Exception e) { }
                    break;
            }
        }
        return response;
    }

    /**
     * Looks the name up in order: the current user, then the participants, then fillContact on a
     * new Contact. The last step runs every time an id is in neither place.
     */
    String nameOf(long contactId) {
        // get contact name by senderId
        if (contactId == ChatEngine.currentUser.id) {
            return ChatEngine.currentUser.name;

        } else {
            for (int i = 0; i < CDService.mainScreen.participants.size(); i++) {
                Contact contact = (Contact)CDService.mainScreen.participants.elementAt(i);
                if (contactId == contact.id) {
                    return contact.name;
                }
            }
            Contact contact = new Contact();
            contact.id = contactId;
            ChatEngine.fillContact(contact);
            return contact.name;
        }
    }

    /**
     * Turns epoch milliseconds into a 24-hour "(H:MM)" label using the default Calendar time zone.
     * For example 1:05 PM gives minute "05", HOUR 1 and AM_PM 1, so hour 13 and "(13:05)"; 9:07 AM
     * gives "(9:07)", since only minutes are padded.
     */
    String formatTime(long timeSent) {
        String timeText;

        Date date = new Date(timeSent);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Minutes are padded to two digits, so 5 becomes "05".
        timeText = cal.get(Calendar.MINUTE) + "";
        if (timeText.length() < 2) {
            timeText = "0" + timeText;
        }
        int hour = cal.get(Calendar.HOUR);
        // Converts the 12-hour HOUR field to 24-hour form using AM_PM.
        if (cal.get(Calendar.AM_PM) > 0) {
            if (hour != 12) {
                hour += 12;
            }
        } else {
            if (hour == 12) {
                hour = 0;
            }
        }
        timeText = "(" + hour + ":" + timeText + ")";
        return timeText;
    }

    /**
     * Appends one row to a conversation and, for ordinary chat lines, raises alerts and notice
     * screens. systemMsg marks generated lines such as joins, leaves and notices; type2 carries
     * bit flags tested below.
     */
    void addMessage(long senderId, String text, int type2,
        long chatId, long timeSent, boolean systemMsg) {
        Group conv;
        boolean emote;
        UserInfo row;
        String senderName = "";
        try {
            // A row is handled as a system or emote line when systemMsg is set or type2 has bit 4
            // or 8; for example type2 12 is, while type2 2 is an ordinary line.
            emote = systemMsg;
            if (!emote) {
                emote = (type2 & (8 | 4)) > 0;
            }

            // With chatId 0 the conversation is looked up by sender id and, if it has no name yet,
            // titled with the sender's name; otherwise chatId selects it.
            if (chatId == 0) {
                conv = CDService.mainScreen.getConversation(senderId, type2);
                // title now contains user name
                if (conv.name.compareTo("") == 0) {
                    conv.name = nameOf(senderId);
                }

            } else {
                conv = CDService.mainScreen.getConversation(chatId, type2);
            }
            row = new UserInfo();
            // The blue arrow is the default image; a leading "+" or "-" on a system line replaces
            // it below.
            row.image = CDService.mainScreen.arrowBlueImage;
            row.id = senderId;
            if (!emote) {
                senderName = nameOf(senderId);
                row.author = senderName;

                row.title = formatTime(timeSent);

                row.color = CDService.mainScreen.chatColor;
                // Only lines without bit 2 in type2 and from someone other than the current user
                // trigger notifyAlert, whose argument is true only for type2 0.
                if ((type2 & 2) == 0) {
                    if (senderId != ChatEngine.currentUser.id) {
                        CDService.mainScreen.notifyAlert(type2 == 0);
                    }
                }
                // Outside screen modes 27 and 28, type2 0 only starts blinkCounter at 20000 (250 *
                // 80); any other type stores sender, text and conversation as the notice and shows
                // screen 30, or redraws it with restoreState when it is already showing.
                if (CDService.mainScreen.screenMode != 27 &&
                    CDService.mainScreen.screenMode != 28) {
                    if (type2 == 0) {
                        CDService.mainScreen.blinkCounter = 250 * 80;
                    } else {
                        CDService.mainScreen.noticeSender = senderName;
                        CDService.mainScreen.noticeText = text;
                        CDService.mainScreen.noticeConversation = conv;
                        if (CDService.mainScreen.screenMode == 30) {
                            CDService.mainScreen.restoreState();
                        } else {
                            CDService.mainScreen.showScreen(30, 0);
                        }
                    }
                }

            } else {
                // Bit 8 colours the line red, otherwise the default colour; a leading "+" or "-"
                // then overrides image and colour and is stripped, so "+name" is shown as "name"
                // in the join colour.
                if ((type2 & 8) > 0) {
                    row.color = 0x00FF0000;
                } else {
                    row.color = CDService.mainScreen.defaultColor;
                }
                if (text.startsWith("+")) {
                    row.image = CDService.mainScreen.arrowGreenImage;
                    row.color = CDService.mainScreen.joinColor;
                    text = text.substring(1);
                } else if (text.startsWith("-")) {
                    row.image = CDService.mainScreen.arrowRightImage;
                    row.color = CDService.mainScreen.leaveColor;
                    text = text.substring(1);
                }
            }

            row.text = text;

            // The conversation keeps at most 100 rows; appending the 101st removes the oldest at
            // index 0.
            conv.lines.addElement(row);
            while (conv.lines.size() > 100) {
                conv.lines.removeElementAt(0);
            }

            // announce a message that arrived in another conversation
            if (CDService.mainScreen.currentConversation != null &&
                CDService.mainScreen.currentConversation != conv &&
                CDService.mainScreen.currentConversation.peerId == 0){

                // The notice is added through addMessage itself with sender 0, type2 0, chatId 0
                // and systemMsg true, so it goes to the conversation getConversation returns for
                // id 0 and is shown as a system line.
                addMessage(0, CDService.lookupText("PRIVMSGFROM") +
                    nameOf(senderId), 0, 0, timeSent, true);
            }
        } catch (Exception e) {
            // Any exception is printed and the rest of the message is dropped; if it is thrown
            // after the append, the row stays.
            e.printStackTrace();
        }
    }

    /**
     * A message is a flat list of chunks in which each chat line starts with a header chunk and is
     * followed by field chunks until the next subKind 0 chunk or the end. For subKinds
     * [0,1,2,5,0,1,2] this makes two addMessage calls. Fields reset for every line, so a missing
     * one stays 0 or "", and unknown subKinds are ignored.
     */
    void processMessages(Message msg) {
        try {
            Chunk chunk;
            int i;
            i = 0;
            while (i < msg.records.size()) {
                chunk = (Chunk)msg.records.elementAt(i);
                // primary data
                long timeSent = 0; // time of sending in ms
                long chatId = 0;
                long senderId = 0;
                String text = "";
                int type2 = 0;
                // nested data
                i++;
                while (i < msg.records.size()) {
                    chunk = (Chunk)msg.records.elementAt(i);
                    i++;
                    if (chunk.subKind == 0) {
                        // Stepping back leaves this subKind 0 chunk for the outer loop, whose i++
                        // then skips it as the next header.
                        i--; // next message: the outer loop starts it
                        break;
                    } else {
                        switch (chunk.subKind) {
                            case 1: senderId = ChatEngine.bytesToLong(chunk.data); break;
                            case 2: text = ChatEngine.decodeUtf8(chunk.data); break;
                            case 3: type2 = ChatEngine.bytesToInt(chunk.data); break;
                            case 4: chatId = ChatEngine.bytesToLong(chunk.data); break;
                            case 5: timeSent = ChatEngine.bytesToLong(chunk.data); break;
                        }
                    }
                }
                // Each group produces exactly one call, even one with no field chunks, and always
                // with systemMsg false.
                addMessage(senderId, text, type2, chatId, timeSent, false);
            }
            // restoreState() resets scrolledUp and cursor, so both are saved and put back. The
            // tab is restored only if it still exists in the rebuilt menu.
            if (CDService.mainScreen.screenMode == 27) {
                boolean scrolledUp = CDService.mainScreen.scrolledUp;
                int tab = CDService.mainScreen.cursor;
                CDService.mainScreen.restoreState();
                CDService.mainScreen.scrolledUp = scrolledUp;
                if (CDService.mainScreen.menuItems.size() > tab) {
                    CDService.mainScreen.cursor = tab;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only appends an Element with null data to the queue's vector; the handling happens wherever
     * that queue is consumed.
     */
    public void queueStatus(long action, int status) {
        queue.queue.addElement(new Element(Element.TYPE_STATUS, null, status, action));
    }

    /**
     * Adds a "+name" or "-name" system line with type2 1, only when hasConversation reports a
     * conversation with this sender. The name comes from nameOf.
     */
    public void announcePresence(long senderId, int id2, String text,
        boolean present) {
        if (CDService.mainScreen.hasConversation(senderId)) {
            if (present) {
                addMessage(senderId, "+" + nameOf(senderId), 1, 0, 0, true);
            } else {
                addMessage(senderId, "-" + nameOf(senderId), 1, 0, 0, true);
            }
        }
    }

    // presence:

    public void updateParticipant(long userId, int flags, String nick, boolean present) {
        // Presence of the current user is ignored.
        if (userId == ChatEngine.currentUser.id) return;
        // A known participant marked present is left unchanged, nick and flags included; one
        // marked absent gets a "-name" line and is then removed.
        for (int i = 0; i < CDService.mainScreen.participants.size(); i++) {
            Contact contact = (Contact)CDService.mainScreen.participants.elementAt(i);
            if (userId == contact.id) {
                if (present) {
                    return;
                } else {
                    addMessage(userId, "-" + contact.name, 0, 0, 0, true);
                    CDService.mainScreen.participants.removeElementAt(i);
                    return;
                }
            }
        }
        // An unknown user marked present is added with the given nick and flags and announced with
        // "+nick"; an unknown user marked absent changes nothing.
        if (present) {
            Contact contact = new Contact();
            contact.name = nick;
            contact.id = userId;
            contact.flags = flags;
            CDService.mainScreen.participants.addElement(contact);
            addMessage(userId, "+" + contact.name, 0, 0, 0, true);
        }
    }

    public void handleUserList(Message msg) {
        String text = "";
        String entry = "";
        String nick;
        long senderId;
        int id1;
        int count;

        try {
            // chunk - presence data
            Chunk chunk = (Chunk)msg.records.elementAt(1);
            // Record 1 holds comma-separated entries. "+42:3:bob" adds id 42 with flags 3 and nick
            // bob. An entry without "+", such as "17:0:x", is handled as a leave with the id
            // negated to -17.
            text = new String(chunk.data, "UTF-8");
            System.out.println("Users: " + text);
            count = StringUtil.countOccurrences(text, ",");
            if (text.compareTo("") != 0) {
                // countOccurrences returns the separator count, so the loop uses <= to visit
                // count+1 entries. The same bound is used in the response handlers below.
                for (int i = 0; i <= count; i++) {
                    entry = StringUtil.segmentAt(text, ",", i);
                    int separator = entry.indexOf(":");
                    if (entry.startsWith("+")) {
                        senderId = Long.parseLong(entry.substring(1, separator));
                        // flags and nick follow the id
                        entry = entry.substring(separator + 1);
                        id1 = Integer.parseInt(StringUtil.segmentAt(entry, ":", 0));
                        nick = StringUtil.segmentAt(entry, ":", 1);
                        updateParticipant(senderId, id1, nick, true);
                    } else {
                        senderId = - Long.parseLong(entry.substring(0, separator));
                        entry = entry.substring(separator + 1);
                        id1 = Integer.parseInt(StringUtil.segmentAt(entry, ":", 0));
                        nick = StringUtil.segmentAt(entry, ":", 1);
                        updateParticipant(senderId, id1, nick, false);
                    }
                }
            }
            // Screen modes 27 and 28 are redrawn once after the whole list is applied.
            if (CDService.mainScreen.screenMode == 27 || CDService.mainScreen.screenMode == 28) {
                CDService.mainScreen.restoreState();
            }
            // With a third record present, record 0 holds a channel id and record 2 the channel
            // name, which setChannelId matches against conversations.
            if (msg.records.size() > 2) {
                chunk = (Chunk)msg.records.elementAt(0);
                id1 = ChatEngine.bytesToInt(chunk.data);

                chunk = (Chunk)msg.records.elementAt(2);
                text = ChatEngine.decodeUtf8(chunk.data);

                setChannelId(id1, text);
            }
        } catch (Exception e) {
            // A parse failure stops the loop at that entry; entries applied before it stay
            // applied.
            e.printStackTrace();
        }
    }

    /**
     * Only the first conversation with peerId 0 whose name equals channelName exactly gets the id;
     * with no match nothing changes.
     */
    void setChannelId(int channelId, String channelName) {
        for (int i = 0; i < CDService.mainScreen.conversations.size(); i++) {
            Group conv =
                (Group)CDService.mainScreen.conversations.elementAt(i);
            if (conv.peerId == 0 && conv.name.compareTo(channelName) == 0) {
                conv.id = channelId;
                break;
            }
        }
    }

    public void run() {
        try {
            // Waits two seconds before any other work.
            Thread.sleep(1000 * 2);
            // The handler must be set before startThread so the queue's thread has it from the
            // start.
            queue.handler = this;
            queue.startThread();
            // A new-version notice appears once per distinct version, because announcedVersion records
            // the last version announced.
            if (ChatEngine.latestVersion.compareTo("") != 0 &&
                ChatEngine.latestVersion.compareTo(CDService.announcedVersion) != 0) {
                CDService.announcedVersion = ChatEngine.latestVersion;
                CDService.mainScreen.newVersionText = StringUtil.replaceSegments(
                    CDService.lookupText("NEWVERS"), "\\1", ChatEngine.latestVersion);
                // Screen 21 shows newVersionText, built by replacing "\\1" in the NEWVERS text
                // with the version.
                CDService.mainScreen.showScreen(21, 0);
            }
            serviceLoop();

        } catch (Exception e) {
            // Any exception escaping serviceLoop, such as an IOException from a read or write or a
            // NumberFormatException while parsing, disconnects the engine, closes the client and
            // shows the exception as an alert.
            ChatEngine.disconnect();
            NetworkClient.close();
            CDService.showAlert(e.toString(), e.getMessage(), null);
            e.printStackTrace();
        }
    }

    /**
     * Holds the thread only between creation and start; start sets it back to null.
     */
    Thread t;
    public void start() {
        t = new Thread(this);
        try {
            // A failure to start is only printed; no thread then runs.
            t.start();
            t = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when no entry in pageRows has this message id. If the scan throws, it returns
     * false, so nothing gets inserted.
     */
    boolean isUnlisted(long messageId) {
        try {
            // Linear scan comparing each row's id with messageId.
            for (int i = 0; i < CDService.mainScreen.pageRows.size(); i++) {
                ItemInfo unread = (ItemInfo)CDService.mainScreen.pageRows.elementAt(i);
                if (unread.id == messageId) {
                    return false;
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs while not stopped and the engine is alive: log in, then read and dispatch messages
     * until the connection drops, then log in again. Returning ends the thread's work, since run
     * has nothing after it.
     */
    private void serviceLoop() throws IOException {
        while(!stopped && ChatEngine.isAlive()) {
            while(!NetworkClient.isConnected() && ChatEngine.isAlive()){
                // Login is retried at once, with no delay, for any errorCode other than 1 and 401.
                NetworkClient.login();
                switch (ChatEngine.errorCode) {
                    case 1: {
                        // Error 1 disconnects, redraws if the screen is in mode 0, and ends the
                        // loop.
                        ChatEngine.disconnect();
                        if (CDService.mainScreen.screenMode == 0) {
                            CDService.mainScreen.restoreState();
                        }
                        return;
                    }
                    case 401: {
                        // Error 401 creates a ServerTask with these arguments and ends the loop.
                        new ServerTask(true, 0, 0, "",
                            null, 0, 0, null);
                        return;
                    }
                }
            }
            // The login loop can also end because the engine stopped being alive; then nothing is
            // connected and the outer loop is left.
            if(NetworkClient.isConnected()){
                attempts++;
                boolean serverRunning = true;
                boolean needRepaint = false;
                // One Message is reused for every read, and parse refills it each time.
                Message request = new Message();
                Message emptyResponse = new Message();
                // This type 30 message is sent as the reply to every type 0 message.
                emptyResponse.type = 30;
                while(serverRunning){
                    byte[] data = NetworkClient.readMessage(true);
                    // A null read closes the client and leaves the read loop, so the outer loop
                    // logs in again if still allowed.
                    if (data == null) {
                        // lost connection
                        NetworkClient.close();
                        serverRunning = false;
                        continue;
                    }
                    request.parse(data);
                    // Message types other than those listed are read and ignored.
                    switch (request.type) {

                        case 39: {
                            processMessages(request);
                            break; }

                        case 9: {
                            Draft record = new Draft();
                            ChatEngine.readRecord(request, record);
                            FolderEntry folder = ChatEngine.findFolder(record.folderId);

                            // Computed before the record changes anything, so it reflects the
                            // screen when the record arrived.
                            boolean isCurrentFolder = CDService.mainScreen.screenMode == 9 &&
                                CDService.mainScreen.currentFolderId == folder.folderId;

                            // The folder counters go up before the record is listed. This assumes
                            // findFolder returns a folder, because a null would throw and end
                            // the session.
                            folder.totalCount++;
                            folder.unreadCount++;
                            // Every arriving record is added to newMail and becomes lastMessageId,
                            // whatever its folder.
                            CDService.mainScreen.newMail.addElement(record);
                            CDService.mainScreen.lastMessageId = record.id;
                            // For inbox records, each contact whose id equals the sender gains one
                            // unread, and the record is passed to ChatEngine.addRecord.
                            if (folder.folderType == FolderEntry.KIND_INBOX) {
                                for(int i=0; i<ChatEngine.contacts.size(); i++){
                                    Contact contact = (Contact)ChatEngine.contacts.elementAt(i);
                                    if(record.senderId == contact.id){
                                        contact.unreadCount++;
                                    }
                                }
                                ChatEngine.addRecord(record, true);
                            }
                            // The row goes to the top of pageRows, with pageTotal raised by one,
                            // only when this folder is being viewed and the id is not already
                            // listed, so repeats are not inserted twice.
                            if (isCurrentFolder && isUnlisted(record.id)) {

                                ItemInfo unread = new ItemInfo();
                                unread.flags = record.flags;
                                unread.label = record.target;
                                unread.time = record.sentTime;
                                unread.text = record.subject;
                                unread.id = record.id;
                                unread.size = record.size;
                                unread.senderId = record.senderId;
                                unread.readTime = record.readTime;
                                CDService.mainScreen.pageRows.insertElementAt(unread, 0);
                                CDService.mainScreen.pageTotal++;
                            }
                            if (isCurrentFolder) {
                                CDService.mainScreen.restoreState();
                            }
                            CDService.mainScreen.alertFor(2);
                            // When option 0 of warnChoice is selected, screen 15 is shown if
                            // nothing is on display, mainScreen is on display, or an Alert is
                            // showing.
                            if (CDService.options.warnChoice.isSelected(0)) {
                                Display actual = Display.getDisplay(CDService.app);
                                boolean isBusy = false;
                                // an Alert on screen is left in place
                                try {
                                    // The cast throws when the current displayable is not an
                                    // Alert, and the empty catch then leaves isBusy false, so
                                    // isBusy is true only while an Alert is current.
                                    if ((Alert)actual.getCurrent() != null) {
                                        isBusy = true;
                                    }
                                } catch (Exception e) { }
                                if (actual.getCurrent() == null ||
                                    actual.getCurrent() == CDService.mainScreen ||
                                    isBusy) {
                                    // With an Alert showing, setCurrent is skipped so the Alert is
                                    // not replaced.
                                    if (!isBusy) Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
                                    CDService.mainScreen.showScreen(15, 0);
                                }
                            }
                            break; }

                        case 0: {
                            // The reply is sent before the response is parsed or acted on.
                            NetworkClient.writeBytes(emptyResponse.toBytes());
                            ServerResponse response = parseResponse(request);
                            needRepaint = false;
                            // Bit 4 with a non-empty message lists mail ids to fetch; "5,9" has
                            // one comma, so count 1 and ids 5 and 9 are requested, each with a new
                            // Draft.
                            if ((response.code & 4) > 0
                                && !response.message.equals("")) {
                                int count = StringUtil.countOccurrences(response.message, ",");
                                for (int i = 0; i <= count; i++) {
                                    long messageId = Long.parseLong(StringUtil.segmentAt(response.message, ",", i));
                                    NetworkClient.requestMail(messageId, new Draft());
                                }
                            }

                            if ((response.code & 2) > 0) {
                                NetworkClient.requestContactList();
                            }
                            // Bit 0x10 refreshes the contact list, shows an alert with data
                            // appended to the YOUWEREAUTH text when isDisplayBusy returns true,
                            // and calls alertFor(1).
                            if ((response.code & 0x10) > 0) {
                                NetworkClient.requestContactList();
                                if (CDService.isDisplayBusy()) {
                                    CDService.showAlert(CDService.lookupText("ALERT"),
                                        CDService.lookupText("YOUWEREAUTH") + response.data, null);
                                }
                                CDService.mainScreen.alertFor(1);
                            }
                            // Bit 0x40 with a non-empty name carries presence entries
                            // "state:id:note", where a state above 0 means present; "2:42:" marks
                            // contact 42 present with status 2.
                            if ((response.code & 0x40) > 0
                                & !response.name.equals("")) {
                                int count = StringUtil.countOccurrences(response.name, ",");
                                for (int i = 0; i <= count; i++) {
                                    String entry = StringUtil.segmentAt(response.name, ",", i);
                                    int state = Integer.parseInt(StringUtil.segmentAt(entry, ":", 0));
                                    long senderId = Long.parseLong(StringUtil.segmentAt(entry, ":", 1));
                                    String text = StringUtil.segmentAt(entry, ":", 2);
                                    boolean present = state > 0;

                                    // A state 18 entry with an empty note is skipped completely.
                                    if (state == 18 && text.compareTo("") == 0) {
                                        continue;
                                    }

                                    if (state == 18 &&
                                        ChatEngine.currentUser.id == senderId) {
                                        ChatEngine.currentUser.note = text;
                                        CDService.options.statusCode = 18;
                                    }
                                    for(int i2 = 0; i2 < ChatEngine.contacts.size(); i2++) {
                                        Contact profile = (Contact)ChatEngine.contacts.elementAt(i2);
                                        if (profile.id == senderId) {
                                            if (present) {
                                                profile.flags |= 8;
                                            } else {
                                                profile.flags &= ~8;
                                            }
                                            // wasOffline is read before status is overwritten; a
                                            // new status of 0 always announces a leave, even for a
                                            // contact already at 0, while a join is announced only
                                            // on a change from 0.
                                            boolean wasOffline = profile.status == 0;
                                            profile.status = (short)state;
                                            if (state == 18) {
                                                profile.note = text;
                                            }
                                            if (profile.status == 0) {
                                                announcePresence(profile.id, 1, profile.name, false);
                                                if (CDService.mainScreen.screenMode == 27) {
                                                    CDService.mainScreen.restoreState();
                                                }
                                            } else if (wasOffline) {
                                                // came online
                                                announcePresence(profile.id, 1, profile.name, true);
                                                if (CDService.mainScreen.screenMode == 27) {
                                                    CDService.mainScreen.restoreState();
                                                }
                                            }
                                        }
                                    }
                                }
                                // Runs once after all entries; a redraw is requested only for
                                // screen mode 5 and happens at the end of this case.
                                CDService.mainScreen.refreshItems();
                                needRepaint = CDService.mainScreen.screenMode == 5;
                            }
                            if ((response.code & 0x20) > 0
                                && !response.extra.equals("")) {
                                // The extra text is split on ":::" into an alert title and its
                                // text, shown only when isDisplayBusy returns true.
                                String text = StringUtil.segmentAt(response.extra, ":::", 0);
                                String alertText = StringUtil.segmentAt(response.extra, ":::", 1);
                                if (CDService.isDisplayBusy()) {
                                    CDService.showAlert(text, alertText, null);
                                }
                            }
                            if (needRepaint) {
                                CDService.mainScreen.restoreState();
                            }
                            break; }

                        case 6: {
                            // A contact list is parsed into ChatEngine, the item list rebuilt, and
                            // screen modes 5 and 6 redrawn.
                            ChatEngine.parseContactList(request);
                            CDService.mainScreen.refreshItems();
                            needRepaint = CDService.mainScreen.screenMode == 5 ||
                                CDService.mainScreen.screenMode == 6;
                            if (needRepaint) {
                                CDService.mainScreen.restoreState();
                            }
                            break; }

                        case 20: {
                            // handleError is expected to set errorMessage, which the alert then
                            // shows.
                            ChatEngine.handleError(request);
                            CDService.showAlert(CDService.lookupText("ERROR"),
                                ChatEngine.errorMessage, null);
                            break; }

                        case 37: {
                            handleUserList(request);
                            break; }
                    }
                }
            } else {
                break;
            }
        }
    }
}
