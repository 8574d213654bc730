/*
 * Plain holder for size, offset, value range, timing, retry and URL fields, plus three Vectors
 * that start null and three boolean flags.
 */
package cd_service;

import java.util.Vector;

public class Settings
{
  Vector entries=null;
  Vector cache=null;
  Vector buffer=null;

  public int width,height,depth,offsetX=0,offsetY=0;
  public int minValue,maxValue,step;
  public long startTime=0,endTime=0;
  public int retries=0,timeout=0;

  public long interval=0;

  public String url="";
  
  public boolean enabled=true,visible=false,dirty=false;

}
