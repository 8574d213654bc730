package cd_service;

import java.util.Vector;

public class Draft {
  public static final int STATUS_ACTIVE = 1;
  public static final int STATUS_HIDDEN = 2;

  public static final int LEVEL_LOW = 1;
  public static final int LEVEL_HIGH = 2;

  public static final int MODE_READ = 4;
  public static final int MODE_WRITE = 4;

  long userId = 0;
  long parentId = 0;
  long createTime = 0;
  String title = "";
  String description = "";
  short category = 0;
  int type = 0;
  long expireTime = 0;
  long updateTime = 0;
  String url = "";
  String thumbUrl = "";
  String tags = "";
  long size = 0;
  int status = 0;
  long ownerId = 0;
  public Vector items = new Vector();

  /**
   * Copies every field except expireTime and size, which keep their old values. The items list is
   * cleared first and then refilled with the same element references, so no element is cloned.
   */
  void copyFrom(Draft draft) {
    this.userId = draft.userId;
    this.parentId = draft.parentId;
    this.createTime = draft.createTime;
    this.title = draft.title;
    this.description = draft.description;
    this.category = draft.category;
    this.type = draft.type;
    this.updateTime = draft.updateTime;
    this.url = draft.url;
    this.thumbUrl = draft.thumbUrl;
    this.tags = draft.tags;
    this.ownerId = draft.ownerId;
    this.status = draft.status;
    this.items.setSize(0);
    for (int i = 0; i < draft.items.size(); ++i)
      this.items.addElement(draft.items.elementAt(i));
  }
}
