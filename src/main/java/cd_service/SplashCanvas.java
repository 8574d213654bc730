/*
 * Full-screen canvas that draws a status text centred on a white background. setText replaces the
 * static text and repaints the most recently created instance. On its first paint it also builds
 * the main screen's header gradient image, sized to the clip width and the font height plus 2.
 */
package cd_service;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SplashCanvas extends Canvas
{
  /**
   * Static, so the text is looked up once when the class loads and is shared by every instance.
   */
  static String text=CDService.lookupText("CDSTART");
  static SplashCanvas instance=null;
  static boolean firstPaint=true;

  public SplashCanvas()
  {
      this.setFullScreenMode(true);
      instance=this;
  }

  static void setText(String newtext)
  {
    text=newtext;
    if(instance!=null) instance.repaint();
  }

  //draw the canvas
 protected void paint(Graphics g)
 {
     // create the header gradient image on first paint
     if(firstPaint)
     {
       try{

         // The static flag is cleared before the attempt, so a failed build is not retried, and
         // later instances never build the image again.
         firstPaint=false;
         // The two gradient colors are parsed as hex from the HEADTOP and HEADBOTTOM texts; a
         // parse failure is swallowed and leaves headerImage unset.
         CDService.mainScreen.headerImage=CDService.mainScreen.createFadeImage(g.getClipWidth(),
         g.getFont().getHeight()+2,Integer.parseInt(CDService.lookupText("HEADTOP"),16),
         Integer.parseInt(CDService.lookupText("HEADBOTTOM"),16));

       }catch(Exception e){}
     }

     // erase background
     g.setColor(0xffffff);
     g.fillRect(0,0,getWidth(),getHeight());
     // paint text
     g.setColor(0);
     g.drawString(text,getWidth()/2,getHeight()/2,
            Graphics.HCENTER|Graphics.BASELINE);
 }

}
