package cd_service;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu row of one or more wrapped lines. Each line is a GroupInfo whose height receives its
 * computed height.
 */
public class ListItem
{
	long updateTime, expireTime;
	boolean hasMore = false;
	String tag = "";
	String hint = "";
	int count = 0;
	long size = 0;
	UserInfo decoration = null;
	int index = 0;
	// Content of item
	Draft content;
	boolean pressed = false;
	// This item row bounds
	HitArea bounds = new HitArea();
	// Display icon
	Image icon = null;
	String text = "";
	// Number of wrapped lines after text arrangements
	int wrappedLines = 0;
	// A few preferred attributes
	int fontStyle = 0;
	int fontSize = 0;
	// Desired interspace size
	int spacing = -1;

	// Total on-screen size occupied
	int totalHeight;
	boolean focusable = false;
	// Lines of this item
	Vector items = new Vector();
	// Total height of this item
	int height;
	boolean highlighted, visible = true, enabled = false, locked = false;

	// Format this item lines
	void layout(Graphics g, int aWidth)
	{
		height = 0;
		wrappedLines = 0;
		// Null decoration and the listed types are measured line by line. Other handled types get
		// fixed heights and ignore the text.
		if ((decoration == null) ||
			(decoration.type == 1) ||
			(decoration.type == 6) ||
			(decoration.type == 3) ||
			(decoration.type == 4) ||
			(decoration.type == 7) ||
			(decoration.type == 10) ||
			(decoration.type == 11) ||
			(decoration.type == 222))
		{
			for (int i = 0; i < items.size(); i++)
			{
				GroupInfo item = (GroupInfo) items.elementAt(i);
				int rw = aWidth;
				if (item.icon != null)
					rw -= item.icon.getWidth() + 2;
				int tempStyle = g.getFont().getStyle();
				Font tempFont = g.getFont();
				// Apply the item's style
				g.setFont(
					Font.getFont(
						tempFont.getFace(),
						item.style,
						tempFont.getSize()));
				// Wrapping uses the font in the item's style.
				item.lines = MenuCanvas.wrapText(
					g.getFont(),
					rw,
					item.text);
				// Height uses the caller's font, not the styled one. Unless spacing is set, the
				// last line gets a third of a font height more; a 15 px font adds 5.
				int itemHeight = tempFont.getHeight() * item.lines.length;
				wrappedLines += item.lines.length;
				// Extra line space for last line
				if (i == items.size() - 1)
					if (spacing == -1)
						itemHeight += (tempFont.getHeight() / 3);
					else
						itemHeight += spacing;
				// An icon taller than the text sets the height to the icon plus a third of a font
				// height.
				if (item.icon != null && item.icon.getHeight() > itemHeight)
					itemHeight = item.icon.getHeight()
						+ (tempFont.getHeight() / 3);
				g.setFont(tempFont);
				g.setFont(
					Font.getFont(tempFont.getFace(), tempStyle, tempFont.getSize()));
				item.height = itemHeight;
				height += itemHeight;
			}
			// totalHeight is set only when hasMore: one and a half lines plus 3, so a 16 px font
			// adds 16 + 8 + 3 = 27.
			if (hasMore)
			{
				totalHeight =
					height
						+ (g.getFont().getHeight() + g
							.getFont()
							.getHeight()
							/ 2
							+ 3);
			}
		}
		else
		{
			switch (decoration.type)
			{
			// One and a half lines plus 5 from the first line only; a 16 px font gives 29.
			case 2:
			case 13:
			case 15:
			{
				GroupInfo item = (GroupInfo) items.elementAt(0);
				height = g.getFont().getHeight() + (g.getFont().getHeight() / 2) + 5;
				item.height = height;
				break;
			}
			case 9:
			{
				GroupInfo item = (GroupInfo) items.elementAt(0);
				height = 5 + (g.getFont().getHeight() / 2);
				item.height = height;
				break;
			}
			// Row height stays 0 for this type.
			case 555:
				((GroupInfo) items.elementAt(0)).height = 3;
				break;
			}
		}
	}

	// Add simple entry to the menu
	public void addItem(
		String text,
		Image icon,
		int style,
		boolean highlighted,
		int size,
		int color,
		int interspace)
	{
		// Each call adds a line but overwrites the row's text, icon, style and size, so these
		// follow the last line added.
		GroupInfo v = new GroupInfo();
		v.text = text;
		v.icon = icon;
		this.highlighted = highlighted;
		v.style = style;
		v.size = size;
		v.color = color;
		items.addElement(v);
		this.text = text;
		this.spacing = interspace;
		this.icon = icon;
		this.highlighted = highlighted;
		this.fontStyle = style;
		this.fontSize = size;
	}

	public void addItem(
		String text,
		Image icon,
		int style,
		boolean highlighted,
		int size)
	{
		// Unlike the other overload, this one sets neither spacing nor the line's color.
		GroupInfo v = new GroupInfo();
		v.text = text;
		v.icon = icon;
		this.highlighted = highlighted;
		v.style = style;
		v.size = size;
		items.addElement(v);
		this.text = text;
		this.icon = icon;
		this.highlighted = highlighted;
		this.fontStyle = style;
		this.fontSize = size;
	}
}
