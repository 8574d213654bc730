package cd_service;

import java.util.Vector;

/**
 * Plain data holder for a chat room or private chat and its lines.
 */
public class Group
{
  String name="";
  int userCount=0;
  int flags=0;int id=0;
  long peerId=0;
  Vector lines=new Vector();
}
