/*
 * Form that shows the user's avatar and lets them replace it from the camera or, when the file API
 * is available, from a file, then send it. The camera canvas gets this form as its callback and
 * FileChooser gets it as avatarForm. setAvatar stores the bytes, image and PNG/JPEG type on
 * ChatEngine.currentUser and adds the Send command. The previous field must be set before Back or
 * Send is used.
 */
package cd_service;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class AvatarForm extends Form implements AvatarHost,CommandListener
{
  ImageItem avatarItem;
  Command sendCommand=null;
  public Displayable previous;

  public AvatarForm()
  {
     super(CDService.lookupText("AVATARFORM"));
     try{
     // Exceptions from building are printed and swallowed, so the form is still created even if a
     // text lookup fails.
     buildForm();
     }catch(Exception e){e.printStackTrace();}
  }

  public void refreshAvatar()
  {
    // Shows the main screen contact's avatar, not the one stored on ChatEngine.currentUser.
    avatarItem.setImage(CDService.mainScreen.contact.avatar);
  }

  private void buildForm() throws Exception
  {
    avatarItem=new ImageItem(CDService.lookupText("AVATAR"),null,ImageItem.LAYOUT_DEFAULT,"");
    setCommandListener(this);
    addCommand(new Command(CDService.lookupText("BACK"),Command.BACK,1));
    addCommand(new Command(CDService.lookupText("MAKEPHOTO"),Command.OK,1));
    if(MessageComposer.isFileApiAvailable())
     addCommand(new Command(CDService.lookupText("FROMFILE"),Command.CANCEL,1));
    append(avatarItem);
  }

  public void commandAction(Command c, Displayable d)
  {
    // Commands are told apart by type rather than by object, so OK, BACK, SCREEN and CANCEL must
    // each stay bound to a single command on this form.
    switch(c.getCommandType())
    {
      case Command.OK:  // take picture
        CameraCanvas cam=new CameraCanvas();
        cam.previousScreen=this;
        cam.callback=this;
        Display.getDisplay(CDService.app).setCurrent(cam);
        break;
      case Command.BACK:  Display.getDisplay(CDService.app).setCurrent(previous);
        break;
      case Command.SCREEN: // send avatar
        new ServerTask(true,5,0L,"",null,0,0,previous);
        break;
      case Command.CANCEL: FileChooser chooser=new FileChooser();
                         // The chooser's targets are static fields, so they are set before open(),
                         // and composer is cleared so only this form is set as a target.
                         FileChooser.avatarForm=this;
                         FileChooser.composer=null;
                         chooser.open();
    }
  }

  public void setAvatar(byte[] bytes, Image fullImage, boolean isPng)
  {
    ChatEngine.currentUser.avatar=fullImage;
    ChatEngine.currentUser.avatarData=bytes;

    avatarItem.setImage(fullImage);
    // The avatar is sent as a PNG or as a JPEG.
    if(isPng) ChatEngine.currentUser.avatarType=Packet.TYPE_PNG;
          else  ChatEngine.currentUser.avatarType=Packet.TYPE_JPEG;

    // The Send command is created on the first call only, so picking another avatar does not add a
    // duplicate.
    if(sendCommand==null)
    {
      sendCommand=new Command(CDService.lookupText("SENDAVATAR"),Command.SCREEN,1);
      addCommand(sendCommand);
    }
  }

}
