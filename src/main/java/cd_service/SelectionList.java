/*
 * Builds a list of contacts from ChatEngine.contacts, skipping those with flag bit 2 set. It can
 * preselect entries from a comma-separated id string or from the composer's current recipients. OK
 * runs saveSelection, which rewrites the composer's recipients and builds an id string. It then
 * shows the composer when navigator is null, or else whatever navigator.onResult returns. Cancel
 * does the same switch without saving. Either composer or navigator must be set before OK or
 * Cancel is used.
 */
package cd_service;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Picks recipients from the contacts and hands back either the composer's recipient list or a
 * comma-separated id string.
 */
public class SelectionList extends List implements CommandListener
{
  /**
   * Holds Contacts in the same order as the list entries, because populateItems appends to both
   * together, so an index here is also a list index.
   */
  public Vector items=new Vector();
  public int mode;
  MessageComposer composer=null;
  ResultListener navigator=null;
  MenuCanvas textField=null;

  Command  okCommand,selectAllCommand,cancelCommand,selectGreenCommand,selectBlueCommand,
      selectOnlineCommand,selectOfflineCommand;

  public SelectionList()
  {
    this(List.MULTIPLE);
  }
  
  public SelectionList(int mode)
  {
    super(CDService.lookupText("ADDRECP"), mode);
    this.mode=mode;
    try{
    initCommands();
    }catch(Exception e){e.printStackTrace();}
  }

  /**
   * Matches by id, not by object, so an equal contact from another source still counts as present.
   */
  static boolean containsId(Vector v,long id)
  {
    Contact r;
    for(int i=0;i<v.size();i++)
    {
      r=(Contact)v.elementAt(i);
      if(r.id==id) return true;
    }
    return false;
  }

  /**
   * Repeated calls append only contacts not yet present; for example, if items holds id 5 and the
   * contacts are 5 and 7, only 7 is added.
   */
  void populateItems()
  {
    Contact r;
    // populate items
    for(int i=0;i<ChatEngine.contacts.size();i++)
    {
       r=(Contact)ChatEngine.contacts.elementAt(i);
       if((r.flags&2)==0 && !containsId(items,r.id))
       {
           items.addElement(r);
           append(r.name+" ("+r.address+")",null);            
       }
    }
  }

  void selectIds(String recipientsCsv)
  {
    if(recipientsCsv==null || recipientsCsv.compareTo("")==0) return;
    // parse recipients
    String tmp;
    Contact r;
    long l;
    int indFin=StringUtil.countOccurrences(recipientsCsv,",");
    // countOccurrences gives the separator count, so the tokens are 0 through indFin inclusive.
    for(int i=0;i<=indFin;i++)
    {
      tmp=StringUtil.segmentAt(recipientsCsv,",",i);
      try{
          // A token that is not a number throws and is skipped, and an id missing from items
          // selects nothing; for example, "5,x,9" selects only 5 and 9.
          l=Long.parseLong(tmp);
          for(int j=0;j<items.size();j++)
          {
              r=(Contact)items.elementAt(j);
              if(r.id==l) setSelectedIndex(j,true);
          }
      }catch(Exception e){}
    }
  }
  // select the composer's current recipients
  void selectCurrentItems()
  {
    Contact r,r2;
    // Needs composer to be non-null; recipients are matched to items by id.
    for(int i=0;i<composer.recipients.size();i++)
    {
       r=(Contact)composer.recipients.elementAt(i);
       // select item
       for(int j=0;j<items.size();j++)
       {
           r2=(Contact)items.elementAt(j);
           if(r2.id==r.id) setSelectedIndex(j,true);
       }
    }
  }

