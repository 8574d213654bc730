/*
 * Holds one attachment's bytes, file name and numeric type code; setData replaces all three
 * together, storing the given array reference rather than a copy.
 */
package cd_service;

// An attachment: its data, file name and type
public class Packet {
    public byte[] data = null;
    String name = "";
    int type = 0;

    /**
     * Type codes are grouped by tens: 10 to 14 images, 20 to 24 audio, 30 to 32 video, and 40
     * anything else.
     */
    public static final int TYPE_PNG   = 10;
    public static final int TYPE_JPEG  = 11;
    public static final int TYPE_GIF   = 12;
    public static final int TYPE_TIFF  = 13;
    public static final int TYPE_BMP   = 14;
    public static final int TYPE_MP3   = 20;
    public static final int TYPE_WAV   = 21;
    public static final int TYPE_AMR   = 22;
    public static final int TYPE_OGG   = 23;
    public static final int TYPE_MIDI  = 24;
    public static final int TYPE_AVI   = 30;
    public static final int TYPE_MPEG  = 31;
    public static final int TYPE_3GP   = 32;
    public static final int TYPE_OTHER = 40;

    public void setData(byte[] data2, String name2, int type2) {
        data = data2;
        name = name2;
        type = type2;
    }
}
