package cd_stub;

import cd_service.Cipher;
import cd_stub.World.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the messenger's server, so the cd_service client can be run and tested without
 * the real one. It speaks the client's wire protocol (Frame) on
 * 127.0.0.1 and answers every request from in-memory state (World) loaded from a data file
 * (stubs/users.txt). Per client, a main connection (login 1 -> 2, 2 -> 11, 4 -> 30, then one reply
 * per request, none for the type-30 ping) and a push connection (login 10, then requests without a
 * direct reply except 0 and 9, and pushes of mail and presence notices (0), contact lists (6), chat
 * lines (39) and room user lists (37)). After login the traffic is ciphered with cd_service.Cipher
 * under the session key; types 1, 2, 10, 20 and 30 travel in clear. Errors are type 20: (0,0 text)
 * (1,1 code). One log line per request goes to stdout.
 * <p>
 * Run: {@code java -cp <classes> cd_stub.StubServer [dataFile] [port]}; dataFile defaults to
 * stubs/users.txt; without a port, the MAINSERVER line of src/main/resources/cd_service/cd.txt
 * (or /cd_service/cd.txt on the class path) gives it, else 7333.
 */
public class StubServer {
    public static final String CONFIG = "src/main/resources/cd_service/cd.txt";
    public static final int DEFAULT_PORT = 7333;
    /**
     * Error codes. 1 (push login refused) makes the client end its push loop and disconnect; 402
     * (answer to the push-side info request) makes its send queue drop the request. A user's
     * mailBlock (400 or 402) refuses the push login, and the client's queue then keeps a message
     * it cannot send as a draft (400) or drops it (402). 401 (the client reconnects) is never
     * sent; the rest are only shown.
     */
    static final int E_FATAL = 1, E_DROP = 402, E_FORBIDDEN = 403, E_NOT_FOUND = 404, E_UNSUPPORTED = 405,
            E_CONFLICT = 409, E_INVALID = 422;
    /** The user id the client's FolderList asks folders of for "friends' folders". */
    public static final long FRIENDS_FOLDERS = 5145;

    private final World world;
    private final int wantedPort;
    private ServerSocket server;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final SecureRandom random = new SecureRandom();

    /** port: a port number, 0 for any free port, or -1 for the port configured in cd.txt (else 7333). */
    public StubServer(String dataFile, int port) throws IOException {
        world = World.load(dataFile);
        wantedPort = port < 0 ? configuredPort() : port;
    }

    public static void main(String[] args) throws Exception {
        new StubServer(args.length > 0 ? args[0] : "stubs/users.txt", args.length > 1 ? Integer.parseInt(args[1]) : -1).start();
        while (true) {
            Thread.sleep(60000);
        }
    }

