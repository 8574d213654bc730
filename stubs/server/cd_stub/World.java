package cd_stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The stub server's in-memory state: accounts, folders, mail, topics with posts, chat rooms.
 * Loaded from the data file (its format is described at the top of stubs/users.txt) and kept
 * only while the server runs. Users, folders, mail, comments, topics, posts and rooms share one
 * id space, so an id alone says what it names. Callers synchronize on the World.
 */
public class World {
    /** Folder types. */
    public static final int INBOX = 1, SENT = 3, TRASH = 4, BLOCKED = 6, PRIVATE = 10, PUBLIC = 11;
    /** Stored mail flags: 1 unread, 2 forwarded, 4 has attachments, 8 a sent-folder copy. */
    public static final int M_UNREAD = 1, M_FORWARDED = 2, M_ATTACH = 4, M_SENTCOPY = 8;

    public static class User {
        public long id, lastSeen;
        public String phone, password, nick, note = "";
        /** Profile strings by the client's profile subKind (4, 9, 10, 11, 14-16, 18-20, 23, 25). */
        public final Map<Integer, String> text = new HashMap<>();
        public int gender, privacy, level, mood, status, avatarKind = 10;
        /** Not 0: the push connection, which carries mail, is refused with this code (400 mail suspended, 402 unpaid). */
        public int mailBlock;
        public byte[] avatar, sessionKey, token;
        public final List<Long> contacts = new ArrayList<>();
        public final Set<Long> pinned = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        public final Map<Long, Integer> votes = new HashMap<>();
        public final List<StubServer.Conn> pushes = new CopyOnWriteArrayList<>();

        public String get(int sub) {
            return text.getOrDefault(sub, "");
        }
    }

    public static class Folder {
        public long id, ownerId;
        public int type, flags;
        public String name, note = "";
    }

    public static class Attachment {
        public String name;
        public int type;
        public byte[] data;
    }

    public static class Mail {
        public long id, folderId, ownerId, senderId, recipientId, time, readTime;
        /** party: the other side's nick(s), sent as the list's fromName and the record's key 9. */
        public String subject = "", body = "", party = "";
        public int flags, priority;
        public final List<Attachment> attachments = new ArrayList<>();
        /** Comments: posts without a topic. */
        public final List<Post> comments = new ArrayList<>();
    }

    public static class Post {
        public long id, topicId, authorId, time;
        public int kind = 1;
        public String text = "", bg = "", fg = "";
        public byte[] image;
        public final Map<Long, Integer> votes = new HashMap<>();
    }

    public static class Topic {
        public long id, ownerId;
        public String name, description;
        public final List<Post> posts = new ArrayList<>();
        public final Set<Long> members = new LinkedHashSet<>();
    }

    public static class Room {
        public int id, flags;
        public String name;
        public final Set<Long> members = new LinkedHashSet<>();
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final Map<Long, Folder> folders = new LinkedHashMap<>();
    public final Map<Long, Mail> mails = new LinkedHashMap<>();
    public final Map<Long, Topic> topics = new LinkedHashMap<>();
    public final Map<Long, Post> posts = new HashMap<>();
    public final Map<Integer, Room> rooms = new LinkedHashMap<>();
    public final List<String> invites = new ArrayList<>();
    public String latestVersion = "";
    private long nextId = 100000;

    public synchronized long newId() {
        return nextId++;
    }

    /** Loads the data file; see the comment lines at the top of stubs/users.txt. */
    public static World load(String file) throws IOException {
        World w = new World();
        List<String[]> postLines = new ArrayList<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                if (f[0].equals("user")) {
                    w.loadUser(f);
                } else if (f[0].equals("topic")) {
                    Topic t = new Topic();
                    t.id = w.checkId(f[1]);
                    t.ownerId = Long.parseLong(f[2]);
                    t.name = f[3];
                    t.description = f[4];
                    t.members.add(t.ownerId);
                    w.topics.put(t.id, t);
                } else if (f[0].equals("post")) {
                    postLines.add(f);
                } else if (f[0].equals("room")) {
                    Room r = new Room();
                    r.id = (int) w.checkId(f[1]);
                    r.name = f[2];
                    r.flags = Integer.parseInt(f[3]);
                    w.rooms.put(r.id, r);
                } else if (f[0].equals("version")) {
                    w.latestVersion = f[1];
                } else {
                    throw new IllegalArgumentException("unknown entry " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e, e);
            }
        }
        long time = System.currentTimeMillis() - postLines.size() * 3600000L;
        for (String[] f : postLines) {
            Topic t = w.topics.get(Long.parseLong(f[1]));
            Post p = new Post();
            p.authorId = Long.parseLong(f[2]);
            if (t == null || !w.users.containsKey(p.authorId) || !w.users.containsKey(t.ownerId)) {
                throw new IOException(file + ": unknown topic or user in " + String.join("|", f));
            }
            p.text = f[3];
            if (p.text.startsWith("picture:")) {
                p.text = p.text.substring(8);
                p.kind = 7;
                p.image = png(64, 48, (int) (p.authorId * 0x3F5A17));
            }
            w.addPost(t, p, time += 3600000L);
        }
        // every user starts with the other users as contacts, and the four system folders
        for (User u : w.users.values()) {
            w.users.keySet().stream().filter(id -> id != u.id).forEach(u.contacts::add);
            w.addFolder(u.id, INBOX, "Inbox");
            w.addFolder(u.id, SENT, "Sent");
            w.addFolder(u.id, TRASH, "Trash");
            w.addFolder(u.id, BLOCKED, "Blocked");
        }
        return w;
    }

