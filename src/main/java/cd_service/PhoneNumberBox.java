/*
 * A text box for a phone number of up to 50 characters. Each command passes the text and command
 * type to owner.onResult, and the screen it returns is shown next. When allowEmpty is false, OK on
 * empty text is ignored; BACK always passes through. owner must be set before use.
 */
package cd_service;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PhoneNumberBox extends TextBox implements CommandListener {

	public ResultListener owner;
	/**
	 * Defaults to true, so empty text is accepted unless the opener clears this.
	 */
	public boolean allowEmpty = true;

	public PhoneNumberBox() {

		super(CDService.lookupText("ENTERPHONENUM"), "", 50, TextField.ANY);

		try {
			initCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCommands() throws Exception {
		setCommandListener(this);
		addCommand(new Command(CDService.lookupText("BACK"), Command.BACK, 1));
		addCommand(new Command(CDService.lookupText("OK"), Command.OK, 1));
	}

	public void commandAction(Command command, Displayable displayable) {
		// hand the entered text to the owner, which supplies the next screen
		if (!allowEmpty
				&& (command.getCommandType() == Command.OK)
				&& (getString().compareTo("") == 0)) {
			// Stays on this screen silently, with no alert.
			return;
		}
		Display.getDisplay(CDService.app).setCurrent(
				owner.onResult(getString(), command.getCommandType()));
	}
}
