/*
 * Plain record for a stored item, with ids, times, size, label and text. The FLAG_ constants are
 * distinct powers of two, so they combine with bitwise OR and test with AND.
 */
package cd_service;

public class ItemInfo
{
    long id=0;
    long senderId=0;
    long time=0;
    long size=0;

    String label="";
    String text="";
    short priority;

    int status;
    int flags=0;
    long readTime;

    public static final int FLAG_UNREAD = 1;
    public static final int FLAG_SECOND = 2;
    public static final int FLAG_FOURTH = 4;
    public static final int FLAG_EIGHTH = 8;
    public static final int FLAG_SIXTEENTH = 16;

    public static final int FLAG_THIRTYTWO = 32;
    public static final int FLAG_SIXTYFOUR = 64;

}
