/*
 * Lets the user choose whether a folder's blog is visible to everyone or only to friends, shown in
 * one exclusive choice group. The setting is the value 2 in FolderEntry.attributes. bindParams
 * must bind a folder and preselect the matching option before the form is used. If OK finds the
 * choice unchanged, it just returns to previousScreen. Otherwise it flips that value on the shared
 * folder object, pops the main screen's state and starts a ServerTask of type 12 with the folder
 * list and the selected row.
 */
package cd_service;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class FolderMoveForm extends Form implements CommandListener {
  ChoiceGroup visibilityGroup;
  FolderEntry folder;
  /**
   * The opener sets this screen. Back shows it, and so does OK when nothing changed.
   */
  Displayable previousScreen;

  public FolderMoveForm() {
    super(CDService.lookupText("BLOGPARAM"));
    try {
      buildForm();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Must be called before OK is handled, because commandAction reads and changes folder.
   */
  void bindParams(FolderEntry folderEntry) {
    folder = folderEntry;
    // bit 2 of the attributes marks a blog visible to all
    if ((folder.attributes & 2) > 0)
      visibilityGroup.setSelectedIndex(0, true);
    else
      visibilityGroup.setSelectedIndex(1, true);
  }

  private void buildForm() throws Exception {
    visibilityGroup = new ChoiceGroup(CDService.lookupText("VISIBBLOG"), Choice.EXCLUSIVE);
    visibilityGroup.append(CDService.lookupText("BLOGTOALL"), null);
    visibilityGroup.append(CDService.lookupText("BLOGTOFRIENDS"), null);
    setCommandListener(this);
    addCommand(new Command(CDService.lookupText("BACK"), Command.BACK, 1));
    addCommand(new Command(CDService.lookupText("OK"), Command.OK, 1));
    append(visibilityGroup);
  }

  public void commandAction(Command c, Displayable d) {
    switch (c.getCommandType()) {
      case Command.OK:
        if (visibilityGroup.getSelectedIndex() == 0) {
          // Example: with attributes 3, 3 & 2 is 2, so the folder is already visible to all and no
          // task is started.
          if ((folder.attributes & 2) > 0) {
            Display.getDisplay(CDService.app).setCurrent(previousScreen);
            return;
          }
          // The folder object is changed in place before it is passed to ServerTask, so the task
          // receives the updated attributes.
          folder.attributes |= 2;
        }
        if (visibilityGroup.getSelectedIndex() == 1) {
          if ((folder.attributes & 2) == 0) {
            Display.getDisplay(CDService.app).setCurrent(previousScreen);
            return;
          }
          // Example: attributes 3 with ~2 applied gives 1, which clears only the visibility value.
          folder.attributes &= ~2;
        }
        // The selected index is read before popState so the task gets the row that was selected
        // before the pop.
        int row = CDService.mainScreen.cursor;
        CDService.mainScreen.popState();
        new ServerTask(true, 12,
                       0L,
                       "", CDService.mainScreen.folders, row,
                       0,
                       folder);
        break;
      case Command.BACK:
        Display.getDisplay(CDService.app).setCurrent(previousScreen);
        break;
    }
  }
}
