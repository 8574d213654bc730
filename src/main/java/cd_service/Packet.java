package cd_service;

// Payload with its target and code
public class Packet {
    public byte[] data = null;
    String target = "";
    int code = 0;

    public static final int TYPE_MESSAGE = 10;
    public static final int TYPE_NOTICE  = 11;
    public static final int TYPE_ERROR   = 12;
    public static final int TYPE_ACTION  = 13;
    public static final int TYPE_QUIT    = 14;
    public static final int TYPE_JOIN    = 20;
    public static final int TYPE_PART    = 21;
    public static final int TYPE_NICK    = 22;
    public static final int TYPE_KICK    = 23;
    public static final int TYPE_TOPIC   = 24;
    public static final int TYPE_ACK     = 30;
    public static final int TYPE_NAMES   = 31;
    public static final int TYPE_LIST    = 32;
    public static final int TYPE_RAW     = 40;

    /**
     * Stores the given array itself, not a copy, so later changes made by the caller show through.
     */
    public void setData(byte[] data2, String target2, int code2) {
        data = data2;
        target = target2;
        code = code2;
    }
}
