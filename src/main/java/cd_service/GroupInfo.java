package cd_service;

import javax.microedition.lcdui.Image;

/**
 * Plain data holder; lines stays null until set.
 */
public class GroupInfo {

	Image icon = null;
	int color = 0;
	int height;
	String text = "";
	String[] lines = null;
	int style = 0;
	int size = 0;

	public GroupInfo() {
	}
}