    private void loadUser(String[] f) {
        User u = new User();
        u.id = checkId(f[1]);
        u.phone = f[2];
        u.password = f[3];
        if (u.password.getBytes(StandardCharsets.UTF_8).length > 32) {
            throw new IllegalArgumentException("password longer than 32 bytes");
        }
        u.nick = f[4];
        int[] subs = {9, 10, -1, 11, 14, 15, 16, 18, 19, 20};
        for (int i = 0; i < subs.length; i++) {
            if (subs[i] > 0) {
                u.text.put(subs[i], f[5 + i]);
            }
        }
        u.gender = Integer.parseInt(f[7]);
        u.level = Integer.parseInt(f[15]);
        u.text.put(4, f[16]);
        u.avatar = png(32, 32, (int) (u.id * 0x5F3759));
        users.put(u.id, u);
    }

    private long checkId(String s) {
        long id = Long.parseLong(s);
        if (id <= 0 || id >= nextId || users.containsKey(id) || topics.containsKey(id) || rooms.containsKey((int) id)) {
            throw new IllegalArgumentException("id " + id + " is not positive, too big or used twice");
        }
        return id;
    }

    // ---- lookups --------------------------------------------------------------------------

    /** A user by id, else by phone, else by nick (case-insensitive); null when none matches. */
    public User findUser(String key) {
        String k = key.trim();
        if (k.matches("\\d{1,18}") && users.containsKey(Long.parseLong(k))) {
            return users.get(Long.parseLong(k));
        }
        for (User u : users.values()) {
            if (u.phone.equals(k)) {
                return u;
            }
        }
        return k.isEmpty() ? null : users.values().stream().filter(u -> u.nick.equalsIgnoreCase(k)).findFirst().orElse(null);
    }

    public Folder folderOf(long ownerId, int type) {
        return folders.values().stream().filter(f -> f.ownerId == ownerId && f.type == type).findFirst().orElse(null);
    }

    public List<Folder> foldersOf(long ownerId) {
        return folders.values().stream().filter(f -> f.ownerId == ownerId).collect(Collectors.toList());
    }

    /** Mail of a folder, newest first. */
    public List<Mail> mailIn(long folderId) {
        List<Mail> list = new ArrayList<>();
        for (Mail m : mails.values()) {
            if (m.folderId == folderId) {
                list.add(0, m);
            }
        }
        return list;
    }

    public boolean online(User u) {
        return !u.pushes.isEmpty();
    }

    /** Presence as others see it: 0 offline (or hidden by privacy bit 1), else the status code (1 for 0). */
    public int state(User u) {
        return !online(u) || (u.privacy & 1) != 0 ? 0 : u.status > 0 ? u.status : 1;
    }

    /** The level shown: the base level plus one per 5 rating points on the user and their posts. */
    public int level(User u) {
        int points = u.votes.values().stream().mapToInt(Integer::intValue).sum();
        for (Post p : posts.values()) {
            points += p.authorId == u.id ? p.votes.values().stream().mapToInt(Integer::intValue).sum() : 0;
        }
        return Math.max(0, u.level + points / 5);
    }

    /** Users who have u in their contact list. */
    public List<User> watchers(User u) {
        return users.values().stream().filter(o -> o != u && o.contacts.contains(u.id)).collect(Collectors.toList());
    }

    // ---- changes --------------------------------------------------------------------------

    public Folder addFolder(long ownerId, int type, String name) {
        Folder f = new Folder();
        f.id = newId();
        f.ownerId = ownerId;
        f.type = type;
        f.name = name;
        folders.put(f.id, f);
        return f;
    }

    public Post addPost(Topic t, Post p, long time) {
        p.id = newId();
        p.topicId = t.id;
        // strictly after the topic's last post, so that pages split by time never tie
        p.time = t.posts.isEmpty() ? time : Math.max(time, t.posts.get(t.posts.size() - 1).time + 1);
        t.posts.add(p);
        t.members.add(p.authorId);
        posts.put(p.id, p);
        return p;
    }

    /** A copy of the mail, stored in the given folder with the given flags. */
    public Mail store(Mail src, Folder folder, int flags) {
        Mail m = new Mail();
        m.id = newId();
        m.folderId = folder.id;
        m.ownerId = folder.ownerId;
        m.senderId = src.senderId;
        m.recipientId = src.recipientId;
        m.time = src.time;
        m.subject = src.subject;
        m.body = src.body;
        m.party = src.party;
        m.priority = src.priority;
        m.flags = flags | (src.attachments.isEmpty() ? 0 : M_ATTACH);
        m.attachments.addAll(src.attachments);
        mails.put(m.id, m);
        return m;
    }

    /** A small PNG: a square of one colour with a darker frame and diagonal (avatars, picture posts). */
    public static byte[] png(int w, int h, int rgb) {
        int dark = (rgb >> 1) & 0x7F7F7F;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int c = x < 2 || y < 2 || x >= w - 2 || y >= h - 2 || x * h / w == y ? dark : rgb | 0x404040;
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        put(out, ByteBuffer.allocate(4).putInt(data.length).array());
        put(out, type.getBytes(StandardCharsets.US_ASCII));
        put(out, data);
        put(out, ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static void put(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }
}
