package cd_service;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder; values stays null until set.
 */
public class GroupInfo {

	Image icon = null;
	int count = 0;
	int kind;
	String label = "";
	String[] values = null;
	int width = 0;
	int height = 0;

	public GroupInfo() {
	}
}
