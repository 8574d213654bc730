/*
 * Shows a form with one phone-number field of up to 15 characters and two commands, all labelled
 * through CDService.lookupText. OK shows an error alert with the NEXTREL text and leaves the
 * field's content unused. Back returns to previousScreen.
 */
package cd_service;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AboutScreen extends Form implements CommandListener {
  /**
   * The code that opens this form sets this field; Back displays it.
   */
  public Displayable previousScreen;
  TextField newPhoneField;

  public AboutScreen() {
    super(CDService.lookupText("CHANGEPHONE"));
    try {
      buildForm();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void buildForm() throws Exception {
    newPhoneField = new TextField(CDService.lookupText("NEWPHONE"), "", 15, TextField.PHONENUMBER);
    setCommandListener(this);
    addCommand(new Command(CDService.lookupText("BACK"), Command.BACK, 1));
    addCommand(new Command(CDService.lookupText("CHANGENUM"), Command.OK, 1));
    append(newPhoneField);
  }

  public void commandAction(Command c, Displayable d) {
    switch (c.getCommandType()) {
      case Command.OK:
        CDService.showAlert(CDService.lookupText("ERROR"),
            CDService.lookupText("NEXTREL"), null);
        break;
      case Command.BACK:
        Display.getDisplay(CDService.app).setCurrent(previousScreen);
        break;
    }
  }

}
