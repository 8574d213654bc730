/*
 * Browses the device file system with FileConnection and hands a chosen file to one of two owners.
 * open() resets currentPath to the root, loads the two icons and starts loadDirectory on a new
 * thread. Each listing is a fresh List whose select command reports back to commandAction.
 * Directories and ".." go through enterDirectory, which rewrites currentPath and lists again.
 * Files go to attachFile when composer is set, otherwise to previewImage, and errors or Cancel
 * return to that same owner. currentPath is the state shared by all these steps.
 */
package cd_service;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class FileChooser extends List implements CommandListener {
  /**
   * Picks the mode: when composer is set, a chosen file is attached to it. Otherwise images
   * are previewed in avatarForm.
   */
  public static MessageComposer composer;
  /**
   * Used when composer is null: it receives the image preview and is shown again after Cancel or a
   * failed listing.
   */
  public static AvatarForm avatarForm;
  private Image dirIcon;
  private Image fileIcon;
  private Image[] icons;
  private static final String PARENT_DIR = "..";
  private static final String ROOT_DIR = "/";
  private static final String SEPARATOR = "/";
  private static final char SLASH_CHAR = '/';
  private String currentPath;

  private Command backCommand = new Command(CDService.lookupText("BACK"), javax.microedition.lcdui.Command.BACK, 2);
  private Command okCommand = new Command(CDService.lookupText("OK"), javax.microedition.lcdui.Command.OK, 1);
  /**
   * Added to every listing; its CANCEL type sends the user back to the owner in commandAction.
   */
  private Command
      cancelCommand = new Command(CDService.lookupText("CANCEL"), javax.microedition.lcdui.Command.CANCEL, 1);

  public FileChooser() {
    super(CDService.lookupText("SELECTFILE"), List.IMPLICIT);
    try {
      buildForm();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void buildForm() throws Exception {
  }

  /**
   * Must run before any listing so that currentPath is not null. If an icon resource cannot be
   * loaded it becomes null, and List.append then shows that entry with no image.
   */
  public void open() {
    currentPath = ROOT_DIR;
    try {
      dirIcon = Image.createImage("/cd_service/dir.png");
    }
    catch (Exception ex) {
      dirIcon = null;
    }
    try {
      fileIcon = Image.createImage("/cd_service/file.png");
    }
    catch (Exception ex) {
      fileIcon = null;
    }
    icons = new Image[] {fileIcon, dirIcon};
    startLoading();
  }

  /**
   * Opening a file connection can block, so the listing is built on its own thread instead of the
   * caller's event thread.
   */
  void startLoading() {
    new Thread(new Runnable() {
      public void run() {
        loadDirectory();
      }
    }).start();
  }

  /**
   * Each call builds a new List rather than refilling this one, and the new List is the
   * Displayable that commandAction later receives.
   */
  void loadDirectory() {
    Enumeration files;
    List subList;
    FileConnection fc = null;
    try {
      // The root level lists roots from FileSystemRegistry and has no ".." entry, since there is
      // no parent to go to.
      if (ROOT_DIR.equals(currentPath)) {
        files = FileSystemRegistry.listRoots();
        subList = new List(currentPath, List.IMPLICIT);
      }
      else {
        fc = (FileConnection) Connector.open("file:///" + currentPath,
                                             Connector.READ);
        files = fc.list();
        subList = new List(currentPath, List.IMPLICIT);
        subList.append(PARENT_DIR, dirIcon);
      }
      while (files.hasMoreElements()) {
        String name = (String) files.nextElement();
        // Directory names returned by listRoots and list end in '/', and that trailing slash is
        // what selects the folder icon.
        if (name.charAt(name.length() - 1) == SLASH_CHAR)
          subList.append(name, dirIcon);
        else
          subList.append(name, fileIcon);
      }
      // Making OK the select command means pressing select on a row calls commandAction with this
      // List as the Displayable.
      subList.setSelectCommand(okCommand);
      subList.addCommand(cancelCommand);
      subList.setCommandListener(this);
      // The enumeration has already been read in full, so the connection can be closed before the
      // list is shown.
      if (fc != null)
        fc.close();
      Display.getDisplay(CDService.app).setCurrent(subList);
    }
    catch (IOException ioe) {
      try { if (fc != null) fc.close(); } catch (IOException e) {}
      if (composer != null)
        Display.getDisplay(CDService.app).setCurrent(composer);
      else
        Display.getDisplay(CDService.app).setCurrent(avatarForm);
    }
  }

  /**
   * Example for "..": with currentPath "a/b/c/", lastIndexOf('/', 4) skips the trailing slash and
   * finds index 3, giving "a/b/". With "a/", lastIndexOf('/', 0) returns -1 and the path falls
   * back to the root.
   */
  void enterDirectory(String name) {
    if (currentPath.equals(ROOT_DIR)) {
      // Choosing ".." at the root returns without listing again, so the current list stays on
      // screen.
      if (name.equals(PARENT_DIR))
        return;
      else
        currentPath = name;
    }
    else if (name.equals(PARENT_DIR)) {
      int pos = currentPath.lastIndexOf(SLASH_CHAR, currentPath.length() - 2);
      if (pos != -1)
        currentPath = currentPath.substring(0, pos + 1);
      else
        currentPath = ROOT_DIR;
    }
    else
      currentPath = currentPath + name;
    // This runs on the worker thread that commandAction started, so it calls loadDirectory
    // directly and does not start another thread.
    loadDirectory();
  }

  /**
   * name is currentPath plus the selected entry and fileName is that entry alone. composer must be
   * non-null. If the full URL is already in fileNames, the composer is shown again without reading
   * the file.
   */
  public void attachFile(String name, String fileName) {
    String path = "file:///" + name;
    for (int i = 0; i < composer.fileNames.size(); ++i)
      if (((String) composer.fileNames.elementAt(i)).compareTo(path) == 0) {
        Display.getDisplay(CDService.app).setCurrent(composer);
        return;
      }
    FileConnection fc = null;
    DataInputStream inData = null;
    try {
      fc = (FileConnection) Connector.open(path, Connector.READ);
      // A file that no longer exists returns without changing the screen, which leaves the listing
      // visible.
      if (!fc.exists()) {
        fc.close();
        return;
      }
      inData = fc.openDataInputStream();
      // The whole file is read into memory, with its size cast to int.
      byte[] uploadData = new byte[(int)fc.fileSize()];
      inData.readFully(uploadData);
      inData.close();
      fc.close();
      Packet newFile = new Packet();
      // file type code chosen by extension
      int type = Packet.TYPE_OTHER;
      // The suffixes are all different, so at most one test matches. For example, "Clip.MP3"
      // lowercases to "clip.mp3" and gives TYPE_MP3, while an unknown extension keeps TYPE_OTHER.
      String lowerName = fileName.toLowerCase();
      if (lowerName.endsWith(".3gp"))
        type = Packet.TYPE_3GP;
      if (lowerName.endsWith(".png"))
        type = Packet.TYPE_PNG;
      if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))
        type = Packet.TYPE_JPEG;
      if (lowerName.endsWith(".gif"))
        type = Packet.TYPE_GIF;
      if (lowerName.endsWith(".tiff"))
        type = Packet.TYPE_TIFF;
      if (lowerName.endsWith(".bmp"))
        type = Packet.TYPE_BMP;
      if (lowerName.endsWith(".mp3"))
        type = Packet.TYPE_MP3;
      if (lowerName.endsWith(".wav"))
        type = Packet.TYPE_WAV;
      if (lowerName.endsWith(".amr"))
        type = Packet.TYPE_AMR;
      if (lowerName.endsWith(".ogg"))
        type = Packet.TYPE_OGG;
      if (lowerName.endsWith(".mid"))
        type = Packet.TYPE_MIDI;
      if (lowerName.endsWith(".avi"))
        type = Packet.TYPE_AVI;
      if (lowerName.endsWith(".mpg") || lowerName.endsWith(".mpeg"))
        type = Packet.TYPE_MPEG;
      newFile.setData(uploadData, fileName, type);
      // Adding a command that the screen already has does nothing, so attaching several files
      // leaves a single remove command.
      composer.addCommand(composer.removeFileCommand);
      // files and fileNames grow together, so one index refers to the same attachment in both;
      // fileNames is what the duplicate check above compares against.
      composer.files.addElement(newFile);
      composer.fileNames.addElement(path);
      composer.updateAttachmentsLabel();
    }
    catch (Exception ex) {
      try { if (inData != null) inData.close(); } catch (Exception e) {}
      try { if (fc != null) fc.close(); } catch (Exception e) {}
    }
    Display.getDisplay(CDService.app).setCurrent(composer);
  }

  /**
   * Only names ending in .jpg, .jpeg or .png are handled. Any other file returns quietly and
   * leaves the listing shown. The type value serves only to tell setAvatar whether the data is
   * PNG.
   */
  public void previewImage(String name, String fileName) {
    String path = "file:///" + name;
    if (!name.toLowerCase().endsWith(".jpg")
        && !name.toLowerCase().endsWith(".jpeg")
        && !name.toLowerCase().endsWith(".png"))
      return;
    FileConnection fc = null;
    DataInputStream inData = null;
    try {
      fc = (FileConnection) Connector.open(path, Connector.READ);
      if (!fc.exists()) {
        fc.close();
        return;
      }
      inData = fc.openDataInputStream();
      byte[] uploadData = new byte[(int)fc.fileSize()];
      inData.readFully(uploadData);
      inData.close();
      fc.close();
      int type = Packet.TYPE_OTHER;
      String lowerName = fileName.toLowerCase();
      if (lowerName.endsWith(".png"))
        type = Packet.TYPE_PNG;
      if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))
        type = Packet.TYPE_JPEG;
      // If the bytes do not decode, createImage throws. The catch below absorbs that and
      // avatarForm is left unchanged.
      avatarForm.setAvatar(uploadData, Image.createImage(uploadData, 0, uploadData.length), type == Packet.TYPE_PNG);
    }
    catch (Exception ex) {
      try { if (inData != null) inData.close(); } catch (Exception e) {}
      try { if (fc != null) fc.close(); } catch (Exception e) {}
    }
    Display.getDisplay(CDService.app).setCurrent(avatarForm);
  }

  public void commandAction(Command c, Displayable d) {
    switch (c.getCommandType()) {
      case Command.OK:
        List curList = (List) d;
        // The selected row is read on the event thread and captured as final. The file work then
        // runs on a new thread.
        final String selected = curList.getString(curList.getSelectedIndex());
        new Thread(new Runnable() {
          public void run() {
            // Rows ending in the separator, plus "..", are handled as navigation; any other row is
            // treated as a file.
            if (selected.endsWith(SEPARATOR) || selected.equals(PARENT_DIR))
              enterDirectory(selected);
            else {
              if (composer != null)
                attachFile(currentPath + selected, selected);
              else
                previewImage(currentPath + selected, selected);
            }
          }
        }).start();
        break;
      case Command.CANCEL:
        if (composer != null)
          Display.getDisplay(CDService.app).setCurrent(composer);
        else
          Display.getDisplay(CDService.app).setCurrent(avatarForm);
        break;
    }
  }
}
