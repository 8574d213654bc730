package cd_service;

import javax.microedition.lcdui.Image;

/**
 * Callback that receives a picture as bytes, as an Image, and whether it is a PNG.
 */
public interface AvatarHost
{
	public void setAvatar(byte[] data, Image image, boolean isPng);
}
