/*
 * Shows a full-screen waiting display: an icon strip animated one frame per repaint, the wrapped
 * message text, and a progress bar drawn from ChatEngine.progress. start launches a timer that
 * ticks every 200 ms until phase becomes STATE_DONE or remainingMs runs out. It then optionally
 * starts a ServerTask and switches to nextScreen. Key 1 returns to the main screen. Key 0, or a
 * touch on the bottom row, cancels the connection after 50 ticks when the screen is cancellable.
 */
package cd_service;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressCanvas extends Canvas {

    public static final int STATE_WAIT = 1;
    public static final int STATE_RUN = 2;
    public static final int STATE_DONE = 3;
    public Timer timer = null;
    public int phase;
    public int scrollX;
    public int frameWidth;
    public boolean connectOnEnd = false;
    public String message = "";
    public String hint = "";
    public Image icon;
    public Displayable nextScreen;
    public int remainingMs;
    int counter = 0;
    int ticks;
    boolean cancellable;
    boolean finished = false;
    String[] lines = null;
    int barTop = 0;

    /**
     * Does nothing while a timer is already running, so one canvas drives only one timer.
     * remainingMs starts at 0xffffff, about 16.7 million ms or 83,886 ticks, so in practice the
     * wait ends when phase becomes STATE_DONE.
     */
    public void start(int frameWidth0, Displayable nextScreen0, String message0, boolean connectOnEnd0, boolean cancellable0) {
        
        if (timer != null)
            return;
        ticks = 0;
        message = message0;
        cancellable = cancellable0;
        lines = null;
        finished = false;
        hint = CDService.lookupText("PRESSTOCAN");
        remainingMs = 0xffffff;
        connectOnEnd = connectOnEnd0; 
        frameWidth = frameWidth0;
        scrollX = 0;
        nextScreen = nextScreen0;
	    timer = new Timer();				
	    ProgressTask t = new ProgressTask();
		t.owner = this;
		t.screen = nextScreen;
        // The first tick comes after 20 ms and later ones every 200 ms, so 50 ticks take about 10
        // seconds.
        timer.scheduleAtFixedRate(t, 20, 200);
     }

    
    public ProgressCanvas() {
        
	    try{
	   	    initFullScreen();
	    } catch (Exception e){
	   	    e.printStackTrace();
	    }
    }

    private void initFullScreen() throws Exception {
    	
        setFullScreenMode(true);
    }

    class ProgressTask extends TimerTask {
	   
        public Displayable screen;
      	public ProgressCanvas owner;
        
    	public void run() {
    		
            // remainingMs and nextScreen are read from the enclosing canvas, which is the same
            // object as owner; the task's own screen field is not read here.
            if (owner.phase == STATE_DONE || remainingMs <= 0) {
    			if (owner.timer != null) {
    				owner.timer.cancel();
                    owner.timer = null;
                }
				if (owner.connectOnEnd){
                    new ServerTask(true, 0, 0, "", null, 0, 0, null);
				}
    			Display.getDisplay(CDService.app).setCurrent(nextScreen);                 
	    	}
            else {                
                // Counts down by the tick period, and counts ticks for the cancel delay and hint.
                remainingMs -= 200;
                owner.ticks++;
        	    owner.repaint();
            }
        }
    }
    
    /**
     * Stops the timer, disconnects, sets ChatEngine.cancelled and returns to the main screen.
     */
    void exit() {
                
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ChatEngine.disconnect();
        ChatEngine.cancelled = true;
        Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
    }   

    protected void keyPressed(int keyCode) {

        if (keyCode ==  Canvas.KEY_NUM1)
            Display.getDisplay(CDService.app).setCurrent(CDService.mainScreen);
        // Key 0 cancels only on a cancellable screen after more than 50 ticks, that is, about 10
        // seconds.
        if (keyCode == Canvas.KEY_NUM0 && cancellable && ticks > 50)
            exit();
        // Any key pressed in the waiting phase ends the wait; the timer acts on it at its next
        // tick.
        if (phase == STATE_WAIT)
            phase = STATE_DONE;
    }
    
   protected void paint(Graphics g) {

        if (icon == null)
            return;
        // sx moves left by frameWidth on each paint. The clip shows one frameWidth-wide frame of the
        // icon strip, and the position wraps to zero past the icon width.
        int squareLeft = (g.getClipWidth() - frameWidth) / 2;
        int sx = squareLeft - scrollX;
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        g.setFont(Font.getFont(g.getFont().getFace(), g.getFont().getStyle(), Font.SIZE_SMALL));
        // The message is wrapped once and cached; start clears lines so a new message is wrapped
        // again.
        if (lines == null)
            lines = MenuCanvas.wrapText(g.getFont(), g.getClipWidth() - 5, message);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, clipWidth, clipHeight);
        g.setColor(0, 150, 255);
        barTop = g.getClipHeight() - g.getFont().getHeight();
        // The bar width scales ChatEngine.progress as a percentage. For example, 50 on a
        // 240-pixel screen gives 120.
        g.fillRect(0, barTop, ChatEngine.progress * g.getClipWidth() / 100, g.getFont().getHeight());
        
        g.clipRect((g.getClipWidth() - frameWidth) / 2, (g.getClipHeight() - icon.getHeight()) / 2, frameWidth, icon.getHeight());
        g.drawImage(icon, sx, (clipHeight - icon.getHeight()) / 2, 0);
        scrollX += frameWidth;
        g.setClip(0, 0, clipWidth, clipHeight);
        g.setColor(0, 0, 0);
        for (int j = 0; j < lines.length; j++) 
            g.drawString(lines[j], 5, j * (g.getFont().getHeight() + 3), 0);
        // The && binds first, so the hint shows when cancelling is allowed or when finished is
        // set.
        if (cancellable && ticks > 50 || finished)
            g.drawString(hint, (g.getClipWidth() - g.getFont().stringWidth(hint)) / 2, g.getClipHeight() - g.getFont().getHeight(), 0);
        if (scrollX >= icon.getWidth())
            scrollX = 0;
    } 

    public void pointerPressed(int x, int y)  { 
        
        // Touches are accepted only on the bottom bar row and only as key 0 is: cancellable, after
        // the 10-second grace period.
        if (barTop <= y)
            if (cancellable && ticks > 50)
                exit();  
    }
}
