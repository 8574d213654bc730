/*
 * Interface through which a screen hands back its text and operation code, and receives the screen
 * to show next.
 */
package cd_service;

import javax.microedition.lcdui.Displayable;

public interface ResultListener {

	public Displayable onResult(String code, int operation);
}
