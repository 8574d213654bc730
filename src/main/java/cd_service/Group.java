package cd_service;

import java.util.Vector;

/**
 * Plain data holder for a named member list.
 */
public class Group
{
  String name="";
  int level=0;
  int rank=0;int score=0;
  long since=0;
  Vector members=new Vector();
}