  void saveSelection()
  {
    // The composer's list is cleared first so it holds exactly the current selection.
    if(composer!=null) composer.recipients.setSize(0);
    String recipientsCsv="";
    String allRecipients="";
    // For example, selected entries Ann (id 3) and Bob (id 8) give recipientsCsv "3,8" and
    // allRecipients "Ann, Bob"; a separator goes before every entry except the first.
    for(int i=0;i<items.size();i++)
    {
        if(isSelected(i))
        {
            if(composer!=null) composer.recipients.addElement(items.elementAt(i));
            if(recipientsCsv.compareTo("")!=0)
            {
               recipientsCsv+=",";allRecipients+=", ";
            }
            recipientsCsv+=((Contact)items.elementAt(i)).id;
            allRecipients+=((Contact)items.elementAt(i)).name;
        }
    }
    if(textField!=null) textField.setLabel(allRecipients);
    // With no navigator, composer must be set or this throws.
    if(navigator==null)
    {
      composer.refreshRecipients();
      Display.getDisplay(CDService.app).setCurrent(composer);
    }  else  Display.getDisplay(CDService.app).setCurrent(navigator.
                              onResult(recipientsCsv,Command.OK));
  }

  private void initCommands() throws Exception
  {
    this.setCommandListener(this);
    
    okCommand = new Command(CDService.lookupText("OK"), Command.OK, 1);
    this.addCommand(okCommand);
    
    // In other modes these commands stay null, so the checks in commandAction never match them.
    if(mode==List.MULTIPLE)
    {
    selectAllCommand = new Command(CDService.lookupText("SELECTALL"),Command.ITEM,1);
    this.addCommand(selectAllCommand);

    selectGreenCommand = new Command(CDService.lookupText("SELECTGREEN"),Command.ITEM ,1);
    selectBlueCommand = new Command(CDService.lookupText("SELECTBLUE"), Command.ITEM,1);
    // Group commands are offered only when the don't-show-green option is not selected.
    if(!CDService.options.greenChoice.isSelected(0))
    {
     this.addCommand(selectGreenCommand);
     this.addCommand(selectBlueCommand);
    }
    selectOnlineCommand = new Command(CDService.lookupText("SELECTONLINE"),Command.ITEM,1);
    this.addCommand(selectOnlineCommand);

    selectOfflineCommand = new Command(CDService.lookupText("SELECTOFFLINE"),Command.ITEM,1);
    this.addCommand(selectOfflineCommand);
    }

    cancelCommand = new Command(CDService.lookupText("CANCEL"), Command.BACK, 1);
    this.addCommand(cancelCommand);

    // Runs after the commands are added, inside the constructor's try, so a failure here is
    // printed and leaves the list partly filled.
    populateItems();
  }

  void toggleSelectAll()
  {
    // If any entry is unselected, every entry is selected; if all are already selected, every
    // entry is cleared. An empty list does nothing.
    boolean selectAll=false;
    for(int i=0;i<items.size();i++)
    {
       if(!this.isSelected(i))
       {
         selectAll=true;
         break;
       }
    }

    for(int i=0;i<items.size();i++)
    {
       this.setSelectedIndex(i,selectAll);
    }
  }

  void selectByGroupFlag(int grp)
  {
    Contact r;
    for(int i=0;i<items.size();i++)
    {
       r=(Contact)items.elementAt(i);
       // Compares bit 0x40 with grp, so 64 picks contacts that have the bit and 0 picks those
       // without it; existing selections are never cleared.
       if((r.flags&0x40)==grp) setSelectedIndex(i,true);
    }
  }
  void selectByStatusBit(int bit)
  {
    Contact r;
    for(int i=0;i<items.size();i++)
    {
       r=(Contact)items.elementAt(i);
       // Same pattern for bit 8: 8 picks contacts that have it and 0 picks those without it,
       // adding to the current selection.
       if((r.flags&8)==bit) setSelectedIndex(i,true);
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    // These checks are independent, but each command object is distinct, so at most one helper
    // runs per action.
    if(c==selectAllCommand) toggleSelectAll();
    if(c==selectGreenCommand) selectByGroupFlag(64);
    if(c==selectBlueCommand) selectByGroupFlag(0);
    if(c==selectOnlineCommand) selectByStatusBit(8);
    if(c==selectOfflineCommand) selectByStatusBit(0);

    if(c==okCommand)
    {
      // saveSelection switches screens itself
      saveSelection();
    }
    if(c==cancelCommand)
    {
      // Cancel leaves the composer's recipients and the text field label unchanged.
      if(navigator==null)
      {
        Display.getDisplay(CDService.app).setCurrent(composer);
      }  else  Display.getDisplay(CDService.app).setCurrent(navigator.
                              onResult("",Command.BACK));
    }
  }

}
