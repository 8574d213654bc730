package cd_service;

public class Element
{
  public static final int TYPE_NINE = 9;
  public static final int TYPE_TEN = 10;
  public static final int TYPE_ELEVEN = 11;
  public static final int TYPE_TWELVE = 12;
  public static final int TYPE_FOURTEEN = 14;
  public static final int TYPE_FIFTEEN = 15;


  /**
   * Leaves every field at its default.
   */
  public Element(){};

  /**
   * This form always has type 12 and stores the passed type in code.
   */
  public Element(int type,String line1,String line2,int bgcolor)
  {
     this.type=12;
     this.line1=line1;
     this.line2=line2;
     this.code=type;
     this.extra=bgcolor;
  }

  public Element(int type,Object obj)
  {
      this.type=type;
      this.payload=obj;
  }

  public Element(int type,Object obj,int bgcolor)
  {
     this(type,obj);
     this.extra=bgcolor;
  }

  /**
   * Stores size in code, with no object.
   */
  public Element(int type,int bgcolor,int size)
  {
     this(type,null);
     this.extra=bgcolor;
     this.code=size;
  }

  public Element(int type,Object obj,int bgcolor,long time)
  {
     this(type,obj,bgcolor);
     this.time=time;
  }
  
  Object payload;
  int type,extra,code;
  String line1="",line2="";
  long time;
}
