/*
 * Stand-in for JSR-135's VideoControl, which MicroEmulator 2.0.4 does not serve.
 * Only the members CameraCanvas calls; MicroEmulator has no camera, so no
 * player ever hands out an implementation of it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Extends Control directly here, whereas JSR-135's VideoControl extends GUIControl.
 */
public interface VideoControl extends javax.microedition.media.Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
