/*
 * A camera viewfinder screen. Building it starts live video from the device camera on this canvas.
 * The FIRE key or the OK command then takes one snapshot, closes the player and passes the bytes
 * and the decoded image to callback. The state field guards against repeats: 1 means the camera
 * was started and 0 means it is idle or a photo was taken. previousScreen and callback must be set
 * before a capture; otherwise the capture fails into the error alert.
 */
package cd_service;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class
    CameraCanvas extends Canvas
    implements CommandListener
{

    /**
     * Created by startCamera; stopCamera closes it and sets it back to null.
     */
    private Player player = null;
    private VideoControl videoControl = null;
    int state;
    String format;
    Image snapshot = null;

    public Displayable 
    previousScreen;

    public AvatarHost
    callback;	

public ///////////////////////////////////
    CameraCanvas()
///////////////////////////////////
{

// Start idle so that the guard in startCamera lets the camera start.
state = 0;
startCamera();
// If adding the commands fails, the error is printed and the FIRE key still captures.
try {buildCommands(); }
catch (Exception e) {e.printStackTrace();}

}/////////////CameraCanvas////////////

void//////////////////////////////////
    startCamera()
//////////////////////////////////////
{try
{

// A second call while running returns without creating another player.
if (state == 1) return;

state = 1;
player = Manager.createPlayer("capture://video");
// The player must be realized before getControl can return its VideoControl.
player.realize();

// Get the VideoControl, position its display, and make it visible
videoControl = (VideoControl)
    player.getControl("VideoControl");

	// USE_DIRECT_VIDEO draws the preview straight onto this canvas, so paint has nothing to draw.
	videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

	boolean set=false;
	
	try {
		// This leaves a 2-pixel border on each side; a 176x208 canvas gets a 172x204 video at
		// (2,2).
		videoControl.setDisplayLocation(2, 2);
		videoControl.setDisplaySize(getWidth() - 4, getHeight() - 4);
		set=true;
	} catch (MediaException e) {
	}
	
try
{
	if (!set) {
		// Full screen is used only when the device rejects the explicit location or size.
		videoControl.setDisplayFullScreen(true);
	}
}catch (MediaException e) {}

// Any failure in this sequence is swallowed; the capture attempt later reports it through
// takePhoto's catch.
player.start();
videoControl.setVisible(true);

}catch (Exception e){;}
	
}////////////startCamera//////////

void//////////////////////////////////
    stopCamera()
//////////////////////////////////////
{
	// The null checks let this run any number of times, including from the catch in takePhoto.
	if (videoControl != null) videoControl.setVisible(false);
	if (player != null) player.close();

	videoControl=null;
	player=null;
}////////////stopCamera/////////////

void //////////////////////////
  takePhoto()
//////////////////////////////
{

try
{

// A state of 0 means no running camera, so a second FIRE press after a capture does nothing.
if (state == 0) return;
state=0;

// This local variable shadows the field of the same name.
String format=null;
boolean isPng=true;

// A null format asks the device for its default snapshot encoding; isPng tells the callback
// the picture's format.
if (ChatEngine.photoFormat.compareTo("jpg") == 0)
{
	format="encoding=jpeg";
	isPng=false;
}

// A resolution chosen in the options overrides the format chosen above.
if (CDService.options.resolutionChoice.size() > 1) {
	// Only used when more than one resolution is offered; for example, selected index 1 sends
	// resolutions[1] as the snapshot format.
	format = CDService.options.resolutions[CDService.options.resolutionChoice.getSelectedIndex()];
}
// This device is forced to the default format, taken as JPEG, overriding everything above.
if (CDService.platform.indexOf("SonyEricssonK700i") >= 0) {
	format=null;
	isPng=false;
}

byte[]
  bytes=videoControl.getSnapshot(format);

// The camera is released before decoding, so a decoding failure still leaves it closed.
stopCamera();
snapshot = Image.createImage(bytes, 0, bytes.length);
callback.setAvatar
       (bytes, snapshot, isPng);

}catch (Exception e)
{
// Any failure is handled here, including a missing control, a refused snapshot, undecodable bytes
// or a callback error.
stopCamera();
CDService.showAlert
   (CDService.lookupText
   ("ERROR"), CDService.lookupText(
   "PHOTOERR"), null);
} // catch

}////////////takePhoto/////////////

private void /////////////////////////////
   buildCommands() throws Exception
/////////////////////////////////////
{
    setCommandListener(this);
    addCommand(new Command(CDService.lookupText("BACK"), Command.BACK, 1));
    addCommand(new Command(CDService.lookupText("MAKEPHOTO"), Command.OK, 1));
}////////////////////////////////////

protected synchronized void//////
  keyPressed(int keyCode)
///////////////////////////////
{

// FIRE on the keypad does the same as the OK command.
if (getGameAction(keyCode) == Canvas.FIRE)
   captureAndReturn();

}/////////keyPressed////////////////

void /////////////////////////////////
  captureAndReturn()
/////////////////////////////////
{
    
	// The previous screen is shown first, so a failed capture's alert is shown over it and
	// returns to it.
    Display.getDisplay(CDService.app).setCurrent(previousScreen);
	takePhoto();

}////////captureAndReturn/////////

public void /////////////////////
   commandAction(Command command, Displayable displayable)
////////////////////////////////
{

// Commands are told apart by type, not by their localized labels.
switch (command.getCommandType())
{

case Command.BACK:
   // The camera is released before leaving, so the device capture is not held.
   stopCamera();
   Display.getDisplay(CDService.app).setCurrent(previousScreen);
   break;

case Command.OK:
   captureAndReturn();
   break;

}

}//////////commandAction/////////////

protected void /////////////////////
    paint(Graphics g)
///////////////////////////////
{
}////////////paint/////////////////

}///////////////CameraCanvas class//////////////////
