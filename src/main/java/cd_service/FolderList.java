package cd_service;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class FolderList extends List
 implements CommandListener
{

ResultListener
   parentScreen;

long
   currentFolderId=0;
int
   depth = 0;

// holds the file folder nodes in 
// a folder browsed
Vector
   items=new Vector();

/**
 * Slots are indexed by nesting depth, 0 to 3, matching the cases in refresh.
 */
String
  titles[]=new String[4];
long
  ids[]=new    long[4];
int
  indices[]=new int[4];


public FolderList(){

super("", List.IMPLICIT);

try {initCommands();}
catch (Exception e)
 {e.printStackTrace();}

}////////////////////////////

private void 
 initCommands() throws Exception
{
Command
 command;
setCommandListener(this);
addCommand(new Command
     (CDService.lookupText("BACK"),
		     Command.BACK, 1));
command=new Command
     (CDService.lookupText("OK"),
		     Command.OK, 1);
setSelectCommand(command);
addCommand(command);

currentFolderId=
  ChatEngine.currentUser.id;

refresh();

}//////////initCommands///////////////

void//////////////////////////////////
  removeHidden()
/////////////////////////////////////
{
int i=0;

FolderEntry
  folder;
// The index advances only when nothing was removed, since removal shifts the next item into place.
while (i < items.size())
{

folder=(FolderEntry)items.elementAt(i);

// Removed: read-only folders outside the user's own workspace, and kinds below KIND_TEMP or equal
// to KIND_BLOCKED.
if (((folder.attributes & FolderEntry.ATTR_READONLY) > 0
	&& (currentFolderId != ChatEngine.currentUser.id))
      || (folder.folderType < FolderEntry.KIND_TEMP)
      || (folder.folderType == FolderEntry.KIND_BLOCKED))
{
  items.removeElementAt(i);
}
else i++;

}//while

}//////////////removeHidden///////////


void // show content of root node
   showRoot()
{
int
 i;

FolderEntry
  folder;

setTitle(CDService.lookupText("FOLDERSELECT"));
deleteAll();

currentFolderId=
ChatEngine.currentUser.id;

ChatEngine.
      loadFolders
        (ChatEngine.
    currentUser.id,
			 items);

removeHidden();

for (i=0; i < items.size(); i++)
{
	folder=(FolderEntry)
   items.elementAt(i);
	append(folder.name, null);
}

// These two fixed entries follow the folders, at indices items.size() and items.size()+1.
append(CDService.
   lookupText(
   "FRIENDSFOLDERS"), null);
append(CDService.
   lookupText(
   "CDSERVICE"), null);

for (i=0; i < titles.length; i++)
   titles[i]=null;

}/////showRoot////////////////

void
   openSelected() // show content of
 // public folder
{
Contact
 contact;

FolderEntry
  folder;

int
 i,
 selected=
  getSelectedIndex();

// if no folder saved then save this 1st level
// folder selection
if (titles[0] == null)
{
	titles[0]="";//root topic
	indices[0]=selected;
}

// own folder selected
if (selected < items.size()
    && currentFolderId ==
   //private folders
  ChatEngine.
    currentUser.id)
{
folder=(FolderEntry)
   items.elementAt(selected);
Display.getDisplay(CDService.app).setCurrent(//go back to caller
parentScreen.onResult(""+folder.folderId, Command.OK));
return;
}

// 2nd level public folders listed
deleteAll();

// open friends folder category
if (selected == items.size()+1) {
	currentFolderId=5145; // friends folders

	contact = new Contact();
	
	contact.id = currentFolderId;
	ChatEngine.loadFolders(contact.id, items);

	removeHidden();
	deleteAll();
	for (i=0; i < items.size(); i++)
	{
		folder =
		 (FolderEntry)items.elementAt(i);
		append(folder.name, null);
	}

	if (items.size() == 0)
	{
	// Nothing to show, so step back a level and redraw before the alert.
	depth--; refresh();
	CDService.showAlert
	(CDService.lookupText(
	 "ERROR"), CDService.
	   lookupText(
	   "NOFOLDERS"), null);
	}
	return;
} // friend folders

// friends folders expanded
for (i=0; i < ChatEngine.contacts.size(); i++)
{
	contact=(Contact)ChatEngine.contacts.elementAt(i);
	append(contact.name + " (" + contact.address + ")", null);
}

if (size() == 0)
{
depth--; refresh();
CDService.showAlert
  (CDService.
    lookupText(
   "ERROR"), CDService.lookupText(
  "NOCONTACTS"), null);
return;
}

setTitle(CDService.lookupText("FRIENDSFOLDERS"));

 if (
   titles[1] != null)
 {
 }


}//////////openSelected//////////////

void // open public folder
openFolder()
/////////////////////////////////////
{

Contact
   contact;

int pos=getSelectedIndex();

// selected friends folder opened
// get directly the workspaceid
if (currentFolderId ==
    5145) // friends worksp id
{

FolderEntry
 folder=(FolderEntry)items.elementAt(getSelectedIndex());

Display.getDisplay(CDService.app).setCurrent(//go back to caller
  parentScreen.onResult(folder.folderId+"", Command.OK));

return;
}

// contact workspace list processed
currentFolderId=0;

// No selection means the list is empty; go back one level.
if (pos < 0) 
{
 // go up 1 nesting
 depth--;
 refresh();
 return;
}

titles[1]=getString(pos);
indices[1]=pos;
setTitle(getString(pos));

    // contact selected
contact=(Contact)
  ChatEngine.contacts.elementAt(pos);

currentFolderId=contact.id;
ChatEngine.loadFolders
  (contact.id, items);

removeHidden();

deleteAll();

for (int i=0; i < items.size(); i++)
{
 FolderEntry f=(FolderEntry)items.elementAt(i);
 append(f.name, null);
}

if (items.size() == 0)
{
	depth--; refresh();
	CDService.showAlert
	(CDService.lookupText(
	 "ERROR"), CDService.
	   lookupText(
	   "NOFOLDERS"), null);
	return;	
}

}/////////openFolder//////////

			    
void////////////////////////////////
  refresh()
////////////////////////////////////
{
// Depth -1 exits with BACK to the caller; depth 3 returns the selected folder id. Other depths do
// nothing.
switch (depth){

case -1:
  Display.getDisplay(CDService.app).setCurrent(parentScreen.onResult("", Command.BACK));
  break;

case 0: // show root node
  showRoot();
  break;

case 1: // a 2nd level item selected
   openSelected();
   break;

case 2: // open folder
   openFolder();
   break;

case 3:
   Display.getDisplay(CDService.app).setCurrent(parentScreen.onResult
       (((FolderEntry)
  items.elementAt(
  getSelectedIndex())).folderId+"", Command.OK));
   break;

}//switch

}/////////////////refresh//////////////////////


public void commandAction(
      Command command, 
      Displayable d)
////////////////////////////////////
{

switch (command.getCommandType())
{

case Command.BACK:
   // go up 1 nesting depth
   depth--;
   refresh();
   break;

case Command.OK:
   // dive down 1 nesting depth
   depth++;
   // Depth is raised before indexing, so OK at depth 3 would index past the 4-slot arrays.
   titles[depth]=null;
   refresh();
   break;

}

}///////////commandAction////////////////////


}//////////////////FolderList class//////////////////////