    /** The port of the MAINSERVER:socket://host:PORT line of cd.txt (file, else class path), else 7333. */
    public static int configuredPort() {
        try {
            String text;
            if (Files.exists(Paths.get(CONFIG))) {
                text = new String(Files.readAllBytes(Paths.get(CONFIG)), StandardCharsets.UTF_8);
            } else {
                InputStream in = StubServer.class.getResourceAsStream("/cd_service/cd.txt");
                text = in == null ? "" : new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            for (String line : text.split("\r?\n")) {
                if (line.startsWith("MAINSERVER:")) {
                    return Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            // the default port
        }
        return DEFAULT_PORT;
    }

    /** Starts listening and returns; each connection is served on its own thread. */
    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), wantedPort));
        Thread t = new Thread(this::acceptLoop, "cd_stub-accept");
        t.setDaemon(true);
        t.start();
        log("cd_stub server listening on 127.0.0.1:" + getPort() + ", " + world.users.size() + " users");
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException | RuntimeException e) {
            // not started or already closed
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The state; synchronize on it while reading it from another thread. */
    public World getWorld() {
        return world;
    }

    /** A copy of the log lines so far. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                Thread t = new Thread(c, "cd_stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void log(String line) {
        line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + line;
        log.add(line);
        System.out.println(line);
    }

    // ---- replies and pushes built from the state ------------------------------------------------

    static Frame error(String text, int code) {
        return new Frame(20).str(0, text).i32(1, code);
    }

    /** A refused request: the connection answers it with an error (type 20) and logs it. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(String text, int code) {
            super(text);
            this.code = code;
        }
    }

    static Cipher keyed(byte[] key) {
        Cipher c = new Cipher();
        c.setKey(key);
        return c;
    }

    static void refuse(boolean refused, String text, int code) {
        if (refused) {
            throw new Refusal(text, code);
        }
    }

    /** Nicks and notes travel in ','- and ':'-separated lists, so those characters become spaces. */
    static String clean(String s) {
        return s == null ? "" : s.replace(',', ' ').replace(':', ' ');
    }

    private void push(User u, Frame f) {
        for (Conn c : u.pushes) {
            c.send(f);
        }
    }

    private static Frame notice(int code, String message, String name, String extra, String data) {
        return new Frame(0).i32(0, code).str(1, message).str(2, name).str(3, extra).str(4, data);
    }

    private String presenceEntry(User u) {
        return world.state(u) + ":" + u.id + ":" + clean(u.note);
    }

    /** Presence (push 0, code 0x40, "state:id:note") of u to the users who have u as a contact, and to u. */
    private void pushPresence(User u) {
        Frame f = notice(0x40, "", presenceEntry(u), "", "");
        for (User w : world.watchers(u)) {
            push(w, f);
        }
        push(u, f);
    }

    /** One contact of the type-6 list: 0 id, 1 nick, 2 phone, 3 flags (4 pinned, 8 online), 4 unread, 5 last seen, 6 state, 7 note. */
    private void addContactEntry(Frame f, User viewer, User c) {
        int unread = 0;
        for (Mail m : world.mailIn(world.folderOf(viewer.id, World.INBOX).id)) {
            unread += m.senderId == c.id && (m.flags & World.M_UNREAD) != 0 ? 1 : 0;
        }
        f.i64(0, c.id).str(1, clean(c.nick)).str(2, c.phone)
                .i32(3, (viewer.pinned.contains(c.id) ? 4 : 0) | (world.state(c) > 0 ? 8 : 0))
                .i32(4, unread).i64(5, c.lastSeen).i16(6, world.state(c)).str(7, clean(c.note));
    }

    private Frame contactList(User u) {
        Frame f = new Frame(6);
        for (long id : u.contacts) {
            addContactEntry(f, u, world.users.get(id));
        }
        return f;
    }

    /** A profile in the client's parseContact layout; the login reply adds record 22, the latest version. */
    private Frame profile(User u, boolean login) {
        Frame f = new Frame(11).str(0, u.nick).str(1, u.phone).i16(2, age(u.get(11))).i16(3, world.state(u));
        if (!u.get(4).isEmpty()) {
            f.str(4, u.get(4));
        }
        if (u.avatar != null) {
            f.add(u.avatarKind, 6, u.avatar);
        }
        f.i16(7, world.level(u)).i16(8, u.mood).str(9, u.get(9)).str(10, u.get(10));
        if (!u.get(11).isEmpty()) {
            f.str(11, u.get(11));
        }
        long count = 0;
        for (Mail m : world.mails.values()) {
            count += m.ownerId == u.id ? 1 : 0;
        }
        f.i64(12, count).i64(13, u.contacts.size()).str(14, u.get(14)).str(15, u.get(15)).str(16, u.get(16))
                .i16(17, u.gender).str(18, u.get(18)).str(19, u.get(19)).str(20, u.get(20)).i64(21, u.id);
        if (login) {
            f.str(22, world.latestVersion);
        }
        return f.str(23, u.get(23)).i32(24, u.privacy).str(25, u.get(25));
    }

    /** Whole years since a "D.M.YYYY" birth date; 0 when there is none. */
    static int age(String birth) {
        try {
            String[] p = birth.trim().split("\\.");
            Calendar now = Calendar.getInstance();
            int today = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
            int day = Integer.parseInt(p[1].trim()) * 100 + Integer.parseInt(p[0].trim());
            return Math.max(0, now.get(Calendar.YEAR) - Integer.parseInt(p[2].trim()) - (today < day ? 1 : 0));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A mail as the client's readRecord reads it: keys 0-11 (11 = its folder), then attachment pairs (0,0 name) (type,1 data). */
    private Frame record(Mail m) {
        Frame f = new Frame(9).i64(0, m.id).i64(1, m.senderId).i64(2, m.recipientId).str(3, m.body)
                .str(4, m.subject).i16(5, m.priority).i32(6, m.flags).i64(7, m.time).i64(8, m.readTime);
        if (!m.party.isEmpty()) {
            f.str(9, m.party);
        }
        f.i32(10, m.comments.size()).i64(11, m.folderId);
        for (Attachment a : m.attachments) {
            f.str(0, a.name).add(a.type, 1, a.data);
        }
        return f;
    }

    private boolean canRead(User u, Mail m) {
        Folder f = world.folders.get(m.folderId);
        return m.ownerId == u.id || (f != null && f.type == World.PUBLIC);
    }

    /** Users named in a comma list (ids, phones or nicks); names matching nobody go to missing. */
    private List<User> resolve(String names, List<User> found, List<String> missing) {
        for (String n : names.split(",")) {
            User u = world.findUser(n);
            if (u == null && !n.trim().isEmpty()) {
                missing.add(n.trim());
            } else if (u != null && !found.contains(u)) {
                found.add(u);
            }
        }
        return found;
    }

    private int deliver(User from, List<User> to, String subject, String body, int flags, List<Attachment> atts, boolean keep) {
        return deliver(from, to, new ArrayList<Folder>(), subject, body, flags, atts, keep);
    }

    /**
     * Stores a mail in each recipient's inbox (unless the recipient blocked the sender) and in each
     * folder of into, and pushes its id (type 0, code 0x04) to the owner (but not to the sender);
     * with keep, a copy goes to the sender's sent folder. Returns the number delivered.
     */
    private int deliver(User from, List<User> to, List<Folder> into, String subject, String body, int flags, List<Attachment> atts,
            boolean keep) {
        Mail src = new Mail();
        src.senderId = from.id;
        src.time = System.currentTimeMillis();
        src.subject = subject;
        src.body = body;
        src.attachments.addAll(atts);
        src.party = clean(from.nick);
        int n = 0;
        StringBuilder names = new StringBuilder();
        for (User r : to) {
            names.append(names.length() > 0 ? " " : "").append(clean(r.nick));
            if (!r.blocked.contains(from.id)) {
                src.recipientId = r.id;
                Mail m = world.store(src, world.folderOf(r.id, World.INBOX), World.M_UNREAD | flags);
                push(r, notice(4, Long.toString(m.id), "", "", ""));
                n++;
            }
        }
        for (Folder fo : into) {
            names.append(names.length() > 0 ? " " : "").append(clean(fo.name));
            src.recipientId = fo.ownerId;
            Mail m = world.store(src, fo, World.M_UNREAD | flags);
            if (fo.ownerId != from.id) {
                push(world.users.get(fo.ownerId), notice(4, Long.toString(m.id), "", "", ""));
            }
            n++;
        }
        if (keep) {
            src.recipientId = to.isEmpty() ? 0 : to.get(0).id;
            src.party = names.toString();
            world.store(src, world.folderOf(from.id, World.SENT), World.M_SENTCOPY | flags);
        }
        return n;
    }

    /** Pushes a room's user list (type 37): 0 room id, 1 "+id:flags:nick" entries (or one "-id:..." for a departure), 2 name. */
    private void pushUserList(Room r, String list) {
        Frame f = new Frame(37).i32(0, r.id).str(1, list).str(2, clean(r.name));
        for (long id : r.members) {
            push(world.users.get(id), f);
        }
    }

    private void joinRoom(User u, Room r) {
        r.members.add(u.id);
        StringBuilder list = new StringBuilder();
        for (long id : r.members) {
            list.append(list.length() > 0 ? "," : "").append("+").append(id).append(":8:").append(clean(world.users.get(id).nick));
        }
        pushUserList(r, list.toString());
    }

    // ---- one connection -------------------------------------------------------------------------

    class Conn implements Runnable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        Cipher cipher;
        boolean push;
        User user;
        private User pendingUser;
        private byte[] pendingKey, pendingToken;

        Conn(Socket s) throws IOException {
            socket = s;
            in = s.getInputStream();
            out = s.getOutputStream();
        }

        public void run() {
            try {
                for (Frame f; (f = Frame.read(in, cipher)) != null; ) {
                    String line;
                    synchronized (world) {
                        try {
                            line = user == null ? login(f) : push ? handlePush(f, user) : handleMain(f, user);
                        } catch (Refusal r) {
                            send(error(r.getMessage(), r.code));
                            line = "-> error " + r.code + ": " + r.getMessage();
                        } catch (RuntimeException e) {
                            // a bad request: main requests still get their one reply
                            if (!push) {
                                send(error("Server error: " + e, 500));
                            }
                            line = "-> server error " + e;
                        }
                    }
                    log(String.format("%-4s %-12s %2d %s", push ? "push" : "main",
                            user == null ? "-" : user.nick + "#" + user.id, f.type, line));
                    if (user == null && f.type == 10) {
                        // a refused push login: the client tries again at once, so it is slowed down here
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    log("connection error: " + e);
                }
            } finally {
                close();
                synchronized (world) {
                    closed();
                }
            }
        }

        void send(Frame f) {
            synchronized (out) {
                try {
                    out.write(f.toBytes(cipher));
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** Sends the reply and returns the log text. */
        private String reply(Frame f, String logText) {
            send(f);
            return logText;
        }

        private String ok(String logText) {
            return reply(new Frame(30), logText);
        }

        private void closed() {
            conns.remove(this);
            if (user == null) {
                return;
            }
            log((push ? "push" : "main") + " connection of " + user.nick + " closed");
            if (push && user.pushes.remove(this) && !world.online(user)) {
                user.lastSeen = System.currentTimeMillis();
                for (Room r : world.rooms.values()) {
                    if (r.members.remove(user.id)) {
                        pushUserList(r, "-" + user.id + ":0:" + clean(user.nick));
                    }
                }
                pushPresence(user);
            }
        }

        /**
         * Login. Main: 1 (phone) -> 2 (challenge = E(K_pw, S) for a random session key S, K_pw =
         * the UTF-8 password zero-padded to 32 bytes); 2 (token, must be D(K_pw, S)) -> 11 own
         * profile, ciphered under S from then on. An unknown phone gets a random challenge and then
         * the same kind of error as a wrong password, since the client reads errors only at step 2.
         * Push: 10 (user id, token of the user's latest main login) -> 10, ciphered under that S.
         */
        private String login(Frame f) {
            if (f.type == 10 && pendingKey == null) {
                User u = world.users.get(f.num(0));
                Frame.Rec token = f.sub(1);
                refuse(u == null || u.token == null || token == null || !Arrays.equals(token.data, u.token), "Push login refused: unknown user or session", E_FATAL);
                refuse(u.mailBlock != 0, "Mail is blocked for this account", u.mailBlock);
                push = true;
                user = u;
                cipher = keyed(u.sessionKey);
                u.pushes.add(this);
                send(new Frame(10).i64(0, u.id));
                if (u.pushes.size() == 1) {
                    pushPresence(u);
                }
                return "push login ok";
            }
            if (f.type == 1) {
                String phone = f.rec(0) == null ? "" : f.rec(0).str().trim();
                pendingUser = null;
                for (User u : world.users.values()) {
                    pendingUser = u.phone.equals(phone) ? u : pendingUser;
                }
                pendingKey = new byte[32];
                random.nextBytes(pendingKey);
                byte[] challenge = new byte[32];
                random.nextBytes(challenge);
                if (pendingUser != null) {
                    byte[] kpw = new byte[32];
                    byte[] pw = pendingUser.password.getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(pw, 0, kpw, 0, pw.length);
                    Cipher c = keyed(kpw);
                    challenge = c.encrypt(pendingKey);
                    pendingToken = c.decrypt(pendingKey);
                }
                return reply(new Frame(2).add(0, 0, challenge), "login " + phone + (pendingUser == null ? " (unknown phone)" : "") + " -> challenge");
            }
            if (f.type == 2 && pendingKey != null) {
                byte[] token = f.rec(0) == null ? new byte[0] : f.rec(0).data;
                refuse(pendingUser == null, "Unknown phone number", E_FORBIDDEN);
                refuse(!Arrays.equals(token, pendingToken), "Wrong password", E_FORBIDDEN);
                user = pendingUser;
                user.sessionKey = pendingKey;
                user.token = pendingToken;
                cipher = keyed(pendingKey);
                return reply(profile(user, true), "login token ok -> own profile");
            }
            throw new Refusal("Log in first", E_FORBIDDEN);
        }

        // ---- main connection: one reply per request -----------------------------------------------

        private String handleMain(Frame f, User me) {
            switch (f.type) {
                case 4:
                    return ok("client info " + f.str(0));
                case 30:
                    return "ping (no reply)";
                case 5:
                case 18:
                    return contacts(f, me);
                case 6:
                    return reply(contactList(me), "contact list, " + me.contacts.size() + " contacts");
                case 8: {
                    User to = world.findUser(f.str(0));
                    refuse(to == null, "User not found: " + f.str(0), E_NOT_FOUND);
                    String text = f.str(1);
                    deliver(me, Collections.singletonList(to), text.length() > 30 ? text.substring(0, 30) : text, text, 0,
                            new ArrayList<Attachment>(), (f.num(2) & 1) != 0);
                    return ok("short message to " + to.nick);
                }
                case 9: {
                    Mail m = world.mails.get(f.num(0));
                    refuse(m == null || !canRead(me, m), "Message not found", E_NOT_FOUND);
                    if (m.ownerId == me.id && (m.flags & World.M_UNREAD) != 0) {
                        m.flags &= ~World.M_UNREAD;
                        m.readTime = System.currentTimeMillis();
                    }
                    return reply(record(m), "message " + m.id + " '" + m.subject + "', " + m.attachments.size() + " attachments");
                }
                case 11: {
                    User u = world.users.get(f.num(0));
                    refuse(u == null, "User not found", E_NOT_FOUND);
                    return reply(profile(u, false), "profile of " + u.nick);
                }
                case 12:
                    return saveProfile(f, me);
                case 13:
                    return messages(f, me);
                case 14:
                    return saveFolder(f, me);
                case 15: {
                    // FRIENDS_FOLDERS stands for the public folders of all my contacts (the client's FolderList asks for it)
                    boolean friends = f.num(0) == FRIENDS_FOLDERS;
                    User u = friends ? me : world.users.get(f.num(0));
                    refuse(u == null, "User not found", E_NOT_FOUND);
                    Frame r = new Frame(15);
                    List<Folder> all = new ArrayList<>();
                    for (long id : friends ? me.contacts : Collections.singletonList(u.id)) {
                        all.addAll(world.foldersOf(id));
                    }
                    for (Folder fo : all) {
                        if ((u == me && !friends) || fo.type == World.PUBLIC) {
                            List<Mail> list = world.mailIn(fo.id);
                            int unread = 0;
                            for (Mail m : list) {
                                unread += (m.flags & World.M_UNREAD) != 0 ? 1 : 0;
                            }
                            r.i64(0, fo.id).i16(1, fo.type)
                                    .str(2, friends ? fo.name + " (" + world.users.get(fo.ownerId).nick + ")" : fo.name).i32(3, fo.flags).str(4, fo.note).i64(5, fo.ownerId)
                                    .i64(7, fo.type == World.BLOCKED ? u.blocked.size() : list.size()).i64(8, unread);
                        }
                    }
                    return reply(r, friends ? "friends' folders of " + u.nick : "folders of " + u.nick);
                }
                case 16:
                    return clearFolder(f, me);
                case 17: {
                    String text = f.str(0).trim().toLowerCase();
                    Frame r = new Frame(6);
                    for (User u : world.users.values()) {
                        if (u != me && (u.nick.toLowerCase().contains(text) || u.phone.contains(text))) {
                            addContactEntry(r, me, u);
                        }
                    }
                    refuse(r.recs.isEmpty(), "Nobody found for '" + f.str(0) + "'", E_NOT_FOUND);
                    return reply(r, "search '" + text + "', " + r.recs.size() / 8 + " found");
                }
                case 31: {
                    String address = f.str(0).trim();
                    refuse(world.findUser(address) != null, address + " is already registered", E_CONFLICT);
                    world.invites.add(me.id + ">" + address);
                    return ok("invite " + address + " (flags " + f.num(1) + ")");
                }
                case 32: {
                    Topic t = world.topics.get(f.num(0));
                    Room room = world.rooms.get((int) f.num(0));
                    refuse(t == null && room == null, "Topic not found", E_NOT_FOUND);
                    Frame r = new Frame(32);
                    for (long id : t != null ? t.members : room.members) {
                        User u = world.users.get(id);
                        r.i64(0, u.id).str(1, u.nick).i32(2, (world.state(u) > 0 ? 8 : 0) | (t != null && t.ownerId == id ? 4 : 0));
                    }
                    return reply(r, "members of " + (t != null ? t.name : room.name));
                }
                case 33:
                    return posts(f, me);
                case 34: {
                    Mail m = world.mails.get(f.num(0));
                    refuse(m == null || !canRead(me, m), "Message not found", E_NOT_FOUND);
                    int page = f.num(1) > 0 ? (int) f.num(1) : 10, offset = (int) Math.max(0, f.num(2));
                    Frame r = new Frame(34).i64(0, m.comments.size()).i64(1, m.comments.size());
                    for (int i = offset; i < m.comments.size() && i < offset + page; i++) {
                        Post c = m.comments.get(i);
                        r.i64(0, c.id).i64(1, c.authorId).str(2, c.text).i64(3, c.time).str(4, world.users.get(c.authorId).nick).i32(5, 0);
                    }
                    return reply(r, "comments of message " + m.id + ", " + m.comments.size());
                }
                case 35: {
                    Topic t = world.topics.get(f.num(0));
                    Mail m = world.mails.get(f.num(0));
                    String text = f.str(1).trim();
                    refuse(text.isEmpty(), "The text is empty", E_INVALID);
                    if (t != null) {
                        Post p = new Post();
                        p.authorId = me.id;
                        p.text = text;
                        world.addPost(t, p, System.currentTimeMillis());
                        return ok("post " + p.id + " to topic " + t.name);
                    }
                    refuse(m == null || !canRead(me, m), "Topic or message not found", E_NOT_FOUND);
                    Post c = new Post();
                    c.id = world.newId();
                    c.authorId = me.id;
                    c.text = text;
                    c.time = System.currentTimeMillis();
                    m.comments.add(c);
                    world.posts.put(c.id, c);
                    return ok("comment " + c.id + " on message " + m.id);
                }
                case 36: {
                    Post p = world.posts.get(f.num(0));
                    User u = world.users.get(f.num(0));
                    refuse(p == null && u == null, "Nothing to rate", E_NOT_FOUND);
                    refuse(u == me || (p != null && p.authorId == me.id), "You cannot rate yourself", E_FORBIDDEN);
                    (p != null ? p.votes : u.votes).put(me.id, (int) f.num(1));
                    return ok("rate " + (p != null ? "post " : "user ") + f.num(0) + " with " + f.num(1));
                }
                case 37: {
                    // the client then joins on its push connection, which is answered with the user list
                    Room r = world.rooms.get((int) f.num(0));
                    refuse(r == null, "Room not found", E_NOT_FOUND);
                    return ok("may join room " + r.name + ", " + r.members.size() + " members");
                }
                case 38: {
                    Frame r = new Frame(38);
                    for (Room room : world.rooms.values()) {
                        r.i32(0, room.id).str(1, room.name).i32(2, room.members.size()).i32(3, room.flags);
                    }
                    return reply(r, "rooms, " + world.rooms.size());
                }
                case 40: {
                    Frame r = new Frame(40);
                    for (Topic t : world.topics.values()) {
                        r.i64(0, t.id).str(1, t.name).i64(2, t.posts.isEmpty() ? 0 : t.posts.get(t.posts.size() - 1).time);
                    }
                    return reply(r, "topics, " + world.topics.size());
                }
                case 41:
                    return messageAction(f, me);
                default:
                    throw new Refusal("Unsupported request " + f.type, E_UNSUPPORTED);
            }
        }

        /** 5: add contacts (mutual, the other side gets a 0x10 notice), flags bit 2 removes, bit 4 pins; reply 6. 18: block, bit 2 unblocks; reply 30. */
        private String contacts(Frame f, User me) {
            List<String> missing = new ArrayList<>();
            List<User> found = resolve(f.str(0), new ArrayList<User>(), missing);
            int flags = (int) f.num(1);
            found.remove(me);
            refuse(found.isEmpty(), "User not found: " + f.str(0), E_NOT_FOUND);
            for (User o : found) {
                if (f.type == 18 && (flags & 2) != 0) {
                    me.blocked.remove(o.id);
                } else if (f.type == 18) {
                    me.blocked.add(o.id);
                } else if ((flags & 2) != 0) {
                    me.contacts.remove(o.id);
                    me.pinned.remove(o.id);
                } else {
                    if (!me.contacts.contains(o.id)) {
                        me.contacts.add(o.id);
                    }
                    if ((flags & 4) != 0) {
                        me.pinned.add(o.id);
                    }
                    if (!o.contacts.contains(me.id) && !o.blocked.contains(me.id)) {
                        o.contacts.add(me.id);
                        push(o, notice(0x10, "", "", "", me.nick + (f.str(2).isEmpty() ? "" : " (" + f.str(2) + ")")));
                    }
                }
            }
            String what = (f.type == 18 ? "block" : "add contacts") + ((flags & 2) != 0 ? " (undo) " : " ") + found.size()
                    + (missing.isEmpty() ? "" : ", unknown " + missing);
            if (f.type == 18) {
                return ok(what);
            }
            return reply(contactList(me), what);
        }

        /** 12: the profile fields, or (type,6 avatar bytes), or (0,5 new password, used from the next login). */
        private String saveProfile(Frame f, User me) {
            if (f.sub(5) != null) {
                int n = f.str(5).getBytes(StandardCharsets.UTF_8).length;
                refuse(n == 0 || n > 32, "The password must have 1 to 32 bytes", E_INVALID);
                me.password = f.str(5);
                return ok("new password");
            }
            Frame.Rec pic = f.sub(6);
            if (pic != null) {
                boolean png = pic.data.length > 4 && pic.data[1] == 'P' && pic.data[2] == 'N' && pic.data[3] == 'G';
                me.avatar = pic.data.length == 0 ? null : pic.data;
                me.avatarKind = pic.kind == 10 || pic.kind == 11 ? pic.kind : png ? 10 : 11;
                return ok("new avatar, " + pic.data.length + " bytes");
            }
            int oldState = world.state(me);
            for (Frame.Rec r : f.recs) {
                if (r.sub == 0 && !r.str().trim().isEmpty()) {
                    me.nick = r.str().trim();
                } else if (r.sub == 17) {
                    me.gender = (int) r.num();
                } else if (r.sub == 24) {
                    me.privacy = (int) r.num();
                } else if (r.sub != 0) {
                    me.text.put(r.sub, r.str());
                }
            }
            send(new Frame(30));
            if (world.state(me) != oldState) {
                pushPresence(me);
            }
            return "profile saved, " + f.recs.size() + " fields";
        }

        /** 13: one page of a folder, newest first; fromId keeps one sender's mail, flags bit 2 only unread mail. */
        private String messages(Frame f, User me) {
            Folder fo = world.folders.get(f.num(0));
            int page = f.num(1) > 0 ? (int) f.num(1) : 10, offset = (int) Math.max(0, f.num(2)), flags = (int) f.num(3);
            long from = f.num(4);
            refuse(fo == null || (fo.ownerId != me.id && fo.type != World.PUBLIC), "Folder not found", E_NOT_FOUND);
            Frame r = new Frame(13);
            if (fo.type == World.BLOCKED) {
                // the blocked folder lists the blocked users
                List<Long> ids = new ArrayList<>(me.blocked);
                r.i64(0, ids.size()).i64(1, 0);
                for (int i = offset; i < ids.size() && i < offset + page; i++) {
                    User u = world.users.get(ids.get(i));
                    r.i64(0, u.id).i64(1, u.id).i64(2, u.lastSeen).str(3, u.nick).str(4, u.phone);
                }
                return reply(r, "blocked users, " + ids.size());
            }
            List<Mail> list = new ArrayList<>();
            int unread = 0;
            for (Mail m : world.mailIn(fo.id)) {
                unread += (m.flags & World.M_UNREAD) != 0 ? 1 : 0;
                if ((from == 0 || m.senderId == from) && ((flags & 2) == 0 || (m.flags & World.M_UNREAD) != 0)) {
                    list.add(m);
                }
            }
            r.i64(0, list.size()).i64(1, unread);
            for (int i = offset; i < list.size() && i < offset + page; i++) {
                Mail m = list.get(i);
                long size = m.body.length();
                for (Attachment a : m.attachments) {
                    size += a.data.length;
                }
                r.i64(0, m.id).i64(1, m.senderId).i64(2, m.time).str(3, m.party).str(4, m.subject)
                        .i16(5, m.priority).i32(6, m.flags).i64(7, size).i64(8, 0).i32(9, m.comments.size());
            }
            return reply(r, "messages of folder '" + fo.name + "' from " + offset + ", " + list.size() + " in all");
        }

        /** 14: id 0 creates a folder (type 10 private or 11 public), else edits one of mine; system folders keep their type. */
        private String saveFolder(Frame f, User me) {
            int type = (int) f.num(1);
            Folder fo = world.folders.get(f.num(0));
            if (f.num(0) == 0) {
                refuse(f.str(2).trim().isEmpty(), "The folder needs a name", E_INVALID);
                fo = world.addFolder(me.id, type == World.PUBLIC ? World.PUBLIC : World.PRIVATE, f.str(2).trim());
            } else {
                refuse(fo == null || fo.ownerId != me.id, "Folder not found", E_NOT_FOUND);
                boolean mine = fo.type == World.PRIVATE || fo.type == World.PUBLIC;
                fo.type = mine && (type == World.PRIVATE || type == World.PUBLIC) ? type : fo.type;
                fo.name = f.str(2).trim().isEmpty() ? fo.name : f.str(2).trim();
            }
            fo.flags = (int) f.num(3);
            fo.note = f.str(4);
            return ok((f.num(0) == 0 ? "create" : "edit") + " folder " + fo.id + " '" + fo.name + "' type " + fo.type);
        }

        /** 16: flags 0 deletes one of my folders (its mail goes to the trash); otherwise empties it, into the trash unless bit 2 or it is the trash. */
        private String clearFolder(Frame f, User me) {
            Folder fo = world.folders.get(f.num(0));
            int flags = (int) f.num(1);
            refuse(fo == null || fo.ownerId != me.id, "Folder not found", E_NOT_FOUND);
            refuse(flags == 0 && fo.type != World.PRIVATE && fo.type != World.PUBLIC, "A system folder cannot be deleted", E_FORBIDDEN);
            Folder trash = world.folderOf(me.id, World.TRASH);
            for (Mail m : world.mailIn(fo.id)) {
                if (fo == trash || (flags & 2) != 0) {
                    world.mails.remove(m.id);
                } else {
                    m.folderId = trash.id;
                }
            }
            if (fo.type == World.BLOCKED) {
                me.blocked.clear();
            }
            if (flags == 0) {
                world.folders.remove(fo.id);
            }
            return ok((flags == 0 ? "delete" : "empty") + " folder '" + fo.name + "'");
        }

        /**
         * 33: the header records (0 topic id, 1 time of the page's oldest post, 2 members online,
         * 3 description, 4 "firstId:lastId:total" of the topic: its oldest and newest post ids and
         * the post count), then up to 10 posts, newest first: the latest ones for timestamp 0, else
         * those older than it; tags keep posts containing one of them (and so narrow the range).
         */
        private String posts(Frame f, User me) {
            Topic t = world.topics.get(f.num(0));
            refuse(t == null, "Topic not found", E_NOT_FOUND);
            long before = f.num(1);
            List<Post> all = new ArrayList<>(), page = new ArrayList<>();
            for (int i = t.posts.size() - 1; i >= 0; i--) {
                Post p = t.posts.get(i);
                boolean tagged = f.recs.size() <= 2;
                for (int j = 2; j < f.recs.size(); j++) {
                    tagged |= p.text.toLowerCase().contains(f.recs.get(j).str().toLowerCase());
                }
                if (tagged) {
                    all.add(p);
                    if ((before == 0 || p.time < before) && page.size() < 10) {
                        page.add(p);
                    }
                }
            }
            int online = 0;
            for (long id : t.members) {
                online += world.state(world.users.get(id)) > 0 ? 1 : 0;
            }
            Frame r = new Frame(33).i64(0, t.id).i64(1, page.isEmpty() ? 0 : page.get(page.size() - 1).time).i32(2, online)
                    .str(3, t.description).str(4, all.isEmpty() ? "0:0:0" : all.get(all.size() - 1).id + ":" + all.get(0).id + ":" + all.size());
            String sep = "*_^_*";
            for (Post p : page) {
                User a = world.users.get(p.authorId);
                String bg = p.bg.isEmpty() && a.id == t.ownerId ? "FFF5D0" : p.bg;
                int flags = (world.state(a) > 0 ? 8 : 0) | (a.id == t.ownerId ? 4 : 0);
                r.str(0, p.id + sep + p.time + sep + p.kind + sep + p.text.replace(sep, " ") + sep + a.nick.replace(sep, " ")
                        + sep + world.level(a) + sep + flags + sep + bg + sep + p.fg);
                if (p.kind == 7 || p.kind == 14) {
                    r.add(10, 0, p.image);
                }
            }
            send(r);
            t.members.add(me.id);
            return "posts of topic " + t.name + ", " + page.size() + " of " + all.size();
        }

        /** 41 (kind, folder id, address, message id, text): kind 1 moves, 2 copies the message to my folder; others forward it to address with text. */
        private String messageAction(Frame f, User me) {
            int kind = (int) f.num(0);
            Mail m = world.mails.get(f.num(3));
            refuse(m == null || !canRead(me, m), "Message not found", E_NOT_FOUND);
            if (kind == 1 || kind == 2) {
                Folder fo = world.folders.get(f.num(1));
                refuse(fo == null || fo.ownerId != me.id || fo.type == World.BLOCKED || (kind == 1 && m.ownerId != me.id), "Folder not found", E_NOT_FOUND);
                if (kind == 1) {
                    m.folderId = fo.id;
                } else {
                    world.store(m, fo, m.flags & ~World.M_UNREAD);
                }
                return ok((kind == 1 ? "move" : "copy") + " message " + m.id + " to '" + fo.name + "'");
            }
            List<User> to = resolve(f.str(2), new ArrayList<User>(), new ArrayList<String>());
            refuse(to.isEmpty(), "User not found: " + f.str(2), E_NOT_FOUND);
            String body = f.str(4).isEmpty() ? m.body : f.str(4) + "\n\n" + m.body;
            int n = deliver(me, to, "Fwd: " + m.subject, body, World.M_FORWARDED, m.attachments, false);
            return ok("forward message " + m.id + " to " + n + " users");
        }

        // ---- push connection: only 0 and 9 are answered ---------------------------------------------

        private String handlePush(Frame f, User me) {
            switch (f.type) {
                case 30:
                    return "ack";
                case 6:
                    return reply(contactList(me), "contact list, " + me.contacts.size() + " contacts");
                case 42:
                    me.status = (int) f.num(1);
                    me.note = me.status == 18 ? f.str(2) : "";
                    pushPresence(me);
                    return "my status " + me.status + (me.note.isEmpty() ? "" : " '" + me.note + "'") + " (action " + f.num(0) + ")";
                case 7: {
                    // positional: 0 recipient ids, 1 address, 2 body, 3 subject, 4 count, 5 flags, then (0,0 name) (type,1 data) pairs;
                    // an id in 0 that names a folder (mine, or another user's public one that is not read-only) puts the mail there
                    List<String> missing = new ArrayList<>();
                    List<User> to = new ArrayList<>();
                    List<Folder> into = new ArrayList<>();
                    StringBuilder names = new StringBuilder();
                    for (String s : (f.rec(0) == null ? "" : f.rec(0).str()).split(",")) {
                        Folder fo = s.trim().matches("\\d{1,18}") ? world.folders.get(Long.parseLong(s.trim())) : null;
                        if (fo != null && (fo.ownerId == me.id || (fo.type == World.PUBLIC && (fo.flags & 1) == 0))) {
                            into.add(fo);
                        } else {
                            names.append(s).append(',');
                        }
                    }
                    resolve(f.rec(1) == null ? "" : f.rec(1).str(), resolve(names.toString(), to, missing), missing);
                    int flags = f.rec(5) == null ? 0 : (int) f.rec(5).num();
                    List<Attachment> atts = new ArrayList<>();
                    for (int i = 6; i + 1 < f.recs.size(); i += 2) {
                        Attachment a = new Attachment();
                        Frame.Rec d = f.recs.get(i + 1);
                        a.name = f.recs.get(i).str();
                        a.type = d.kind;
                        a.data = d.data;
                        atts.add(a);
                    }
                    String body = f.rec(2) == null ? "" : f.rec(2).str();
                    String subject = f.rec(3) == null || f.rec(3).str().isEmpty() ? body.split("\n")[0] : f.rec(3).str();
                    subject = subject.length() > 30 ? subject.substring(0, 30) : subject;
                    int n = deliver(me, to, into, subject, body, (flags & 2) != 0 ? World.M_FORWARDED : 0, atts, (flags & 1) != 0);
                    if (!missing.isEmpty()) {
                        send(error("Unknown recipient: " + String.join(" ", missing), E_NOT_FOUND));
                    }
                    return "mail '" + subject + "' to " + n + " of " + (to.size() + into.size() + missing.size()) + ", " + atts.size()
                            + " attachments" + ((flags & 1) != 0 ? ", kept in sent" : "");
                }
                case 31: {
                    // (0,0 comma list of ids) (3,1 flags): into the trash, or gone when bit 2 is set or already there
                    int n = 0;
                    Folder trash = world.folderOf(me.id, World.TRASH);
                    for (String s : f.str(0).split(",")) {
                        Mail m = s.trim().matches("\\d{1,18}") ? world.mails.get(Long.parseLong(s.trim())) : null;
                        if (m != null && m.ownerId == me.id) {
                            if ((f.num(1) & 2) != 0 || m.folderId == trash.id) {
                                world.mails.remove(m.id);
                            } else {
                                m.folderId = trash.id;
                            }
                            n++;
                        }
                    }
                    return "delete messages " + f.str(0) + ", " + n + " deleted";
                }
                case 39:
                    return chat(f, me);
                case 37: {
                    // (1,0 room id) (1,1 parent) [(0,2 name) when id <= 0: join by name, creating the room]
                    Room r = world.rooms.get((int) f.num(0));
                    if (f.num(0) <= 0 && !f.str(2).trim().isEmpty()) {
                        for (Room x : world.rooms.values()) {
                            r = x.name.equalsIgnoreCase(f.str(2).trim()) ? x : r;
                        }
                        if (r == null) {
                            r = new Room();
                            r.id = (int) world.newId();
                            r.name = f.str(2).trim();
                            world.rooms.put(r.id, r);
                        }
                    }
                    refuse(r == null, "Room not found", E_NOT_FOUND);
                    joinRoom(me, r);
                    return "join room " + r.name + " (" + r.id + "), " + r.members.size() + " members";
                }
                case 0: {
                    User u = world.users.get(f.num(0));
                    refuse(u == null, "User not found", E_DROP);
                    return reply(notice(0x40, u.nick, presenceEntry(u), u.get(23), ""), "info of " + u.nick);
                }
                case 9: {
                    Mail m = world.mails.get(f.num(0));
                    if (m == null || !canRead(me, m)) {
                        return "message " + f.num(0) + " not found, no reply";
                    }
                    return reply(record(m), "message " + m.id + " '" + m.subject + "'");
                }
                case 19: {
                    Mail m = world.mails.get(f.num(0));
                    if (m == null || m.ownerId != me.id) {
                        return "message status " + f.num(0) + ": not found";
                    }
                    m.flags = f.num(1) == 0 ? m.flags | World.M_UNREAD : m.flags & ~World.M_UNREAD;
                    m.readTime = f.num(1) == 0 ? m.readTime : System.currentTimeMillis();
                    return "message " + m.id + (f.num(1) == 0 ? " unread" : " read");
                }
                default:
                    return "ignored";
            }
        }

        /**
         * 39: (1,0 target id) (0,1 text) (0,2 target name) (1,3 type2). To a room (by id, or by
         * name when the id is not positive) unless type2 bit 1 is set or no room matches; then to
         * the user with that id (or name). Room lines go to all members, the sender included; all
         * are pushed as type 39, one line per frame.
         */
        private String chat(Frame f, User me) {
            int id = (int) f.num(0), type2 = (int) f.num(3);
            String text = f.str(1), name = f.str(2).trim();
            Room room = (type2 & 1) == 0 ? world.rooms.get(id) : null;
            for (Room x : world.rooms.values()) {
                room = room == null && (type2 & 1) == 0 && id <= 0 && x.name.equalsIgnoreCase(name) ? x : room;
            }
            long now = System.currentTimeMillis();
            if (room != null) {
                if (!room.members.contains(me.id)) {
                    joinRoom(me, room);
                }
                Frame line = new Frame(39).i64(0, world.newId()).i64(1, me.id).str(2, text).i32(3, type2).i64(4, room.id).i64(5, now);
                for (long uid : room.members) {
                    push(world.users.get(uid), line);
                }
                return "chat in " + room.name + ": " + text;
            }
            User to = world.users.get((long) id);
            to = to == null && !name.isEmpty() ? world.findUser(name) : to;
            refuse(to == null, "Unknown chat " + (name.isEmpty() ? "" + id : name), E_NOT_FOUND);
            refuse(to.blocked.contains(me.id) || !world.online(to), to.nick + " is not available", E_NOT_FOUND);
            push(to, new Frame(39).i64(0, world.newId()).i64(1, me.id).str(2, text).i32(3, type2 | 1).i64(4, 0).i64(5, now));
            return "private chat to " + to.nick + ": " + text;
        }
    }
}
