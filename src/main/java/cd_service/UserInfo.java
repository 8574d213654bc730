package cd_service;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder; strings default to empty and tags to an empty Vector.
 */
public class UserInfo {

	long id = 0L;
	long timestamp = 0L;
	long size = 0L;
	int authorFlags = 0;
	int authorLevel = 0;
	String title = "";
	String author = "";
	String text = "";
	short type = 0;
	long firstId = 0L;
	long lastId = 0L;

	int backgroundColor;
	int color;

	int onlineCount;
	int total;
	boolean selected = false;

	String address = "";

	Vector tags = new Vector();
	Image image = null;

	public UserInfo() {
	}
}
