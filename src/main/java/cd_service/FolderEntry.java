/*
 * A plain folder record with default values, plus code constants: KIND_* folder kinds, TYPE_*
 * private or public types, and ATTR_* bit flags combined with OR in attributes.
 */
package cd_service;

import javax.microedition.lcdui.Image;

public class FolderEntry
{
  long folderId = 0L;
  short folderType = 0;
  String name = "";
  /**
   * A bit set of ATTR_* values; for example, a read-only shared folder holds 1|2 = 3.
   */
  int attributes = 0;
  String description = "";
  long parentId = 0L;
  long totalCount = 0L;

  long unreadCount = 0L;

  Image icon = null;

  public static final int KIND_INBOX = 1;
  public static final int KIND_GROUP = 2;
  public static final int KIND_SENT = 3;
  public static final int KIND_TRASH = 4;
  public static final int KIND_TEMP = 5;
  public static final int KIND_BLOCKED = 6;

  public static final int TYPE_PRIVATE = 10;
  public static final int TYPE_PUBLIC = 11;

  public static final int ATTR_READONLY = 1;

  public static final int ATTR_SHARED = 2;

  public static final int ATTR_HIDDEN = 4;
}
