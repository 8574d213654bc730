package cd_service;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder; strings default to empty and members to an empty Vector.
 */
public class UserInfo {

	long contactId = 0L;
	long timestamp = 0L;
	long size = 0L;
	int flags = 0;
	int level = 0;
	String title = "";
	String nickname = "";
	String note = "";
	short type = 0;
	long createdAt = 0L;
	long updatedAt = 0L;

	int rank;
	int status;

	int count;
	int index;
	boolean selected = false;

	String address = "";

	Vector members = new Vector();
	Image avatar = null;

	public UserInfo() {
	}
}
