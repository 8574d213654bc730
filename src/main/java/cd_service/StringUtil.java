/*
 * Builds an options form of check boxes, a page-size list, a language list that is never added to
 * the form, a resolution list and a volume gauge, alongside static helpers that split, count and
 * replace text by a separator. Settings live in the record store SETREC_STORE as records numbered
 * by position: saveSettings deletes the store and appends them in a fixed order, and loadSettings
 * reads the same numbers back into the controls, the public fields and CDService state. Saving is
 * followed by a reload, so the form shows what was stored before the parent screen returns.
 */
package cd_service;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class StringUtil
	extends Form
	implements CommandListener
{
	public Displayable parent;
	ChoiceGroup soundChoice, vibrationChoice, savePassChoice;
	ChoiceGroup deleteChoice;
	ChoiceGroup msgCountChoice;
	ChoiceGroup languageChoice;
	ChoiceGroup resolutionChoice;
	ChoiceGroup imageChoice;
	ChoiceGroup warnChoice;
	ChoiceGroup greenChoice;
	ChoiceGroup statChoice;
	String[] resolutions = null;
	public boolean keepInSent = false;
	public boolean autoDelete = false;
	public boolean autoDeleteAll = false;
	public boolean showPreview = false;
	public boolean fullScreen = false;
	/**
	 * Raised by one on every loadSettings and stored one lower, so a save followed by a reload
	 * leaves it unchanged.
	 */
	public int launchCount = 0;
	// The user's own status code, sent on the push connection (type 42) and set to 18 when the
	// server reports a status note.
	public int statusCode = 0;
	public boolean showTimes = true;
	public boolean showHistory = false;
	/**
	 * Mirrors statChoice; saveSettings writes the check box state, not this field.
	 */
	public boolean showStatistics = true;
	/**
	 * Interactive gauge from 0 to 10, starting at 0 until loadSettings sets it.
	 */
	Gauge volumeGauge =
		new Gauge(CDService.lookupText("SOUNDVOL"),true,10,0);

	public StringUtil()
	{
		super(CDService.lookupText("OPTIONS"));
		try
		{
			initControls();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	static boolean containsChar(char c, char[] set)
	{
		for (int i = 0; i < set.length; i++)
			if (set[i] == c) return true;
		return false;
	}

	/**
	 * Returns the token whose first occurrence starts earliest, measured by the text before it;
	 * for "a=b&c" with "&" and "=", the prefixes are "a=b" and "a", so "=" wins. A tie keeps the
	 * earlier token, and with no token present the result is "".
	 */
	static String firstContaining(String input, String[] tokens)
	{
		int min = 1048575;
		String result = "";
		for (int i = 0; i < tokens.length; i++)
			if (countOccurrences(input, tokens[i]) > 0)
			{
				String token = segmentAt(input, tokens[i], 0);
				int len = token.length();
				if (len < min)
				{
					min = len;
					result = tokens[i];
				}
			}
		return result;
	}

	/**
	 * Cuts text just before the first character found in charSet, e.g. "abc;d" with ";" gives
	 * "abc"; with no such character, or a null argument, text comes back unchanged.
	 */
	static String trimAtAny(String text, String charSet)
	{
		if ((text == null) || (charSet == null)) return text;

		char[] chars = new char[text.length()];
		char[] set = new char[charSet.length()];
		text.getChars(0, text.length(), chars, 0);
		charSet.getChars(0, charSet.length(), set, 0);
		for (int i = 0; i < chars.length; i++)
			if (containsChar(chars[i], set))
			{
				text = text.substring(0, i);
				break;
			}

		return text;
	}

	/**
	 * Counts non-overlapping matches by cutting off everything through each match, so "aaaa" holds
	 * "aa" twice and "aaa" only once; a null string counts zero.
	 */
	static int countOccurrences(String from, String pattern)
	{
		if (from == null) return 0;

		int count = 0;
		for (int start = from.indexOf(pattern); start >= 0; start = from
			.indexOf(pattern))
		{
			count++;
			from = from.substring(start + pattern.length());
		}

		return count;
	}

	/**
	 * Rebuilds from by alternating segments and separators: where 0 puts replacement between every
	 * pair, where 1 puts it only after the first segment and restores pattern elsewhere, and any
	 * other value joins the segments with nothing. "a,b,c" with "," and ";" gives "a;b;c" for 0
	 * and "a;b,c" for 1.
	 */
	static String replaceSegments(String from, String pattern,
		String replacement, int where)
	{
		String result = "";
		if (from.indexOf(pattern) < 0) return from;
		int n = countOccurrences(from, pattern);
		for (int i = 0; i <= n; i++)
		{
			result += segmentAt(from, pattern, i);
			if (i < n) switch (where)
			{
			// Replace every occurrence
			case 0:
				result += replacement;
				break;

			// Replace only the first occurrence
			case 1:
				if (i == 0) result += replacement; else result += pattern;
				break;
			}
		}

		return result;
	}

	static String replaceSegments(String from, String pattern,
		String replacement)
	{
		return replaceSegments(from, pattern, replacement, 0);
	}

	/**
	 * Returns the zero-based nth piece of from split on pattern: each loop pass drops text through
	 * the next match, then the rest is cut at the following match. "1,2,3" with n 1 becomes "2,3"
	 * and then "2"; asking past the last piece yields "".
	 */
	static String segmentAt(String from, String pattern, int n)
	{
		int p = 0;
		int l = pattern.length();
		while (n>0)
		{
			p = from.indexOf(pattern);
			if (p > -1) from = from.substring(p + l); else from = "";
			n--;
		}
		p = from.indexOf(pattern);
		if (p > -1) from = from.substring(0, p);

		return from;
	}

	/**
	 * Finds pattern ignoring case but returns the value in its original case, ending at the next
	 * "&" or the string end; "width=320&height=240" with "width=" gives "320".
	 */
	static String extractParam(String query, String pattern)
	{
		int p = query.toLowerCase().indexOf(pattern.toLowerCase());
		String res = query.substring(p + pattern.length());
		p = res.indexOf("&");
		if (p >= 0) res = res.substring(0, p);

		return res;
	}

	/**
	 * Reads the camera's snapshot encodings property as a space-separated list, keeps entries
	 * naming both width and height, and shows each as "WxH" or "enc:WxH";
	 * "encoding=jpeg&width=640&height=480" becomes "jpeg:640x480". resolutions keeps the raw
	 * strings at the same indexes as the choices, and fewer than two usable entries add nothing.
	 */
	void loadResolutions()
	{
		String encs = System.getProperty("video.snapshot.encodings");
		int n = countOccurrences(encs, " ");
		if (n == 0) return;
		Vector e = new Vector();
		for (int i = 0; i <= n; i++)
		{
			String ee = segmentAt(encs, " ", i).trim().toLowerCase();
			if ((ee.indexOf("height=") == -1) || (ee.indexOf("width=") == -1))
				continue;
			e.addElement(ee);
		}

		if (e.size() < 2) return;
		resolutions = new String[e.size()];
		for (int i = 0; i < e.size(); i++)
		{
			resolutions[i] = (String) e.elementAt(i);
			String res = extractParam(resolutions[i], "width=") + "x"
				+ extractParam(resolutions[i], "height=");
			if (resolutions[i].toLowerCase().indexOf("encoding=") > -1)
				res = extractParam(resolutions[i], "encoding=") + ":" + res;
			resolutionChoice.append(res, null);
		}
	}

	/**
	 * Builds each control and appends them in display order; languageChoice is filled but stays
	 * off the form.
	 */
	private void initControls()
		throws Exception
	{
		soundChoice =
			new ChoiceGroup(CDService.lookupText("SOUND"),
				ChoiceGroup.MULTIPLE);
		deleteChoice =
			new ChoiceGroup(CDService.lookupText("FULLDEL"),
				ChoiceGroup.MULTIPLE);
		msgCountChoice =
			new ChoiceGroup(CDService.lookupText("SETMSGCOUNT"),
				ChoiceGroup.EXCLUSIVE);
		resolutionChoice =
			new ChoiceGroup(CDService.lookupText("RESOLUTIONS"),
				ChoiceGroup.EXCLUSIVE);
		imageChoice =
			new ChoiceGroup(CDService.lookupText("RESIMG"),
				ChoiceGroup.MULTIPLE);
		warnChoice =
			new ChoiceGroup(CDService.lookupText("WARNBOUTMSG"),
				ChoiceGroup.MULTIPLE);
		greenChoice =
			new ChoiceGroup(CDService.lookupText("DONTSHOWGREEN"),
				ChoiceGroup.MULTIPLE);
		statChoice =
			new ChoiceGroup(CDService.lookupText("SHOWSTAT"),
				ChoiceGroup.MULTIPLE);
		// These labels match, by index, the page sizes loadSettings assigns to
		// ChatEngine.pageSize.
		msgCountChoice.append("10", null);
		msgCountChoice.append("15", null);
		msgCountChoice.append("20", null);
		msgCountChoice.append("50", null);
		msgCountChoice.append("100", null);
		deleteChoice.append(CDService.lookupText("ON"), null);
		soundChoice.append(CDService.lookupText("ON"), null);
		imageChoice.append(CDService.lookupText("ON"), null);
		warnChoice.append(CDService.lookupText("ON"), null);
		greenChoice.append(CDService.lookupText("ON"), null);
		statChoice.append(CDService.lookupText("ON"), null);
		append(soundChoice);
		vibrationChoice =
			new ChoiceGroup(CDService.lookupText("VIBR"), ChoiceGroup.MULTIPLE);
		vibrationChoice.append(CDService.lookupText("ON"), null);
		append(vibrationChoice);
		savePassChoice =
			new ChoiceGroup(CDService.lookupText("DONTSAVEPASS"),
				ChoiceGroup.MULTIPLE);
		savePassChoice.append(CDService.lookupText("ON"), null);
		languageChoice =
			new ChoiceGroup(CDService.lookupText("LANGUAGE"),
				ChoiceGroup.EXCLUSIVE);
		languageChoice.append(CDService.lookupText("ENG"), null);
		languageChoice.append(CDService.lookupText("RUS"), null);
		append(warnChoice);
		append(savePassChoice);
		append(deleteChoice);
		append(msgCountChoice);
		append(imageChoice);
		append(greenChoice);
		append(statChoice);
		append(volumeGauge);
		loadResolutions();
		// With fewer than two options the list stays off the form but gets one blank entry, so
		// this exclusive group has selected index 0 for saveSettings to store instead of -1.
		if (resolutionChoice.size() > 1) append(resolutionChoice); else
			resolutionChoice.append("", null);
		setCommandListener(this);
		addCommand(new Command(CDService.lookupText("CANCEL"), Command.BACK, 1));
		addCommand(new Command(CDService.lookupText("SAVE"), Command.OK, 1));
	}

	/**
	 * Reads records 1 to 24 by number, in the order saveSettings appends them. A failing record
	 * inside the outer try stops the rest of that block, leaving later settings at their former
	 * values, while records wrapped in their own try are skipped alone.
	 */
	public void loadSettings()
	{
		CDService.storeName = "SETREC_STORE";
		CDService.openOrCreateStore();
		try
		{
			String soundOption = CDService.readStringRecord(1);
			if (soundOption.compareTo("") == 0) soundOption = "Y";
			soundChoice.setSelectedIndex(0, soundOption.indexOf("Y") >= 0);
			String vibrOption = CDService.readStringRecord(2);
			if (vibrOption.compareTo("") == 0) vibrOption = "Y";
			vibrationChoice.setSelectedIndex(0, vibrOption.indexOf("Y") >= 0);
			String savePass = CDService.readStringRecord(3);
			// compareTo("Y") >= 0 holds for "Y" and any text sorting after it, and fails for "N"
			// and "".
			savePassChoice.setSelectedIndex(0, (savePass.compareTo("Y") >= 0));
			String delOption = CDService.readStringRecord(4);
			deleteChoice.setSelectedIndex(0, (delOption.compareTo("Y") >= 0));
			// The stored value is the choice index, mapped below to the page size in its label,
			// e.g. index 3 to 50.
			msgCountChoice.setSelectedIndex(CDService.readIntRecord(5), true);
			switch (msgCountChoice.getSelectedIndex())
			{
			case 0:
				ChatEngine.pageSize = 10;
				break;

			case 1:
				ChatEngine.pageSize = 15;
				break;

			case 2:
				ChatEngine.pageSize = 20;
				break;

			case 3:
				ChatEngine.pageSize = 50;
				break;

			case 4:
				ChatEngine.pageSize = 100;
			}

			// Language is stored plus one, so a stored 2 selects index 1 and a stored 0 falls back
			// to CDService.languageId.
			int l = CDService.readIntRecord(6) - 1;
			if (l < 0) l = CDService.languageId - 1;
			languageChoice.setSelectedIndex(l, true);
			try
			{
				// Own try because a stored index can exceed this device's resolution list, and
				// setSelectedIndex then throws.
				resolutionChoice.setSelectedIndex(CDService.readIntRecord(7), true);
			}
			catch (Exception e)
			{
			}
			String imgOption = CDService.readStringRecord(8);
			imageChoice.setSelectedIndex(0, (imgOption.compareTo("Y") >= 0));
			String warnOption = CDService.readStringRecord(9);
			if (warnOption.compareTo("") == 0) warnOption = "Y";
			warnChoice.setSelectedIndex(0, warnOption.indexOf("Y") >= 0);
			keepInSent =
				(CDService.readStringRecord(10).compareTo("Y") == 0);
			// Times, history, full screen and statistics stay on unless the record is exactly "N".
			// keepInSent and the delete and preview flags need exactly "Y".
			showTimes =
				(CDService.readStringRecord(11).compareTo("N") != 0);
			showHistory =
				(CDService.readStringRecord(12).compareTo("N") != 0);
			String greenOption = CDService.readStringRecord(13);
			if (greenOption.compareTo("") == 0) greenOption = "Y";
			greenChoice.setSelectedIndex(0, greenOption.indexOf("Y") >= 0);
			CDService.firstUseDate = CDService.readStringRecord(14);
			if (CDService.firstUseDate.compareTo("") == 0)
				CDService.firstUseDate =
					ChatEngine.formatDate(Calendar.getInstance().getTime());
			CDService.trafficBytes = CDService.readLongRecord(15);
			try
			{
				CDService.spareText = CDService.readStringRecord(16);
			}
			catch (Exception e)
			{
			}
			try
			{
				// Stored volume is shifted by one; zero means not set yet
				int lev = CDService.readIntRecord(17);
				// Stored 4 gives level 3; stored 0 means unset and gives the maximum, 10.
				if (lev == 0) lev = 10; else lev--;
				volumeGauge.setValue(lev);
			}
			catch (Exception e0)
			{
				volumeGauge.setValue(10);
			}
			CDService.mainScreen.ringVolume.setLevel(volumeGauge.getValue() * 10);
			CDService.mainScreen.ringVolumeAlt.setLevel(volumeGauge.getValue() * 10);
			try
			{
				launchCount = CDService.readIntRecord(18);
			}
			catch (Exception e0)
			{
				launchCount = 0;
			}
			launchCount++;
			try
			{
				autoDelete =
					(CDService.readStringRecord(19).compareTo("Y") == 0);
			}
			catch (Exception e)
			{
			}
			try
			{
				autoDeleteAll =
					(CDService.readStringRecord(20).compareTo("Y") == 0);
			}
			catch (Exception e)
			{
			}
			try
			{
				showPreview =
					(CDService.readStringRecord(21).compareTo("Y") == 0);
			}
			catch (Exception e)
			{
			}
			try
			{
				fullScreen =
					(CDService.readStringRecord(22).compareTo("N") != 0);
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			ChatEngine.currentUser.note = CDService.readStringRecord(23);
		}
		catch (Exception e)
		{
		}
		// Read outside any try, so a failure here reaches the caller.
		showStatistics = (CDService.readStringRecord(24).compareTo("N") != 0);
		statChoice.setSelectedIndex(0, showStatistics);
		CDService.closeStore();
	}

	/**
	 * Deletes the store and appends every record afresh, so each record's number comes from its
	 * position; adding or moving one shifts every later number that loadSettings reads.
	 */
	public void saveSettings()
	{
		CDService.storeName = "SETREC_STORE";
		CDService.deleteStore();
		CDService.openOrCreateStore();
		String soundOption = null;
		if (soundChoice.isSelected(0)) soundOption = "Y"; else
			soundOption = "N";
		CDService.appendStringRecord(soundOption);
		String vibrOption = null;
		if (vibrationChoice.isSelected(0)) vibrOption = "Y"; else
			vibrOption = "N";
		CDService.appendStringRecord(vibrOption);
		String savePass = null;
		if (savePassChoice.isSelected(0)) savePass = "Y"; else
			savePass = "N";
		CDService.appendStringRecord(savePass);
		String delOption = null;
		if (deleteChoice.isSelected(0)) delOption = "Y"; else
			delOption = "N";
		CDService.appendStringRecord(delOption);
		CDService.appendIntRecord(msgCountChoice.getSelectedIndex());
		// Plus one so that a zero record reads as unset in loadSettings.
		CDService.appendIntRecord(languageChoice.getSelectedIndex() + 1);
		CDService.appendIntRecord(resolutionChoice.getSelectedIndex());
		String imgOption = null;
		if (imageChoice.isSelected(0)) imgOption = "Y"; else imgOption = "N";
		CDService.appendStringRecord(imgOption);
		String warnOption = null;
		if (warnChoice.isSelected(0)) warnOption = "Y"; else
			warnOption = "N";
		CDService.appendStringRecord(warnOption);
		String sstr = null;
		if (keepInSent) sstr = "Y"; else sstr = "N";
		CDService.appendStringRecord(sstr);
		sstr = null;
		if (showTimes) sstr = "Y"; else sstr = "N";
		CDService.appendStringRecord(sstr);
		sstr = null;
		if (showHistory) sstr = "Y"; else sstr = "N";
		CDService.appendStringRecord(sstr);
		String greenOption = null;
		if (greenChoice.isSelected(0)) greenOption = "Y"; else
			greenOption = "N";
		CDService.appendStringRecord(greenOption);
		CDService.appendStringRecord(CDService.firstUseDate);
		CDService.appendLongRecord(CDService.trafficBytes);
		CDService.appendStringRecord(CDService.spareText);
		// Plus one so that zero marks an unset volume on the next load.
		CDService.appendIntRecord(volumeGauge.getValue() + 1);
		CDService.mainScreen.ringVolume.setLevel(volumeGauge.getValue() * 10);
		CDService.mainScreen.ringVolumeAlt.setLevel(volumeGauge.getValue() * 10);
		// Undoes the increment from loadSettings: a stored 4 becomes 5 in memory and is saved as 4
		// again.
		CDService.appendIntRecord(launchCount - 1);
		if (autoDelete) CDService.appendStringRecord("Y"); else
			CDService.appendStringRecord("N");
		if (autoDeleteAll) CDService.appendStringRecord("Y"); else
			CDService.appendStringRecord("N");
		if (showPreview) CDService.appendStringRecord("Y"); else
			CDService.appendStringRecord("N");
		if (fullScreen) CDService.appendStringRecord("Y"); else
			CDService.appendStringRecord("N");
		CDService.appendStringRecord(ChatEngine.currentUser.note);
		String statOption = null;
		if (statChoice.isSelected(0)) statOption = "Y"; else
			statOption = "N";
		CDService.appendStringRecord(statOption);
		CDService.closeStore();
	}

	/**
	 * OK has no break and falls into BACK, so a save is followed by reloading the stored values
	 * and returning to parent; BACK alone drops unsaved edits the same way. languageChanged is
	 * flagged when the chosen language differs from CDService.languageId.
	 */
	public void commandAction(Command c, Displayable d)
	{
		switch (c.getCommandType())
		{
		case Command.OK:
			saveSettings();
			if (CDService.languageId != (languageChoice.getSelectedIndex() + 1))
				CDService.mainScreen.languageChanged = 1;
		case Command.BACK:
			loadSettings();
			Display.getDisplay(CDService.app).setCurrent(parent);
		}
	}
}
