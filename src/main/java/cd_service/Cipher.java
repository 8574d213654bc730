package cd_service;

/**
 * The traffic cipher: XTEA (32 cycles) over 8-byte blocks in CBC mode, with the chain restarted
 * from a zero vector on every call, so each call depends only on the key and one instance can
 * serve several sockets and threads. The 32-byte key is folded to XTEA's 128 bits by XOR-ing its
 * two halves. Input is zero-padded to a whole number of blocks, so the output of encrypt and
 * decrypt is the input length rounded up to a multiple of 8 (a 32-byte input gives 32 bytes), and
 * decrypt(encrypt(x)) gives x followed by the padding zeros.
 */
public class Cipher {
    /**
     * XTEA's round constant. After CYCLES rounds the running sum is DELTA * 32, wrapping in int,
     * which is where decrypt starts.
     */
    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;

    private int[] key = new int[4];

    public Cipher() {
    }

    /**
     * Takes a key of any length (32 bytes expected): byte i is XOR-ed into byte i mod 16 of the
     * 128-bit XTEA key, which is read as four big-endian words.
     */
    public void setKey(byte[] keyBytes) {
        // Byte i of the key lands in byte i % 16, so with a 32-byte key bytes 3 and 19 are XOR-ed
        // into byte 3. Bytes a shorter key does not reach stay zero.
        byte[] folded = new byte[16];
        if (keyBytes != null) {
            for (int i = 0; i < keyBytes.length; i++) {
                folded[i % 16] ^= keyBytes[i];
            }
        }
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = readInt(folded, i * 4);
        }
        // one reference assignment, so a concurrent call sees the old key or the new one
        key = k;
    }

    public byte[] encrypt(byte[] data) {
        // The key is read once, so a setKey on another thread cannot change it halfway through
        // this call.
        int[] k = key;
        byte[] out = pad(data);
        // The previous ciphertext block, zero before the first block.
        int v0 = 0;
        int v1 = 0;
        for (int ofs = 0; ofs < out.length; ofs += 8) {
            // CBC: the plaintext block is XOR-ed with the previous ciphertext before it is
            // enciphered.
            v0 ^= readInt(out, ofs);
            v1 ^= readInt(out, ofs + 4);
            int sum = 0;
            for (int i = 0; i < CYCLES; i++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
            writeInt(out, ofs, v0);
            writeInt(out, ofs + 4, v1);
        }
        return out;
    }

    public byte[] decrypt(byte[] data) {
        int[] k = key;
        // Ciphertext whose length is not a multiple of 8 is zero-padded like plaintext and always
        // handled in a copy.
        byte[] out = pad(data);
        int prev0 = 0;
        int prev1 = 0;
        for (int ofs = 0; ofs < out.length; ofs += 8) {
            // The ciphertext is kept before deciphering, because the next block is XOR-ed with it
            // and not with the output.
            int c0 = readInt(out, ofs);
            int c1 = readInt(out, ofs + 4);
            int v0 = c0;
            int v1 = c1;
            int sum = DELTA * CYCLES;
            for (int i = 0; i < CYCLES; i++) {
                // The exact reverse of encrypt's round: v1 first, then sum, then v0.
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
            writeInt(out, ofs, v0 ^ prev0);
            writeInt(out, ofs + 4, v1 ^ prev1);
            prev0 = c0;
            prev1 = c1;
        }
        return out;
    }

    // a copy of the data, zero-padded to a multiple of 8 bytes
    private static byte[] pad(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        // Rounds up to a multiple of 8: 13 bytes give 16, 16 give 16, 0 give 0.
        byte[] out = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, out, 0, data.length);
        return out;
    }

    private static int readInt(byte[] b, int ofs) {
        // Big-endian. The & 0xFF keeps a negative byte from sign-extending over the higher bits.
        return ((b[ofs] & 0xFF) << 24) | ((b[ofs + 1] & 0xFF) << 16)
                | ((b[ofs + 2] & 0xFF) << 8) | (b[ofs + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int ofs, int v) {
        b[ofs] = (byte) (v >>> 24);
        b[ofs + 1] = (byte) (v >>> 16);
        b[ofs + 2] = (byte) (v >>> 8);
        b[ofs + 3] = (byte) v;
    }
}
