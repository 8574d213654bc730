/*
 * Holds one displayable entry: a type from the TYPE_ constants, an optional payload object, and
 * integer, text and action fields whose meaning depends on which constructor filled them.
 */
package cd_service;

public class Element
{
  public static final int TYPE_DELETE = 9;
  public static final int TYPE_MAIL = 10;
  public static final int TYPE_STATUS = 11;
  public static final int TYPE_CHAT_LINE = 12;
  public static final int TYPE_JOIN = 14;
  public static final int TYPE_INFO = 15;


  public Element(){};

  /**
   * This form always has type TYPE_CHAT_LINE and stores the passed code.
   */
  public Element(int code,String text,String name,int extra)
  {
     this.type=TYPE_CHAT_LINE;
     this.text=text;
     this.name=name;
     this.code=code;
     this.extra=extra;
  }

  public Element(int type,Object payload)
  {
      this.type=type;
      this.payload=payload;
  }

  public Element(int type,Object payload,int extra)
  {
     this(type,payload);
     this.extra=extra;
  }

  /**
   * This form stores size in code and leaves payload null.
   */
  public Element(int type,int extra,int size)
  {
     this(type,null);
     this.extra=extra;
     this.code=size;
  }

  public Element(int type,Object payload,int extra,long action)
  {
     this(type,payload,extra);
     this.action=action;
  }
  
  Object payload;
  int type,extra,code;
  /**
   * These default to empty strings, so only the chat-line constructor gives them other values.
   */
  String text="",name="";
  long action;
}
