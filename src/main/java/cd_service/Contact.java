/*
 * Holds one contact's profile, presence and message counters as package-visible fields. Each field
 * starts empty, zero or null, so a new object can be filled field by field. Flag masks and
 * numbered type codes are kept alongside as static constants.
 */
package cd_service;

import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * Record loaded by ChatEngine.fillContact. The composer reads id, name
 * and loadState.
 */
public class Contact {

    /**
     * Set by the caller before the record is filled. MessageComposer parses it from a
     * comma-separated id list or takes it from the recipient it is opened with.
     */
    long id = 0;
    String name = "";
    String address = "";
    int flags = 0;
    short age = 0;
    short presence = 0;
    Date registeredDate = null;
    Image avatar = null;
    byte[] avatarData = null;
    int avatarType = 0;
    short level = 0;
    short mood = 0;
    String firstName = "";
    String lastName = "";
    Date birthDate = null;
    long messageCount = 0;
    long friendCount = 0;
    String city = "";
    String country = "";
    String region = "";
    short genderIndex = 0;
    String about = "";
    String occupation = "";
    String hobbies = "";
    String statusText = "";
    String signature = "";
    String note = "";
    /**
     * MessageComposer checks this after ChatEngine.fillContact and does not add the contact as a
     * recipient when it is 2.
     */
    int loadState = 0;
    int privacyFlags = 0;
    int unreadCount = 0;
    short status = 0;
    long time  = 0;

    /**
     * Flag values are bit masks meant to be ORed into an int and tested with AND.
     */
    public static final int FLAG_READ = 0x01;
    public static final int FLAG_SENT = 0x02;
    public static final int FLAG_DRAFT = 0x04;
    public static final int FLAG_LOCKED = 0x08;
    public static final int FLAG_PINNED = 0x10;
    public static final int FLAG_ARCHIVED = 0x20;
    public static final int FLAG_FAILED = 0x40;
    public static final int FLAG_QUEUED = 0x08;
    
    /**
     * Type codes run in sequence from 0 to 16.
     */
    public static byte TYPE_NONE = 0;
    public static byte TYPE_SMS = 1;
    public static byte TYPE_MMS = 2;
    public static byte TYPE_EMAIL = 3;
    public static byte TYPE_CALL = 4;
    public static byte TYPE_FILE = 5;
    public static byte TYPE_PHOTO = 6;
    public static byte TYPE_VOICE = 7;
    public static byte TYPE_NOTE = 8;
    public static byte TYPE_CONTACT = 9;
    public static byte TYPE_LINK = 10;
    public static byte TYPE_STICKER = 11;
    public static byte TYPE_LOCATION = 12;
    public static byte TYPE_POLL = 13;
    public static byte TYPE_EVENT = 14;
    public static byte TYPE_TASK = 15;
    public static byte TYPE_OTHER = 16;
}
