/*
 * A form for creating or editing a folder. It has a name, an exclusive type (Private, Public,
 * Share), a Read-only attribute group that appears only for Public and Share, and a description.
 * populate fills the form for an existing folder. On OK the name is checked against
 * ChatEngine.folders, a FolderEntry is built and handed to a ServerTask with code 12. BACK goes to
 * the main screen.
 */
package cd_service;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public class CreateFolderForm extends Form
				 implements ItemStateListener,
					    CommandListener
{

TextField
 nameField;

ChoiceGroup 
 typeGroup,
 attrGroup;

TextField
 infoField;

String
 originalName = "";

/**
 * Stays 0 until populate sets it; the duplicate-name check skips the folder with this id, so
 * renaming keeps its own name.
 */
long
 folderId=0;

/**
 * Runs on user changes only; choosing Private (index 0) hides the attribute group.
 */
public void itemStateChanged(Item item)
{

setAttrVisible
  (typeGroup.getSelectedIndex() != 0);

}////itemStateChanged/////

void //////////////////////////////////
   populate
(String name, 
 String info,
 int attr, 
 int type,
 long fId)
///////////////////////////////////////
{

folderId=fId;
originalName=name;

nameField.setString(name);
infoField.setString(info);

// Maps type and attributes to a choice index. A public folder with the shared bit is 2, a public
// folder without it is 1, and any other type is 0. For example, TYPE_PUBLIC with attr 3 selects
// Share and ticks Read-only.
if (type == FolderEntry.TYPE_PUBLIC)
{
	if ((attr & FolderEntry.ATTR_SHARED) > 0)
	     typeGroup.setSelectedIndex(2, true);
	else typeGroup.setSelectedIndex(1, true);
}
else typeGroup.setSelectedIndex(0, true);

if ((attr & FolderEntry.ATTR_READONLY) > 0)
	 attrGroup.setSelectedIndex(0, true);

// Programmatic setSelectedIndex does not notify the item listener, so visibility is synced here
// directly.
setAttrVisible
  (typeGroup.getSelectedIndex() != 0);

}/////////populate///////////////////////////

public CreateFolderForm()
{

super(CDService.lookupText("CREATEFOLDER"));

try {buildItems();}
catch (Exception e)
{e.printStackTrace();}

}////////////CreateFolderForm///////


void //////////////////////////////////
setAttrVisible(boolean visible)
//////////////////////////////////////
{
 if (!visible)
 {
	 // attrGroup always sits at position 2, after the name and type and before the info field; the
	 // checks make repeated calls harmless.
	 if (get(2) == attrGroup) delete(2);
 }
 else if (get(2) != attrGroup) insert(2, attrGroup);

}/////setAttrVisible///////////////////


private void 
 buildItems() throws Exception
{

nameField=new TextField
  (CDService.lookupText("FOLDERNAME"),
    "", 50, TextField.ANY);

typeGroup=new ChoiceGroup
   (CDService.lookupText("FOLDERTYPE"),
   Choice.EXCLUSIVE);

typeGroup.append
  (CDService.lookupText("PRIVATE"), null);
typeGroup.append
  (CDService.lookupText("PUBLIC"), null);
typeGroup.append
  (CDService.lookupText("SHARE"), null);

attrGroup=new ChoiceGroup
   (CDService.lookupText("ATTR"),
   Choice.MULTIPLE);
attrGroup.append
  (CDService.lookupText("READONLY"), null);

infoField=new TextField
  (CDService.lookupText("ADDINFO"),
    "", 100, TextField.ANY);

setCommandListener(this);

addCommand(new Command
     (CDService.lookupText("BACK"),
	     Command.BACK, 1));
addCommand(new Command
     (CDService.lookupText("OK"),
	     Command.OK, 1));

// attrGroup is left out at first because an exclusive group starts with Private selected.
append(nameField);
append(typeGroup);
append(infoField);

setItemStateListener(this);

}///buildItems////////////


public void commandAction(
         Command command, 
	 Displayable displayable)
{
switch (command.getCommandType())
{
case Command.OK:
{
	FolderEntry
       	   folder;
	for (int i=0; i < ChatEngine.folders.size(); i++) {
		folder=(FolderEntry)
      ChatEngine.folders.
		  elementAt(i);
		// Names are compared exactly and case-sensitively.
		if (folder.name.compareTo(
		    nameField.getString()) == 0 && folderId != folder.folderId)
		{
			CDService.showAlert
	  (CDService.lookupText("ERROR"), 
	   CDService.lookupText("INUSE"), null);
			return;
		}
	}
	folder=new FolderEntry();



	folder.folderId=folderId;
	folder.name=nameField.getString();
	folder.description=infoField.getString();
	switch (typeGroup.getSelectedIndex())
	{
		case 0:
			folder.folderType=FolderEntry.TYPE_PRIVATE;
			// Private folders always get READONLY, whatever the checkbox shows.
			folder.attributes=FolderEntry.ATTR_READONLY;
			break;
		case 2:
			// This falls through into case 1, so Share also gets TYPE_PUBLIC and the optional
			// read-only bit; Share with Read-only ticked gives attributes 2|1 = 3.
			folder.attributes|=
			  FolderEntry.ATTR_SHARED;
		case 1:
			folder.folderType=FolderEntry.TYPE_PUBLIC;
			if (attrGroup.isSelected(0))
		    folder.attributes |= FolderEntry.ATTR_READONLY;
			break;
	}

	// The new folder goes to ServerTask with the main screen's folder list and row; OK does not
	// change the screen here.
	new
 ServerTask(true, 12, 0L, "", 
 	CDService.mainScreen.folders, CDService.mainScreen.folderRow, 0, folder);
	break;
}
case Command.BACK:
   Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
   break;
}

}

}/////////////////////////////////////
