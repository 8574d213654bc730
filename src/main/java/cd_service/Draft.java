package cd_service;

import java.util.Vector;

public class Draft {
  public static final int STATUS_ACTIVE = 1;
  public static final int STATUS_HIDDEN = 2;

  public static final int LEVEL_LOW = 1;
  public static final int LEVEL_HIGH = 2;

  public static final int MODE_READ = 4;
  public static final int MODE_WRITE = 4;

  long id = 0;
  long senderId = 0;
  long recipientId = 0;
  String body = "";
  String subject = "";
  short priority = 0;
  int flags = 0;
  long sentTime = 0;
  long readTime = 0;
  String recipients = "";
  String address = "";
  String target = "";
  long size = 0;
  int status = 0;
  long folderId = 0;
  public Vector attachments = new Vector();

  /**
   * Copies every field except sentTime and size, which keep their old values. The attachments list is
   * cleared first and then refilled with the same element references, so no element is cloned.
   */
  void copyFrom(Draft draft) {
    this.id = draft.id;
    this.senderId = draft.senderId;
    this.recipientId = draft.recipientId;
    this.body = draft.body;
    this.subject = draft.subject;
    this.priority = draft.priority;
    this.flags = draft.flags;
    this.readTime = draft.readTime;
    this.recipients = draft.recipients;
    this.address = draft.address;
    this.target = draft.target;
    this.folderId = draft.folderId;
    this.status = draft.status;
    this.attachments.setSize(0);
    for (int i = 0; i < draft.attachments.size(); ++i)
      this.attachments.addElement(draft.attachments.elementAt(i));
  }
}
