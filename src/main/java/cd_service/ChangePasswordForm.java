/*
 * A form with two masked 15-character fields for a new password. On OK they must match; the
 * password is then sent to the server, saved locally for the next login, and the form returns to
 * previousScreen with a confirmation alert. BACK returns without changes. The opener must set
 * previousScreen.
 */
package cd_service;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ChangePasswordForm extends Form
 implements CommandListener
{

TextField
  newPassField,
  confirmField;


public Displayable
   previousScreen;

public ChangePasswordForm(){

super(CDService.lookupText("CHANGEPASS"));

try {buildFields();}
catch (Exception e)
{e.printStackTrace();}

}//////////////////////////////////

private void //////////////////////////////
 buildFields() throws Exception
{

newPassField=new TextField
     (CDService.lookupText("NEWPASS"), "", 15, 
        TextField.PASSWORD);

confirmField=new TextField
     (CDService.lookupText("REPASSWORD"), "", 15,
         TextField.PASSWORD);

setCommandListener(this);

addCommand(new Command
     (CDService.lookupText("BACK"), Command.BACK, 1));
addCommand(new Command
     (CDService.lookupText("OK"), Command.OK, 1));

append(newPassField);
append(confirmField);

}///buildFields////////////

public void //////////////////////////////
   commandAction
     (Command command, 
      Displayable displayable)
////////////////////////////////
{
switch (command.getCommandType())
{

case Command.OK:
  // An exact, case-sensitive comparison; two empty fields count as a match and pass.
  if (newPassField.getString().compareTo(
     confirmField.getString()) != 0)
  {
  CDService.showAlert
  (CDService.lookupText("ERROR"), 
     CDService.lookupText("CHECKPASSES"), null);
  return;
  }

  // If sending fails, the form stays open and this method shows no message.
  if (!ChatEngine.
        sendPassword(newPassField.getString()))
   return;
  // The next login uses the new password.
  ChatEngine.setPassword(newPassField.getString());

  // the alert is shown over the previous screen
  Display.getDisplay(CDService.app).setCurrent(previousScreen);
  CDService.showAlert
    (CDService.lookupText("OK"), 
       CDService.lookupText("PASSCHANGED"), null );
  break;

case Command.BACK:
   // Leaves without sending anything; the typed text stays in the fields.
   Display.getDisplay(CDService.app).setCurrent(previousScreen);
   break;

}

}////////////////////

}///////////////////////////////
