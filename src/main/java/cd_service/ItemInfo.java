package cd_service;

/**
 * Plain data holder; the FLAG constants are single bits meant to be combined.
 */
public class ItemInfo
{
    long createdAt=0;
    long updatedAt=0;
    long expiresAt=0;
    long size=0;

    String label="";
    String text="";
    short parentId;

    int counter;
    int flags=0;
    long lastSeen;

    public static final int FLAG_FIRST = 1;
    public static final int FLAG_SECOND = 2;
    public static final int FLAG_FOURTH = 4;
    public static final int FLAG_EIGHTH = 8;
    public static final int FLAG_SIXTEENTH = 16;

    public static final int FLAG_THIRTYTWO = 32;
    public static final int FLAG_SIXTYFOUR = 64;

}
