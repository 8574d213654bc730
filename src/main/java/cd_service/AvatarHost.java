package cd_service;

import javax.microedition.lcdui.Image;

/**
 * Callback that receives a frame as bytes, an Image and a flag.
 */
public interface AvatarHost
{
	public void setAvatar(byte[] f, Image i, boolean m);
}
