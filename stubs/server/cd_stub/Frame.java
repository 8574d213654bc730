package cd_stub;

import cd_service.Cipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the messenger's wire protocol, written for the stub server (it does not use the
 * client's Message class). All numbers little-endian. Header, 12 bytes: version 'C', message id
 * (short), flags (1 = the payload after the header is ciphered), type, status, total length with
 * the header (int), record count (short). Each record: kind (short), subKind (short), length
 * (int), data.
 */
public class Frame {
    public static class Rec {
        public final int kind, sub;
        public final byte[] data;

        Rec(int kind, int sub, byte[] data) {
            this.kind = kind;
            this.sub = sub;
            this.data = data;
        }

        public String str() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** A number of its record's kind (1 int, 2 short, 3 long); one of another kind is decoded by its length. */
        public long num() {
            int n = kind == 3 ? 8 : kind == 1 ? 4 : kind == 2 ? 2 : data.length >= 8 ? 8 : data.length >= 4 ? 4 : data.length >= 2 ? 2 : data.length;
            long v = 0;
            for (int i = 0; i < n; i++) {
                v |= (data[i] & 0xFFL) << (8 * i);
            }
            return n == 4 ? (int) v : n == 2 ? (short) v : v;
        }
    }

    public int type, flags;
    public final List<Rec> recs = new ArrayList<>();

    public Frame(int type) {
        this.type = type;
    }

    public Frame add(int kind, int sub, byte[] data) {
        recs.add(new Rec(kind, sub, data == null ? new byte[0] : data));
        return this;
    }

    public Frame str(int sub, String s) {
        return add(0, sub, (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    public Frame i16(int sub, int v) {
        return add(2, sub, le(v, 2));
    }

    public Frame i32(int sub, int v) {
        return add(1, sub, le(v, 4));
    }

    public Frame i64(int sub, long v) {
        return add(3, sub, le(v, 8));
    }

    static byte[] le(long v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    public Rec rec(int index) {
        return index < recs.size() ? recs.get(index) : null;
    }

    /** The first record with this subKind, or null. */
    public Rec sub(int sub) {
        for (Rec r : recs) {
            if (r.sub == sub) {
                return r;
            }
        }
        return null;
    }

    public String str(int sub) {
        Rec r = sub(sub);
        return r == null ? "" : r.str();
    }

    public long num(int sub) {
        Rec r = sub(sub);
        return r == null ? 0 : r.num();
    }

    /**
     * Reads one frame, null at the end of the stream. The client's flags byte is 1 even on its
     * clear frames, so the payload is deciphered by type: all but 1, 2 and 10, once a cipher is set.
     */
    public static Frame read(InputStream in, Cipher cipher) throws IOException {
        byte[] head = readFully(in, 12);
        int len = head == null ? 0 : (int) new Rec(1, 0, new byte[] {head[6], head[7], head[8], head[9]}).num();
        if (head != null && (len < 12 || len > 16 * 1024 * 1024)) {
            throw new IOException("bad frame length " + len);
        }
        byte[] body = head == null ? null : readFully(in, len - 12);
        if (body == null) {
            return null;
        }
        Frame f = new Frame(head[4]);
        f.flags = head[3];
        if (f.type != 1 && f.type != 2 && f.type != 10 && f.flags > 0 && cipher != null) {
            body = cipher.decrypt(body);
        }
        int count = (head[10] & 0xFF) | ((head[11] & 0xFF) << 8);
        // stops at the record count, or when fewer than 8 bytes (the cipher's zero padding) remain
        for (int ofs = 0; count > 0 && ofs + 8 <= body.length; count--) {
            int n = (int) new Rec(1, 0, new byte[] {body[ofs + 4], body[ofs + 5], body[ofs + 6], body[ofs + 7]}).num();
            if (n < 0 || n > body.length - ofs - 8) {
                break;
            }
            byte[] data = new byte[n];
            System.arraycopy(body, ofs + 8, data, 0, n);
            f.recs.add(new Rec((short) ((body[ofs] & 0xFF) | (body[ofs + 1] << 8)),
                    (short) ((body[ofs + 2] & 0xFF) | (body[ofs + 3] << 8)), data));
            ofs += 8 + n;
        }
        return f;
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0, r; got < n; got += r) {
            if ((r = in.read(b, got, n - got)) < 0) {
                return null;
            }
        }
        return b;
    }

    /**
     * The frame's bytes: ciphered with flags 1 when a cipher is given and the type is not one the
     * client reads in clear (1, 2, 10, 20, 30); otherwise in clear with flags 0.
     */
    public byte[] toBytes(Cipher cipher) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Rec r : recs) {
            World.put(body, le(r.kind, 2));
            World.put(body, le(r.sub, 2));
            World.put(body, le(r.data.length, 4));
            World.put(body, r.data);
        }
        byte[] payload = body.toByteArray();
        boolean clear = cipher == null || type == 1 || type == 2 || type == 10 || type == 20 || type == 30;
        if (!clear) {
            payload = cipher.encrypt(payload);
        }
        byte[] out = new byte[12 + payload.length];
        out[0] = 67;
        out[1] = 1;
        out[3] = (byte) (clear ? 0 : 1);
        out[4] = (byte) type;
        System.arraycopy(le(out.length, 4), 0, out, 6, 4);
        System.arraycopy(le(recs.size(), 2), 0, out, 10, 2);
        System.arraycopy(payload, 0, out, 12, payload.length);
        return out;
    }
}
